/*
 * TEF card transaction held as plain fields: amount, installments, a status string with separate
 * pending, approved and finished flags, card details, and whether a payment used it.
 */
package com.soldetia.desktop.model;

import java.math.BigDecimal;
import java.util.UUID;

/** Transação TEF. */
public final class TransacaoTef {
    public UUID transacaoId;
    public UUID comandaId;
    public String formaPagamento;
    public BigDecimal valor;
    public int parcelas;
    public String status;
    public boolean pendente;
    public boolean aprovada;
    public boolean finalizada;
    public String bandeira;
    public String autorizacao;
    public String nsu;
    public String adquirente;
    public String motivo;
    public boolean usadaEmPagamento;
}
