/*
 * Fields for creating a product, with tipo, unit, margin and minimum stock preset and the rest
 * left null or false.
 */
package com.soldetia.desktop.model;

import java.math.BigDecimal;
import java.util.UUID;

/** Entrada para criação de produto. */
public final class ProdutoInput {
    public String codigo;
    public String descricao;
    public BigDecimal precoVenda;
    public UUID perfilFiscalId;

    public String tipo = "SIMPLES";        // SIMPLES, COMPOSTO, MATERIA_PRIMA
    public String codigoSecundario;        // SKU/PLU
    /**
     * Unlike in ProdutoAtualizarInput, precoCusto has no default here and starts null unless the
     * caller sets it.
     */
    public BigDecimal precoCusto;
    public BigDecimal margemPercentual = BigDecimal.ZERO;
    public String unidade = "UN";
    public boolean fracionado;
    public BigDecimal estoqueMinimo = BigDecimal.ZERO;
    public String ncm;
    public String cest;
    public BigDecimal icmsf;
    public Integer tempoPreparoMinutos;
    public UUID secaoId;
}
