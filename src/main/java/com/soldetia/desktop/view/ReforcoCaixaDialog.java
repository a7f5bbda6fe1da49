/*
 * Asks how much cash was added to the drawer when the change owed is more than the drawer holds.
 * The field is prefilled with the shortfall. The Registrar button's action filter checks the typed
 * text and consumes the action only when the text is invalid or not positive, which keeps the
 * dialog open. When the input is valid, the action goes through and the result converter parses
 * the same text again to build the returned value. Cancel, closing the window or a failed parse
 * all give an empty Optional.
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
 * Pede o valor do reforço de caixa quando o troco necessário excede o saldo disponível. O valor
 * sugerido é a parte do troco que excede o caixa atual.
 */
public final class ReforcoCaixaDialog {

    private ReforcoCaixaDialog() {
    }

    /**
     * Example: change of 50 against a balance of 30 prefills 20. The user may replace it with any
     * positive amount; nothing ties the result to the shortfall.
     */
    public static Optional<BigDecimal> mostrar(BigDecimal trocoNecessario, BigDecimal saldoDisponivel) {
        Dialog<BigDecimal> dialog = new Dialog<>();
        Tema.aplicarEm(dialog.getDialogPane());
        Dialogos.aplicarDono(dialog);
        dialog.setTitle("Reforço de caixa necessário");
        dialog.setHeaderText(null);

        ButtonType registrarType = new ButtonType("Registrar (Enter)", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(registrarType, ButtonType.CANCEL);

        Label explicacao = new Label("Troco de " + Formatacao.moeda(trocoNecessario)
                + " — o caixa só tem " + Formatacao.moeda(saldoDisponivel)
                + " disponível. Informe quanto dinheiro entrou no caixa agora.");
        explicacao.setWrapText(true);
        explicacao.getStyleClass().add("hint");

        // If the balance already covers the change, this is zero or negative, and the filter
        // rejects the prefill until the user edits it.
        BigDecimal faltaMinima = trocoNecessario.subtract(saldoDisponivel);
        // The currency prefix is stripped so the field holds only the number that
        // lerDecimalOpcional parses back.
        TextField campoValor = new TextField(Formatacao.moeda(faltaMinima).replace("R$ ", ""));
        Campo campo = new Campo("Valor do reforço (R$)", campoValor, "Quanto dinheiro físico entrou no caixa agora.");

        VBox conteudo = new VBox(10, explicacao, campo);
        conteudo.setPadding(new Insets(6, 4, 4, 4));
        conteudo.setPrefWidth(340);
        dialog.getDialogPane().setContent(conteudo);

        Label erro = new Label();
        erro.getStyleClass().add("hint-danger");
        erro.setWrapText(true);
        erro.setVisible(false);
        erro.setManaged(false);
        conteudo.getChildren().add(erro);

        Node registrarBotao = dialog.getDialogPane().lookupButton(registrarType);
        // Event filters run before the button's own handling, so consuming here is what stops the
        // dialog from closing.
        registrarBotao.addEventFilter(ActionEvent.ACTION, evento -> {
            BigDecimal valor;
            try {
                valor = Formatacao.lerDecimalOpcional(campoValor.getText(), "Valor");
            } catch (Formatacao.ValorInvalidoException e) {
                erro.setText(e.getMessage());
                erro.setVisible(true);
                erro.setManaged(true);
                evento.consume();
                return;
            }
            if (valor == null || valor.signum() <= 0) {
                erro.setText("Informe um valor maior que zero.");
                erro.setVisible(true);
                erro.setManaged(true);
                evento.consume();
            }
        });

        // Any button other than Registrar maps to null, so showAndWait returns an empty Optional;
        // Registrar only reaches here after the filter has accepted the text.
        dialog.setResultConverter(botao -> {
            if (botao != registrarType) {
                return null;
            }
            try {
                return Formatacao.lerDecimalOpcional(campoValor.getText(), "Valor");
            } catch (Formatacao.ValorInvalidoException e) {
                return null;
            }
        });
        // Selecting all lets the user type over the suggested value instead of appending to it.
        Platform.runLater(() -> {
            campoValor.requestFocus();
            campoValor.selectAll();
        });

        return dialog.showAndWait();
    }
}
