/*
 * Client for the cash-register shift endpoints: finding open shifts, opening and closing a shift,
 * recording sangria and reforço movements, reading history, the last closing's leftover and a
 * shift's cash balance. Each method builds a path and, where needed, a body keyed in snake_case,
 * passes them to the shared ApiClient and returns its CompletableFuture. Only saldoDinheiro
 * reshapes the result before returning it.
 */
package com.soldetia.desktop.service;

import com.soldetia.desktop.model.FechamentoCaixa;
import com.soldetia.desktop.model.HistoricoTurnosCaixa;
import com.soldetia.desktop.model.ReforcoCaixaRegistrado;
import com.soldetia.desktop.model.SangriaRegistrada;
import com.soldetia.desktop.model.SobraCaixa;
import com.soldetia.desktop.model.TurnoCaixa;
import com.fasterxml.jackson.core.type.TypeReference;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public final class TurnosCaixaService {
    private final ApiClient api;

    public TurnosCaixaService(ApiClient api) {
        this.api = api;
    }

    public CompletableFuture<TurnoCaixa> turnoAberto() {
        return api.get("/turnos-caixa/aberto", new TypeReference<>() { });
    }

    public CompletableFuture<List<TurnoCaixa>> abertos() {
        return api.get("/turnos-caixa/abertos", new TypeReference<>() { });
    }

    /**
     * Map.of throws NullPointerException on a null value, so caixaId and creditoCaixa must both be
     * non-null; the exception is thrown here, before any future exists, not delivered through the
     * future.
     */
    public CompletableFuture<TurnoCaixa> abrir(UUID caixaId, BigDecimal creditoCaixa) {
        return api.post(
                "/turnos-caixa/abrir",
                Map.of("caixa_id", caixaId, "credito_caixa", creditoCaixa),
                new TypeReference<>() { });
    }

    /**
     * Equivalent to closing with retirarSaldoDinheiro set to false.
     */
    public CompletableFuture<FechamentoCaixa> fechar(UUID turnoId) {
        return fechar(turnoId, false);
    }

    public CompletableFuture<FechamentoCaixa> fechar(UUID turnoId, boolean retirarSaldoDinheiro) {
        Map<String, Object> corpo = new HashMap<>();
        corpo.put("retirar_saldo_dinheiro", retirarSaldoDinheiro);
        return api.post(
                "/turnos-caixa/" + turnoId + "/fechar",
                corpo,
                new TypeReference<>() { });
    }

    public CompletableFuture<SangriaRegistrada> sangria(UUID turnoId, BigDecimal valor, String motivo) {
        // Delegates with a null authorization password, which the four-argument overload still
        // puts into the body as a null entry.
        return sangria(turnoId, valor, motivo, null);
    }

    public CompletableFuture<SangriaRegistrada> sangria(UUID turnoId, BigDecimal valor, String motivo,
                                                        String senhaAutorizacao) {
        // A HashMap is used because senhaAutorizacao may be null, as the three-argument overload
        // passes, and Map.of would throw on a null value; motivo may be null for the same reason.
        Map<String, Object> corpo = new HashMap<>();
        corpo.put("valor", valor);
        corpo.put("motivo", motivo);
        corpo.put("senha_autorizacao", senhaAutorizacao);
        return api.post(
                "/turnos-caixa/" + turnoId + "/sangria",
                corpo,
                new TypeReference<>() { });
    }

    public CompletableFuture<ReforcoCaixaRegistrado> reforco(UUID turnoId, BigDecimal valor, String motivo,
                                                             String senhaAutorizacao) {
        // Same body shape as sangria, so a null motivo or senhaAutorizacao is accepted and sent as
        // a null entry.
        Map<String, Object> corpo = new HashMap<>();
        corpo.put("valor", valor);
        corpo.put("motivo", motivo);
        corpo.put("senha_autorizacao", senhaAutorizacao);
        return api.post(
                "/turnos-caixa/" + turnoId + "/reforco",
                corpo,
                new TypeReference<>() { });
    }

    public CompletableFuture<HistoricoTurnosCaixa> historico(OffsetDateTime inicio, OffsetDateTime fim) {
        DateTimeFormatter formato = DateTimeFormatter.ISO_OFFSET_DATE_TIME;
        // The ISO offset format contains ':' and, for positive offsets, '+', which a query string
        // would read as a space; URLEncoder turns them into %3A and %2B. Both dates must be
        // non-null, since format is called on them.
        String de = URLEncoder.encode(inicio.format(formato), StandardCharsets.UTF_8);
        String ate = URLEncoder.encode(fim.format(formato), StandardCharsets.UTF_8);
        return api.get("/turnos-caixa/historico?data_inicio=" + de + "&data_fim=" + ate,
                new TypeReference<>() { });
    }

    public CompletableFuture<List<SobraCaixa>> sobraUltimoFechamento() {
        return api.get("/turnos-caixa/sobra-ultimo-fechamento", new TypeReference<>() {
        });
    }

    public CompletableFuture<BigDecimal> saldoDinheiro(UUID turnoId) {
        // The endpoint answers with a JSON object, and only the value under "saldo_dinheiro" is
        // passed on; if that key is absent the future completes with null instead of failing.
        return api.get("/turnos-caixa/" + turnoId + "/saldo-dinheiro",
                        new TypeReference<Map<String, BigDecimal>>() { })
                .thenApply(resposta -> resposta.get("saldo_dinheiro"));
    }
}
