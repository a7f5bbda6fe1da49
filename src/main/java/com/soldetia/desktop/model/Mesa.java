package com.soldetia.desktop.model;

import java.util.UUID;

/** Mesa cadastrada na casa. */
public final class Mesa {

    public UUID id;
    public int numero;
    public String nome;      // rótulo livre ("Mesa 101", "Varanda 5"); vazio → "Mesa {numero}"
    public String area;      // agrupamento livre: salão, varanda, área externa…
    public Integer capacidade;
    public boolean ativa;
    public String situacao;

    /** Rótulo exibido no mapa e seletores. */
    public String rotulo() {
        // Whitespace-only names also fall back, e.g. numero 7 with nome "  " gives "Mesa 7".
        return nome != null && !nome.isBlank() ? nome : "Mesa " + numero;
    }
}
