package com.soldetia.desktop.model;

/** Entrada do upload de logo personalizada. */
public final class LogoAtualizarInput {
    /**
     * Image content carried as a Base64 string, not raw bytes.
     */
    public String logoBase64;
}
