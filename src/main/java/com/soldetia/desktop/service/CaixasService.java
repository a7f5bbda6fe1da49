package com.soldetia.desktop.service;

import com.soldetia.desktop.model.Caixa;
import com.soldetia.desktop.model.CaixaInput;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Thin wrapper over the /caixas endpoints. Each call returns the ApiClient future unchanged.
 */
public final class CaixasService {

    private final ApiClient api;

    public CaixasService(ApiClient api) {
        this.api = api;
    }

    /** Only the active caixas. */
    public CompletableFuture<List<Caixa>> listar() {
        return api.get("/caixas", new TypeReference<List<Caixa>>() {});
    }

    /** Active and inactive caixas, for the register table. */
    public CompletableFuture<List<Caixa>> listarTodos() {
        return api.get("/caixas?incluir_inativos=true", new TypeReference<List<Caixa>>() {});
    }

    public CompletableFuture<Caixa> criar(CaixaInput dados) {
        return api.post("/caixas", dados, new TypeReference<Caixa>() {});
    }

    /** Changes only the name and the fiscal series; code and active flag stay. */
    public CompletableFuture<Caixa> atualizar(UUID id, String nome, String serieFiscal) {
        Map<String, Object> corpo = new HashMap<>();
        corpo.put("nome", nome);
        corpo.put("serie_fiscal", serieFiscal);
        return api.put("/caixas/" + id, corpo, new TypeReference<Caixa>() {});
    }

    /**
     * A plain DELETE only inactivates. Permanent removal is the /definitivo route in excluir.
     */
    public CompletableFuture<Void> inativar(UUID id) {
        return api.delete("/caixas/" + id);
    }

    public CompletableFuture<Void> excluir(UUID id) {
        return api.delete("/caixas/" + id + "/definitivo");
    }

    public CompletableFuture<Caixa> reativar(UUID id) {
        // Reactivation posts an empty JSON object.
        return api.post("/caixas/" + id + "/reativar", Map.of(), new TypeReference<Caixa>() {});
    }
}
