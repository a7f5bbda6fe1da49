/*
 * Result of a fiado payment, giving the client UUID with its used and available balances.
 */
package com.soldetia.desktop.model;

import java.math.BigDecimal;
import java.util.UUID;

/** Resultado da baixa de fiado. */
public final class PagamentoFiadoResultado {

    public UUID clienteId;
    public BigDecimal saldoUtilizado;
    public BigDecimal saldoDisponivel;
}
