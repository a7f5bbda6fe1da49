/*
 * Sends create, read, update and lifecycle calls for fiscal profiles under /perfis-fiscais through
 * the shared ApiClient, and returns each result as a future of the mapped model.
 */
package com.soldetia.desktop.service;

import com.soldetia.desktop.model.PerfilFiscal;
import com.soldetia.desktop.model.PerfilFiscalInput;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public final class PerfisFiscaisService {

    private final ApiClient api;

    public PerfisFiscaisService(ApiClient api) {
        this.api = api;
    }

    public CompletableFuture<List<PerfilFiscal>> listar() {
        return api.get("/perfis-fiscais", new TypeReference<List<PerfilFiscal>>() {});
    }

    public CompletableFuture<PerfilFiscal> criar(PerfilFiscalInput dados) {
        return api.post("/perfis-fiscais", dados, new TypeReference<PerfilFiscal>() {});
    }

    public CompletableFuture<PerfilFiscal> atualizar(UUID id, PerfilFiscalInput dados) {
        return api.put("/perfis-fiscais/" + id, dados, new TypeReference<PerfilFiscal>() {});
    }

    /**
     * A plain DELETE only deactivates the profile, which reativar can undo later.
     */
    public CompletableFuture<Void> inativar(UUID id) {
        return api.delete("/perfis-fiscais/" + id);
    }

    /**
     * The /definitivo suffix asks for permanent removal, as opposed to inativar.
     */
    public CompletableFuture<Void> excluir(UUID id) {
        return api.delete("/perfis-fiscais/" + id + "/definitivo");
    }

    public CompletableFuture<PerfilFiscal> reativar(UUID id) {
        // Reactivation is a POST with an empty JSON object as its body, and it returns the updated
        // profile.
        return api.post("/perfis-fiscais/" + id + "/reativar", Map.of(), new TypeReference<PerfilFiscal>() {});
    }
}
