package com.soldetia.desktop.viewmodel;

import com.soldetia.desktop.service.ApiException;

/**
 * Utilitário compartilhado pelos ViewModels para extrair uma mensagem legível de uma
 * falha de chamada à API. Desembrulha a causa real da falha; se ela for uma `ApiException`,
 * usa a mensagem dela, senão devolve a mensagem genérica.
 */
public final class Erros {

    private Erros() {
    }

    /**
     * Only ApiException messages reach the user. Any other cause yields the generic text.
     */
    public static String mensagem(Throwable t, String generica) {
        Throwable real = ApiException.causaReal(t);
        return (real instanceof ApiException apiEx) ? apiEx.getMessage() : generica;
    }
}
