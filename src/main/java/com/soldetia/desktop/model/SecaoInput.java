/*
 * Creation data for a custom section, set in full by the single constructor without checks.
 */
package com.soldetia.desktop.model;

/** Criação de seção personalizada (ex.: SUSHI, GRILL). */
public final class SecaoInput {
    public String codigo;
    public String descricao;
    public boolean isentoDesconto;

    public SecaoInput(String codigo, String descricao, boolean isentoDesconto) {
        this.codigo = codigo;
        this.descricao = descricao;
        this.isentoDesconto = isentoDesconto;
    }
}
