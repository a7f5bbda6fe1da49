package com.soldetia.desktop.view;

import com.soldetia.desktop.view.ui.Campo;
import com.soldetia.desktop.view.ui.Dialogos;
import com.soldetia.desktop.view.ui.Tema;
import com.soldetia.desktop.viewmodel.pdv.DocumentoConsumidor;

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
 * Diálogo que pergunta o CPF/CNPJ do consumidor (opcional) para a nota. O ENTER cai em
 * "Continuar".
 *
 * CPF/CNPJ inválido NÃO fecha o diálogo: mostra erro inline pedindo para conferir os
 * dígitos ou deixar em branco. O filtro no botão impede o fechamento antes da validação
 * — o {@code resultConverter} só roda depois.
 */
public final class CpfNotaDialog {

    /**
     * Static entry point only; not instantiated.
     */
    private CpfNotaDialog() { }

    /**
     * Abre o diálogo modal e aguarda o operador continuar (com ou sem CPF) ou cancelar.
     *
     * @return os dígitos do CPF/CNPJ informado ou string vazia se o operador
     *         confirmou sem preencher; {@code Optional.empty()} se cancelou.
     */
    public static Optional<String> mostrar() {
        Dialog<String> dialog = new Dialog<>();
        Tema.aplicarEm(dialog.getDialogPane());
        Dialogos.aplicarDono(dialog);
        dialog.setTitle("CPF na nota");
        dialog.setHeaderText(null);

        // OK_DONE makes this the default button, which is what Enter triggers.
        ButtonType continuar = new ButtonType("Continuar (Enter)", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(continuar, ButtonType.CANCEL);

        TextField cpf = new TextField();
        cpf.setPromptText("000.000.000-00");
        Campo campoCpf = new Campo("CPF do cliente (opcional)", cpf, "Enter sozinho continua sem CPF.");

        Label erro = new Label();
        erro.getStyleClass().add("hint-danger");
        erro.setWrapText(true);
        erro.setVisible(false);
        erro.setManaged(false);

        VBox conteudo = new VBox(10, campoCpf, erro);
        conteudo.setPadding(new Insets(6, 4, 4, 4));
        conteudo.setPrefWidth(340);
        dialog.getDialogPane().setContent(conteudo);

        // ENTER dispara o botão padrão ("Continuar").
        Node botaoContinuar = dialog.getDialogPane().lookupButton(continuar);

        // Filtro no botão (não no resultConverter): eventos consumidos aqui NÃO fecham o
        // diálogo — o setResultConverter abaixo só roda após botão aceitar o evento sem consumo.
        botaoContinuar.addEventFilter(ActionEvent.ACTION, evento -> {
            // Non-digits are stripped, so "123.456.789-09" becomes "12345678909". Blank input
            // becomes "" and must pass `valido` for Enter alone to continue.
            String digitos = cpf.getText() == null ? "" : cpf.getText().replaceAll("\\D", "");
            if (!DocumentoConsumidor.valido(digitos)) {
                erro.setText("CPF/CNPJ inválido — confira os dígitos ou deixe em branco.");
                erro.setVisible(true);
                erro.setManaged(true);
                // The window does not grow by itself; without this the error hides the buttons.
                dialog.getDialogPane().getScene().getWindow().sizeToScene();
                evento.consume(); // mantém o diálogo aberto para corrigir
            }
        });

        dialog.setResultConverter(botao -> {
            // Cancel or closing the window yields null, which `showAndWait` returns as an empty
            // Optional.
            if (botao != continuar) {
                return null;
            }
            // Same stripping as the filter, so the result is exactly the validated digits.
            return cpf.getText() == null ? "" : cpf.getText().replaceAll("\\D", "");
        });

        // Foca o campo CPF após a janela aparecer.
        Platform.runLater(cpf::requestFocus);

        // Blocks until the dialog closes.
        return dialog.showAndWait();
    }
}
