/*
 * Register shift closing: shift id, closing time, totals per payment method, withdrawals, register
 * credit and a grand total, plus a list of VendaTurno.
 */
package com.soldetia.desktop.model;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

public final class FechamentoCaixa {
    public UUID turnoId;
    public String fechadoEm;
    public BigDecimal totalDinheiro;
    public BigDecimal totalCartaoCredito;
    public BigDecimal totalCartaoDebito;
    public BigDecimal totalPix;
    public BigDecimal totalCheque;
    public BigDecimal totalFiado;
    public BigDecimal totalSangria;
    public BigDecimal creditoCaixa;
    public BigDecimal totalGeral;
    /** Vendas do turno. */
    public List<VendaTurno> vendas;
}
