/*
 * Payable record: supplier, source goods entry, description, total, paid and outstanding amounts,
 * status, and due, creation and settlement dates as strings.
 */
package com.soldetia.desktop.model;

import java.math.BigDecimal;
import java.util.UUID;

public final class ContaPagar {
    public UUID id;
    public UUID fornecedorId;
    public UUID entradaMercadoriaId;
    public String descricao;
    public BigDecimal valorTotal;
    public BigDecimal valorPago;
    public BigDecimal saldoDevedor;
    public String status;
    public String dataVencimento;
    public String criadoEm;
    public String quitadaEm;
}
