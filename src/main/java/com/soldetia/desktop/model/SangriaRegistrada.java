package com.soldetia.desktop.model;

import java.math.BigDecimal;
import java.util.UUID;

/** Saída do registro de sangria. */
public final class SangriaRegistrada {
    /**
     * Same shape as ReforcoCaixaRegistrado; criadoEm stays an unparsed string.
     */
    public UUID sangriaId;     // identificador da sangria registrada
    public BigDecimal valor;   // valor da sangria
    public String criadoEm;    // timestamp ISO-8601
}
