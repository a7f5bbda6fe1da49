/*
 * Fields for registering a new printer, where larguraColunas is the only preset value, so callers
 * that never set it send 48.
 */
package com.soldetia.desktop.model;

import java.util.UUID;

/** Entrada de cadastro de impressora. */
public final class ImpressoraInput {
    public String papel;
    public String identificadorEstavel;
    public String nomeExibicao;
    public String adapter;
    public String endereco;
    public int larguraColunas = 48;
    public UUID secaoId;
    public UUID caixaId;
}
