/*
 * Wraps the server's stock endpoints: each method builds a path, hands it and an optional body to
 * the shared ApiClient together with a Jackson TypeReference for the reply, and returns the
 * client's future without waiting on it or handling its errors.
 */
package com.soldetia.desktop.service;

import com.soldetia.desktop.model.MovimentoEstoqueInput;
import com.soldetia.desktop.model.MovimentoEstoqueOutput;
import com.soldetia.desktop.model.SaldoEstoqueItem;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Movimentação de estoque: posição, saldo, baixa e estorno.
 */
public final class EstoqueService {

    private final ApiClient api;

    public EstoqueService(ApiClient api) {
        this.api = api;
    }

    /** Posição consolidada do estoque. */
    public CompletableFuture<List<SaldoEstoqueItem>> posicaoConsolidada() {
        return api.get("/estoque", new TypeReference<List<SaldoEstoqueItem>>() {});
    }

    public CompletableFuture<MovimentoEstoqueOutput> saldo(String codigoProduto, int codigoLoja) {
        // The product code goes into the query string, so it is URL-encoded as UTF-8; otherwise a
        // space, '&' or '=' in the code would break the parameters. The store code is an int and
        // needs no encoding.
        String codificado = java.net.URLEncoder.encode(codigoProduto, java.nio.charset.StandardCharsets.UTF_8);
        return api.get("/estoque/saldo?codigo_produto=" + codificado + "&codigo_loja=" + codigoLoja,
                new TypeReference<MovimentoEstoqueOutput>() {});
    }

    /**
     * Write-off and reversal send the same MovimentoEstoqueInput body and differ only in the
     * endpoint.
     */
    public CompletableFuture<MovimentoEstoqueOutput> baixar(MovimentoEstoqueInput dados) {
        return api.post("/estoque/baixar", dados, new TypeReference<MovimentoEstoqueOutput>() {});
    }

    public CompletableFuture<MovimentoEstoqueOutput> estornar(MovimentoEstoqueInput dados) {
        return api.post("/estoque/estornar", dados, new TypeReference<MovimentoEstoqueOutput>() {});
    }
}
