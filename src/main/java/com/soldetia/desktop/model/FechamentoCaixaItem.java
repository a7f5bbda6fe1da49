/*
 * Closing list row: shift id, per-method totals, withdrawals, grand total and creation time;
 * unlike FechamentoCaixa, it has no creditoCaixa and no sales list.
 */
package com.soldetia.desktop.model;

import java.math.BigDecimal;
import java.util.UUID;

public final class FechamentoCaixaItem {
    public UUID turnoCaixaId;
    public BigDecimal totalDinheiro;
    public BigDecimal totalCartaoCredito;
    public BigDecimal totalCartaoDebito;
    public BigDecimal totalPix;
    public BigDecimal totalCheque;
    public BigDecimal totalFiado;
    public BigDecimal totalSangria;
    public BigDecimal totalGeral;
    public String criadoEm;
}
