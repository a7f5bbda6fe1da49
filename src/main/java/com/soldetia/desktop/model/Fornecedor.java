/*
 * Mutable record of a catalogue supplier, held as public fields with no behaviour and no
 * validation of its document, phone or email.
 */
package com.soldetia.desktop.model;

import java.util.UUID;

/** Fornecedor do catálogo. */
public final class Fornecedor {
    public UUID id;
    public int codigo;
    public String razaoSocial;
    public String nomeFantasia;
    public String documento;
    public String telefone;
    public String email;
    public boolean ativo;
}
