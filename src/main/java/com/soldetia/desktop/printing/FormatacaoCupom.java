package com.soldetia.desktop.printing;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

/**
 * Utilitários de formatação de cupons para impressoras térmicas.
 */
public final class FormatacaoCupom {

    private FormatacaoCupom() {}

    /**
     * Formata valor monetário sem símbolo R$.
     */
    public static String moeda(BigDecimal valor) {
        long centavos = valor.setScale(2, RoundingMode.HALF_UP).movePointRight(2).longValueExact();
        boolean negativo = centavos < 0;
        centavos = Math.abs(centavos);
        String texto = centavos / 100 + "," + String.format("%02d", centavos % 100);
        return negativo ? "-" + texto : texto;
    }

    /**
     * Cria linha dividida entre esquerda (alinhada à esquerda) e direita (alinhada à direita).
     */
    public static String linhaDividida(String esquerda, String direita, int largura) {
        int espacoDisponivel = largura - direita.length();
        if (espacoDisponivel >= 1 && esquerda.length() > espacoDisponivel) {
            List<String> linhas = quebrarTexto(esquerda, largura);
            StringBuilder saida = new StringBuilder();
            for (int i = 0; i < linhas.size() - 1; i++) {
                saida.append(linhas.get(i)).append("\n");
            }
            String ultimaLinha = linhas.get(linhas.size() - 1);
            if (ultimaLinha.length() > espacoDisponivel) {
                // A última linha não cabe ao lado do texto da direita: ele vai para a linha seguinte.
                saida.append(ultimaLinha).append("\n");
                ultimaLinha = "";
            }
            saida.append(linhaDividida(ultimaLinha, direita, largura));
            return saida.toString();
        }
        return ljust(esquerda, Math.max(espacoDisponivel, 0)) + direita;
    }

    /**
     * Quebra texto em múltiplas linhas de largura máxima (word-wrap simples).
     */
    public static List<String> quebrarTexto(String texto, int largura) {
        List<String> linhas = new ArrayList<>();
        for (String paragrafo : texto.split("\n", -1)) {
            String[] palavras = paragrafo.split(" ");
            StringBuilder atual = new StringBuilder();
            for (String palavra : palavras) {
                if (palavra.isEmpty()) {
                    continue;
                }
                if (atual.isEmpty()) {
                    atual.append(palavra);
                } else if (atual.length() + 1 + palavra.length() <= largura) {
                    atual.append(" ").append(palavra);
                } else {
                    linhas.add(atual.toString());
                    atual = new StringBuilder(palavra);
                }
                // Palavra maior que a largura da linha: quebra em pedaços de `largura` caracteres.
                while (atual.length() > largura) {
                    linhas.add(atual.substring(0, largura));
                    atual = new StringBuilder(atual.substring(largura));
                }
            }
            if (!atual.isEmpty()) {
                linhas.add(atual.toString());
            }
        }
        return linhas.isEmpty() ? List.of("") : linhas;
    }

    public static String formatarCnpj(String cnpj) {
        String digitos = cnpj == null ? "" : cnpj.replaceAll("\\D", "");
        if (digitos.length() != 14) {
            return cnpj == null ? "" : cnpj;
        }
        return digitos.substring(0, 2) + "."
                + digitos.substring(2, 5) + "."
                + digitos.substring(5, 8) + "/"
                + digitos.substring(8, 12) + "-"
                + digitos.substring(12, 14);
    }

    /** Agrupa a chave de acesso NFC-e de 4 em 4 caracteres separados por espaço. */
    public static String agruparChaveAcesso(String chave) {
        StringBuilder saida = new StringBuilder();
        for (int i = 0; i < chave.length(); i += 4) {
            if (i > 0) {
                saida.append(" ");
            }
            saida.append(chave, i, Math.min(i + 4, chave.length()));
        }
        return saida.toString();
    }

    /** Quantidade exibida sem zeros decimais supérfluos: 2, 1.5, etc. */
    public static String quantidadeTexto(BigDecimal valor) {
        String texto = valor.toPlainString();
        if (texto.contains(".")) {
            texto = texto.replaceAll("0+$", "");
            texto = texto.replaceAll("\\.$", "");
        }
        return texto.isEmpty() ? "0" : texto;
    }

    private static String ljust(String s, int largura) {
        if (s.length() >= largura) {
            return s;
        }
        return s + " ".repeat(largura - s.length());
    }
}
