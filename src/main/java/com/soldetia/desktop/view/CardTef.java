/*
 * Builds the TEF settings card, loading the store's configuration from TefService and saving edits
 * back. A reusable load step fills the enable checkbox, token and URL fields and one serial-number
 * row per cashier, and records each row's loaded serial in the shared linhas list. Saving first
 * sends the configuration, and only if that succeeds sends definirCaixa for rows whose trimmed
 * serial differs from the loaded one, then reloads to refresh prompts and the baseline. All
 * service results are applied on the JavaFX thread. When podeEditar is false the inputs are
 * disabled, and a load does not enable Salvar.
 */
package com.soldetia.desktop.view;

import com.soldetia.desktop.service.TefService;
import com.soldetia.desktop.view.ui.Botao;
import com.soldetia.desktop.view.ui.Campo;
import com.soldetia.desktop.view.ui.Card;
import com.soldetia.desktop.viewmodel.Erros;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Card "maquininha integrada": liga/desliga o TEF do PDV, os tokens da loja
 * (token do lojista + gateway) e o número de série da maquininha de cada caixa.
 *
 * Os campos de token chegam vazios, com o final do valor gravado na dica;
 * em branco ao salvar, são enviados como nulos.
 */
final class CardTef {

    /**
     * Not instantiable; used only through construir.
     */
    private CardTef() {}

