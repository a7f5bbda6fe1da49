package com.soldetia.desktop.printing;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Geração de comandos ESC/POS para impressoras térmicas.
 */
public final class ComandosEscPos {

    private static final byte ESC = 0x1B;
    private static final byte GS = 0x1D;

    public static final int ALINHAR_ESQUERDA = 0;
    public static final int ALINHAR_CENTRO = 1;
    public static final int ALINHAR_DIREITA = 2;

    /**
     * A página de código que {@link #inicializar()} seleciona (ESC t 2, PC850): um byte por caractere,
     * com os acentos do português.
     */
    public static final Charset PAGINA_CODIGO = Charset.forName("IBM850");

    private ComandosEscPos() {}

    public static byte[] inicializar() {
        return new byte[] {ESC, '@', ESC, 't', 2};
    }

    public static byte[] alinhar(int alinhamento) {
        return new byte[] {ESC, 'a', (byte) alinhamento};
    }

    public static byte[] negrito(boolean ligado) {
        return new byte[] {ESC, 'E', (byte) (ligado ? 1 : 0)};
    }

    public static byte[] tamanho(int altura, int largura) {
        altura = Math.max(1, Math.min(8, altura));
        largura = Math.max(1, Math.min(8, largura));
        int n = ((largura - 1) << 4) | (altura - 1);
        return new byte[] {GS, '!', (byte) n};
    }

    public static byte[] quebrarLinha(int vezes) {
        byte[] saida = new byte[Math.max(1, vezes)];
        Arrays.fill(saida, (byte) '\n');
        return saida;
    }

    public static byte[] cortar(boolean parcial) {
        return new byte[] {GS, 'V', (byte) (parcial ? 1 : 0)};
    }

    public static byte[] texto(String conteudo) {
        return conteudo.getBytes(PAGINA_CODIGO);
    }

    /**
     * Gera o conjunto de comandos GS_K para um QR Code nativo.
     *
     * @param nivelCorrecao L, M, Q ou H (padrão M)
     * @param tamanhoModulo 1 a 16
     */
    public static byte[] qrcode(String conteudo, int tamanhoModulo, String nivelCorrecao) {
        byte[] dados = conteudo.getBytes(StandardCharsets.UTF_8);
        int codigoCorrecao = switch (nivelCorrecao == null ? "" : nivelCorrecao.toUpperCase()) {
            case "L" -> 0x30;
            case "Q" -> 0x32;
            case "H" -> 0x33;
            default -> 0x31;
        };
        int modulo = Math.max(1, Math.min(16, tamanhoModulo));

        // Seleciona o modelo
        byte[] selecionarModelo = gsK(new byte[] {4, 0, 0x31, 0x41, 0x32, 0});
        // Define o tamanho do módulo
        byte[] definirTamanho = gsK(new byte[] {3, 0, 0x31, 0x43, (byte) modulo});
        // Define o nível de correção
        byte[] definirCorrecao = gsK(new byte[] {3, 0, 0x31, 0x45, (byte) codigoCorrecao});
        // Armazena os dados
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        payload.writeBytes(new byte[] {0x31, 0x50, 0x30});
        payload.writeBytes(dados);
        byte[] payloadBytes = payload.toByteArray();
        int comprimento = payloadBytes.length;
        ByteArrayOutputStream armazenarDados = new ByteArrayOutputStream();
        armazenarDados.write(GS);
        armazenarDados.writeBytes("(k".getBytes(StandardCharsets.US_ASCII));
        armazenarDados.writeBytes(new byte[] {(byte) (comprimento & 0xFF), (byte) ((comprimento >> 8) & 0xFF)});
        armazenarDados.writeBytes(payloadBytes);
        // Imprime o QR Code armazenado
        byte[] imprimir = gsK(new byte[] {3, 0, 0x31, 0x51, 0x30});

        return concatenar(selecionarModelo, definirTamanho, definirCorrecao,
                armazenarDados.toByteArray(), imprimir);
    }

    /**
     * Impressão de imagens raster.
     * O chamador é responsável por converter a imagem para bitmap monocromático
     * antes de chamar este método.
     *
     * @param larguraBytes número de bytes por linha
     * @param linhas       array de linhas; cada linha é um byte[] de {@code larguraBytes} bytes
     */
    public static byte[] imagemRaster(int larguraBytes, byte[][] linhas) {
        int altura = linhas.length;
        ByteArrayOutputStream saida = new ByteArrayOutputStream();
        saida.writeBytes(new byte[] {GS, 'v', '0', 0, (byte) (larguraBytes & 0xFF), (byte) ((larguraBytes >> 8) & 0xFF),
                (byte) (altura & 0xFF), (byte) ((altura >> 8) & 0xFF)});
        for (byte[] linha : linhas) {
            if (linha.length != larguraBytes) {
                throw new IllegalArgumentException(
                        "linha com " + linha.length + " bytes, esperado " + larguraBytes);
            }
            saida.writeBytes(linha);
        }
        return saida.toByteArray();
    }

    private static byte[] gsK(byte[] corpo) {
        ByteArrayOutputStream saida = new ByteArrayOutputStream();
        saida.write(GS);
        saida.writeBytes("(k".getBytes(StandardCharsets.US_ASCII));
        saida.writeBytes(corpo);
        return saida.toByteArray();
    }

    public static String linhaSeparadora(int largura) {
        return "-".repeat(Math.max(0, largura));
    }

    public static byte[] concatenar(byte[]... pedacos) {
        ByteArrayOutputStream saida = new ByteArrayOutputStream();
        for (byte[] pedaco : pedacos) {
            saida.writeBytes(pedaco);
        }
        return saida.toByteArray();
    }
}
