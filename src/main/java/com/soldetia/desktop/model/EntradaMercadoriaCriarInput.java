/*
 * Goods entry body: supplier, a list of ItemEntradaInput lines, supplier document number and a
 * note. The constructor sets these four fields, and codigoLoja defaults to 1.
 */
package com.soldetia.desktop.model;

import java.util.List;
import java.util.UUID;

public final class EntradaMercadoriaCriarInput {
    public UUID fornecedorId;
    public int codigoLoja = 1;
    public List<ItemEntradaInput> itens;
    public String numeroDocumentoFornecedor;
    public String observacao;

    public EntradaMercadoriaCriarInput(UUID fornecedorId, List<ItemEntradaInput> itens, String numeroDocumentoFornecedor, String observacao) {
        this.fornecedorId = fornecedorId;
        this.itens = itens;
        this.numeroDocumentoFornecedor = numeroDocumentoFornecedor;
        this.observacao = observacao;
    }
}
