/*
 * Checks a consumer's CPF or CNPJ, given as digits only, by recomputing both modulo-11 check
 * digits and comparing them with the last two characters. An empty string counts as valid, any
 * length other than 0, 11 or 14 is invalid, and null throws on length().
 */
package com.soldetia.desktop.viewmodel.pdv;

/** CPF ou CNPJ do consumidor na nota: vazio vale (nota sem documento); senão, confere os dígitos. */
public final class DocumentoConsumidor {

    private DocumentoConsumidor() {}

    /** {@code digitos} traz só dígitos: 11 para CPF, 14 para CNPJ. */
    public static boolean valido(String digitos) {
        return switch (digitos.length()) {
            case 0 -> true;
            case 11 -> confere(digitos, new int[] {10, 9, 8, 7, 6, 5, 4, 3, 2},
                    new int[] {11, 10, 9, 8, 7, 6, 5, 4, 3, 2});
            case 14 -> confere(digitos, new int[] {5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2},
                    new int[] {6, 5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2});
            default -> false;
        };
    }

    /** Os dois dígitos verificadores, módulo 11, com os pesos de cada um. */
    private static boolean confere(String digitos, int[] pesos1, int[] pesos2) {
        int n = digitos.length();
        // The first check digit uses pesos1 over the first n-2 digits (9 for CPF, 12 for CNPJ).
        // The second uses pesos2 over the first n-1 digits, so it takes in the first check digit
        // too.
        return digitoVerificador(digitos, pesos1) == digitos.charAt(n - 2) - '0'
                && digitoVerificador(digitos, pesos2) == digitos.charAt(n - 1) - '0';
    }

    private static int digitoVerificador(String digitos, int[] pesos) {
        int soma = 0;
        for (int i = 0; i < pesos.length; i++) soma += (digitos.charAt(i) - '0') * pesos[i];
        int resto = soma % 11;
        // Remainders 0 and 1 give digit 0. For example, soma 100 gives resto 1 and digit 0, while
        // soma 105 gives resto 6 and digit 5.
        return resto < 2 ? 0 : 11 - resto;
    }
}
