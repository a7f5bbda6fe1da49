package com.soldetia.desktop.view.ui;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/**
 * Sons curtos e sintéticos (sem arquivos): um bip agudo para sucesso e dois
 * "buzz" graves para erro. Gerado por síntese PCM e reproduzido em
 * uma thread virtual, para nunca travar a interface.
 */
public final class Sons {

    private static final float TAXA_AMOSTRAGEM = 44_100F;

    private Sons() {}

    /** Bip curto e agudo para confirmar operações bem-sucedidas. */
    public static void tocarSucesso() {
        Thread.ofVirtual().start(() -> tocarTom(1400, 70, 0.25));
    }

    /** Dois buzz graves e curtos para avisar um erro. */
    public static void tocarErro() {
        Thread.ofVirtual().start(() -> {
            tocarTom(320, 110, 0.30);
            try {
                // A 40 ms gap separates the two buzzes. If interrupted, the flag is restored and
                // the second buzz still plays.
                Thread.sleep(40);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
            tocarTom(320, 110, 0.30);
        });
    }

    /**
     * Reproduz um tom senoidal com envelope de fade in/out (evita "click" nas
     * bordas). Falhas de áudio (ex.: ausência de dispositivo) são ignoradas: o
     * som é puramente auxiliar.
     *
     * @param frequenciaHz frequência do tom em Hz
     * @param duracaoMs    duração em milissegundos
     * @param volume       amplitude entre 0.0 e 1.0
     */
    private static void tocarTom(double frequenciaHz, int duracaoMs, double volume) {
        try {
            // 16-bit signed mono, big-endian, which must match the high-byte-first order written
            // into the buffer below.
            AudioFormat formato = new AudioFormat(TAXA_AMOSTRAGEM, 16, 1, true, true);
            // Sample count is rate × duration, e.g. 70 ms gives 44100 × 70 / 1000 = 3087 samples,
            // so 6174 bytes at two bytes each.
            int totalAmostras = (int) (TAXA_AMOSTRAGEM * duracaoMs / 1000.0);
            byte[] buffer = new byte[totalAmostras * 2];
            // The fade is an eighth of the tone, capped at 220 samples (about 5 ms). For 70 ms,
            // 3087 / 8 = 385, so the cap of 220 applies.
            int amostrasFade = Math.min(totalAmostras / 8, 220);

            for (int i = 0; i < totalAmostras; i++) {
                double envelope = 1.0;
                if (i < amostrasFade) {
                    envelope = i / (double) amostrasFade;
                } else if (i > totalAmostras - amostrasFade) {
                    envelope = (totalAmostras - i) / (double) amostrasFade;
                }
                double amostra = Math.sin(2 * Math.PI * frequenciaHz * i / TAXA_AMOSTRAGEM)
                        * volume * envelope;
                // Volume must stay within 0.0–1.0; above that the short cast wraps around instead
                // of clipping.
                short valor = (short) (amostra * Short.MAX_VALUE);
                buffer[2 * i] = (byte) (valor >> 8);          // big-endian
                buffer[2 * i + 1] = (byte) valor;
            }

            try (SourceDataLine linha = AudioSystem.getSourceDataLine(formato)) {
                linha.open(formato);
                linha.start();
                linha.write(buffer, 0, buffer.length);
                // drain blocks until the sound has played, so closing the line does not cut it
                // short. That blocking is why each tone runs off the UI thread.
                linha.drain();
            }
        } catch (Exception ignored) {
            // Sem dispositivo de som disponível: silencioso, a UI segue normalmente.
        }
    }
}
