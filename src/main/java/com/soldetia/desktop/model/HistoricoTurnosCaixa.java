/*
 * Holds a list of cash-register shift summaries and a total amount, both set at creation so
 * neither starts null.
 */
package com.soldetia.desktop.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/** Histórico de turnos de caixa. */
public final class HistoricoTurnosCaixa {

    public List<TurnoCaixaResumo> turnos = new ArrayList<>();
    public BigDecimal totalFaturado = BigDecimal.ZERO;
}
