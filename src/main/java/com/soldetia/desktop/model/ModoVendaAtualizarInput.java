package com.soldetia.desktop.model;

/** Edição do modo de venda. */
public final class ModoVendaAtualizarInput {

    public String modoVenda;
    /**
     * Integer wrappers, so null stays distinguishable from zero.
     */
    public Integer quantidadeComandas;
    public Integer minutosLimiteParadaComanda;
}
