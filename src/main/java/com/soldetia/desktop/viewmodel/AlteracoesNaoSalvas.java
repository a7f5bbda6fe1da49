package com.soldetia.desktop.viewmodel;

/**
 * Contrato para telas que rastreiam alteracoes nao salvas (edicao/cadastro
 * inline de registros). Permite consultar e descartar as alteracoes
 * pendentes de uma tela sem precisar conhecer cada tela individualmente.
 */
public interface AlteracoesNaoSalvas {

    /** Indica se a tela tem alteracoes que ainda nao foram salvas. */
    boolean temAlteracoesNaoSalvas();

    /** Descarta qualquer edicao/cadastro inline em aberto na tela. */
    void descartarAlteracoes();
}
