package com.soldetia.desktop.model;

import java.math.BigDecimal;

/** Item de uma venda do turno. */
public final class ItemVendaTurno {
    public String descricaoProduto;
    public BigDecimal quantidade;
    public BigDecimal valorUnitario;
    /**
     * Stored separately; nothing here derives it from quantidade times valorUnitario.
     */
    public BigDecimal valorTotal;
}
