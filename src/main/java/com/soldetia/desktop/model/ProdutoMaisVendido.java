/*
 * One best-selling product row, with its id, description, total quantity and total value.
 */
package com.soldetia.desktop.model;

import java.math.BigDecimal;
import java.util.UUID;

/** Produto mais vendido no período. */
public final class ProdutoMaisVendido {
    public UUID produtoId;
    public String descricaoProduto;
    public BigDecimal quantidadeTotal;
    public BigDecimal valorTotal;
}
