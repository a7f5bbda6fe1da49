package com.soldetia.desktop.printing;

import java.math.BigDecimal;
import java.time.OffsetDateTime;
import java.util.List;

/**
 * Uma venda do período do caixa. {@code identificador} é o texto exibido na linha resumo da venda.
 */
public record VendaFechamentoCaixa(
        String identificador,
        OffsetDateTime fechadaEm,
        BigDecimal total,
        List<ItemCupom> itens) {}
