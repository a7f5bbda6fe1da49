/*
 * First-access screen where the operator replaces a provisional password. A branding column of
 * fixed width sits to the left of a form that takes the remaining width, and both are driven by
 * TrocarSenhaViewModel. The two password fields are bound both ways to the view model's
 * properties. Submitting through the button or through Enter in the confirmation field calls
 * vm.confirmar, while Enter in the first field only moves focus. The error text, the busy state
 * and the operator's name all come from view-model properties.
 */
package com.soldetia.desktop.view;

import com.soldetia.desktop.view.ui.Botao;
import com.soldetia.desktop.view.ui.Campo;
import com.soldetia.desktop.view.ui.Cores;
import com.soldetia.desktop.view.ui.Icones;
import com.soldetia.desktop.viewmodel.TrocarSenhaViewModel;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Tela de primeiro acesso: a senha recebida é provisória e o operador escolhe
 * uma senha nova antes de continuar.
 */
public final class TrocarSenhaView extends HBox {

    /**
     * Used as both preferred and minimum width, so the branding column never shrinks below 360
     * when the window narrows.
     */
    private static final double LARGURA_MARCA = 360;

    public TrocarSenhaView(TrocarSenhaViewModel vm) {
        // Branding goes on the left and the form on the right. Only the form gets Hgrow, so extra
        // width goes to it.
        getChildren().addAll(painelMarca(vm), painelFormulario(vm));
    }

    // =========================================================== marca lateral

    private Region painelMarca(TrocarSenhaViewModel vm) {
        VBox painel = new VBox();
        painel.getStyleClass().add("login-brand");
        painel.setPrefWidth(LARGURA_MARCA);
        painel.setMinWidth(LARGURA_MARCA);
        painel.setPadding(new Insets(32, 36, 24, 28));

        // The same "lock" icon name is reused on the submit button.
        Node lockGrande = Icones.porNome("lock", Cores.NAV_TEXT_ACTIVE(), 36);
        painel.getChildren().add(lockGrande);

        Label logo = new Label("abaku");
        logo.getStyleClass().add("login-logo");
        Label tag = new Label("PRIMEIRO ACESSO");
        tag.getStyleClass().add("brand-tag");

        Label chamada = new Label("A senha que você recebeu é provisória.\nEscolha uma nova antes de continuar.");
        chamada.getStyleClass().add("login-tag");
        chamada.setWrapText(true);

        // The spacer takes all spare vertical space, pushing the operator's name to the bottom of
        // the column.
        Region grow = new Region();
        VBox.setVgrow(grow, Priority.ALWAYS);

        Label quem = new Label();
        quem.getStyleClass().add("login-foot");
        // Bound rather than set, so the name label follows nomeProperty if it changes after
        // construction.
        quem.textProperty().bind(vm.nomeProperty());

        painel.getChildren().addAll(espacador(16), logo, tag, espacador(24), chamada, grow, quem);
        return painel;
    }

    // ========================================================== formulário

    private Region painelFormulario(TrocarSenhaViewModel vm) {
        VBox pagina = new VBox();
        pagina.getStyleClass().add("login-form");
        pagina.setPadding(new Insets(40, 40, 24, 40));
        HBox.setHgrow(pagina, Priority.ALWAYS);

        Label eyebrow = new Label("PRIMEIRO ACESSO");
        eyebrow.getStyleClass().add("eyebrow");
        Label titulo = new Label("Defina sua senha");
        titulo.getStyleClass().add("page-title");
        Label sub = new Label("A senha que você recebeu é provisória. Escolha uma nova antes de continuar.");
        sub.getStyleClass().add("page-subtitle");
        sub.setWrapText(true);

        PasswordField senhaNovaField = new PasswordField();
        senhaNovaField.textProperty().bindBidirectional(vm.senhaNovaProperty());
        // The minimum length appears only as hint text; nothing in this view checks it.
        Campo campoSenhaNova = new Campo("Nova senha", senhaNovaField, "Mínimo de 4 caracteres.");

        PasswordField senhaConfirmacaoField = new PasswordField();
        senhaConfirmacaoField.textProperty().bindBidirectional(vm.senhaConfirmacaoProperty());
        Campo campoSenhaConfirmacao = new Campo("Confirmar nova senha", senhaConfirmacaoField);

        Label erro = new Label();
        erro.getStyleClass().add("hint-danger");
        erro.textProperty().bind(vm.erroProperty());
        // The error label is visible only while erroProperty is non-empty, and managed follows
        // visible, so an empty error takes no space.
        erro.visibleProperty().bind(vm.erroProperty().isNotEmpty());
        erro.managedProperty().bind(erro.visibleProperty());
        erro.setWrapText(true);

        Botao confirmar = new Botao("Definir senha e entrar", "lock", "Enter",
                Botao.Variante.PRIMARIA, Botao.Tamanho.GRANDE);
        // The button is disabled while salvandoProperty is true, so clicks during a save don't
        // start another one.
        confirmar.disableProperty().bind(vm.salvandoProperty());
        confirmar.setMaxWidth(Double.MAX_VALUE);
        confirmar.setOnAction(e -> vm.confirmar());
        // Enter in the new-password field moves focus to the confirmation field. Enter there
        // submits just like the button.
        senhaNovaField.setOnAction(e -> senhaConfirmacaoField.requestFocus());
        senhaConfirmacaoField.setOnAction(e -> vm.confirmar());

        Region grow = new Region();
        VBox.setVgrow(grow, Priority.ALWAYS);

        pagina.getChildren().addAll(eyebrow, espacador(8), titulo, espacador(4), sub,
                espacador(24), campoSenhaNova, espacador(12), campoSenhaConfirmacao,
                espacador(8), erro, espacador(16), confirmar, grow);

        senhaNovaField.requestFocus();
        return pagina;
    }

    /**
     * Minimum, preferred and maximum heights are set to the same value, so the VBox neither
     * stretches nor squeezes the gap. Only the grow region absorbs extra height.
     */
    private Region espacador(double altura) {
        Region r = new Region();
        r.setMinHeight(altura);
        r.setPrefHeight(altura);
        r.setMaxHeight(altura);
        return r;
    }
}
