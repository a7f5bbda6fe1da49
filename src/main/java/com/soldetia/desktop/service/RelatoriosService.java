/*
 * Fetches report and dashboard data from the backend, each through one GET on the shared ApiClient
 * returned as a future of the matching model. Reports over a period send its start and end as
 * data_inicio and data_fim, both formatted by iso. The comparison reports also send a previous
 * period as data_inicio_anterior and data_fim_anterior. The class keeps no state besides the
 * client, so its calls can run in any order.
 */
package com.soldetia.desktop.service;

import com.soldetia.desktop.model.AlertasPainel;
import com.soldetia.desktop.model.ClientesFiado;
import com.soldetia.desktop.model.CmvPeriodo;
import com.soldetia.desktop.model.ComandasAgora;
import com.soldetia.desktop.model.ComparativoPeriodo;
import com.soldetia.desktop.model.FaturamentoPorHora;
import com.soldetia.desktop.model.FechamentosCaixa;
import com.soldetia.desktop.model.ProdutosMaisVendidos;
import com.soldetia.desktop.model.VendasPeriodo;
import com.fasterxml.jackson.core.type.TypeReference;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

public final class RelatoriosService {

    private final ApiClient api;

    public RelatoriosService(ApiClient api) {
        this.api = api;
    }

    /**
     * LocalDateTime.toString gives ISO-8601 with no offset, and seconds appear only when non-zero.
     * Encoding it turns ':' into %3A so the value stays one query parameter. A null date throws
     * here, before any request is sent.
     */
    private static String iso(java.time.LocalDateTime data) {
        return URLEncoder.encode(data.toString(), StandardCharsets.UTF_8);
    }

    /**
     * Sends both bounds as given; whether the end is inclusive is decided by the server.
     */
    public CompletableFuture<VendasPeriodo> vendas(java.time.LocalDateTime inicio, java.time.LocalDateTime fim) {
        return api.get(
                "/relatorios/vendas?data_inicio=" + iso(inicio) + "&data_fim=" + iso(fim),
                new TypeReference<VendasPeriodo>() {});
    }

    /**
     * limite caps how many products come back and is appended without checks.
     */
    public CompletableFuture<ProdutosMaisVendidos> produtosMaisVendidos(java.time.LocalDateTime inicio,
                                                                        java.time.LocalDateTime fim,
                                                                        int limite) {
        return api.get(
                "/relatorios/produtos-mais-vendidos?data_inicio=" + iso(inicio)
                        + "&data_fim=" + iso(fim) + "&limite=" + limite,
                new TypeReference<ProdutosMaisVendidos>() {});
    }

    public CompletableFuture<ClientesFiado> clientesFiado() {
        return api.get("/relatorios/clientes-fiado", new TypeReference<ClientesFiado>() {});
    }

    public CompletableFuture<FechamentosCaixa> fechamentoCaixa(java.time.LocalDateTime inicio, java.time.LocalDateTime fim) {
        return api.get(
                "/relatorios/fechamento-caixa?data_inicio=" + iso(inicio) + "&data_fim=" + iso(fim),
                new TypeReference<FechamentosCaixa>() {});
    }

    public CompletableFuture<CmvPeriodo> cmv(java.time.LocalDateTime inicio, java.time.LocalDateTime fim) {
        return api.get(
                "/relatorios/cmv?data_inicio=" + iso(inicio) + "&data_fim=" + iso(fim),
                new TypeReference<CmvPeriodo>() {});
    }

    /**
     * Takes two periods so the server can compare the current one against the previous one; the
     * four bounds are independent and are not checked against each other.
     */
    public CompletableFuture<ComparativoPeriodo> comparativo(java.time.LocalDateTime inicio,
                                                             java.time.LocalDateTime fim,
                                                             java.time.LocalDateTime inicioAnterior,
                                                             java.time.LocalDateTime fimAnterior) {
        return api.get(
                "/relatorios/comparativo?data_inicio=" + iso(inicio) + "&data_fim=" + iso(fim)
                        + "&data_inicio_anterior=" + iso(inicioAnterior) + "&data_fim_anterior=" + iso(fimAnterior),
                new TypeReference<ComparativoPeriodo>() {});
    }

    /**
     * Uses the same four period parameters as comparativo, with the previous period as the
     * baseline for the hourly breakdown.
     */
    public CompletableFuture<FaturamentoPorHora> faturamentoPorHora(java.time.LocalDateTime inicio,
                                                                    java.time.LocalDateTime fim,
                                                                    java.time.LocalDateTime inicioAnterior,
                                                                    java.time.LocalDateTime fimAnterior) {
        return api.get(
                "/relatorios/faturamento-por-hora?data_inicio=" + iso(inicio) + "&data_fim=" + iso(fim)
                        + "&data_inicio_anterior=" + iso(inicioAnterior) + "&data_fim_anterior=" + iso(fimAnterior),
                new TypeReference<FaturamentoPorHora>() {});
    }

    /**
     * Unlike the other calls, this one reads from /painel and always asks for the current day
     * through periodo=hoje.
     */
    public CompletableFuture<AlertasPainel> alertasPainel() {
        return api.get("/painel/insights?periodo=hoje", new TypeReference<AlertasPainel>() {});
    }

    /**
     * Takes no period, so the server reports the tabs as they stand when the call is made.
     */
    public CompletableFuture<ComandasAgora> comandasAgora() {
        return api.get("/relatorios/comandas-agora", new TypeReference<ComandasAgora>() {});
    }
}
