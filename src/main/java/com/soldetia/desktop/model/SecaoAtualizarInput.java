package com.soldetia.desktop.model;

/** Atualização de seção (descrição e isenção de desconto). */
public final class SecaoAtualizarInput {
    public String descricao;
    public boolean isentoDesconto;

    /**
     * Has no codigo field, so only descricao and isentoDesconto are carried.
     */
    public SecaoAtualizarInput(String descricao, boolean isentoDesconto) {
        this.descricao = descricao;
        this.isentoDesconto = isentoDesconto;
    }
}
