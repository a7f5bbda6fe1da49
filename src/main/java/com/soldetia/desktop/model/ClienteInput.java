/*
 * Customer input. The constructor sets code, name and a custom credit limit, leaving address,
 * district, phone and email null until they are assigned directly.
 */
package com.soldetia.desktop.model;

import java.math.BigDecimal;

public final class ClienteInput {
    public int codigo;
    public String nome;
    public String endereco;
    public String bairro;
    public String telefone;
    public String email;
    public BigDecimal limiteCreditoCustomizado;

    public ClienteInput(int codigo, String nome, BigDecimal limiteCreditoCustomizado) {
        this.codigo = codigo;
        this.nome = nome;
        this.limiteCreditoCustomizado = limiteCreditoCustomizado;
    }
}
