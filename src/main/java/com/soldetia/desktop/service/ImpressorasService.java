/*
 * Printer registry calls that map one-to-one onto REST verbs and paths of ApiClient, each
 * returning the client's future. listar is also used by the production station's printer cache and
 * by the closing-receipt printing, so changes to its result affect printing as well as this
 * registry.
 */
package com.soldetia.desktop.service;

import com.soldetia.desktop.model.Impressora;
import com.soldetia.desktop.model.ImpressoraAtualizarInput;
import com.soldetia.desktop.model.ImpressoraInput;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Cadastro de impressoras. Toda chamada devolve CompletableFuture.
 */
public final class ImpressorasService {

    private final ApiClient api;

    public ImpressorasService(ApiClient api) {
        this.api = api;
    }

    public CompletableFuture<List<Impressora>> listar() {
        return api.get("/impressoras", new TypeReference<List<Impressora>>() {});
    }

    public CompletableFuture<Impressora> cadastrar(ImpressoraInput dados) {
        return api.post("/impressoras", dados, new TypeReference<Impressora>() {});
    }

    public CompletableFuture<Impressora> atualizar(UUID id, ImpressoraAtualizarInput dados) {
        return api.put("/impressoras/" + id, dados, new TypeReference<Impressora>() {});
    }

    public CompletableFuture<Void> inativar(UUID id) {
        // DELETE on the bare printer path only deactivates; permanent removal uses the
        // "/definitivo" subpath.
        return api.delete("/impressoras/" + id);
    }

    /**
     * Exclusão definitiva da impressora (a desativação é {@link #inativar}).
     */
    public CompletableFuture<Void> excluir(UUID id) {
        return api.delete("/impressoras/" + id + "/definitivo");
    }

    /** Reativa uma impressora desativada. */
    public CompletableFuture<Impressora> ativar(UUID id) {
        // Reactivation is a POST with an empty JSON body and returns the updated printer.
        return api.post("/impressoras/" + id + "/ativar", Map.of(), new TypeReference<Impressora>() {});
    }
}
