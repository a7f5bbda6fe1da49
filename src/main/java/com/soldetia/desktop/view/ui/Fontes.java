/*
 * Registers the bundled font files with JavaFX at most once per process, so stylesheets can refer
 * to their families by name. Files missing from resources only print a warning, and loading moves
 * on to the next path.
 */
package com.soldetia.desktop.view.ui;

import java.io.InputStream;

import javafx.scene.text.Font;

/**
 * Registro programático das fontes do produto: lê os arquivos {@code .ttf} de {@code /fonts/}
 * nos resources e os registra via {@code Font.loadFont(InputStream, size)}, para que o CSS possa
 * referenciá-las por família.
 *
 * <p>Tolerante a arquivos ausentes: se algum não existir em resources, registra um aviso no
 * stderr e segue. A UI cai pro fallback do SO.
 */
public final class Fontes {

    private Fontes() {}

    /** Arquivos de fonte carregados a partir dos resources. */
    private static final String[] ARQUIVOS = {
            "/fonts/Manrope-400.ttf",
            "/fonts/Manrope-500.ttf",
            "/fonts/Manrope-600.ttf",
            "/fonts/Manrope-700.ttf",
            "/fonts/Manrope-800.ttf",
            "/fonts/JetBrainsMono-500.ttf",
            "/fonts/JetBrainsMono-700.ttf",
            "/fonts/IBMPlexSans-Regular.ttf",
            "/fonts/IBMPlexSans-Medium.ttf",
            "/fonts/IBMPlexSans-SemiBold.ttf",
            "/fonts/IBMPlexMono-Regular.ttf",
            "/fonts/IBMPlexMono-Medium.ttf",
    };

    /**
     * This is set before the loop runs, so every later call returns at once, even when some files
     * were missing on the first call.
     */
    private static boolean carregado = false;

    public static void carregar() {
        if (carregado) return;
        carregado = true;

        for (String caminho : ARQUIVOS) {
            InputStream stream = Fontes.class.getResourceAsStream(caminho);
            if (stream == null) {
                System.err.println("Fontes: não achei " + caminho + " em resources — segue com fallback do SO.");
            } else {
                // The size argument only affects the returned Font, which is discarded here;
                // registering the family is the effect that matters.
                Font.loadFont(stream, 12);
            }
        }
    }
}
