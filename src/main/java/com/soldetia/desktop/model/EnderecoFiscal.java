/*
 * Nested fiscal address: street, number, complement, district, city with its IBGE code, state and
 * postal code.
 */
package com.soldetia.desktop.model;

public final class EnderecoFiscal {
    public String logradouro;
    public String numero;
    public String complemento;
    public String bairro;
    public String municipio;
    public String codigoIbgeMunicipio;
    public String uf;
    public String cep;
}
