package com.soldetia.desktop.service;

import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

/**
 * Resposta do servidor fora de 2xx: o status HTTP e a mensagem do servidor, mostrada ao usuário
 * como veio. Falhas de transporte nunca chegam como ApiException.
 */
public class ApiException extends RuntimeException {

    public final int statusCode;

    public ApiException(int statusCode, String message) {
        super(message == null || message.isBlank()
                ? "O servidor recusou a operação (HTTP " + statusCode + ")." : message);
        this.statusCode = statusCode;
    }

    /** Desembrulha CompletionException e ExecutionException até a falha de origem. */
    public static Throwable causaReal(Throwable t) {
        Throwable atual = t;
        while ((atual instanceof CompletionException || atual instanceof ExecutionException)
                && atual.getCause() != null) {
            atual = atual.getCause();
        }
        return atual;
    }
}
