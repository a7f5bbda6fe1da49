package com.soldetia.desktop.view;

import com.soldetia.desktop.model.PedidoItem;
import com.soldetia.desktop.view.ui.Componentes;
import com.soldetia.desktop.view.ui.Dialogos;
import com.soldetia.desktop.view.ui.Formatacao;
import com.soldetia.desktop.view.ui.Tema;

import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Picker de itens do pedido pra remover do carrinho. Lista todos de uma vez (sem digitar número da
 * linha) — navegação por teclado ou clique. Retorna o {@link PedidoItem} escolhido ou empty se
 * cancelar.
 */
public final class RemoverItemDialog {

    /**
     * Static-only holder; never instantiated.
     */
    private RemoverItemDialog() {
    }

    public static Optional<PedidoItem> mostrar(List<PedidoItem> itens) {
        Dialog<PedidoItem> dialog = new Dialog<>();
        Tema.aplicarEm(dialog.getDialogPane());
        Dialogos.aplicarDono(dialog);
        dialog.setTitle("Remover item");
        dialog.setHeaderText(null);

        // The Cancel button stays in the pane but hidden, so the window close button closes the
        // dialog while the list remains the only visible control (hidden, it doesn't answer Escape:
        // the key filter below does).
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CANCEL);
        Node cancelar = dialog.getDialogPane().lookupButton(ButtonType.CANCEL);
        cancelar.setVisible(false);
        cancelar.setManaged(false);
        // Closing without a choice gives no item, not the Cancel ButtonType.
        dialog.setResultConverter(botao -> null);

        ListView<PedidoItem> lista = new ListView<>(FXCollections.observableArrayList(itens));
        lista.getStyleClass().add("lista-itens-pdv");
        lista.setPrefWidth(420);
        // Height fits the rows up to a cap, e.g. 3 items give 56*3+16 = 184 px. From 7 items on
        // (56*7+16 = 408) it stays at 360 and scrolls.
        lista.setPrefHeight(Math.min(360.0, 56.0 * itens.size() + 16.0));
        lista.setCellFactory(lv -> new ListCell<PedidoItem>() {
            @Override
            protected void updateItem(PedidoItem item, boolean vazia) {
                super.updateItem(item, vazia);
                // Cells are reused, so empty ones must drop the previous row's graphic.
                if (vazia || item == null) {
                    setGraphic(null);
                    setText(null);
                    return;
                }
                Label descricao = new Label(item.descricaoProduto);
                descricao.getStyleClass().add("field-label");
                Label detalhe = new Label(numero(item.quantidade) + "x " + Formatacao.moeda(item.valorUnitario)
                        + " = " + Formatacao.moeda(item.valorEfetivo));
                detalhe.getStyleClass().add("hint");
                VBox coluna = new VBox(2, descricao, detalhe);
                VBox.setVgrow(coluna, Priority.ALWAYS);
                setGraphic(coluna);
                setText(null);
            }
        });

        Label titulo = new Label("Qual item remover?");
        titulo.getStyleClass().add("field-label");

        VBox conteudo = new VBox(10, titulo, lista);
        conteudo.setPadding(new Insets(4));
        dialog.getDialogPane().setContent(conteudo);

        Runnable confirmar = () -> {
            PedidoItem selecionado = lista.getSelectionModel().getSelectedItem();
            if (selecionado != null) {
                dialog.setResult(selecionado);
                dialog.close();
            }
        };
        // A single click on a row confirms at once; there is no separate OK button. A click on the
        // scrollbar or below the rows confirms nothing.
        lista.setOnMouseClicked(e -> {
            if (Componentes.cliqueEmLinhaPreenchida(e) && lista.getSelectionModel().getSelectedItem() != null) {
                confirmar.run();
            }
        });
        // Filtered on the container so Enter is caught before the list handles it. It is consumed
        // even when nothing is selected, which then does nothing.
        conteudo.addEventFilter(KeyEvent.KEY_PRESSED, (KeyEvent e) -> {
            if (e.getCode() == KeyCode.ENTER) {
                confirmar.run();
                e.consume();
            } else if (e.getCode() == KeyCode.ESCAPE) {
                dialog.close();
                e.consume();
            }
        });

        // The first row is preselected so Enter works immediately. An empty list leaves no
        // selection, and only cancelling closes the dialog.
        if (!itens.isEmpty()) {
            lista.getSelectionModel().select(0);
        }
        Platform.runLater(lista::requestFocus);
        return dialog.showAndWait();
    }

    /**
     * Quantity without padding or exponent: 2.000 gives "2", 1.50 gives "1.5", and 100 stays "100"
     * instead of "1E+2".
     */
    private static String numero(BigDecimal valor) {
        return valor.stripTrailingZeros().toPlainString();
    }
}
