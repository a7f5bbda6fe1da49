/*
 * One line of a goods receipt, pairing a product UUID with quantity and unit cost, all set by the
 * constructor and left mutable with no sign or null checks.
 */
package com.soldetia.desktop.model;

import java.math.BigDecimal;
import java.util.UUID;

/** Item de Entrada de Mercadorias. */
public final class ItemEntradaInput {
    public UUID produtoId;
    public BigDecimal quantidade;
    public BigDecimal custoUnitario;

    public ItemEntradaInput(UUID produtoId, BigDecimal quantidade, BigDecimal custoUnitario) {
        this.produtoId = produtoId;
        this.quantidade = quantidade;
        this.custoUnitario = custoUnitario;
    }
}
