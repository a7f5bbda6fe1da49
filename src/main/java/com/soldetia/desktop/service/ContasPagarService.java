/*
 * Builds /contas-pagar paths for listing, creating and paying payables, and hands each one to the
 * shared ApiClient. Each method returns that client's future directly.
 */
package com.soldetia.desktop.service;

import com.soldetia.desktop.model.ContaPagar;
import com.soldetia.desktop.model.ContaPagarInput;
import com.soldetia.desktop.model.PagamentoContaPagarOutput;
import com.fasterxml.jackson.core.type.TypeReference;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/** {@code /contas-pagar} */
public final class ContasPagarService {

    private final ApiClient api;

    public ContasPagarService(ApiClient api) { this.api = api; }

    public CompletableFuture<List<ContaPagar>> listar(boolean emAberto) {
        // The flag is appended as text, so emAberto true gives /contas-pagar?em_aberto=true and
        // false gives em_aberto=false.
        return api.get("/contas-pagar?em_aberto=" + emAberto, new TypeReference<List<ContaPagar>>() {});
    }

    public CompletableFuture<ContaPagar> criar(ContaPagarInput dados) {
        return api.post("/contas-pagar", dados, new TypeReference<ContaPagar>() {});
    }

    /** {@code POST /contas-pagar/{id}/pagamentos {valor}}. */
    public CompletableFuture<PagamentoContaPagarOutput> pagar(UUID id, BigDecimal valor) {
        // The amount goes in a one-entry Map body. Map.of throws NullPointerException on a null
        // valor before any request is made.
        return api.post("/contas-pagar/" + id + "/pagamentos", Map.of("valor", valor),
                new TypeReference<PagamentoContaPagarOutput>() {});
    }
}
