package com.soldetia.desktop;

/** Versão do aplicativo, lida do manifesto do jar; fora de um jar, "dev". */
public final class Versao {

    private Versao() {}

    public static String atual() {
        String versao = Versao.class.getPackage().getImplementationVersion();
        return versao == null || versao.isBlank() ? "dev" : versao;
    }
}
