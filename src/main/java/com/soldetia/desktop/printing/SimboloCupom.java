package com.soldetia.desktop.printing;

/**
 * Símbolo do cabeçalho do cupom montado em imagem raster: uma haste horizontal de pontas
 * arredondadas com três contas circulares sobre ela.
 */
final class SimboloCupom {

    /** Largura do bitmap em pontos. */
    static final int LARGURA_PONTOS = 64;
    /** Primeira linha do desenho copiada para o bitmap. */
    static final int PRIMEIRA_LINHA = 24;
    /** Altura do bitmap em pontos. */
    static final int ALTURA_PONTOS = 16;

    private SimboloCupom() {}

    /** Raio de cada conta, em pontos. */
    private static final double RAIO_ESFERA = 7.5;
    /** Posições X dos centros das contas. */
    private static final double[] CONTAS_X = {15.0, 30.0, 52.0};

    /**
     * 64 dots / 8 = 8 bytes per bitmap row.
     */
    private static final int LARGURA_BYTES = LARGURA_PONTOS / Byte.SIZE;

    static byte[] bytes() {
        byte[][] linhas = new byte[ALTURA_PONTOS][LARGURA_BYTES];
        for (int y = 0; y < ALTURA_PONTOS; y++) {
            for (int x = 0; x < LARGURA_PONTOS; x++) {
                double u = x + 0.5;
                // Rows 24 to 39 are sampled at pixel centres, v = 24.5 to 39.5. That is exactly
                // the beads' span, 32 ± 7.5.
                double v = PRIMEIRA_LINHA + y + 0.5;
                if (preto(u, v)) {
                    // Most significant bit first: x = 0 sets 0x80 in byte 0, and x = 9 sets 0x40
                    // in byte 1.
                    linhas[y][x / Byte.SIZE] |= (byte) (128 >> (x % Byte.SIZE));
                }
            }
        }
        return ComandosEscPos.imagemRaster(LARGURA_BYTES, linhas);
    }

    static boolean preto(double u, double v) {
        double dy = v - 32.0;
        // Haste horizontal centrada em y = 32, com pontas arredondadas em x = 6 e x = 58.
        boolean haste = u >= 6.0 && u <= 58.0 && Math.abs(dy) <= 2.0
                || Math.hypot(u - 6.0, dy) <= 2.0
                || Math.hypot(u - 58.0, dy) <= 2.0;
        if (haste) return true;
        for (double cx : CONTAS_X) {
            // The bead at x = 52 reaches 59.5, inside the 64-dot width.
            if (Math.hypot(u - cx, dy) <= RAIO_ESFERA) return true;
        }
        return false;
    }
}
