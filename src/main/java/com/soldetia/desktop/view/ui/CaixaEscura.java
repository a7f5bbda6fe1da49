package com.soldetia.desktop.view.ui;

import java.util.Locale;

import javafx.scene.layout.StackPane;

/**
 * Caixa escura do PDV (classe CSS {@code .pdv-caixa-escura}) cujo raio de canto acompanha a
 * própria altura.
 */
public final class CaixaEscura extends StackPane {

    /** Fração da altura do contêiner usada como raio de canto. */
    private static final double PROPORCAO_RAIO = 0.25;

    public CaixaEscura() {
        getStyleClass().add("pdv-caixa-escura");
        heightProperty().addListener((obs, antigo, novo) -> atualizarRaio(novo.doubleValue()));
    }

    private void atualizarRaio(double altura) {
        // Example: a height of 40 gives a radius of 10. The radius is never below 2.
        double raio = Math.max(2, altura * PROPORCAO_RAIO);
        // Locale.ROOT keeps the decimal point in the CSS. This replaces the whole inline style.
        setStyle(String.format(Locale.ROOT,
            "-fx-background-radius: %.1fpx; -fx-border-radius: %.1fpx;", raio, raio));
    }
}
