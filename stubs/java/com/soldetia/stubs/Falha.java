package com.soldetia.stubs;

/** Recusa com status HTTP e a mensagem que o cliente mostra ao usuário. */
public final class Falha extends RuntimeException {

    public final int status;

    public Falha(int status, String mensagem) {
        super(mensagem);
        this.status = status;
    }
}
