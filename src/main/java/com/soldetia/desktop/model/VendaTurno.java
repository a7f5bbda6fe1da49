/*
 * Finished sale of a shift, with its comanda id, identifier, closing time, total and item lines.
 */
package com.soldetia.desktop.model;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

/** Venda finalizada no turno. */
public final class VendaTurno {
    public UUID comandaId;
    public String identificador;
    public String fechadaEm;     // ISO-8601
    public BigDecimal total;
    public List<ItemVendaTurno> itens;
}
