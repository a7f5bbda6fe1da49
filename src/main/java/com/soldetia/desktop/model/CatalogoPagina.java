/*
 * One catalog page: products, overall total, page number and size, with itens starting as an empty
 * list.
 */
package com.soldetia.desktop.model;

import java.util.ArrayList;
import java.util.List;

public final class CatalogoPagina {
    public List<CatalogoProduto> itens = new ArrayList<>();
    public int total;
    public int pagina;
    public int tamanho;
}
