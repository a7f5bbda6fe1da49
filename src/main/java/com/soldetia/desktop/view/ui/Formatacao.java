/*
 * Converts between numbers and the Brazilian-style text used in forms. Output uses comma decimals
 * and dot thousands separators. The parsers turn bad input into ValorInvalidoException, whose
 * message names the field and can be shown to the user as is.
 */
package com.soldetia.desktop.view.ui;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Formatação pura de valores para exibição: moeda em reais com vírgula, plural
 * coincidindo com a contagem e leitura tolerante de números digitados - com a mensagem exata de
 * campo inválido. Sem estado.
 */
public final class Formatacao {

    private static final DecimalFormat FORMATO_MOEDA;

    static {
        // Brasil: separador decimal em vírgula, milhar em ponto ("#,##0.00").
        DecimalFormatSymbols simbolos = new DecimalFormatSymbols(new Locale("pt", "BR"));
        FORMATO_MOEDA = new DecimalFormat("#,##0.00", simbolos);
    }

    private Formatacao() {
    }

    /** BigDecimal em reais, ex.: {@code R$ 520,00}. */
    public static String moeda(BigDecimal valor) {
        if (valor == null) return "\u2014";
        // Rounding to two places first fixes the cents: 1234.565 becomes 1234.57 and prints as R$
        // 1.234,57.
        return "R$ " + FORMATO_MOEDA.format(valor.setScale(2, RoundingMode.HALF_UP));
    }

    /** "1 OS", "3 OSs"; "1 cliente", "4 clientes". */
    public static String plural(long quantidade, String singular, String plural) {
        // Only exactly 1 takes the singular, so 0 and negative counts use the plural form, e.g. 0
        // clientes.
        return quantidade + " " + (quantidade == 1 ? singular : plural);
    }

    /** Erro de digitação/validação de campo numérico - a mensagem é exibida ao usuário. */
    public static final class ValorInvalidoException extends Exception {
        public ValorInvalidoException(String mensagem) { super(mensagem); }
    }

    /** Lê um inteiro do formulário; vazio ou não numérico levanta {@link ValorInvalidoException}. */
    public static int lerInteiro(String texto, String campo) throws ValorInvalidoException {
        String bruto = texto == null ? "" : texto.strip();
        if (bruto.isEmpty()) throw new ValorInvalidoException(campo + " não foi informado.");
        try {
            // Values outside the int range, such as 3000000000, also fail here and get the integer
            // message; a leading plus or minus sign is accepted.
            return Integer.parseInt(bruto);
        } catch (NumberFormatException e) {
            throw new ValorInvalidoException(campo + " precisa ser um número inteiro.");
        }
    }

    /**
     * Lê um decimal "digitado à brasileira", tolerante a digitação real:
     * aceita {@code 150}, {@code 150,50}, {@code R$ 150,50}, {@code R$ 1.200,00} e {@code 150.50}.
     * Vazio devolve {@code null}.
     */
    public static BigDecimal lerDecimalOpcional(String texto, String campo)
            throws ValorInvalidoException {
        String bruto = texto == null ? "" : texto.strip();
        if (bruto.isEmpty()) return null;

        // Limpa o prefixo de moeda e espaços - o usuário pode colar o valor formatado.
        bruto = bruto.replace("R$", "").replace("r$", "").replace(" ", "").replace("\u00A0", "");
        // This is reached when the text held only the currency prefix, such as R$ alone, so it is
        // reported as not informed instead of returning null.
        if (bruto.isEmpty()) throw new ValorInvalidoException(campo + " não foi informado.");

        // Se houver vírgula, é formato BR: ponto = milhar (some), vírgula = decimal (vira ponto).
        if (bruto.contains(",")) {
            // Trace: R$ 1.200,00 becomes 1.200,00 after cleaning, then 1200.00 here.
            bruto = bruto.replace(".", "").replace(",", ".");
        }
        // Sem vírgula, o ponto já é separador decimal do BigDecimal - aceito direto.

        try {
            return new BigDecimal(bruto);
        } catch (NumberFormatException e) {
            // The message quotes the original text as typed, not the cleaned string.
            throw new ValorInvalidoException(campo + " não é um número válido: “" + texto + "”.");
        }
    }
}
