package com.soldetia.desktop.model;

import java.math.BigDecimal;
import java.util.UUID;

/** Saldo de estoque de um produto numa loja. */
public final class SaldoEstoqueItem {
    public UUID produtoId;
    public String codigoProduto;
    public String descricaoProduto;
    public UUID lojaId;
    /**
     * Can hold any sign; nothing here restricts it to non-negative values.
     */
    public BigDecimal quantidade;
}
