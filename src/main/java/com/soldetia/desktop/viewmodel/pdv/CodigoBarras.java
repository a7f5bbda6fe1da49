package com.soldetia.desktop.viewmodel.pdv;

/**
 * Auxiliar para detectar códigos óticos digitados por engano no PDV.
 * Não diz que o código existe no catálogo; apenas avisa quando o formato bate
 * com EAN-8/UPC-12/EAN-13 mas o dígito verificador não bate, sinal forte de
 * erro de digitação.
 */
public final class CodigoBarras {

    private CodigoBarras() {
    }

    /**
     * @return {@code true} se {@code codigo} tem 8, 12 ou 13 dígitos (o
     *         comprimento de EAN-8/UPC-12/EAN-13) e o dígito verificador
     *         informado NÃO bate com o calculado pelo mod-10 padrão.
     *         Códigos de tamanho diferente, não numéricos ou nulos
     *         retornam {@code false}.
     */
    public static boolean pareceInvalido(String codigo) {
        if (codigo == null) {
            return false;
        }
        // Strip first so that whitespace left by a scanner does not keep a valid-length code from
        // being checked.
        String c = codigo.strip();
        if (!c.matches("\\d{8}|\\d{12}|\\d{13}")) {
            return false;
        }
        return !digitoVerificadorBate(c);
    }

    private static boolean digitoVerificadorBate(String codigo) {
        int n = codigo.length();
        int soma = 0;
        for (int i = 0; i < n - 1; i++) {
            // Weights are counted from the right, so one loop serves 8, 12 and 13 digits.
            int digito = codigo.charAt(n - 2 - i) - '0';
            // a partir do dígito à esquerda do verificador, pesos 3,1,3,1,...
            soma += (i % 2 == 0) ? digito * 3 : digito;
        }
        // The outer mod keeps a sum ending in 0 at 0, not 10. For 96385074, the digits
        // 7,0,5,8,3,6,9 weighted 3,1,3,… sum to 86, so the expected digit is 4.
        int esperado = (10 - soma % 10) % 10;
        int informado = codigo.charAt(n - 1) - '0';
        return esperado == informado;
    }
}
