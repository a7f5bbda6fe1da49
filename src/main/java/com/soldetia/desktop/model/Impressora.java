/*
 * Registered printer held as plain public fields with no logic, optionally linked by UUID to a
 * section and to a cash register.
 */
package com.soldetia.desktop.model;

import java.util.UUID;

/** Impressora cadastrada. */
public final class Impressora {
    public UUID id;
    public String papel;
    public UUID secaoId;
    public UUID caixaId;
    public String identificadorEstavel;
    public String nomeExibicao;
    public String adapter;
    public String endereco;
    public int larguraColunas;
    public boolean ativa;
    public String criadoEm;
}
