package com.soldetia.desktop.model;

public final class FornecedorInput {
    public int codigo;
    public String razaoSocial;
    public String nomeFantasia;
    public String documento;
    public String telefone;
    public String email;

    public FornecedorInput(int codigo, String razaoSocial, String nomeFantasia,
                           String documento, String telefone, String email) {
        this.codigo = codigo;
        this.razaoSocial = razaoSocial;
        this.nomeFantasia = nomeFantasia;
        this.documento = documento;
        this.telefone = telefone;
        this.email = email;
    }
}