    /**
     * Returns the card at once; its fields fill in when the first asynchronous load completes.
     */
    static Card construir(TefService tef, boolean podeEditar) {
        Card card = Card.flush("Maquininha integrada (TEF)",
            "SmartTEF: o PDV manda a cobrança pra maquininha do caixa e só fecha a venda com o cartão aprovado.", 24);

        CheckBox habilitar = new CheckBox("Usar maquininha integrada no PDV");
        PasswordField tokenLoja = new PasswordField();
        PasswordField gatewayToken = new PasswordField();
        TextField urlBase = new TextField();
        tokenLoja.setPromptText("token da loja");
        gatewayToken.setPromptText("gateway token");
        Campo campoToken = new Campo("Token da loja (Bearer)", tokenLoja, "Fornecido na liberação da loja no SmartTEF.");
        Campo campoGateway = new Campo("Gateway token", gatewayToken, "ocp-apim-subscription-key do SmartTEF.");
        Campo campoUrl = new Campo("Endereço da API (opcional)", urlBase, "Deixe em branco para usar o padrão.");

        // Número de série da maquininha de cada caixa, uma linha por caixa.
        GridPane caixasGrade = new GridPane();
        caixasGrade.setHgap(12);
        caixasGrade.setVgap(8);
        Label caixasTitulo = new Label("Maquininha de cada caixa (número de série da Smart POS)");
        caixasTitulo.getStyleClass().add("hint");
        // Estado original de cada caixa, pra salvar só o que realmente mudou.
        List<LinhaCaixa> linhas = new ArrayList<>();

        Label mensagem = new Label();
        mensagem.setWrapText(true);
        mensagem.setVisible(false);
        mensagem.setManaged(false);

        Botao salvar = new Botao("Salvar TEF", "check", Botao.Variante.PRIMARIA);
        salvar.setMinHeight(40);
        // Disabled until a load succeeds, so a save never runs against an empty linhas baseline.
        salvar.setDisable(true);

        // Serial fields are created per row during load and get the same podeEditar rule there.
        for (Node controle : new Node[]{habilitar, tokenLoja, gatewayToken, urlBase}) {
            controle.setDisable(!podeEditar);
        }

        // Each run clears both token fields and shows only the stored ending in the prompt, e.g. a
        // stored ending "a1b2" gives "configurado ••••a1b2 — digite para trocar".
        Runnable carregar = () -> tef.obterConfiguracao().whenComplete((cfg, falha) -> Platform.runLater(() -> {
            if (falha != null) {
                // On a load failure the previous content stays and Salvar keeps its current
                // disabled state.
                mostrar(mensagem, Erros.mensagem(falha, "Não foi possível carregar a configuração do TEF."), true);
                return;
            }
            habilitar.setSelected(cfg.habilitado);
            tokenLoja.clear();
            gatewayToken.clear();
            tokenLoja.setPromptText(cfg.tokenLojaConfigurado
                ? "configurado ••••" + vazioSeNulo(cfg.tokenLojaFinal) + " — digite para trocar" : "token da loja");
            gatewayToken.setPromptText(cfg.gatewayTokenConfigurado
                ? "configurado ••••" + vazioSeNulo(cfg.gatewayTokenFinal) + " — digite para trocar" : "gateway token");
            urlBase.setText(cfg.urlBase == null ? "" : cfg.urlBase);
            // The default URL appears as the prompt, so an empty field shows what will be used.
            urlBase.setPromptText(cfg.urlBasePadrao);
            // Grid rows and linhas are rebuilt together so a reload never leaves duplicates or
            // stale baselines.
            caixasGrade.getChildren().clear();
            linhas.clear();
            int linha = 0;
            // A null cashier list is treated as no cashiers.
            for (TefService.CaixaTef c : cfg.caixas == null ? List.<TefService.CaixaTef>of() : cfg.caixas) {
                TextField serial = new TextField(c.serialPos == null ? "" : c.serialPos);
                serial.setPromptText("vazio = qualquer maquininha da loja");
                serial.setDisable(!podeEditar);
                GridPane.setHgrow(serial, Priority.ALWAYS);
                caixasGrade.addRow(linha++, new Label("Caixa " + c.codigo + " · " + c.nome), serial);
                // The baseline is the text as loaded, with null already turned into "".
                linhas.add(new LinhaCaixa(c.caixaId, serial, serial.getText()));
            }
            salvar.setDisable(!podeEditar);
        }));

        salvar.setOnAction(e -> {
            // Stays disabled while the request runs; re-enabled on failure, or by the reload after
            // success.
            salvar.setDisable(true);
            TefService.ConfiguracaoInput dados = new TefService.ConfiguracaoInput();
            dados.habilitado = habilitar.isSelected();
            // Blank token fields are sent as null; anything else is trimmed.
            dados.tokenLoja = vazioComoNulo(tokenLoja.getText());
            dados.gatewayToken = vazioComoNulo(gatewayToken.getText());
            // Unlike the tokens, a blank URL is sent as an empty string, not null.
            dados.urlBase = urlBase.getText() == null ? "" : urlBase.getText().trim();
            // thenCompose starts the per-cashier calls only after the configuration save succeeds;
            // if it fails, no serial is sent.
            CompletableFuture<Void> chamada = tef.salvarConfiguracao(dados)
                .thenCompose(cfg -> {
                    // Depois da configuração, envia um a um só os caixas cujo número de série mudou.
                    List<java.util.concurrent.CompletableFuture<?>> futuros = new java.util.ArrayList<>();
                    for (LinhaCaixa l : linhas) {
                        String novo = l.serial().getText() == null ? "" : l.serial().getText().trim();
                        // Both sides are trimmed, so an original " ABC " against "ABC" sends
                        // nothing, while clearing a serial sends "".
                        if (!novo.equals(l.serialOriginal() == null ? "" : l.serialOriginal().trim())) {
                            futuros.add(tef.definirCaixa(l.caixaId(), novo));
                        }
                    }
                    // With no changed rows allOf completes at once; otherwise the calls run side
                    // by side, and any failure fails the whole save even if some serials were
                    // stored.
                    return java.util.concurrent.CompletableFuture.allOf(futuros.toArray(new java.util.concurrent.CompletableFuture[0]));
                });
            chamada.whenComplete((ok, falha) -> Platform.runLater(() -> {
                if (falha != null) {
                    mostrar(mensagem, Erros.mensagem(falha, "Não foi possível salvar o TEF."), true);
                    salvar.setDisable(false);
                    return;
                }
                mostrar(mensagem, "TEF salvo. Os caixas passam a usar ao reabrir o PDV.", false);
                // Reloading resets the baselines, so the next save sends only changes made after
                // it.
                carregar.run();
            }));
        });

        Label aviso = new Label("Precisa de internet no caixa. Sem conexão, ou com o TEF desligado, o PDV continua lançando cartão à mão (maquininha avulsa). Cobrança mínima na maquininha integrada: R$ 1,00.");
        aviso.getStyleClass().add("hint");
        aviso.setWrapText(true);

        VBox corpo = new VBox(14, habilitar, campoToken, campoGateway, campoUrl, caixasTitulo, caixasGrade, aviso, mensagem);
        corpo.setPadding(new Insets(0, 24, 8, 24));
        card.corpo.getChildren().add(corpo);

        javafx.scene.layout.HBox esquerda = new javafx.scene.layout.HBox();
        esquerda.setAlignment(Pos.CENTER_LEFT);
        javafx.scene.layout.HBox.setHgrow(esquerda, Priority.ALWAYS);
        card.rodape(esquerda, salvar, 24);

        // Initial load when the card is built.
        carregar.run();
        return card;
    }

    /**
     * Both style classes are removed before adding one, so the label carries exactly one of them.
     */
    private static void mostrar(Label rotulo, String texto, boolean erro) {
        rotulo.setText(texto);
        rotulo.getStyleClass().removeAll("hint-danger", "hint");
        rotulo.getStyleClass().add(erro ? "hint-danger" : "hint");
        rotulo.setVisible(true);
        rotulo.setManaged(true);
    }

    /**
     * Null or whitespace-only text becomes null; other text is trimmed.
     */
    private static String vazioComoNulo(String texto) {
        return texto == null || texto.isBlank() ? null : texto.trim();
    }

    /**
     * Used to build prompts so a missing token ending shows as nothing rather than "null".
     */
    private static String vazioSeNulo(String texto) {
        return texto == null ? "" : texto;
    }

    /** Um caixa da loja na grade de vínculo — guarda o estado original pra saber o que mudou. */
    private record LinhaCaixa(UUID caixaId, TextField serial, String serialOriginal) {}
}
