package com.soldetia.desktop.view;

import com.soldetia.desktop.view.ui.Campo;
import com.soldetia.desktop.view.ui.Dialogos;
import com.soldetia.desktop.view.ui.Tema;

import java.util.Optional;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.layout.VBox;

/**
 * Modal que pede a senha de novo quando a sessão expira, sem tirar o operador
 * da tela em que está.
 */
public final class SessaoExpiradaDialog {

    /**
     * Only the static mostrar entry point is used, so the class is never instantiated.
     */
    private SessaoExpiradaDialog() {}

    /**
     * Exibe o diálogo e aguarda a digitação.
     *
     * @param nome nome exibido no rótulo do campo (pode ser null)
     * @param erro mensagem de erro opcional (ex.: "Senha incorreta")
     * @return a senha digitada ("" se ficou em branco), ou empty se o usuário cancelou
     */
    public static Optional<String> mostrar(String nome, String erro) {
        Dialog<String> dialog = new Dialog<>();
        Tema.aplicarEm(dialog.getDialogPane());
        Dialogos.aplicarDono(dialog);
        dialog.setTitle("Sessão expirada");
        dialog.setHeaderText(null);

        ButtonType continuarType = new ButtonType("Continuar (Enter)", ButtonBar.ButtonData.OK_DONE);
        // CANCEL_CLOSE lets Esc and the window close button act as Sair, which returns empty.
        ButtonType sairType = new ButtonType("Sair", ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().addAll(continuarType, sairType);

        PasswordField senhaField = new PasswordField();
        // For example, a null or blank nome gives the label "Senha de acesso".
        String rotuloCampo = "Senha de " + (nome == null || nome.isBlank() ? "acesso" : nome);
        Campo campoSenha = new Campo(rotuloCampo, senhaField,
                "Sua sessão expirou. Digite a senha para continuar de onde parou — a venda em andamento não se perde.");

        VBox conteudo = new VBox(10, campoSenha);
        // The error label is added only when erro is non-null. An empty string would add an empty
        // label.
        if (erro != null) {
            Label rotuloErro = new Label(erro);
            rotuloErro.getStyleClass().add("hint-danger");
            rotuloErro.setWrapText(true);
            conteudo.getChildren().add(rotuloErro);
        }
        conteudo.setPadding(new Insets(6, 4, 4, 4));
        conteudo.setPrefWidth(340);
        dialog.getDialogPane().setContent(conteudo);

        dialog.setResultConverter(botao -> botao == continuarType ? senhaField.getText() : null);

        Platform.runLater(senhaField::requestFocus);
        Optional<String> resultado = dialog.showAndWait();
        // Unlike SenhaAutorizacaoDialog, a blank password is not treated as a cancel. Empty means
        // Sair was chosen, while "" means Continuar was pressed with nothing or only whitespace
        // typed.
        if (resultado.isEmpty()) {
            return Optional.empty();
        }
        if (resultado.get().isBlank()) {
            return Optional.of("");
        }
        return resultado;
    }
}
