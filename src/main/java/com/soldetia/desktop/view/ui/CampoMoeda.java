package com.soldetia.desktop.view.ui;

import javafx.css.PseudoClass;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

/** Campo de entrada de dinheiro: "R$" dentro do próprio campo à esquerda, valor à direita. */
public final class CampoMoeda extends HBox {

    public final TextField campo = new TextField();

    public CampoMoeda(String placeholder) {
        // CSS targets this container class and the "foco" pseudo-class, so the border can wrap
        // both the prefix and the text field.
        getStyleClass().add("campo-moeda");
        setAlignment(Pos.CENTER_LEFT);

        Label prefixo = new Label("R$");
        prefixo.getStyleClass().add("campo-moeda-prefixo");

        campo.setPromptText(placeholder);
        campo.getStyleClass().add("campo-moeda-texto");
        campo.setAlignment(Pos.CENTER_RIGHT);
        // The text field takes all spare width, which keeps "R$" pinned to the left edge and the
        // value on the right.
        HBox.setHgrow(campo, Priority.ALWAYS);

        getChildren().addAll(prefixo, campo);
        // Acompanha o foco do campo pra estilizar o contêiner todo (não só o campo interno).
        campo.focusedProperty().addListener(
                (obs, antes, agora) -> pseudoClassStateChanged(
                        PseudoClass.getPseudoClass("foco"), agora));
    }
}
