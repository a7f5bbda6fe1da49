package com.soldetia.desktop.model;

import java.math.BigDecimal;
import java.util.UUID;

/** Perfil fiscal. */
public final class PerfilFiscal {
    public UUID id;
    public String nome;
    /**
     * Primitive int defaults to 0, which lies inside 0-8, so unset looks like a valid origin.
     */
    public int origem;            // 0-8, campo ICMS origem
    public String cstIcms;        // para regime normal (CST)
    public String csosn;          // para Simples Nacional (CSOSN)
    public BigDecimal aliquotaIcms;
    public String cstPis;
    public String cstCofins;
    public String cfopPadrao;     // ex.: "5102"
    public boolean exigeCest;
    public boolean ativo;
}
