/*
 * Builds request paths for the fiscal-note endpoints and passes them to ApiClient. Searches and
 * lookups use get, while emission, reprocessing and cancellation use the client's separate
 * postFiscal method. Every method returns the client's future directly.
 */
package com.soldetia.desktop.service;

import com.soldetia.desktop.model.CancelarNotaResultado;
import com.soldetia.desktop.model.EmitirNotaResultado;
import com.soldetia.desktop.model.NotaFiscal;
import com.fasterxml.jackson.core.type.TypeReference;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Consulta de notas fiscais e pedidos de emissão, reprocessamento e cancelamento ao servidor.
 */
public final class FiscalService {

    private final ApiClient api;

    public FiscalService(ApiClient api) {
        this.api = api;
    }

    /**
     * Every filter is optional: null or blank strings and null dates are left out. For example,
     * with status null, texto "ab c" and only inicio set, the path becomes
     * "/fiscal/notas?texto=ab+c&data_inicio=…", with the colons of the ISO date-time encoded as
     * %3A.
     */
    public CompletableFuture<List<NotaFiscal>> buscar(String status, String texto,
                                                      LocalDateTime inicio, LocalDateTime fim) {
        StringBuilder path = new StringBuilder("/fiscal/notas");
        List<String> partes = new ArrayList<>();
        if (status != null && !status.isBlank()) {
            partes.add("status=" + java.net.URLEncoder.encode(status, java.nio.charset.StandardCharsets.UTF_8));
        }
        if (texto != null && !texto.isBlank()) {
            partes.add("texto=" + java.net.URLEncoder.encode(texto, java.nio.charset.StandardCharsets.UTF_8));
        }
        if (inicio != null) {
            partes.add("data_inicio="
                    + java.net.URLEncoder.encode(inicio.toString(), java.nio.charset.StandardCharsets.UTF_8));
        }
        if (fim != null) {
            partes.add("data_fim="
                    + java.net.URLEncoder.encode(fim.toString(), java.nio.charset.StandardCharsets.UTF_8));
        }
        // '?' is added only when at least one filter exists, so a search with no filters requests
        // the bare list path.
        if (!partes.isEmpty()) {
            path.append("?").append(String.join("&", partes));
        }
        return api.get(path.toString(), new TypeReference<List<NotaFiscal>>() {});
    }

    public CompletableFuture<NotaFiscal> consultar(UUID notaFiscalId) {
        return api.get("/fiscal/notas/" + notaFiscalId, new TypeReference<NotaFiscal>() {});
    }

    /** Pede ao servidor a emissão da nota da comanda. */
    public CompletableFuture<EmitirNotaResultado> emitir(UUID comandaId, String cpfCnpjDestinatario,
                                                         UUID caixaId) {
        // HashMap allows null values, while Map.of would throw NullPointerException. This lets a
        // missing recipient document or register be sent as null.
        Map<String, Object> corpo = new HashMap<>();
        corpo.put("comanda_id", comandaId);
        corpo.put("cpf_cnpj_destinatario", cpfCnpjDestinatario);
        corpo.put("caixa_id", caixaId);
        return api.postFiscal("/fiscal/notas/emitir", corpo, new TypeReference<EmitirNotaResultado>() {});
    }

    public CompletableFuture<EmitirNotaResultado> reprocessar(UUID notaFiscalId, UUID caixaId) {
        String path = "/fiscal/notas/" + notaFiscalId + "/reprocessar";
        // The register is sent as an optional query parameter only when given. A UUID's text form
        // needs no URL encoding.
        if (caixaId != null) {
            path = path + "?caixa_id=" + caixaId;
        }
        // The action is fully defined by the path, so the POST carries an empty JSON object.
        return api.postFiscal(path, Map.of(), new TypeReference<EmitirNotaResultado>() {});
    }

    public CompletableFuture<CancelarNotaResultado> cancelar(UUID notaFiscalId) {
        return api.postFiscal("/fiscal/notas/" + notaFiscalId + "/cancelar", Map.of(),
                new TypeReference<CancelarNotaResultado>() {});
    }
}
