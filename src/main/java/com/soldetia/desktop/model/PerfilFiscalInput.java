/*
 * Create or edit fields for a fiscal profile, carrying both cstIcms and csosn but no id or active
 * flag.
 */
package com.soldetia.desktop.model;

import java.math.BigDecimal;

/** Entrada para criar/editar perfil fiscal. */
public final class PerfilFiscalInput {
    public String nome;
    public int origem;
    public String cfopPadrao;
    public String cstIcms;
    public String csosn;
    public BigDecimal aliquotaIcms;
    public String cstPis;
    public String cstCofins;
    public boolean exigeCest;
}
