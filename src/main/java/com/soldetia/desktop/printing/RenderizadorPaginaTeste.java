/*
 * Builds a printer test page as one ESC/POS stream. It shows the printer name, the configured
 * column count and the current time, then a numbered column ruler, samples of bold and double-size
 * text, feeds and a cut.
 */
package com.soldetia.desktop.printing;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/** Monta o fluxo ESC/POS da página de teste da impressora. */
public final class RenderizadorPaginaTeste {

    private RenderizadorPaginaTeste() {}

    private static final DateTimeFormatter FORMATO = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");

    /**
     * larguraColunas drives both the separators and the ruler, so comparing the printed ruler with
     * the paper edge shows whether the configured width fits.
     */
    public static byte[] renderizar(String nomeImpressora, int larguraColunas) {
        String separadora = ComandosEscPos.linhaSeparadora(larguraColunas) + "\n";
        // Régua numerada repetindo 1234567890 até preencher a largura em colunas.
        StringBuilder regua = new StringBuilder();
        // Each column gets the digit (i + 1) mod 10. For example, width 12 gives 123456789012,
        // where 0 marks every tenth column; width 0 yields an empty line.
        for (int i = 0; i < larguraColunas; i++) {
            regua.append((i + 1) % 10);
        }
        regua.append("\n");

        // Each style is switched off before the next sample, so only its own line shows bold or
        // double size. The time comes from the local clock when the page is rendered.
        return ComandosEscPos.concatenar(
                ComandosEscPos.inicializar(),
                ComandosEscPos.alinhar(ComandosEscPos.ALINHAR_CENTRO),
                ComandosEscPos.negrito(true),
                ComandosEscPos.texto("TESTE DE IMPRESSAO\n"),
                ComandosEscPos.negrito(false),
                ComandosEscPos.alinhar(ComandosEscPos.ALINHAR_ESQUERDA),
                ComandosEscPos.texto(separadora),
                ComandosEscPos.texto("Impressora: " + nomeImpressora + "\n"),
                ComandosEscPos.texto("Colunas configuradas: " + larguraColunas + "\n"),
                ComandosEscPos.texto("Data/hora: " + LocalDateTime.now().format(FORMATO) + "\n"),
                ComandosEscPos.texto(separadora),
                ComandosEscPos.texto(regua.toString()),
                ComandosEscPos.negrito(true),
                ComandosEscPos.texto("Negrito ON\n"),
                ComandosEscPos.negrito(false),
                ComandosEscPos.tamanho(2, 2),
                ComandosEscPos.texto("Tamanho 2x\n"),
                ComandosEscPos.tamanho(1, 1),
                ComandosEscPos.texto(separadora),
                ComandosEscPos.quebrarLinha(3),
                ComandosEscPos.cortar(true));
    }
}
