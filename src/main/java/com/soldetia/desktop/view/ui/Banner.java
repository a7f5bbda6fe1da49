/*
 * Draws an inline tonal strip: an optional icon, a wrapping text label and an optional action node
 * laid out left to right. The tone picks the CSS class "banner-" plus tone and, through corIcone,
 * the icon colour. A TextFlow for highlighted text is created on first use and sits beside the
 * plain label; definirTexto and definirTextoComDestaque each show one and hide the other, so only
 * one text form is visible at a time. definirIcone inserts or replaces the icon in the first slot.
 */
package com.soldetia.desktop.view.ui;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

/** Banner — faixa tonal inline (warning/danger/success/info). */
public final class Banner extends HBox {

    private final Label label;
    /** Variante em fluxo (partes do texto com estilos distintos) — criada sob demanda. */
    private TextFlow fluxo;

    public Banner(String texto) {
        this(texto, "info");
    }

    public Banner(String texto, String tom) {
        this(texto, tom, null, null);
    }

    /**
     * When an icon is passed, tom must not be null, since corIcone switches on it; without an icon
     * a null tom only yields the class "banner-null".
     */
    public Banner(String texto, String tom, String icone, Node acao) {
        setSpacing(10);
        setAlignment(Pos.CENTER_LEFT);
        setPadding(new Insets(12, 16, 12, 16));
        getStyleClass().add("banner-" + tom);
        if (icone != null) {
            getChildren().add(Icones.porNome(icone, corIcone(tom), 18));
        }
        label = new Label(texto);
        label.setWrapText(true);
        label.getStyleClass().add("banner-texto");
        // The label takes all spare width, keeping the optional action node pushed to the right
        // edge.
        HBox.setHgrow(label, Priority.ALWAYS);
        getChildren().add(label);
        if (acao != null) {
            getChildren().add(acao);
        }
    }

    /**
     * Tones other than warning, danger and success, including custom ones, fall back to the info
     * colour.
     */
    private static Color corIcone(String tom) {
        return switch (tom) {
            case "warning" -> Cores.WARNING();
            case "danger" -> Cores.DANGER();
            case "success" -> Cores.OK();
            default -> Cores.INFO();
        };
    }

    public void definirTexto(String texto) {
        label.setText(texto);
        label.setVisible(true);
        label.setManaged(true);
        if (fluxo != null) {
            fluxo.setVisible(false);
            fluxo.setManaged(false);
        }
    }

    /** Troca o ícone à esquerda, ou o insere se o banner ainda não tiver um. */
    public void definirIcone(String icone, String tom) {
        if (getChildren().isEmpty()) {
            return;
        }
        javafx.scene.Node novo = Icones.porNome(icone, corIcone(tom), 18);
        // The icon, if present, is always child 0; if child 0 is the label or the flow there is no
        // icon yet, so the new one is inserted in front, otherwise it replaces the old one.
        if (getChildren().get(0) == label || getChildren().get(0) == fluxo) {
            getChildren().add(0, novo);
        } else {
            getChildren().set(0, novo);
        }
    }

    /** Constrói o texto em fluxo com um trecho destacado. */
    public void definirTextoComDestaque(String antes, String destaque, String depois) {
        if (fluxo == null) {
            fluxo = new TextFlow();
            HBox.setHgrow(fluxo, Priority.ALWAYS);
            // Inserted directly after the label so the flow takes the text slot, before any action
            // node.
            getChildren().add(getChildren().indexOf(label) + 1, fluxo);
        }
        Text a = new Text(antes), b = new Text(destaque), c = new Text(depois);
        for (Text t : new Text[] {a, b, c}) {
            t.getStyleClass().add("banner-texto-fluxo");
        }
        b.getStyleClass().add("banner-texto-destaque");
        // setAll replaces the fragments from a previous call instead of appending to them.
        fluxo.getChildren().setAll(a, b, c);
        fluxo.setVisible(true);
        fluxo.setManaged(true);
        label.setVisible(false);
        label.setManaged(false);
    }
}
