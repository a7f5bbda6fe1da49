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
import javafx.scene.control.PasswordField;
import javafx.scene.layout.VBox;

/**
 * Diálogo que pede a senha de um gerente ou admin pra liberar uma ação, sem
 * precisar deslogar.
 */
public final class SenhaAutorizacaoDialog {

    /**
     * Only the static mostrar entry point is used, so the class is never instantiated.
     */
    private SenhaAutorizacaoDialog() {}

    /**
     * Exibe o diálogo e aguarda a digitação. Devolve empty se cancelado ou se
     * a senha ficou em branco.
     *
     * @param acao descrição curta do que está sendo autorizado, usada como hint
     */
    public static Optional<String> mostrar(String acao) {
        Dialog<String> dialog = new Dialog<>();
        Tema.aplicarEm(dialog.getDialogPane());
        Dialogos.aplicarDono(dialog);
        dialog.setTitle("Autorização necessária");
        dialog.setHeaderText(null);

        ButtonType autorizarType = new ButtonType("Autorizar (Enter)", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(autorizarType, ButtonType.CANCEL);

        PasswordField senhaField = new PasswordField();
        // acao is inserted verbatim at the start of the hint text.
        Campo campoSenha = new Campo("Senha de gerente ou admin", senhaField,
                acao + " exige autorização — peça pra um gerente ou admin digitar a senha aqui, "
                        + "sem precisar deslogar.");

        VBox conteudo = new VBox(10, campoSenha);
        conteudo.setPadding(new Insets(6, 4, 4, 4));
        conteudo.setPrefWidth(320);
        dialog.getDialogPane().setContent(conteudo);

        // Any button other than Autorizar produces null, which makes the Optional empty.
        dialog.setResultConverter(botao -> botao == autorizarType ? senhaField.getText() : null);

        Platform.runLater(senhaField::requestFocus);
        // A blank password is treated like a cancel. A non-blank one is returned as typed, without
        // trimming.
        return dialog.showAndWait().filter(s -> !s.isBlank());
    }
}
