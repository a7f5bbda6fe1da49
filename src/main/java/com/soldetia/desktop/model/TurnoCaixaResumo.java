/*
 * Shift summary with totals per payment method, withdrawals and cash balance, all as BigDecimal
 * fields that may be null.
 */
package com.soldetia.desktop.model;

import java.math.BigDecimal;
import java.util.UUID;

/** Turno de caixa com apuração por forma de pagamento. */
public final class TurnoCaixaResumo {
    public UUID turnoId;
    public UUID caixaId;
    public Integer caixaCodigo;     // nullable
    public String caixaNome;
    public UUID operadorId;
    public String operadorNome;
    public String status;           // ABERTO / FECHADO
    public String abertoEm;         // ISO-8601
    public String fechadoEm;        // nullable
    public BigDecimal creditoCaixa;
    public BigDecimal totalDinheiro;
    public BigDecimal totalCartaoCredito;
    public BigDecimal totalCartaoDebito;
    public BigDecimal totalPix;
    public BigDecimal totalCheque;
    public BigDecimal totalFiado;
    public BigDecimal totalGeral;
    public BigDecimal totalSangria;
    public BigDecimal saldoDinheiro;

    /**
     * True only for the exact string ABERTO; FECHADO, null or a different case such as aberto all
     * give false.
     */
    public boolean aberto() {
        return "ABERTO".equals(status);
    }
}
