/*
 * Sends the product catalogue calls through the shared ApiClient: lookup by code, text search,
 * paged catalogue, create, update, deactivate, reactivate and permanent delete. Free-text
 * arguments are URL-encoded before they go into the URL, while numbers and situacao are appended
 * as given. Each method returns a future of the mapped model.
 */
package com.soldetia.desktop.service;

import com.soldetia.desktop.model.CatalogoPagina;
import com.soldetia.desktop.model.Produto;
import com.soldetia.desktop.model.ProdutoAtualizarInput;
import com.soldetia.desktop.model.ProdutoInput;
import com.fasterxml.jackson.core.type.TypeReference;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public final class ProdutosService {

    private final ApiClient api;

    public ProdutosService(ApiClient api) {
        this.api = api;
    }

    public CompletableFuture<Produto> consultarPorCodigo(String codigo) {
        // Encoding keeps characters such as '/' or '&' in a code from breaking out of the single
        // path segment. A null code throws here, synchronously.
        String codificado = URLEncoder.encode(codigo, StandardCharsets.UTF_8);
        return api.get("/produtos/por-codigo/" + codificado, new TypeReference<Produto>() {});
    }

    public CompletableFuture<List<Produto>> buscar(String trecho, int limite) {
        // limite is appended as given, so the server decides what a zero or negative value means.
        String codificado = URLEncoder.encode(trecho, StandardCharsets.UTF_8);
        return api.get(
                "/produtos?busca=" + codificado + "&limite=" + limite,
                new TypeReference<List<Produto>>() {});
    }

    public CompletableFuture<CatalogoPagina> catalogo(String busca, String situacao, int pagina, int tamanho) {
        // A null search is sent as an empty busca. situacao is not encoded, so it must already be
        // safe in a URL, and pagina and tamanho are passed through unchecked.
        String url = "/produtos/catalogo?busca=" + URLEncoder.encode(busca == null ? "" : busca, StandardCharsets.UTF_8)
                + "&situacao=" + situacao + "&pagina=" + pagina + "&tamanho=" + tamanho;
        return api.get(url, new TypeReference<CatalogoPagina>() {});
    }

    public CompletableFuture<Produto> criar(ProdutoInput dados) {
        return api.post("/produtos", dados, new TypeReference<Produto>() {});
    }

    public CompletableFuture<Produto> atualizar(UUID id, ProdutoAtualizarInput dados) {
        return api.put("/produtos/" + id, dados, new TypeReference<Produto>() {});
    }

    /**
     * A plain DELETE only deactivates the product, which reativar can undo.
     */
    public CompletableFuture<Void> inativar(UUID id) {
        return api.delete("/produtos/" + id);
    }

    public CompletableFuture<Produto> reativar(UUID id) {
        // Reactivation is a POST with an empty JSON object as its body, and it returns the updated
        // product.
        return api.post("/produtos/" + id + "/reativar", Map.of(), new TypeReference<Produto>() {});
    }

    /**
     * The /definitivo suffix asks for permanent removal, as opposed to inativar.
     */
    public CompletableFuture<Void> excluir(UUID id) {
        return api.delete("/produtos/" + id + "/definitivo");
    }
}
