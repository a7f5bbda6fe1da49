package com.soldetia.desktop.view.ui;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.shape.Circle;

/**
 * Chip reutilizável com cor semântica: ponto à esquerda e texto à direita.
 * O tom vira a classe CSS {@code chip-<tom>}.
 */
public final class Chip extends HBox {

    /**
     * A radius of 3 gives a 6 px dot.
     */
    private final Circle ponto = new Circle(3);
    private final Label texto = new Label();

    public Chip() {
        this("", "neutral");
    }

    public Chip(String textoInicial, String tom) {
        setSpacing(6);
        setAlignment(Pos.CENTER_LEFT);
        getStyleClass().add("chip");

        ponto.getStyleClass().add("chip-ponto");
        texto.getStyleClass().add("chip-texto");

        getChildren().addAll(ponto, texto);

        definir(textoInicial, tom);
    }

    /** Atualiza o texto e o tom, trocando a classe {@code chip-*} anterior. */
    public void definir(String textoNovo, String tom) {
        texto.setText(textoNovo);
        // This removes every class starting with "chip-", including any other such class set from
        // outside. The base "chip" class stays.
        getStyleClass().removeIf(c -> c.startsWith("chip-"));
        getStyleClass().add("chip-" + tom);
    }

    /** Anexa um tooltip ao chip. */
    public void setTooltip(Tooltip tooltip) {
        // The tooltip is installed on the whole HBox, so hovering over either the dot or the text
        // shows it.
        Tooltip.install(this, tooltip);
    }
}
