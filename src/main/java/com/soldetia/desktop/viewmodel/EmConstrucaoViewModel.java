package com.soldetia.desktop.viewmodel;

/**
 * Estado das páginas ainda em construção: apenas título e descrição estáticos.
 */
public final class EmConstrucaoViewModel {
    public final String titulo;
    public final String descricao;

    /**
     * Both values are stored exactly as given, with no null check.
     */
    public EmConstrucaoViewModel(String titulo, String descricao) {
        this.titulo = titulo;
        this.descricao = descricao;
    }
}
