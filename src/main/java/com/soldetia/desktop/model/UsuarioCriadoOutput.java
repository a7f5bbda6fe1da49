package com.soldetia.desktop.model;

/** Saída da criação de usuário. */
public final class UsuarioCriadoOutput {
    /**
     * Both fields stay null until assigned.
     */
    public Usuario usuario;
    /** Senha provisória gerada para o novo usuário. */
    public String senhaProvisoria;
}
