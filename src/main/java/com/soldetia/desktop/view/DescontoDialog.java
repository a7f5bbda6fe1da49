/*
 * Builds a modal discount dialog for the sale in progress and returns the user's choice as an
 * Optional holding either Aplicar with a parsed amount or Remover. The Aplicar button runs validar
 * in an event filter before the dialog can close, so bad input keeps it open and shows the error
 * label. Only after that check passes does the result converter parse the same text again to build
 * the result. Remover is offered only when a positive discount already exists, and Cancelar or
 * closing the window yields an empty Optional.
 */
package com.soldetia.desktop.view;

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

/** Diálogo para aplicar ou remover o desconto da venda em andamento. */
public final class DescontoDialog {

    /** Resultado da interação com o diálogo. */
    public sealed interface Resultado permits Resultado.Aplicar, Resultado.Remover {
        /**
         * Once validation has passed, valor is greater than zero and, when a subtotal was given,
         * not above it.
         */
        record Aplicar(BigDecimal valor) implements Resultado {}
        record Remover() implements Resultado {}
    }

    private DescontoDialog() {}

    /**
     * A null subtotalElegivel removes the upper limit on the discount; a null or non-positive
     * descontoAtual counts as no discount in force.
     */
    public static Optional<Resultado> mostrar(BigDecimal subtotalElegivel, BigDecimal descontoAtual) {
        Dialog<Resultado> dialog = new Dialog<>();
        Tema.aplicarEm(dialog.getDialogPane());
        Dialogos.aplicarDono(dialog);
        dialog.setTitle("Desconto");
        dialog.setHeaderText(null);

        ButtonType aplicarType = new ButtonType("Aplicar", ButtonBar.ButtonData.OK_DONE);
        ButtonType removerType = new ButtonType("Remover", ButtonBar.ButtonData.OTHER);
        // This flag drives both the Remover button and the "Desconto atual" line, so the two
        // appear or stay hidden together.
        boolean temDescontoAtual = descontoAtual != null && descontoAtual.signum() > 0;
        dialog.getDialogPane().getButtonTypes().add(aplicarType);
        if (temDescontoAtual) dialog.getDialogPane().getButtonTypes().add(removerType);
        dialog.getDialogPane().getButtonTypes().add(new ButtonType("Cancelar", ButtonBar.ButtonData.CANCEL_CLOSE));

        Label subtotalLabel = new Label("Subtotal elegível: " + Formatacao.moeda(subtotalElegivel));
        subtotalLabel.getStyleClass().add("hint");

        Label valorLabel = new Label("Valor do desconto (R$)");
        valorLabel.getStyleClass().add("field-label");
        TextField campoValor = new TextField();
        campoValor.setPromptText("0,00");

        Label dica = new Label("O valor é subtraído do total da venda.");
        dica.getStyleClass().add("hint");

        Label erro = new Label();
        erro.getStyleClass().add("hint-danger");
        erro.setWrapText(true);
        // The label starts both invisible and unmanaged, so it takes no layout space until
        // validation fails.
        erro.setVisible(false);
        erro.setManaged(false);

        VBox conteudo = new VBox(6, subtotalLabel, valorLabel, campoValor, dica, erro);
        conteudo.setPadding(new Insets(4, 0, 0, 0));
        conteudo.setPrefWidth(320);

        if (temDescontoAtual) {
            Label atualLabel = new Label("Desconto atual: " + Formatacao.moeda(descontoAtual));
            atualLabel.getStyleClass().add("hint");
            // Index 1 places the current discount directly below the subtotal line.
            conteudo.getChildren().add(1, atualLabel);
        }
        dialog.getDialogPane().setContent(conteudo);
        // runLater delays the focus request until after showAndWait has put the dialog on screen.
        Platform.runLater(campoValor::requestFocus);

        Node aplicarBotao = dialog.getDialogPane().lookupButton(aplicarType);
        // An ACTION filter runs before the button's default handling, and consuming the event
        // stops the dialog from closing so the user can correct the value.
        aplicarBotao.addEventFilter(ActionEvent.ACTION, evento -> {
            String mensagem = validar(campoValor.getText(), subtotalElegivel);
            if (mensagem != null) {
                erro.setText(mensagem);
                erro.setVisible(true);
                erro.setManaged(true);
                evento.consume();
            }
        });

        dialog.setResultConverter(botao -> {
            if (botao == removerType) return new Resultado.Remover();
            if (botao == aplicarType) {
                try {
                    return new Resultado.Aplicar(Formatacao.lerDecimalOpcional(campoValor.getText(), "Valor"));
                } catch (Formatacao.ValorInvalidoException e) {
                    // Text that fails to parse was already rejected by the filter, so this only
                    // guards the parse; a null result becomes an empty Optional.
                    return null;
                }
            }
            return null;
        });
        return dialog.showAndWait();
    }

    /**
     * Returns null when the text is acceptable, otherwise the message to show; for example, a
     * value of 60 against a subtotal of 50 returns the over-subtotal message.
     */
    private static String validar(String texto, BigDecimal subtotalElegivel) {
        BigDecimal valor;
        try {
            valor = Formatacao.lerDecimalOpcional(texto, "Valor");
        } catch (Formatacao.ValorInvalidoException e) {
            return e.getMessage();
        }
        // A null parse result, meaning no value was entered, is rejected along with zero and
        // negative amounts.
        if (valor == null || valor.signum() <= 0) return "Informe um valor de desconto maior que zero.";
        if (subtotalElegivel != null && valor.compareTo(subtotalElegivel) > 0) {
            return "O desconto não pode ser maior que o subtotal elegível ("
                    + Formatacao.moeda(subtotalElegivel) + ").";
        }
        return null;
    }
}
