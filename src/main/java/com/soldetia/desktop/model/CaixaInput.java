/*
 * Register input: the constructor fills code, name and fiscal series, and codigoLoja defaults to
 * 1.
 */
package com.soldetia.desktop.model;

public final class CaixaInput {
    public int codigoLoja = 1;
    public int codigo;
    public String nome;
    public String serieFiscal;

    public CaixaInput(int codigo, String nome, String serieFiscal) {
        this.codigo = codigo;
        this.nome = nome;
        this.serieFiscal = serieFiscal;
    }
}
