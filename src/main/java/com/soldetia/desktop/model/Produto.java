/*
 * Registered product as public fields, covering pricing, minimum stock, fiscal data, section link
 * and optional preparation time.
 */
package com.soldetia.desktop.model;

import java.math.BigDecimal;
import java.util.UUID;

/** Produto cadastrado. */
public final class Produto {
    public UUID id;
    public String codigo;
    public String codigoSecundario;         // SKU do fornecedor
    public String descricao;
    public BigDecimal precoVenda;
    public BigDecimal precoCusto;
    public BigDecimal margemPercentual;
    public String tipo;                     // SIMPLES / COMPOSTO / MATERIA_PRIMA
    public String unidade;                  // "UN", "KG", "L", "G", "ML"
    public boolean fracionado;
    public BigDecimal estoqueMinimo;
    public String ncm;
    public UUID perfilFiscalId;
    public String cest;
    public BigDecimal icmsf;
    /**
     * Integer rather than int, so a product with no preparation time stays null.
     */
    public Integer tempoPreparoMinutos;
    public UUID secaoId;
    public boolean ativo;
}
