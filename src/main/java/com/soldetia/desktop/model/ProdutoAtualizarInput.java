/*
 * Body for editing a product, with no codigo or tipo fields.
 */
package com.soldetia.desktop.model;

import java.math.BigDecimal;
import java.util.UUID;

/** Corpo da edição de produto. */
public final class ProdutoAtualizarInput {

    public String descricao;
    public BigDecimal precoVenda;
    public UUID perfilFiscalId;
    /**
     * Cost, margin and minimum stock start at zero and unit at UN, so fields the caller never
     * touches still carry these values.
     */
    public BigDecimal precoCusto = BigDecimal.ZERO;
    public BigDecimal margemPercentual = BigDecimal.ZERO;
    public String unidade = "UN";
    public boolean fracionado;
    public BigDecimal estoqueMinimo = BigDecimal.ZERO;
    public String codigoSecundario;
    public String ncm;
    public String cest;
    public BigDecimal icmsf;
    public Integer tempoPreparoMinutos;
    public UUID secaoId;
}
