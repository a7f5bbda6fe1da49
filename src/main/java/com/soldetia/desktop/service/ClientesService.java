/*
 * Each method turns its arguments into a /clientes path, passes it to the shared ApiClient and
 * returns that client's CompletableFuture unchanged, with a TypeReference naming the type to read
 * from the reply. The api reference is the only state, so calls are independent and can run in any
 * order.
 */
package com.soldetia.desktop.service;

import com.soldetia.desktop.model.Cliente;
import com.soldetia.desktop.model.ClienteInput;
import com.soldetia.desktop.model.PagamentoFiadoResultado;
import com.fasterxml.jackson.core.type.TypeReference;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/** {@code /clientes} */
public final class ClientesService {

    private final ApiClient api;

    public ClientesService(ApiClient api) { this.api = api; }

    public CompletableFuture<List<Cliente>> listar() {
        return api.get("/clientes", new TypeReference<List<Cliente>>() {});
    }

    /** Busca o cliente pelo seu codigo numerico. */
    public CompletableFuture<Cliente> consultarPorCodigo(int codigo) {
        // The int is concatenated directly into the path, so codigo 42 gives
        // /clientes/por-codigo/42 and a negative value keeps its minus sign.
        return api.get("/clientes/por-codigo/" + codigo, new TypeReference<Cliente>() {});
    }

    public CompletableFuture<Cliente> criar(ClienteInput dados) {
        return api.post("/clientes", dados, new TypeReference<Cliente>() {});
    }

    /**
     * inativar and excluir both issue a DELETE. Only the /definitivo suffix in excluir separates
     * the two calls, so the suffix must stay.
     */
    public CompletableFuture<Void> inativar(UUID id)   { return api.delete("/clientes/" + id); }

    /** Exclusao definitiva do cliente. */
    public CompletableFuture<Void> excluir(UUID id)    { return api.delete("/clientes/" + id + "/definitivo"); }

    public CompletableFuture<Cliente> reativar(UUID id) {
        // Reactivation sends no fields, so an empty immutable Map is passed as the request body.
        return api.post("/clientes/" + id + "/reativar", Map.of(), new TypeReference<Cliente>() {});
    }

    /** Registra o pagamento da divida (fiado) do cliente. */
    public CompletableFuture<PagamentoFiadoResultado> pagarDivida(UUID clienteId, BigDecimal valor) {
        // Map.of rejects null values, so a null valor throws NullPointerException here, before any
        // request is built.
        return api.post("/clientes/" + clienteId + "/pagar-divida", Map.of("valor", valor),
                new TypeReference<PagamentoFiadoResultado>() {});
    }
}
