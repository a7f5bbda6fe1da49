/*
 * The address is flattened into separate endereco fields rather than the nested EnderecoFiscal
 * that Empresa carries. crt is a primitive, so when it is never set it reads 0.
 */
package com.soldetia.desktop.model;

/** Mesmo contrato de criação, mas sem CNPJ. */
public final class EmpresaAtualizarInput {
    public String razaoSocial;
    public String inscricaoEstadual;
    public int crt;
    public String enderecoLogradouro;
    public String enderecoNumero;
    public String enderecoBairro;
    public String enderecoMunicipio;
    public String enderecoCodigoIbgeMunicipio;
    public String enderecoUf;
    public String enderecoCep;
    public String enderecoComplemento;
    public String nomeFantasia;
    public String telefone;
    public String email;
}
