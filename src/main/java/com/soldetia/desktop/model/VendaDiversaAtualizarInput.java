/*
 * Edit fields for venda diversa: enabled flag, BigDecimal limit and linked product UUID.
 */
package com.soldetia.desktop.model;

import java.math.BigDecimal;
import java.util.UUID;

/** Edição da venda diversa. */
public final class VendaDiversaAtualizarInput {

    public boolean habilitada;
    public BigDecimal limite;
    public UUID produtoId;
}
