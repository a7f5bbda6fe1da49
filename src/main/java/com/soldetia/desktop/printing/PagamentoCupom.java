/*
 * One receipt payment: method, amount and installment count.
 */
package com.soldetia.desktop.printing;

import java.math.BigDecimal;

public record PagamentoCupom(String formaPagamento, BigDecimal valor, Integer parcelas) {
}
