/*
 * Builds and shows a modal that records a payment against a customer's debt. The register button's
 * action filter reads the customer code and the amount, then hands them to
 * PdvViewModel.receberFiado with one callback for success and one for failure. The filter always
 * consumes the button's action, so the button never closes the dialog by itself. The success
 * callback closes the dialog and then shows a notice. The failure callback re-enables the button
 * and shows the message in the error label. mostrar blocks in showAndWait until one of these
 * closes the dialog or the user cancels.
 */
package com.soldetia.desktop.view;

import com.soldetia.desktop.view.ui.Campo;
import com.soldetia.desktop.view.ui.Dialogos;
import com.soldetia.desktop.view.ui.Formatacao;
import com.soldetia.desktop.view.ui.Tema;
import com.soldetia.desktop.viewmodel.PdvViewModel;

import java.math.BigDecimal;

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
 * Modal de baixa de dívida do cliente. Fecha ao confirmar (e mostra o aviso de sucesso);
 * permanece aberto mostrando o erro quando o recebimento falha.
 */
public final class ReceberFiadoDialog {

    /**
     * Not instantiable; the dialog is only reached through the static mostrar.
     */
    private ReceberFiadoDialog() {
    }

    /**
     * Returns nothing, because the outcome is reported through the view model's callbacks and the
     * follow-up notice, not through a dialog result.
     */
    public static void mostrar(PdvViewModel vm) {
        Dialog<Void> dialog = new Dialog<>();
        Tema.aplicarEm(dialog.getDialogPane());
        Dialogos.aplicarDono(dialog);
        dialog.setTitle("Receber fiado");
        dialog.setHeaderText(null);

        ButtonType receberType = new ButtonType("Registrar recebimento", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(receberType, new ButtonType("Cancelar", ButtonType.CANCEL.getButtonData()));

        Label explicacao = new Label("Baixa parcial ou total da dívida de um cliente.");
        explicacao.getStyleClass().add("hint");

        TextField campoCodigoTexto = new TextField();
        campoCodigoTexto.setPromptText("ex.: 1042");
        Campo campoCodigo = new Campo("Código do cliente", campoCodigoTexto, "");

        TextField campoValorTexto = new TextField();
        campoValorTexto.setPromptText("0,00");
        Campo campoValor = new Campo("Valor recebido (R$)", campoValorTexto, "");

        // Starts invisible and unmanaged, so it takes no room in the VBox until mostrarErro
        // reveals it.
        Label erro = new Label();
        erro.getStyleClass().add("hint-danger");
        erro.setWrapText(true);
        erro.setVisible(false);
        erro.setManaged(false);

        VBox conteudo = new VBox(10, explicacao, campoCodigo, campoValor, erro);
        conteudo.setPadding(new Insets(6, 4, 4, 4));
        conteudo.setPrefWidth(360);
        dialog.getDialogPane().setContent(conteudo);

        Node receberBotao = dialog.getDialogPane().lookupButton(receberType);
        receberBotao.addEventFilter(ActionEvent.ACTION, evento -> {
            // Consumed first, so even valid input doesn't let the OK_DONE button close the dialog;
            // only the success callback below closes it.
            evento.consume();
            int codigo;
            BigDecimal valor;
            try {
                codigo = Formatacao.lerInteiro(campoCodigoTexto.getText(), "Código do cliente");
                valor = Formatacao.lerDecimalOpcional(campoValorTexto.getText(), "Valor recebido");
            } catch (Formatacao.ValorInvalidoException e) {
                mostrarErro(erro, e.getMessage());
                return;
            }
            // A zero or negative amount, e.g. "0,00", is treated like a missing one and gets the
            // same message.
            if (valor == null || valor.signum() <= 0) {
                mostrarErro(erro, "Informe o valor recebido.");
                return;
            }
            // Disabled before the call so a second click can't submit the same payment again while
            // the view model works; only the failure callback turns it back on.
            receberBotao.setDisable(true);
            erro.setVisible(false);
            erro.setManaged(false);
            vm.receberFiado(codigo, valor, confirmacao -> {
                dialog.setResult(null);
                dialog.close();
                // Shown once this dialog's own wait has ended: opened from inside it, while it is
                // closing, the notice came up blank and the closed dialog stayed painted on screen.
                Platform.runLater(() -> Dialogos.avisar("Fiado recebido", confirmacao));
            }, mensagem -> {
                // The dialog stays open, so the user can correct the fields and press the button
                // again.
                receberBotao.setDisable(false);
                mostrarErro(erro, mensagem);
            });
        });

        // Deferred so the focus request runs once showAndWait has put the window on screen.
        Platform.runLater(campoCodigoTexto::requestFocus);
        dialog.showAndWait();
    }

    /**
     * Setting managed as well as visible lets the VBox grow to fit the message.
     */
    private static void mostrarErro(Label erro, String texto) {
        erro.setText(texto);
        erro.setVisible(true);
        erro.setManaged(true);
    }
}
