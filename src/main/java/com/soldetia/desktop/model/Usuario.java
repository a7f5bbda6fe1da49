/*
 * System user with username, name, role, a caixa string and active flag.
 */
package com.soldetia.desktop.model;

import java.util.UUID;

/** Usuário do sistema. */
public final class Usuario {
    public UUID id;
    public String username;
    public String nome;
    public String papel;
    public String caixa;
    public boolean ativo;
}
