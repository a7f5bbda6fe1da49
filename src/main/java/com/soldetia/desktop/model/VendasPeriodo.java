package com.soldetia.desktop.model;

import java.math.BigDecimal;
import java.util.Map;

/** Resumo de vendas por período. */
public final class VendasPeriodo {
    public BigDecimal totalVendas;
    /**
     * Primitive count, so an absent value reads as 0, like a period with no comandas.
     */
    public int quantidadeComandas;
    public BigDecimal ticketMedio;
    /** Total por forma de pagamento. */
    public Map<String, BigDecimal> totalPorFormaPagamento;
}
