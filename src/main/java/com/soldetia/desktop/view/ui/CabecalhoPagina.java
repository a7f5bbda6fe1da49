/*
 * Lays out a page header: a title and subtitle stacked on the left, which take all spare width,
 * and an actions box pushed to the right. Both labels and the actions box are public so callers
 * can change them later.
 */
package com.soldetia.desktop.view.ui;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/** Cabeçalho de página: título, subtítulo opcional e ações à direita. */
public final class CabecalhoPagina extends HBox {

    public final HBox acoes = new HBox(8);
    public final Label tituloLabel, subtituloLabel;

    public CabecalhoPagina(String titulo, String subtitulo) {
        setSpacing(12);
        setAlignment(Pos.BOTTOM_LEFT);
        VBox textos = new VBox(3);
        tituloLabel = new Label(titulo);
        tituloLabel.getStyleClass().add("page-title");
        textos.getChildren().add(tituloLabel);
        // A null subtitle becomes empty text; visibility and managed are set once here, so setting
        // text on subtituloLabel later does not reveal it.
        subtituloLabel = new Label(subtitulo == null ? "" : subtitulo);
        subtituloLabel.getStyleClass().add("page-subtitle");
        subtituloLabel.setWrapText(true);
        subtituloLabel.setVisible(subtitulo != null && !subtitulo.isEmpty());
        subtituloLabel.setManaged(subtituloLabel.isVisible());
        textos.getChildren().add(subtituloLabel);
        HBox.setHgrow(textos, Priority.ALWAYS);
        getChildren().addAll(textos, acoes);
    }

    /** Acrescenta um nó à área de ações do cabeçalho. */
    public void acao(Node no) {
        // Nodes are appended in call order, so the first added sits leftmost in the actions box.
        acoes.getChildren().add(no);
    }
}
