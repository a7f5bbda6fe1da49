/*
 * Builds a section divider: an upper-cased label followed by a 1-pixel line that takes whatever
 * width the HBox leaves.
 */
package com.soldetia.desktop.view.ui;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

/**
 * Divisor de seção discreto: um rótulo em caixa alta seguido de uma linha horizontal que
 * ocupa o restante da largura. Use para anunciar um grupo de campos dentro de um formulário.
 */
public final class DivisorSecao extends HBox {

    public DivisorSecao(String rotulo) {
        setAlignment(Pos.CENTER);
        setSpacing(12);

        // Callers pass normal text because it is upper-cased here; a null rotulo throws
        // NullPointerException.
        Label texto = new Label(rotulo.toUpperCase());
        texto.getStyleClass().add("divisor-secao-rotulo");

        Region linha = new Region();
        linha.getStyleClass().add("divisor-secao-linha");
        // Pinning min, pref and max height to 1 stops the HBox from stretching the line to the
        // label's height.
        linha.setPrefHeight(1);
        linha.setMinHeight(1);
        linha.setMaxHeight(1);
        HBox.setHgrow(linha, Priority.ALWAYS);

        getChildren().addAll(texto, linha);
    }
}
