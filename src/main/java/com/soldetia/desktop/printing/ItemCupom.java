/*
 * One sold line: description, quantity, unit price, line total and code.
 */
package com.soldetia.desktop.printing;

import java.math.BigDecimal;

public record ItemCupom(
        String descricao,
        BigDecimal quantidade,
        BigDecimal valorUnitario,
        BigDecimal valorTotal,
        String codigo) {
}
