package com.soldetia.desktop.model;

import java.math.BigDecimal;
import java.util.UUID;

/** Saída do registro de pagamento de conta a pagar. */
public final class PagamentoContaPagarOutput {
    public UUID contaPagarId;        // identificador da conta atualizada
    public String status;
    /**
     * Nothing in this class checks that it agrees with status or quitadaEm.
     */
    public BigDecimal saldoDevedor;
    public String quitadaEm;         // ISO-8601 ou null
}
