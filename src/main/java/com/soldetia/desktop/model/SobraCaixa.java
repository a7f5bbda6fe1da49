package com.soldetia.desktop.model;

import java.math.BigDecimal;
import java.util.UUID;

/** Sobra de caixa de um turno fechado. */
public final class SobraCaixa {
    public UUID caixaId;
    public UUID turnoId;
    public String fechadoEm;
    /**
     * BigDecimal starts null; no zero default is assigned here.
     */
    public BigDecimal saldoDinheiro;
}
