/*
 * Cash-register shift with operator, register, status text, opening time as a string and the
 * register's credit amount.
 */
package com.soldetia.desktop.model;

import java.math.BigDecimal;
import java.util.UUID;

/** Turno de caixa. */
public final class TurnoCaixa {
    public UUID turnoId;
    public UUID usuarioId;
    public UUID caixaId;
    public String operadorNome;
    public String status;             // ABERTO / FECHADO
    public String abertoEm;           // ISO-8601
    public BigDecimal creditoCaixa;
}
