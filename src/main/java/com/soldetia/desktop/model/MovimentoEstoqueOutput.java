package com.soldetia.desktop.model;

import java.math.BigDecimal;

/** Saldo após ajuste de estoque por código. */
public final class MovimentoEstoqueOutput {
    /**
     * Starts null; no zero default is assigned here.
     */
    public BigDecimal saldoAtual;
}
