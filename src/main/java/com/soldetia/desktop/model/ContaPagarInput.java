/*
 * Payable input whose four fields are all set by the constructor: supplier id, description, amount
 * and due date, with the date kept as a string.
 */
package com.soldetia.desktop.model;

import java.math.BigDecimal;
import java.util.UUID;

public final class ContaPagarInput {
    public UUID fornecedorId;
    public String descricao;
    public BigDecimal valor;
    public String dataVencimento;

    public ContaPagarInput(UUID fornecedorId, String descricao, BigDecimal valor, String dataVencimento) {
        this.fornecedorId = fornecedorId;
        this.descricao = descricao;
        this.valor = valor;
        this.dataVencimento = dataVencimento;
    }
}
