/*
 * Customer record with contact details, a credit limit, the amount of that limit already used, and
 * an active flag.
 */
package com.soldetia.desktop.model;

import java.math.BigDecimal;
import java.util.UUID;

public final class Cliente {
    public UUID id;
    public int codigo;
    public String nome;
    public String endereco;
    public String bairro;
    public String telefone;
    public String email;
    public BigDecimal limiteCredito;
    public BigDecimal saldoUtilizado;
    public boolean ativo;
}
