/*
 * Customer on credit: id, code, name, credit limit, amount used and amount still available.
 */
package com.soldetia.desktop.model;

import java.math.BigDecimal;
import java.util.UUID;

public final class ClienteFiado {
    public UUID clienteId;
    public int codigo;
    public String nome;
    public BigDecimal limiteCredito;
    public BigDecimal saldoUtilizado;
    public BigDecimal saldoDisponivel;
}
