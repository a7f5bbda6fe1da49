package com.soldetia.desktop.model;

import java.math.BigDecimal;
import java.util.UUID;

/** Saída do registro de reforço de caixa. */
public final class ReforcoCaixaRegistrado {
    /**
     * criadoEm stays a string and is never parsed in this class.
     */
    public UUID reforcoId;     // identificador do reforço registrado
    public BigDecimal valor;   // valor do reforço
    public String criadoEm;    // timestamp ISO-8601
}
