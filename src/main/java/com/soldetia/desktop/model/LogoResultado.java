package com.soldetia.desktop.model;

/** Resultado do upload de logo personalizada. */
public final class LogoResultado {
    public String logoBase64;
    /**
     * Returned with the image; nothing here computes or checks it against logoBase64.
     */
    public String logoHash;
}
