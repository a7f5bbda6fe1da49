/*
 * Supplier registry calls: list, create, update, inactivate, permanent delete and reactivate. Each
 * one maps to a single HTTP verb and path on ApiClient and returns the client's future.
 */
package com.soldetia.desktop.service;

import com.soldetia.desktop.model.Fornecedor;
import com.soldetia.desktop.model.FornecedorAtualizarInput;
import com.soldetia.desktop.model.FornecedorInput;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/** Cadastro de fornecedores. */
public final class FornecedoresService {

    private final ApiClient api;

    public FornecedoresService(ApiClient api) {
        this.api = api;
    }

    public CompletableFuture<List<Fornecedor>> listar() {
        return api.get("/fornecedores", new TypeReference<List<Fornecedor>>() {});
    }

    public CompletableFuture<Fornecedor> criar(FornecedorInput dados) {
        return api.post("/fornecedores", dados, new TypeReference<Fornecedor>() {});
    }

    /**
     * Update uses PUT on the supplier's id with its own input type, separate from the one used for
     * creation.
     */
    public CompletableFuture<Fornecedor> atualizar(UUID id, FornecedorAtualizarInput dados) {
        return api.put("/fornecedores/" + id, dados, new TypeReference<Fornecedor>() {});
    }

    public CompletableFuture<Void> inativar(UUID id) {
        // A DELETE on the bare resource path only inactivates. The permanent delete uses the
        // "/definitivo" subpath, so mixing up the two paths would change the outcome.
        return api.delete("/fornecedores/" + id);
    }

    /**
     * Exclusão definitiva do fornecedor (a inativação é {@link #inativar}).
     */
    public CompletableFuture<Void> excluir(UUID id) {
        return api.delete("/fornecedores/" + id + "/definitivo");
    }

    /** Reativa um fornecedor inativado. */
    public CompletableFuture<Fornecedor> reativar(UUID id) {
        // Reactivation is a POST with an empty body and returns the updated supplier.
        return api.post("/fornecedores/" + id + "/reativar", Map.of(), new TypeReference<Fornecedor>() {});
    }
}
