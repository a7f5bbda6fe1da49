package com.soldetia.desktop.service;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * Catálogo público de produtos por código de barras. A busca nunca falha: código desconhecido ou
 * catálogo fora do ar completam com Optional vazio.
 */
public interface CatalogoExternoProdutos {

    CompletableFuture<Optional<ProdutoExterno>> buscarPorCodigoBarras(String codigoBarras);
}
