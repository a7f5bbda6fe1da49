/*
 * Builds the screen for renewing an expired licence as two side-by-side panels: a fixed-width
 * brand panel and a form panel that takes the remaining width. Both panels read from
 * RenovarLicencaViewModel through bindings. The code text area is bound both ways to
 * codigoProperty. The subtitle, the error label and the tenant slug follow view-model properties
 * one way. The activate and sign-out buttons call vm.ativar() and vm.sair(), and activation stays
 * disabled while ativandoProperty is true. The view only lays out and binds; all licence logic
 * lives in the view model.
 */
package com.soldetia.desktop.view;

import com.soldetia.desktop.view.ui.Botao;
import com.soldetia.desktop.view.ui.Campo;
import com.soldetia.desktop.view.ui.Cores;
import com.soldetia.desktop.view.ui.Icones;
import com.soldetia.desktop.viewmodel.RenovarLicencaViewModel;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Tela de bloqueio de licença: aparece quando a licença do tenant venceu. Mostra a mensagem,
 * o textarea do código e dois botões: ativar (primária) e sair (link).
 */
public final class RenovarLicencaView extends HBox {

    /**
     * Used as both preferred and minimum width, so the HBox cannot squeeze the brand panel when
     * the window narrows.
     */
    private static final double LARGURA_MARCA = 360;

    /**
     * The order of the children puts the brand panel first (left) and the form second.
     */
    public RenovarLicencaView(RenovarLicencaViewModel vm) {
        getChildren().addAll(painelMarca(vm), painelFormulario(vm));
    }

    private Region painelMarca(RenovarLicencaViewModel vm) {
        VBox painel = new VBox();
        painel.getStyleClass().add("login-brand");
        painel.setPrefWidth(LARGURA_MARCA);
        painel.setMinWidth(LARGURA_MARCA);
        painel.setPadding(new Insets(32, 36, 24, 28));

        Node icone = Icones.porNome("lock", Cores.NAV_TEXT_ACTIVE(), 36);

        Label logo = new Label("abaku");
        logo.getStyleClass().add("login-logo");

        Label tag = new Label("LICENÇA");
        tag.getStyleClass().add("brand-tag");

        Label chamada = new Label("A licença deste acesso venceu.\nRenove pra continuar usando o sistema.");
        chamada.getStyleClass().add("login-tag");
        chamada.setWrapText(true);

        // Takes all spare vertical space, which pushes the tenant slug to the bottom of the panel.
        Region espaco = new Region();
        VBox.setVgrow(espaco, Priority.ALWAYS);

        Label slug = new Label();
        slug.getStyleClass().add("login-foot");
        // Bound rather than set once, so the label follows any later change to the tenant slug in
        // the view model.
        slug.textProperty().bind(vm.tenantSlugProperty());

        painel.getChildren().addAll(icone, espacador(16), logo, tag, espacador(24), chamada, espaco, slug);
        return painel;
    }

    private Region painelFormulario(RenovarLicencaViewModel vm) {
        VBox pagina = new VBox();
        pagina.getStyleClass().add("login-form");
        pagina.setPadding(new Insets(40, 40, 24, 40));
        // The form panel takes all the horizontal space the fixed-width brand panel leaves.
        HBox.setHgrow(pagina, Priority.ALWAYS);

        Label eyebrow = new Label("LICENÇA VENCIDA");
        eyebrow.getStyleClass().add("eyebrow");

        Label titulo = new Label("Renovar licença");
        titulo.getStyleClass().add("page-title");

        Label subtitulo = new Label();
        subtitulo.getStyleClass().add("page-subtitle");
        subtitulo.textProperty().bind(vm.expiracaoTextoProperty());
        subtitulo.setWrapText(true);

        TextArea codigo = new TextArea();
        codigo.setPromptText("Cole aqui o código de licença que você recebeu");
        codigo.setWrapText(true);
        codigo.setPrefRowCount(4);
        // Bidirectional, so what the user pastes reaches the view model, and any value the view
        // model writes back shows up in the field.
        codigo.textProperty().bindBidirectional(vm.codigoProperty());
        Campo campoCodigo = new Campo("Código de licença", codigo);

        Label erro = new Label();
        erro.getStyleClass().add("hint-danger");
        erro.textProperty().bind(vm.erroProperty());
        // Visible only while the error text is non-empty; managed follows visible, so a hidden
        // error leaves no gap between the field and the button.
        erro.visibleProperty().bind(vm.erroProperty().isNotEmpty());
        erro.managedProperty().bind(erro.visibleProperty());
        erro.setWrapText(true);

        Botao ativar = new Botao("Ativar licença", "lock", Botao.Variante.PRIMARIA, Botao.Tamanho.GRANDE);
        // Disabled while an activation is in progress, so the user can't fire vm.ativar() again
        // before it finishes.
        ativar.disableProperty().bind(vm.ativandoProperty());
        ativar.setMaxWidth(Double.MAX_VALUE);
        ativar.setOnAction(e -> vm.ativar());

        Botao sair = new Botao("Sair e entrar com outra conta", Botao.Variante.LINK);
        sair.setOnAction(e -> vm.sair());

        // Grows to fill the leftover height, keeping the sign-out link at the foot of the page.
        Region espaco = new Region();
        VBox.setVgrow(espaco, Priority.ALWAYS);
        HBox linhaRodape = new HBox(sair);

        pagina.getChildren().addAll(eyebrow, espacador(8), titulo, espacador(4), subtitulo,
                espacador(24), campoCodigo, espacador(8), erro, espacador(16), ativar,
                espaco, linhaRodape);
        return pagina;
    }

    /**
     * Min, preferred and max height are all set to the same value, so the VBox neither stretches
     * nor shrinks this gap. For example, espacador(24) is always exactly 24 pixels high.
     */
    private Region espacador(double altura) {
        Region espaco = new Region();
        espaco.setMinHeight(altura);
        espaco.setPrefHeight(altura);
        espaco.setMaxHeight(altura);
        return espaco;
    }
}
