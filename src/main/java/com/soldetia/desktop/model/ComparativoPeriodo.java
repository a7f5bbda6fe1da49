/*
 * Compares a current and a previous ResumoPeriodo, with percentage changes in revenue, sales and
 * average ticket, and the margin change in percentage points.
 */
package com.soldetia.desktop.model;

import java.math.BigDecimal;

public final class ComparativoPeriodo {
    public ResumoPeriodo atual;
    public ResumoPeriodo anterior;
    public BigDecimal variacaoFaturamentoPercentual;
    public BigDecimal variacaoVendasPercentual;
    public BigDecimal variacaoTicketMedioPercentual;
    public BigDecimal variacaoMargemBrutaPontosPercentuais;
}
