package com.soldetia.desktop.model;

import java.math.BigDecimal;

/** Resumo do período para o painel do gerente. */
public final class ResumoPeriodo {
    public BigDecimal faturamento;
    /**
     * Primitive count, so an absent value reads as 0.
     */
    public int quantidadeVendas;
    public BigDecimal ticketMedio;
    public BigDecimal margemBrutaPercentual;
}
