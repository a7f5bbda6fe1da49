/*
 * One revenue bucket: a label plus current and previous values.
 */
package com.soldetia.desktop.model;

import java.math.BigDecimal;

public final class FaturamentoBucket {
    public String rotulo;
    public BigDecimal valorAtual;
    public BigDecimal valorAnterior;
}
