/*
 * Immutable value describing a printer that can be registered: four final strings set once by the
 * constructor, which accepts any of them as null or blank without checking.
 */
package com.soldetia.desktop.model;

/** Impressora candidata ao cadastro. Value object local. */
public final class ImpressoraCandidata {
    public final String identificadorEstavel;
    public final String nomeExibicao;
    public final String adapter;
    public final String endereco;

    public ImpressoraCandidata(String identificadorEstavel, String nomeExibicao, String adapter,
            String endereco) {
        this.identificadorEstavel = identificadorEstavel;
        this.nomeExibicao = nomeExibicao;
        this.adapter = adapter;
        this.endereco = endereco;
    }
}
