/*
 * Company creation body: cnpj, names, state registration, crt and contacts, with the address
 * spread over flat endereco fields instead of a nested EnderecoFiscal; crt reads 0 when unset.
 */
package com.soldetia.desktop.model;

public final class EmpresaInput {
    public String cnpj;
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
