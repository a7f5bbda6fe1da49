/*
 * Shows one key/value row with the value pushed to the right edge by a growing spacer. The value
 * text and its "tom-" style class can be replaced later.
 */
package com.soldetia.desktop.view.ui;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

public final class LinhaLedger extends HBox {
    private final Label valorLabel;

    public LinhaLedger(String chave, String valor) {
        this(chave, valor, false);
    }

    public LinhaLedger(String chave, String valor, boolean destaque) {
        setSpacing(8);
        setAlignment(Pos.CENTER_LEFT);

        Label chaveLabel = new Label(chave);
        chaveLabel.getStyleClass().add("ledger-key");

        Region espaco = new Region();
        HBox.setHgrow(espaco, Priority.ALWAYS);

        valorLabel = new Label(valor);
        valorLabel.getStyleClass().add("ledger-value");
        if (destaque) valorLabel.getStyleClass().add("tom-success");

        getChildren().addAll(chaveLabel, espaco, valorLabel);
    }

    public void definir(String valor, String tom) {
        valorLabel.setText(valor);
        // Every "tom-" class is removed first, including the "tom-success" added by destaque, so
        // only one tone is ever applied. A null or empty tom leaves none.
        valorLabel.getStyleClass().removeIf(c -> c.startsWith("tom-"));
        if (tom != null && !tom.isEmpty()) valorLabel.getStyleClass().add("tom-" + tom);
    }
}
