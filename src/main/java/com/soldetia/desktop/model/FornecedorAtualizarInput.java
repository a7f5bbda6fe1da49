package com.soldetia.desktop.model;

/** An update sends no code. */
public final class FornecedorAtualizarInput {
    public String razaoSocial;
    public String nomeFantasia;
    public String documento;
    public String telefone;
    public String email;

    public FornecedorAtualizarInput(String razaoSocial, String nomeFantasia, String documento,
                                    String telefone, String email) {
        this.razaoSocial = razaoSocial;
        this.nomeFantasia = nomeFantasia;
        this.documento = documento;
        this.telefone = telefone;
        this.email = email;
    }
}
