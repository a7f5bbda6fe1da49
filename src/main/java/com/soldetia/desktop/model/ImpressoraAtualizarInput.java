/*
 * Editable printer fields for an update, carrying no stable identifier, adapter or active flag.
 */
package com.soldetia.desktop.model;

import java.util.UUID;

/** Edição de impressora cadastrada. */
public final class ImpressoraAtualizarInput {
    public String nomeExibicao;
    public String endereco;
    public int larguraColunas;
    public UUID secaoId;
    public UUID caixaId;
    public String papel;
}
