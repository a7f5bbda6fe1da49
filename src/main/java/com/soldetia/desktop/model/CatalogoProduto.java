/*
 * Catalog product row: codes, description, unit, type, section id and name, sale and cost prices,
 * margin percentage, ncm, minimum stock, current balance and active flag.
 */
package com.soldetia.desktop.model;

import java.math.BigDecimal;
import java.util.UUID;

public final class CatalogoProduto {
    public UUID id;
    public String codigo;
    public String codigoSecundario;
    public String descricao;
    public String unidade;
    public String tipo;
    public UUID secaoId;
    public String secaoDescricao;
    public BigDecimal precoVenda;
    public BigDecimal precoCusto;
    public BigDecimal margemPercentual;
    public String ncm;
    public BigDecimal estoqueMinimo;
    public BigDecimal saldo;
    public boolean ativo;
}
