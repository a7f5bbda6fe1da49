/*
 * Wraps a TableView in a card with a header and an empty-state message that takes the table's
 * place. The header holds a title, an optional subtitle and an action box on the right. Which of
 * the table and the message shows is bound to whether the table's item list is empty, so callers
 * only need to fill or clear the items. mostrarErro reuses the empty state to show an error, and
 * restaurarEstadoVazioPadrao puts back the texts given at construction.
 */
package com.soldetia.desktop.view.ui;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public final class PainelTabela<T> extends VBox {
    public final HBox acoes = new HBox(8);
    public final TableView<T> tabela;

    private final Label subtituloLabel;
    private final Label vazioTituloLabel;
    private final Label vazioCorpoLabel;
    private final String vazioTituloOriginal;
    private final String vazioCorpoOriginal;

    public PainelTabela(String titulo, TableView<T> tabela, String vazioTitulo) {
        // Empty strings for the subtitle and body leave both hidden.
        this(titulo, "", tabela, vazioTitulo, "");
    }

    /**
     * subtitulo and vazioCorpo must not be null, because isEmpty is called on them directly.
     */
    public PainelTabela(String titulo, String subtitulo, TableView<T> tabela, String vazioTitulo, String vazioCorpo) {
        this.tabela = tabela;
        this.vazioTituloOriginal = vazioTitulo;
        this.vazioCorpoOriginal = vazioCorpo;

        Tabelas.ativarTooltipDeTexto(tabela);

        getStyleClass().add("cartao");
        setSpacing(12);
        setPadding(new Insets(16));
        setEffect(Card.sombraPadrao());

        VBox textos = new VBox(2);
        Label tituloLabel = new Label(titulo);
        tituloLabel.getStyleClass().add("section-title");
        textos.getChildren().add(tituloLabel);

        subtituloLabel = new Label(subtitulo);
        subtituloLabel.getStyleClass().add("hint");
        subtituloLabel.setWrapText(true);
        subtituloLabel.setVisible(!subtitulo.isEmpty());
        // Hidden and also unmanaged, so an empty subtitle takes no space in the header.
        subtituloLabel.setManaged(!subtitulo.isEmpty());
        textos.getChildren().add(subtituloLabel);

        HBox cabecalho = new HBox(8, textos, acoes);
        HBox.setHgrow(textos, Priority.ALWAYS);
        getChildren().add(cabecalho);

        vazioTituloLabel = new Label(vazioTitulo);
        vazioTituloLabel.getStyleClass().add("empty-title");
        vazioCorpoLabel = new Label(vazioCorpo);
        vazioCorpoLabel.getStyleClass().add("empty-body");
        vazioCorpoLabel.setWrapText(true);
        vazioCorpoLabel.setVisible(!vazioCorpo.isEmpty());
        vazioCorpoLabel.setManaged(!vazioCorpo.isEmpty());
        VBox estadoVazio = new VBox(6, vazioTituloLabel, vazioCorpoLabel);
        estadoVazio.setAlignment(Pos.CENTER);
        estadoVazio.setPadding(new Insets(24, 0, 24, 0));

        // The binding watches the list that getItems returns here. The table and the empty state
        // each bind both visible and managed, so only one of them takes up space at a time.
        BooleanBinding vazia = Bindings.isEmpty(tabela.getItems());
        estadoVazio.visibleProperty().bind(vazia);
        estadoVazio.managedProperty().bind(vazia);
        tabela.visibleProperty().bind(vazia.not());
        tabela.managedProperty().bind(vazia.not());

        VBox.setVgrow(tabela, Priority.ALWAYS);
        getChildren().addAll(tabela, estadoVazio);
    }

    public void acao(Node no) {
        acoes.getChildren().add(no);
    }

    public void definirSubtitulo(String texto) {
        subtituloLabel.setText(texto);
        subtituloLabel.setVisible(texto != null && !texto.isEmpty());
        subtituloLabel.setManaged(subtituloLabel.isVisible());
    }

    public void mostrarErro(String mensagem) {
        // Clearing the items is what brings up the empty state, which then shows the error text.
        tabela.getItems().clear();
        vazioTituloLabel.setText("Não foi possível carregar");
        // The check stops repeated errors from adding the danger class twice, so the single remove
        // in restaurarEstadoVazioPadrao clears it.
        if (!vazioTituloLabel.getStyleClass().contains("hint-danger"))
            vazioTituloLabel.getStyleClass().add("hint-danger");
        vazioCorpoLabel.setText(mensagem);
        vazioCorpoLabel.setVisible(true);
        vazioCorpoLabel.setManaged(true);
    }

    public void restaurarEstadoVazioPadrao() {
        vazioTituloLabel.setText(vazioTituloOriginal);
        vazioTituloLabel.getStyleClass().remove("hint-danger");
        vazioCorpoLabel.setText(vazioCorpoOriginal);
        // Body visibility follows the original text again, undoing mostrarErro turning it on.
        vazioCorpoLabel.setVisible(!vazioCorpoOriginal.isEmpty());
        vazioCorpoLabel.setManaged(!vazioCorpoOriginal.isEmpty());
    }
}
