package com.soldetia.desktop.model;

import java.util.UUID;

/** Seção de preparo. */
public final class Secao {
    public UUID id;
    public String codigo;            // GERAL, COZINHA, BAR…
    public String descricao;
    /**
     * Primitive booleans, so both default to false when unset.
     */
    public boolean isentoDesconto;
    public boolean ativa;
}
