/*
 * Register record: id, owning store id, code, name, fiscal series and active flag.
 */
package com.soldetia.desktop.model;

import java.util.UUID;

public final class Caixa {
    public UUID id;
    public UUID lojaId;
    public int codigo;
    public String nome;
    public String serieFiscal;
    public boolean ativo;
}
