/*
 * Stock movement request keyed by product code and store code. The field default of 1 for
 * codigoLoja is always replaced, since the only constructor assigns the argument.
 */
package com.soldetia.desktop.model;

import java.math.BigDecimal;

/** Movimento de estoque por código de produto. */
public final class MovimentoEstoqueInput {
    public String codigoProduto;
    public int codigoLoja = 1;
    public BigDecimal quantidade;

    public MovimentoEstoqueInput(String codigoProduto, int codigoLoja, BigDecimal quantidade) {
        this.codigoProduto = codigoProduto;
        this.codigoLoja = codigoLoja;
        this.quantidade = quantidade;
    }
}
