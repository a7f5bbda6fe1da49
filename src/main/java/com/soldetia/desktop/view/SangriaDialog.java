/*
 * Shows a modal dialog that asks how much cash left the drawer and an optional reason, and returns
 * them as a Resultado, or empty when cancelled. A filter on the confirm button parses the amount
 * with Formatacao first. While the amount is missing, zero, negative or unreadable, the filter
 * consumes the click and shows the message in the error label, so the dialog stays open. Only a
 * click that passes that check reaches the result converter, which parses the same text again and
 * builds the record.
 */
package com.soldetia.desktop.view;

import com.soldetia.desktop.view.ui.Campo;
import com.soldetia.desktop.view.ui.Dialogos;
import com.soldetia.desktop.view.ui.Formatacao;
import com.soldetia.desktop.view.ui.Tema;

import java.math.BigDecimal;
import java.util.Optional;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

/**
 * Diálogo de sangria de caixa — retirada de dinheiro da gaveta.
 */
public final class SangriaDialog {

    /**
     * Only the static mostrar is meant to be used, so no instance is ever created.
     */
    private SangriaDialog() {}

    /** Resultado da sangria: valor retirado (&gt; 0) e motivo opcional. */
    public record Resultado(BigDecimal valor, String motivo) {}

    /**
     * Exibe o diálogo e aguarda a confirmação.
     *
     * @param saldoDinheiro saldo em DINHEIRO esperado agora (pra dar contexto ao operador)
     * @return o resultado digitado, ou empty se cancelado
     */
    public static Optional<Resultado> mostrar(BigDecimal saldoDinheiro) {
        // Typing the dialog to Resultado lets showAndWait hand back Optional<Resultado> directly,
        // with empty whenever the converter returns null.
        Dialog<Resultado> dialog = new Dialog<>();
        Tema.aplicarEm(dialog.getDialogPane());
        Dialogos.aplicarDono(dialog);
        dialog.setTitle("Sangria");
        dialog.setHeaderText(null);

        ButtonType registrarType = new ButtonType("Registrar (Enter)", ButtonBar.ButtonData.OK_DONE);
        // The cancel button reuses the button data of ButtonType.CANCEL, so JavaFX treats it as
        // the cancel button and allows closing through it.
        dialog.getDialogPane().getButtonTypes().addAll(registrarType,
                new ButtonType("Cancelar", ButtonType.CANCEL.getButtonData()));

        // With a null saldoDinheiro only the base sentence is shown. Otherwise the expected cash
        // balance, formatted by Formatacao.moeda, is appended as context for the operator.
        Label explicacao = new Label(
                saldoDinheiro == null
                        ? "Retirada de dinheiro da gaveta."
                        : "Retirada de dinheiro da gaveta. Saldo em dinheiro esperado agora: "
                        + Formatacao.moeda(saldoDinheiro) + ".");
        explicacao.setWrapText(true);
        explicacao.getStyleClass().add("hint");

        TextField valorField = new TextField();
        valorField.setPromptText("0,00");
        Campo campoValor = new Campo("Valor da sangria (R$)", valorField,
                "Quanto dinheiro saiu da gaveta.");

        TextField motivoField = new TextField();
        motivoField.setPromptText("ex.: depósito no banco");
        Campo campoMotivo = new Campo("Motivo (opcional)", motivoField, "");

        Label erroLabel = new Label();
        erroLabel.getStyleClass().add("hint-danger");
        erroLabel.setWrapText(true);
        // The label starts invisible and unmanaged, so it takes no space in the VBox until
        // mostrarErro reveals it.
        erroLabel.setVisible(false);
        erroLabel.setManaged(false);

        VBox conteudo = new VBox(10, explicacao, campoValor, campoMotivo, erroLabel);
        conteudo.setPadding(new Insets(6, 4, 4, 4));
        conteudo.setPrefWidth(360);
        dialog.getDialogPane().setContent(conteudo);

        Node botaoRegistrar = dialog.getDialogPane().lookupButton(registrarType);
        // An event filter runs before the dialog's own button handler, so consuming the ACTION
        // event here keeps the dialog open. For example, "0" or "-5" parse to a value whose signum
        // is 0 or -1 and get the "greater than zero" message. A null result gets the same message.
        botaoRegistrar.addEventFilter(ActionEvent.ACTION, event -> {
            try {
                BigDecimal valor = Formatacao.lerDecimalOpcional(valorField.getText(), "Valor");
                if (valor == null || valor.signum() <= 0) {
                    mostrarErro(erroLabel, "Informe um valor maior que zero.");
                    event.consume();
                }
            } catch (Formatacao.ValorInvalidoException e) {
                // Text that Formatacao rejects shows that exception's own message instead of the
                // generic one.
                mostrarErro(erroLabel, e.getMessage());
                event.consume();
            }
        });

        // Cancel and closing both produce null and therefore an empty Optional. For Registrar the
        // text has already passed the filter, so reparsing it gives the validated value.
        dialog.setResultConverter(botao -> {
            if (botao != registrarType) return null;
            // A null or blank reason becomes null. Anything else is trimmed, for example "
            // depósito " becomes "depósito".
            String motivo = motivoField.getText() == null || motivoField.getText().isBlank()
                    ? null
                    : motivoField.getText().trim();
            try {
                return new Resultado(
                        Formatacao.lerDecimalOpcional(valorField.getText(), "Valor"), motivo);
            } catch (Formatacao.ValorInvalidoException e) {
                // If parsing fails here after all, the dialog yields empty rather than a record
                // with no amount.
                return null;
            }
        });

        // showAndWait blocks until the dialog closes, so the focus request is queued to run once
        // the dialog is on screen.
        Platform.runLater(valorField::requestFocus);
        return dialog.showAndWait();
    }

    /**
     * Making the label both visible and managed lets it take up layout space below the fields.
     */
    private static void mostrarErro(Label erroLabel, String mensagem) {
        erroLabel.setText(mensagem);
        erroLabel.setVisible(true);
        erroLabel.setManaged(true);
    }
}
