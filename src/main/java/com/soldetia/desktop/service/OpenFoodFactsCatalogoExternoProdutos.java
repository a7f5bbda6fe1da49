/*
 * Looks up a product's name and brand by barcode in an external food catalogue over HTTP, without
 * blocking the caller. buscarPorCodigoBarras builds a GET that asks only for the product_name and
 * brands fields, sends it asynchronously, and passes the response to interpretar. interpretar
 * turns the response into an Optional. A transport failure, a timeout, a non-200 reply, a status
 * other than 1, a blank name or unreadable JSON all end as an empty Optional rather than as a
 * failed future. The host comes from the constructor argument or, by default, from the
 * AUTOMAX_OFF_URL environment variable.
 */
package com.soldetia.desktop.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

public final class OpenFoodFactsCatalogoExternoProdutos implements CatalogoExternoProdutos {

    /**
     * The same four seconds limits both the connection and the whole request, because it is set on
     * the client and on each request.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(4);

    private final HttpClient http = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
    private final ObjectMapper mapper = new ObjectMapper();
    private final String baseUrl;

    /** AUTOMAX_OFF_URL points the lookup at another host; without it, the public one. */
    public OpenFoodFactsCatalogoExternoProdutos() {
        this(System.getenv().getOrDefault("AUTOMAX_OFF_URL", "https://world.openfoodfacts.org"));
    }

    public OpenFoodFactsCatalogoExternoProdutos(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    @Override
    public CompletableFuture<Optional<ProdutoExterno>> buscarPorCodigoBarras(String codigoBarras) {
        // The barcode goes into the path unencoded, so a barcode with characters a URI does not
        // allow makes URI.create throw here, before any future exists.
        HttpRequest request = HttpRequest.newBuilder(URI.create(
                        baseUrl + "/api/v2/product/" + codigoBarras
                                + ".json?fields=product_name,brands"))
                .header("Accept", "application/json")
                .header("User-Agent", "AutomaxPDV-Desktop/1.0 (+https://openfoodfacts.org)")
                .timeout(TIMEOUT)
                .GET()
                .build();
        // The exceptionally stage swallows send failures, timeouts and anything thrown in
        // interpretar, so callers only ever see a completed Optional from this chain.
        return http.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(this::interpretar)
                .exceptionally(falha -> Optional.empty());
    }

    private Optional<ProdutoExterno> interpretar(HttpResponse<String> resposta) {
        if (resposta.statusCode() != 200) {
            return Optional.empty();
        }
        try {
            JsonNode raiz = mapper.readTree(resposta.body());
            // The catalogue must report status 1 to count as found; a missing status field reads
            // as 0 and is treated as not found.
            if (raiz.path("status").asInt(0) != 1) {
                return Optional.empty();
            }
            JsonNode produto = raiz.path("product");
            String descricao = textoOuNull(produto, "product_name");
            if (descricao == null || descricao.isBlank()) {
                return Optional.empty();
            }
            String marca = textoOuNull(produto, "brands");
            // brands is a comma-separated list and only the first entry is kept, so "A, B" becomes
            // "A".
            if (marca != null && marca.contains(",")) {
                marca = marca.split(",")[0].trim();
            }
            return Optional.of(new ProdutoExterno(descricao.trim(), marca));
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    /**
     * Returns null when the field is absent or JSON null, and the node's text otherwise.
     */
    private static String textoOuNull(JsonNode node, String campo) {
        JsonNode valor = node.get(campo);
        return valor == null || valor.isNull() ? null : valor.asText(null);
    }
}
