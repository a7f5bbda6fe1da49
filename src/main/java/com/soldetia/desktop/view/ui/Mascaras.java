/*
 * Input masks for text fields. Each mask installs a TextFormatter that rewrites the whole field on
 * every content change: it keeps only the allowed characters, caps how many there are, puts the
 * punctuation back and places the caret at the end. apenasDigitos is public so callers can read
 * the raw digits back out of a masked value.
 */
package com.soldetia.desktop.view.ui;

import java.util.function.Function;

import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;

public final class Mascaras {

    private Mascaras() {
    }

    public static String apenasDigitos(String texto) {
        if (texto == null) return "";
        StringBuilder sb = new StringBuilder();
        for (char c : texto.toCharArray()) if (Character.isDigit(c)) sb.append(c);
        return sb.toString();
    }

    public static void cnpj(TextField campo) {
        aplicar(campo, 14, Mascaras::formatarCnpj);
    }

    public static void cep(TextField campo) {
        aplicar(campo, 8, Mascaras::formatarCep);
    }

    public static void telefone(TextField campo) {
        aplicar(campo, 11, Mascaras::formatarTelefone);
    }

    public static void codigoIbge(TextField campo) {
        aplicar(campo, 7, d -> d);
    }

    public static void uf(TextField campo) {
        campo.setTextFormatter(new TextFormatter<>(change -> {
            if (!change.isContentChange()) return change;
            StringBuilder sb = new StringBuilder();
            for (char c : change.getControlNewText().toCharArray()) {
                if (Character.isLetter(c)) sb.append(Character.toUpperCase(c));
            }
            String texto = sb.length() > 2 ? sb.substring(0, 2) : sb.toString();
            // Letters only, upper-cased and cut to two, replace the whole text, so typing "s1p"
            // gives "SP".
            change.setRange(0, change.getControlText().length());
            change.setText(texto);
            change.selectRange(texto.length(), texto.length());
            return change;
        }));
    }

    private static void aplicar(TextField campo, int maxDigitos, Function<String, String> formatador) {
        campo.setTextFormatter(new TextFormatter<>(change -> {
            if (!change.isContentChange()) return change;

            // The digits before and after the edit are compared to detect a deletion that removed
            // only punctuation.
            String antes = apenasDigitos(change.getControlText());
            String digitos = apenasDigitos(change.getControlNewText());

            // Apagar só um caractere estrutural (ponto/traço/parêntese)
            // remove também o último dígito, para a máscara não "emperrar".
            boolean apagou = change.getText().isEmpty() && change.getRangeEnd() > change.getRangeStart();
            // For example, backspacing over the dot in "12.345" leaves the digits "12345"
            // unchanged. The last digit is then dropped and the field becomes "12.34".
            if (apagou && digitos.equals(antes) && !digitos.isEmpty()) {
                digitos = digitos.substring(0, digitos.length() - 1);
            }

            if (digitos.length() > maxDigitos) digitos = digitos.substring(0, maxDigitos);
            String formatado = formatador.apply(digitos);
            // Replacing the full range makes the formatter's output the field's entire new text.
            // Moving the caret to the end keeps typing appended.
            change.setRange(0, change.getControlText().length());
            change.setText(formatado);
            change.selectRange(formatado.length(), formatado.length());
            return change;
        }));
    }

    /**
     * Separators go before digit positions 2, 5, 8 and 12, so 12345678000195 becomes
     * 12.345.678/0001-95. Shorter input gets only the separators it reaches.
     */
    static String formatarCnpj(String d) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < d.length(); i++) {
            if (i == 2 || i == 5) sb.append('.');
            if (i == 8) sb.append('/');
            if (i == 12) sb.append('-');
            sb.append(d.charAt(i));
        }
        return sb.toString();
    }

    static String formatarCep(String d) {
        return d.length() <= 5 ? d : d.substring(0, 5) + "-" + d.substring(5);
    }

    static String formatarTelefone(String d) {
        if (d.isEmpty()) return "";
        if (d.length() <= 2) return "(" + d;
        String ddd = d.substring(0, 2);
        String resto = d.substring(2);
        // Eleven digits split the rest of the number after five digits; fewer split it after four.
        // So 1133334444 gives (11) 3333-4444 and 11933334444 gives (11) 93333-4444.
        int corte = d.length() > 10 ? 5 : 4;
        if (resto.length() <= corte) return "(" + ddd + ") " + resto;
        return "(" + ddd + ") " + resto.substring(0, corte) + "-" + resto.substring(corte);
    }
}
