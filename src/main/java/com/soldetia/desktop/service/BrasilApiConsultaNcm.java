package com.soldetia.desktop.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Consulta a tabela NCM na BrasilAPI. A variável de ambiente AUTOMAX_NCM_URL troca o endereço
 * base (sem barra no fim). Falha de rede ou resposta inesperada vira INDISPONIVEL na consulta e
 * lista vazia na pesquisa; nenhuma das duas completa com exceção.
 */
public final class BrasilApiConsultaNcm implements ConsultaNcm {

    private static final Duration TIMEOUT = Duration.ofSeconds(6);

    private final String baseUrl;
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
    private final ObjectMapper mapper = new ObjectMapper();

    public BrasilApiConsultaNcm() {
        this(baseUrl());
    }

    /** Consulta em outro endereço base (sem barra no fim). */
    public BrasilApiConsultaNcm(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    private static String baseUrl() {
        String url = System.getenv("AUTOMAX_NCM_URL");
        if (url != null && !url.isBlank()) return url.replaceAll("/+$", "");
        return "https://brasilapi.com.br/api/ncm/v1";
    }

    @Override
    public CompletableFuture<Resultado> consultar(String codigo) {
        return buscar("/" + codigo).thenApply(resposta -> {
            if (resposta.statusCode() == 404) return new Resultado(Situacao.INEXISTENTE, null, null);
            if (resposta.statusCode() != 200) return Resultado.indisponivel();
            try {
                JsonNode ncm = mapper.readTree(resposta.body());
                String fim = ncm.path("data_fim").asText("");
                return new Resultado(Situacao.ENCONTRADO, ncm.path("descricao").asText(null),
                        fim.isEmpty() ? null : LocalDate.parse(fim));
            } catch (Exception e) {
                return Resultado.indisponivel();
            }
        }).exceptionally(falha -> Resultado.indisponivel());
    }

    @Override
    public CompletableFuture<List<Candidato>> pesquisar(String termo) {
        return buscar("?search=" + URLEncoder.encode(termo, StandardCharsets.UTF_8)).thenApply(resposta -> {
            List<Candidato> candidatos = new ArrayList<>();
            if (resposta.statusCode() != 200) return candidatos;
            try {
                for (JsonNode ncm : mapper.readTree(resposta.body())) {
                    // Only complete 8-digit codes; chapters and headings are left out.
                    String codigo = ncm.path("codigo").asText("").replace(".", "");
                    if (codigo.matches("\\d{8}")) {
                        candidatos.add(new Candidato(codigo, ncm.path("descricao").asText("")));
                    }
                }
            } catch (Exception e) {
                candidatos.clear();
            }
            return candidatos;
        }).exceptionally(falha -> List.of());
    }

    private CompletableFuture<HttpResponse<String>> buscar(String sufixo) {
        HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl + sufixo))
                .header("Accept", "application/json")
                .timeout(TIMEOUT)
                .GET()
                .build();
        return http.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    }
}
