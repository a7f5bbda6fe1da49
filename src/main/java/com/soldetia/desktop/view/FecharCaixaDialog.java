/*
 * Shows a modal choice for closing the till when cash is in it: withdraw all of it and close, only
 * close, or cancel. The caller gets the choice as an Optional, which is empty on cancel or when
 * the window is closed.
 */
package com.soldetia.desktop.view;

import com.soldetia.desktop.view.ui.Dialogos;
import com.soldetia.desktop.view.ui.Formatacao;
import com.soldetia.desktop.view.ui.Tema;

import java.math.BigDecimal;
import java.util.Optional;

import javafx.geometry.Insets;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

public final class FecharCaixaDialog {

    private FecharCaixaDialog() {}

    /**
     * RETIRAR_E_FECHAR maps to the first button and SO_FECHAR to the second; cancel has no
     * constant.
     */
    public enum Escolha { RETIRAR_E_FECHAR, SO_FECHAR }

    public static Optional<Escolha> mostrar(BigDecimal saldoDinheiro) {
        Dialog<Escolha> dialog = new Dialog<>();
        // The theme and the owner window are applied before the dialog is shown, so it matches the
        // app and stays above its owner.
        Tema.aplicarEm(dialog.getDialogPane());
        Dialogos.aplicarDono(dialog);
        dialog.setTitle("Fechar caixa");
        dialog.setHeaderText(null);

        ButtonType retirar = new ButtonType(
                "Retirar " + Formatacao.moeda(saldoDinheiro) + " e fechar", ButtonBar.ButtonData.OK_DONE);
        ButtonType soFechar = new ButtonType("Só fechar", ButtonBar.ButtonData.OTHER);
        // Reusing CANCEL's button data lets the dialog treat this button as the cancel action when
        // the window is closed.
        ButtonType cancelar = new ButtonType("Cancelar", ButtonType.CANCEL.getButtonData());
        dialog.getDialogPane().getButtonTypes().addAll(retirar, soFechar, cancelar);
        Dialogos.habilitarNavegacaoPorSetas(dialog, retirar, soFechar, cancelar);

        Label pergunta = new Label("Há " + Formatacao.moeda(saldoDinheiro) + " em dinheiro no caixa. Retirar tudo antes de fechar?");
        pergunta.setWrapText(true);
        Label explicacao = new Label("Retirar registra uma sangria com esse valor (motivo \"Fechamento de caixa\"), "
                + "sem pedir senha, e o caixa fecha zerado.");
        explicacao.setWrapText(true);
        explicacao.getStyleClass().add("hint");

        VBox conteudo = new VBox(10, pergunta, explicacao);
        conteudo.setPadding(new Insets(6, 4, 4, 4));
        conteudo.setPrefWidth(400);
        dialog.getDialogPane().setContent(conteudo);

        // Buttons are compared by identity with the local ButtonType instances. Any other button
        // returns null, which showAndWait turns into an empty Optional.
        dialog.setResultConverter(botao -> {
            if (botao == retirar) return Escolha.RETIRAR_E_FECHAR;
            if (botao == soFechar) return Escolha.SO_FECHAR;
            return null;
        });
        return dialog.showAndWait();
    }
}
