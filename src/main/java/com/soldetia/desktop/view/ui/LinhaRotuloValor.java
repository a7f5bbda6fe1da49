/*
 * Shows a label on the left and a value on the right. The value shows a dash with the
 * "linha-valor-vazio" class until definirValor receives non-blank text.
 */
package com.soldetia.desktop.view.ui;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

public final class LinhaRotuloValor extends HBox {
    private final Label valorLabel = new Label("—");

    public LinhaRotuloValor(String rotulo) {
        getStyleClass().add("linha-rotulo-valor");
        setAlignment(Pos.CENTER_LEFT);
        setSpacing(12);

        Label rotuloLabel = new Label(rotulo);
        rotuloLabel.getStyleClass().add("linha-rotulo");
        // The label keeps its preferred width, while the value's minimum of 0 lets the value be
        // cut short first when the row is narrow.
        rotuloLabel.setMinWidth(Region.USE_PREF_SIZE);

        Region espaco = new Region();
        HBox.setHgrow(espaco, Priority.ALWAYS);

        valorLabel.getStyleClass().addAll("linha-valor", "linha-valor-vazio");
        valorLabel.setMinWidth(0);

        getChildren().addAll(rotuloLabel, espaco, valorLabel);
    }

    public void definirValor(String texto, boolean monoespacado) {
        boolean vazio = texto == null || texto.isBlank();
        valorLabel.setText(vazio ? "—" : texto);
        // Both state classes are dropped before one is applied again. The monospace class is used
        // only for non-blank text, so blank input shows the dash whatever monoespacado says.
        valorLabel.getStyleClass().removeAll("linha-valor-vazio", "linha-valor-mono");
        if (vazio) valorLabel.getStyleClass().add("linha-valor-vazio");
        else if (monoespacado) valorLabel.getStyleClass().add("linha-valor-mono");
    }
}
