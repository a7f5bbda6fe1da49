/*
 * Runs a modal NCM search. The user types a product description, ConsultaNcm.pesquisar answers
 * asynchronously through a CompletionStage, and the candidates it returns fill a table. Table and
 * status updates are posted back to the JavaFX thread with Platform.runLater. The dialog returns
 * the selected candidate when the user confirms with the use button or double-clicks a filled row,
 * and an empty Optional otherwise.
 */
package com.soldetia.desktop.view;

import com.soldetia.desktop.service.ConsultaNcm;

import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Dialog de consulta de NCM por nome oficial do produto. O resultado da busca é aplicado
 * na tela quando a consulta termina; devolve o candidato escolhido.
 */
public final class PesquisarNcmDialog {

    private PesquisarNcmDialog() {}

    /** Abre a consulta de NCM. Devolve o candidato escolhido, ou vazio se cancelado. */
    public static Optional<ConsultaNcm.Candidato> mostrar(ConsultaNcm consulta) {
        Dialog<ConsultaNcm.Candidato> dialog = new Dialog<>();
        dialog.setTitle("Pesquisar NCM");
        dialog.setHeaderText("Procure pelo nome oficial do produto na tabela de NCM");

        // The result converter compares the pressed button against this exact ButtonType instance.
        ButtonType usar = new ButtonType("Usar este NCM", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(usar, new ButtonType("Cancelar", ButtonBar.ButtonData.CANCEL_CLOSE));

        TextField campo = new TextField();
        campo.setPromptText("ex.: águas minerais, biscoitos, relógios de pulso");
        HBox.setHgrow(campo, Priority.ALWAYS);
        Button buscar = new Button("Pesquisar");
        HBox linhaBusca = new HBox(8, campo, buscar);

        Label dica = new Label("A busca usa o texto da tabela oficial: escreva no plural e com acento, "
                + "como no exemplo. Nome de marca ou apelido do produto (\u201crefrigerante\u201d, "
                + "\u201ccerveja de malte\u201d) costuma não achar ou achar outra coisa.");
        dica.setWrapText(true);
        dica.setStyle("-fx-text-fill: #666;");

        TableView<ConsultaNcm.Candidato> tabela = new TableView<>();
        tabela.setPrefHeight(300);
        tabela.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);
        TableColumn<ConsultaNcm.Candidato, String> colCodigo = new TableColumn<>("NCM");
        colCodigo.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue().codigoFormatado()));
        colCodigo.setMaxWidth(110);
        colCodigo.setMinWidth(110);
        TableColumn<ConsultaNcm.Candidato, String> colDescricao = new TableColumn<>("Descrição oficial");
        colDescricao.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue().descricao()));
        tabela.getColumns().addAll(colCodigo, colDescricao);
        tabela.setPlaceholder(new Label("Digite o nome oficial e clique em Pesquisar."));

        Label status = new Label();
        status.setStyle("-fx-text-fill: #666;");

        // The use button stays disabled while no row is selected, so pressing it always yields a
        // candidate.
        Node botaoUsar = dialog.getDialogPane().lookupButton(usar);
        botaoUsar.disableProperty().bind(tabela.getSelectionModel().selectedItemProperty().isNull());

        // The text is stripped first; fewer than 3 characters gets a message and never reaches
        // ConsultaNcm. For example, " ab " becomes "ab", which has length 2 and stops here.
        Runnable pesquisar = () -> {
            String texto = campo.getText() == null ? "" : campo.getText().strip();
            if (texto.length() < 3) {
                status.setText("Digite pelo menos 3 letras.");
                return;
            }
            status.setText("Pesquisando…");
            // thenAccept may run off the JavaFX thread, hence the runLater. An empty list produces
            // a message that covers both no match and an unavailable service. The count message
            // pluralises, so 1 result reads "1 NCM" and 2 read "2 NCMs".
            consulta.pesquisar(texto).thenAccept(lista -> Platform.runLater(() -> {
                tabela.getItems().setAll(lista);
                status.setText(lista.isEmpty()
                        ? "Nenhum NCM completo com esse texto (ou a consulta está indisponível). Tente outro termo."
                        : lista.size() + " NCM" + (lista.size() == 1 ? "" : "s")
                        + " — selecione o certo e confirme com o contador se tiver dúvida.");
            }));
        };
        // The button and Enter in the text field start the same search.
        buscar.setOnAction(e -> pesquisar.run());
        campo.setOnAction(e -> pesquisar.run());

        // Duplo clique escolhe direto.
        tabela.setRowFactory(t -> {
            // Each row has its own click handler. A double click on a filled row sets that item as
            // the result before close, so showAndWait returns it without going through the result
            // converter.
            TableRow<ConsultaNcm.Candidato> linha = new TableRow<>();
            linha.setOnMouseClicked(e -> {
                if (e.getClickCount() == 2 && !linha.isEmpty()) {
                    tabela.getSelectionModel().select(linha.getItem());
                    dialog.setResult(linha.getItem());
                    dialog.close();
                }
            });
            return linha;
        });

        VBox conteudo = new VBox(10, linhaBusca, dica, tabela, status);
        conteudo.setPadding(new Insets(8));
        conteudo.setPrefWidth(720);
        dialog.getDialogPane().setContent(conteudo);

        // runLater defers the focus request until the dialog's window is showing.
        Platform.runLater(campo::requestFocus);
        // The use button returns the selected row. Cancel, or closing the window, gives null,
        // which showAndWait turns into an empty Optional.
        dialog.setResultConverter(botao -> botao == usar
                ? tabela.getSelectionModel().getSelectedItem() : null);

        return dialog.showAndWait();
    }
}
