package com.soldetia.desktop.model;

/** Resultado da ativação de licença. */
public final class LicencaAtivarResultado {

    public String status;
    public String expiraEm;  // ISO-8601
    /**
     * Primitive int: a missing value reads as 0, the same as no days left.
     */
    public int diasRestantes;
}
