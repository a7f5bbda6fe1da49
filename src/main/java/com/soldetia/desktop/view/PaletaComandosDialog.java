package com.soldetia.desktop.view;

import com.soldetia.desktop.view.ui.Componentes;
import com.soldetia.desktop.view.ui.Cores;
import com.soldetia.desktop.view.ui.Dialogos;
import com.soldetia.desktop.view.ui.Icones;
import com.soldetia.desktop.view.ui.Tema;

import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Paleta de comandos (navegação rápida).
 * Lista as páginas navegáveis com busca por texto; setas movem a seleção, Enter navega,
 * clique navega.
 *
 * <p>O resultado é a <b>chave</b> da área escolhida (ou vazio se cancelado).
 */
public final class PaletaComandosDialog {

    /** Uma área navegável: chave estável, título, seção da sidebar e ícone. */
    public record Item(String chave, String titulo, String secao, String icone) {}

    private PaletaComandosDialog() {}

    /** Abre a paleta e devolve a chave da área escolhida, ou vazio se cancelada. */
    public static Optional<String> mostrar(List<Item> paginas) {
        Dialog<String> dialog = new Dialog<>();
        Tema.aplicarEm(dialog.getDialogPane());
        Dialogos.aplicarDono(dialog);
        dialog.setTitle("Ir para…");
        dialog.getDialogPane().getStyleClass().add("cartao");
        dialog.setHeaderText(null);
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CANCEL);
        // O botão CANCEL existe para que o fechar da janela feche a paleta; fica invisível para não
        // ocupar rodapé (invisível, ele não atende o Esc: o filtro de teclas abaixo fecha).
        Node cancelar = dialog.getDialogPane().lookupButton(ButtonType.CANCEL);
        cancelar.setVisible(false);
        cancelar.setManaged(false);
        // Closing without a choice gives no result (not the Cancel ButtonType).
        dialog.setResultConverter(botao -> null);

        TextField busca = new TextField();
        busca.setPromptText("Ir para…");

        ObservableList<Item> itens = FXCollections.observableArrayList(paginas);
        ListView<Item> lista = new ListView<>(itens);
        lista.getStyleClass().add("lista-itens-pdv");
        lista.setPrefHeight(280);
        lista.setCellFactory(lv -> new ListCell<>() {
            @Override
            protected void updateItem(Item item, boolean vazia) {
                super.updateItem(item, vazia);
                if (vazia || item == null) {
                    setGraphic(null);
                    return;
                }
                HBox linha = new HBox(10);
                linha.setAlignment(Pos.CENTER_LEFT);
                linha.getChildren().add(Icones.porNome(item.icone(), Cores.TEXT_MUTED(), 16));
                linha.getChildren().add(new Label(item.titulo()));
                setGraphic(linha);
                setText(null);
            }
        });

        // Always filters the full original list, not the items on screen, so deleting characters
        // brings entries back. It matches title plus section, ignoring case, and an empty filter
        // shows everything. It reselects the first hit so Enter has a target.
        Runnable refiltrar = () -> {
            String filtro = busca.getText() == null ? "" : busca.getText().strip().toLowerCase();
            List<Item> filtrados = paginas.stream()
                    .filter(p -> filtro.isEmpty()
                            || (p.titulo() + " " + p.secao()).toLowerCase().contains(filtro))
                    .toList();
            itens.setAll(filtrados);
            if (!itens.isEmpty()) {
                lista.getSelectionModel().select(0);
            }
        };
        busca.textProperty().addListener((obs, antigo, novo) -> refiltrar.run());

        VBox conteudo = new VBox(10, busca, lista);
        conteudo.setPadding(new Insets(4));
        conteudo.setPrefWidth(420);
        dialog.getDialogPane().setContent(conteudo);

        // With no selection, for example when the filter matched nothing, this does nothing and
        // the palette stays open.
        Runnable confirmar = () -> {
            Item selecionado = lista.getSelectionModel().getSelectedItem();
            if (selecionado != null) {
                // The result is set before closing so showAndWait returns this key.
                dialog.setResult(selecionado.chave());
                dialog.close();

            }

        };
        busca.setOnAction(e -> confirmar.run());
        lista.setOnMouseClicked(e -> {
            // A single click on a selected row is enough to navigate. A click on the scrollbar or
            // below the rows navigates nowhere.
            if (Componentes.cliqueEmLinhaPreenchida(e)
                    && e.getClickCount() >= 1 && lista.getSelectionModel().getSelectedItem() != null) {
                confirmar.run();
            }

        });
        // Registered as a filter on the container so arrow keys and Enter reach it before the
        // search field handles them; consuming the arrows keeps the caret still. DOWN stops at the
        // last item. With no selection (index -1), both arrows land on 0.
        conteudo.addEventFilter(KeyEvent.KEY_PRESSED, evento -> {
            // Setas movem a seleção da lista mesmo com o foco na busca; Enter confirma.
            if (evento.getCode() == KeyCode.DOWN) {
                int i = Math.min(lista.getSelectionModel().getSelectedIndex() + 1, itens.size() - 1);
                lista.getSelectionModel().select(i);
                lista.scrollTo(i);
                evento.consume();
            } else if (evento.getCode() == KeyCode.UP) {
                int i = Math.max(lista.getSelectionModel().getSelectedIndex() - 1, 0);
                lista.getSelectionModel().select(i);
                lista.scrollTo(i);
                evento.consume();
            } else if (evento.getCode() == KeyCode.ENTER) {
                confirmar.run();
                evento.consume();
            } else if (evento.getCode() == KeyCode.ESCAPE) {
                dialog.close();
                evento.consume();
            }
        });

        // Initial selection for the unfiltered list; the listener only runs when the text changes.
        if (!itens.isEmpty()) {
            lista.getSelectionModel().select(0);
        }
        // Deferred so focus is requested after the dialog is shown, because showAndWait blocks
        // until it closes.
        Platform.runLater(busca::requestFocus);

        return dialog.showAndWait();
    }
}
