package com.soldetia.desktop.viewmodel.pdv;

import java.math.BigDecimal;

/**
 * Interpreta o texto de um único campo rápido do PDV numa {@link Instrucao}.
 */
public final class ParserPdvRapido {

    private ParserPdvRapido() {
    }

    /**
     * Interpreta um valor numérico com vírgula ou ponto decimal (`1,800`, `1.8`,
     * `0,99`). Retorna null para entrada vazia, não numérica ou não positiva —
     * o caller trata isso como "não é uma quantidade/valor",
     * nunca como um número inválido com mensagem.
     */
    private static BigDecimal paraDecimal(String texto) {
        // The comma becomes the decimal point, so "1,800" is 1.8, never eighteen hundred.
        String t = texto.strip().replace(",", ".");
        if (t.isEmpty()) {
            return null;
        }
        try {
            BigDecimal valor = new BigDecimal(t);
            // Zero and negative values return null the same way as unparsable text.
            return valor.signum() > 0 ? valor : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Verdadeiro quando o texto inteiro parece um código digitalizado
     * ou digitado. Múltiplos tokens separados por espaço são um nome,
     * não um código. Exige pelo menos um dígito para que nomes puramente
     * alfabéticos caiam em "buscar por nome".
     */
    private static boolean pareceCodigo(String texto) {
        if (texto.contains(" ") || texto.isEmpty()) {
            return false;
        }
        boolean temDigito = false;
        for (int i = 0; i < texto.length(); i++) {
            char c = texto.charAt(i);
            if (Character.isDigit(c)) {
                temDigito = true;
            }
            if (!(Character.isLetterOrDigit(c) || c == '-' || c == '_')) {
                return false;
            }
        }
        return temDigito;
    }

    /** Interpreta {@code entrada} numa instrução. Retorna null para um texto em branco. */
    public static Instrucao interpretar(String entrada) {
        String texto = entrada == null ? "" : entrada.strip();
        if (texto.isEmpty()) {
            return null;
        }
        if (texto.equals("+")) {
            return new Instrucao.RepetirUltimo();
        }
        // This is checked before the general "*" case so that a leading star means correcting the
        // marked line, not a quantity with an empty left side.
        if (texto.startsWith("*")) {
            BigDecimal quantidade = paraDecimal(texto.substring(1));
            if (quantidade != null) {
                return new Instrucao.CorrigirQuantidadeMarcado(quantidade);
            }
            return new Instrucao.BuscarPorNome(texto); // "* abacaxi" cai em uma busca comum
        }
        if (texto.contains("*")) {
            // Split at the first star; any later star stays in the code part.
            int i = texto.indexOf('*');
            String qtdStr = texto.substring(0, i);
            String codigo = texto.substring(i + 1).strip();
            BigDecimal quantidade = paraDecimal(qtdStr);
            // Only a right side with a decimal separator counts as a value: "2*0,99" is diversa,
            // while "2*5" launches code "5" with quantity 2.
            if (codigo.matches("\\d+[.,]\\d+")) {
                // QTD*VALOR (diversa). Ambos os lados devem parsear como
                // decimais positivos; senão o texto vira uma busca por nome.
                BigDecimal valor = paraDecimal(codigo);
                if (quantidade != null && valor != null) {
                    return new Instrucao.LancarDiversa(quantidade, valor);
                }
                return new Instrucao.BuscarPorNome(texto);
            }
            if (quantidade != null && !codigo.isEmpty()) {
                return new Instrucao.LancarPorCodigo(codigo, quantidade);
            }
            return new Instrucao.BuscarPorNome(texto);
        }
        if (pareceCodigo(texto)) {
            // A single token containing a digit, like "789123", is launched with quantity 1;
            // anything else becomes a name search.
            return new Instrucao.LancarPorCodigo(texto, BigDecimal.ONE);
        }
        return new Instrucao.BuscarPorNome(texto);
    }
}
