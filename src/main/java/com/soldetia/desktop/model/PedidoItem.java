/*
 * Order item fields plus one derived check.
 */
package com.soldetia.desktop.model;

import java.math.BigDecimal;
import java.util.UUID;

/** Item de um pedido. */
public final class PedidoItem {
    public UUID id;
    public UUID produtoId;
    public String descricaoProduto;
    public BigDecimal quantidade;
    public BigDecimal valorUnitario;
    public BigDecimal valorEfetivo;
    public String origem;
    public boolean vendaDiversa;
    public String canceladoEm;

    /**
     * Active only while canceladoEm is null; any non-null cancellation timestamp makes the item
     * inactive.
     */
    public boolean ativo() {
        return canceladoEm == null;
    }
}
