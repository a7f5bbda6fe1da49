package com.soldetia.desktop.model;

import java.math.BigDecimal;
import java.util.List;

/** Histórico de fechamentos de caixa. */
public final class FechamentosCaixa {

    /**
     * Starts null; unlike HistoricoTurnosCaixa, no empty-list default is set here.
     */
    public List<FechamentoCaixaItem> fechamentos;
    public BigDecimal totalGeralPeriodo; // soma dos totais dos fechamentos do período
}
