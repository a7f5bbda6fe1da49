/*
 * New user's username, name and role, set once by the constructor with no validation or defaults.
 */
package com.soldetia.desktop.model;

/** Novo usuário submetido ao backend. */
public final class UsuarioInput {
    public String username;
    public String nome;
    public String papel;

    public UsuarioInput(String username, String nome, String papel) {
        this.username = username;
        this.nome = nome;
        this.papel = papel;
    }
}
