package com.soldetia.desktop.model;

import java.util.List;

/** Container da lista de produtos mais vendidos. */
public final class ProdutosMaisVendidos {
    /**
     * Starts null; no empty list is assigned here.
     */
    public List<ProdutoMaisVendido> produtos;
}
