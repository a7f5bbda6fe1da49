/*
 * Sends create, read, update and lifecycle calls for product sections under /secoes through the
 * shared ApiClient, and returns each result as a future of the mapped model.
 */
package com.soldetia.desktop.service;

import com.soldetia.desktop.model.Secao;
import com.soldetia.desktop.model.SecaoAtualizarInput;
import com.soldetia.desktop.model.SecaoInput;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public final class SecoesService {

    private final ApiClient api;

    public SecoesService(ApiClient api) {
        this.api = api;
    }

    public CompletableFuture<List<Secao>> listar() {
        return api.get("/secoes", new TypeReference<List<Secao>>() {});
    }

    public CompletableFuture<Secao> criar(SecaoInput dados) {
        return api.post("/secoes", dados, new TypeReference<Secao>() {});
    }

    public CompletableFuture<Secao> atualizar(UUID id, SecaoAtualizarInput dados) {
        return api.put("/secoes/" + id, dados, new TypeReference<Secao>() {});
    }

    /**
     * A plain DELETE only deactivates the section, which reativar can undo.
     */
    public CompletableFuture<Void> inativar(UUID id) {
        return api.delete("/secoes/" + id);
    }

    /**
     * The /definitivo suffix asks for permanent removal, as opposed to inativar.
     */
    public CompletableFuture<Void> excluir(UUID id) {
        return api.delete("/secoes/" + id + "/definitivo");
    }

    public CompletableFuture<Secao> reativar(UUID id) {
        // Reactivation is a POST with an empty JSON object as its body, and it returns the updated
        // section.
        return api.post("/secoes/" + id + "/reativar", Map.of(), new TypeReference<Secao>() {});
    }
}
