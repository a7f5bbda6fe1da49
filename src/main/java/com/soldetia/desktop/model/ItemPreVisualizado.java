/*
 * One item read from a previewed XML, with supplier code, EAN, NCM, CEST, quantity and unit cost,
 * and produtoId null until assigned.
 */
package com.soldetia.desktop.model;

import java.math.BigDecimal;
import java.util.UUID;

/** Item do XML pré-visualizado. */
public final class ItemPreVisualizado {
    public UUID produtoId;
    public String codigoFornecedor;
    public String ean;
    public String descricao;
    public String ncm;
    public String cest;
    public BigDecimal quantidade;
    public BigDecimal custoUnitario;
}
