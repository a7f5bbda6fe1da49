package com.soldetia.desktop.viewmodel;

/** Contrato de telas mantidas vivas em cache na navegação da {@link ShellViewModel}. */
public interface TelaCacheavel {

    /** Chamado quando a tela passa a ser a exibida. */
    void aoMostrar(boolean primeiraVez);
    /** Chamado quando a tela sai de cena. */
    void aoOcultar();
    /** Chamado no pré-carregamento em segundo plano, antes da primeira visita.
     *  Default: não faz nada. */
    default void prepararEmSegundoPlano() {}
}
