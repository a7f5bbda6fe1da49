/*
 * Result of creating a goods entry: its id, total value and linked payable id.
 */
package com.soldetia.desktop.model;

import java.math.BigDecimal;
import java.util.UUID;

public final class EntradaMercadoriaOutput {
    public UUID entradaMercadoriaId;
    public BigDecimal valorTotal;
    public UUID contaPagarId;
}
