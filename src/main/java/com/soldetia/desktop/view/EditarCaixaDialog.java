/*
 * Shows a dialog prefilled with a register's name and fiscal series and returns the edited pair
 * only when Salvar passes validation. The Salvar button's event filter checks both fields on every
 * click. It sets an error hint on each blank field, clears the hint on each filled one, and
 * consumes the event to keep the dialog open if either field is blank. On success the converter
 * returns both values trimmed, while cancelling yields an empty Optional.
 */
package com.soldetia.desktop.view;

import com.soldetia.desktop.model.Caixa;
import com.soldetia.desktop.view.ui.Campo;
import com.soldetia.desktop.view.ui.Dialogos;
import com.soldetia.desktop.view.ui.Tema;

import java.util.Optional;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

/** Diálogo de edição do nome e série fiscal de um caixa. */
public final class EditarCaixaDialog {

    /**
     * Both values arrive trimmed and non-blank from the dialog.
     */
    public record Resultado(String nome, String serieFiscal) {}

    private EditarCaixaDialog() {}

    public static Optional<Resultado> mostrar(Caixa caixa) {
        Dialog<Resultado> dialog = new Dialog<>();
        Tema.aplicarEm(dialog.getDialogPane());
        Dialogos.aplicarDono(dialog);
        // caixa must not be null, since its fields fill the title and both text fields.
        dialog.setTitle("Editar " + caixa.nome);
        dialog.setHeaderText(null);

        ButtonType salvarType = new ButtonType("Salvar", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(salvarType, ButtonType.CANCEL);

        TextField nome = new TextField(caixa.nome);
        TextField serie = new TextField(caixa.serieFiscal);

        Campo campoNome = new Campo("Nome", nome);
        Campo campoSerie = new Campo("Série fiscal", serie);

        VBox conteudo = new VBox(12, campoNome, campoSerie);
        conteudo.setPadding(new Insets(6, 4, 4, 4));
        conteudo.setPrefWidth(340);
        dialog.getDialogPane().setContent(conteudo);

        dialog.getDialogPane().lookupButton(salvarType).addEventFilter(ActionEvent.ACTION, evento -> {
            boolean valido = true;
            // Both fields are checked without stopping at the first failure, so one click updates
            // both hints.
            if (nome.getText() == null || nome.getText().isBlank()) {
                campoNome.definirDica("Informe o nome do caixa.", true);
                valido = false;
            } else {
                campoNome.definirDica("", false);
            }
            if (serie.getText() == null || serie.getText().isBlank()) {
                campoSerie.definirDica("Informe a série fiscal do caixa.", true);
                valido = false;
            } else {
                campoSerie.definirDica("", false);
            }
            if (!valido) evento.consume();
        });
        // isBlank rejects whitespace-only input, so trimming here never produces an empty value.
        dialog.setResultConverter(botao -> botao == salvarType
                ? new Resultado(nome.getText().trim(), serie.getText().trim())
                : null);
        // Selecting the whole name lets typing replace it at once.
        Platform.runLater(() -> { nome.requestFocus(); nome.selectAll(); });
        return dialog.showAndWait();
    }
}
