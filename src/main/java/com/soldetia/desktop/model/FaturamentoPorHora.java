/*
 * Revenue buckets at a given granularity, with current and previous running totals.
 */
package com.soldetia.desktop.model;

import java.math.BigDecimal;
import java.util.List;

public final class FaturamentoPorHora {
    public String granularidade;
    public List<FaturamentoBucket> buckets;
    public BigDecimal acumuladoAtual;
    public BigDecimal acumuladoAnterior;
}
