/*
 * Period summary: per-product rows, total cost, amount sold, gross margin and gross margin
 * percentage.
 */
package com.soldetia.desktop.model;

import java.math.BigDecimal;
import java.util.List;

public final class CmvPeriodo {
    public List<CmvProduto> itens;
    public BigDecimal custoTotalPeriodo;
    public BigDecimal valorVendidoPeriodo;
    public BigDecimal margemBruta;
    public BigDecimal margemBrutaPercentual;
}
