package com.soldetia.desktop.service;

import com.soldetia.desktop.model.EntradaMercadoriaCriarInput;
import com.soldetia.desktop.model.EntradaMercadoriaOutput;
import com.soldetia.desktop.model.PreVisualizarXmlResultado;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

/** {@code /entradas-mercadoria} — entrada de mercadoria (manual ou por XML). */
public final class EntradasMercadoriaService {

    private final ApiClient api;

    public EntradasMercadoriaService(ApiClient api) { this.api = api; }

    /** Registra a entrada de mercadoria. */
    public CompletableFuture<EntradaMercadoriaOutput> registrar(EntradaMercadoriaCriarInput dados) {
        return api.post("/entradas-mercadoria", dados, new TypeReference<EntradaMercadoriaOutput>() {});
    }

    /** Pre-visualiza o XML da NF-e a partir do {@code conteudoXml}. */
    public CompletableFuture<PreVisualizarXmlResultado> preVisualizarXml(String conteudoXml) {
        // The XML is sent as the conteudo_xml field of a one-entry map, not as a raw body; a null
        // conteudoXml throws NullPointerException from Map.of before any request.
        return api.post("/entradas-mercadoria/pre-visualizar-xml", Map.of("conteudo_xml", conteudoXml),
                new TypeReference<PreVisualizarXmlResultado>() {});
    }
}
