/*
 * Builds the login screen as a row with a fixed-width branding column on the left and a form
 * column that takes the remaining width. The e-mail and password fields are bound both ways to the
 * view model, and the error label shows the view model's error text and hides itself while that
 * text is empty. The button and Enter in either field all call vm.entrar(). The button is disabled
 * while the view model reports a login in progress.
 */
package com.soldetia.desktop.view;

import com.soldetia.desktop.Versao;
import com.soldetia.desktop.view.ui.Botao;
import com.soldetia.desktop.view.ui.Campo;
import com.soldetia.desktop.view.ui.SimboloAbaku;
import com.soldetia.desktop.viewmodel.LoginViewModel;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Tela de login: painel da marca à esquerda ({@code .login-brand}) e formulário
 * de e-mail e senha à direita (ver {@link LoginViewModel}).
 */
public final class LoginView extends HBox {

    /**
     * Used as both preferred and minimum width, so narrowing the window squeezes the form column
     * rather than the branding column.
     */
    private static final double LARGURA_MARCA = 360;

    public LoginView(LoginViewModel vm) {
        // Child order is left-to-right order, so the branding panel comes before the form.
        getChildren().addAll(painelMarca(), painelFormulario(vm));
    }

    private Region painelMarca() {
        VBox marca = new VBox();
        marca.getStyleClass().add("login-brand");
        marca.setPrefWidth(LARGURA_MARCA);
        marca.setMinWidth(LARGURA_MARCA);
        // Insets are top, right, bottom, left: 32, 36, 24, 28 pixels.
        marca.setPadding(new Insets(32, 36, 24, 28));

        Region simbolo = SimboloAbaku.negativo(44);

        Label logo = new Label("abaku");
        logo.getStyleClass().add("login-logo");

        Label tag = new Label("ERP CORE");
        tag.getStyleClass().add("brand-tag");

        Label slogan = new Label("Comanda, caixa, estoque e fiscal em um só lugar.\n"
                + "Rápido no teclado, do balcão ao fechamento.");
        slogan.getStyleClass().add("login-tag");
        slogan.setWrapText(true);

        Region espacador = new Region();
        // The growing spacer takes all spare height, which pushes the footer label to the bottom
        // of the column.
        VBox.setVgrow(espacador, Priority.ALWAYS);

        Label rodape = new Label("Um produto Tecnova · versão " + Versao.atual());
        rodape.getStyleClass().add("login-foot");

        // The fixed spacers set the gaps between blocks, and the growing spacer goes just before
        // the footer.
        marca.getChildren().addAll(simbolo, espacador(16), logo, tag,
                espacador(24), slogan, espacador, rodape);
        return marca;
    }

    private Region painelFormulario(LoginViewModel vm) {
        VBox form = new VBox();
        form.getStyleClass().add("login-form");
        form.setPadding(new Insets(40, 40, 24, 40));
        // Lets the form absorb all extra horizontal space, because the branding column's width is
        // pinned.
        HBox.setHgrow(form, Priority.ALWAYS);

        Label eyebrow = new Label("ACESSO AO SISTEMA");
        eyebrow.getStyleClass().add("eyebrow");

        Label titulo = new Label("Entrar");
        titulo.getStyleClass().add("page-title");

        Label sub = new Label("Use o e-mail de acesso da sua conta. A senha é individual.");
        sub.getStyleClass().add("page-subtitle");
        sub.setWrapText(true);

        TextField email = new TextField();
        email.setPromptText("ex.: dono@minhaloja.example");
        // Bidirectional binding means typing updates the view model, and the view model clearing
        // its value also clears the field.
        email.textProperty().bindBidirectional(vm.emailProperty());
        Campo campoEmail = new Campo("E-mail", email);

        PasswordField senha = new PasswordField();
        senha.setPromptText("••••••••");
        senha.textProperty().bindBidirectional(vm.senhaProperty());
        Campo campoSenha = new Campo("Senha", senha);

        Label erro = new Label();
        erro.getStyleClass().add("hint-danger");
        erro.textProperty().bind(vm.erroProperty());
        erro.visibleProperty().bind(vm.erroProperty().isNotEmpty());
        // Binding managed to visible means the hidden error label takes no layout space, so no
        // blank gap is left above the button.
        erro.managedProperty().bind(erro.visibleProperty());
        erro.setWrapText(true);

        Botao entrar = new Botao("Entrar", "lock", "Enter", Botao.Variante.PRIMARIA, Botao.Tamanho.GRANDE);
        entrar.disableProperty().bind(vm.entrandoProperty());
        entrar.setOnAction(e -> vm.entrar());
        // A TextField fires its action on Enter, so pressing Enter in either field submits without
        // clicking the button.
        email.setOnAction(e -> vm.entrar());
        senha.setOnAction(e -> vm.entrar());

        Label rodape = new Label("Esqueceu o acesso? Fale com o suporte da Tecnova.");
        rodape.getStyleClass().add("hint");

        HBox rodapeLinha = new HBox(rodape);
        Region espaco = new Region();
        VBox.setVgrow(espaco, Priority.ALWAYS);

        form.getChildren().addAll(eyebrow, espacador(8), titulo, espacador(4), sub,
                espacador(24), campoEmail, espacador(12), campoSenha, espacador(8),
                erro, espacador(16), entrar, espaco, rodapeLinha);

        email.requestFocus();
        return form;
    }

    /**
     * Pins the region's min, preferred and max height to the same value, so the VBox never
     * stretches or shrinks it. For example, espacador(16) always gives a 16-pixel gap.
     */
    private Region espacador(double altura) {
        Region r = new Region();
        r.setMinHeight(altura);
        r.setPrefHeight(altura);
        r.setMaxHeight(altura);
        return r;
    }
}
