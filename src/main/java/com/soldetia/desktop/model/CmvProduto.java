/*
 * Per-product row: product id and description, quantity sold, current unit cost, total cost and
 * amount sold.
 */
package com.soldetia.desktop.model;

import java.math.BigDecimal;
import java.util.UUID;

public final class CmvProduto {
    public UUID produtoId;
    public String descricaoProduto;
    public BigDecimal quantidadeVendida;
    public BigDecimal custoUnitarioAtual;
    public BigDecimal custoTotal;
    public BigDecimal valorVendido;
}
