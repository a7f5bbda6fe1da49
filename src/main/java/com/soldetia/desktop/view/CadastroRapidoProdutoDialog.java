/*
 * Builds a modal product-registration dialog seeded from a Prefill and blocks until it closes,
 * returning the created Produto or empty. Code, description, price, fiscal profile, CEST and
 * optional section are stacked in a VBox, and the CEST row is shown only while the selected
 * profile has exigeCest set. An event filter on the Cadastrar button keeps the dialog open,
 * validates the fields, builds a ProdutoInput and hands it to the caller's cadastrar function. The
 * dialog closes with a product only after that future succeeds, with the result handled back on
 * the JavaFX thread.
 */
package com.soldetia.desktop.view;

import com.soldetia.desktop.model.PerfilFiscal;
import com.soldetia.desktop.model.Produto;
import com.soldetia.desktop.model.ProdutoInput;
import com.soldetia.desktop.model.Secao;
import com.soldetia.desktop.view.ui.Banner;
import com.soldetia.desktop.view.ui.Campo;
import com.soldetia.desktop.view.ui.Componentes;
import com.soldetia.desktop.view.ui.Dialogos;
import com.soldetia.desktop.view.ui.Formatacao;
import com.soldetia.desktop.view.ui.Tema;
import com.soldetia.desktop.viewmodel.Erros;

import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

/**
 * Cadastro rápido de produto: código, NCM, EAN e CEST vêm preenchidos, e o
 * usuário informa descrição, preço de venda, perfil fiscal e, opcionalmente,
 * a seção.
 */
public final class CadastroRapidoProdutoDialog {

    /**
     * Not instantiable; the dialog is used only through the static mostrar.
     */
    private CadastroRapidoProdutoDialog() {}

    /** O que já vem preenchido do passo anterior. */
    public record Prefill(String codigo, String descricao, String ncm, String cest,
                          String ean, String fonteSugestao) {
        /**
         * Only the code is known: the description starts as an empty string, and null NCM, CEST,
         * EAN and source keep the banner down to the code.
         */
        public static Prefill comCodigo(String codigo) {
            return new Prefill(codigo, "", null, null, null, null);
        }

        /**
         * The suggested description fills the field, and the non-blank source name makes the
         * banner add a warning to check it before saving.
         */
        public static Prefill comSugestaoExterna(String codigo, String descricaoSugerida, String fonteSugestao) {
            return new Prefill(codigo, descricaoSugerida, null, null, null, fonteSugestao);
        }
    }

    /**
     * Must run on the JavaFX application thread because it ends in showAndWait; the future
     * returned by cadastrar may complete on any thread, since its handler hops back with
     * Platform.runLater.
     */
    public static Optional<Produto> mostrar(
            List<PerfilFiscal> perfisFiscaisAtivos,
            List<Secao> secoesAtivas,
            Prefill prefill,
            Function<ProdutoInput, CompletableFuture<Produto>> cadastrar) {
        Dialog<Produto> dialog = new Dialog<>();
        Tema.aplicarEm(dialog.getDialogPane());
        Dialogos.aplicarDono(dialog);
        dialog.setTitle("Cadastrar produto");
        dialog.setHeaderText(null);
        ButtonType cadastrarType = new ButtonType("Cadastrar", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(cadastrarType, ButtonType.CANCEL);
        // Cancel (or closing the window) gives no product, not the Cancel ButtonType.
        dialog.setResultConverter(botao -> null);

        // Null or blank optional values are left out, e.g. code "123", NCM "2202", blank EAN and
        // null CEST give "Código: 123  ·  NCM: 2202".
        StringBuilder info = new StringBuilder("Código: " + prefill.codigo());
        if (prefill.ncm() != null && !prefill.ncm().isBlank()) {
            info.append("  ·  NCM: ").append(prefill.ncm());
        }
        if (prefill.ean() != null && !prefill.ean().isBlank()) {
            info.append("  ·  EAN: ").append(prefill.ean());
        }
        if (prefill.cest() != null && !prefill.cest().isBlank()) {
            info.append("  ·  CEST: ").append(prefill.cest());
        }
        if (prefill.fonteSugestao() != null && !prefill.fonteSugestao().isBlank()) {
            info.append("  ·  Descrição sugerida via ").append(prefill.fonteSugestao()).append(" — confira antes de salvar");
        }
        Banner bannerInfo = new Banner(info.toString(), "info");

        // The code stays editable, and the saved value is this field's trimmed text, not
        // prefill.codigo().
        TextField campoCodigo = new TextField(prefill.codigo());
        Campo campoCodigoWrapper = new Campo("Código do produto", campoCodigo);
        TextField campoDescricao = new TextField(prefill.descricao());
        Campo campoDescricaoWrapper = new Campo("Descrição", campoDescricao);

        TextField campoPrecoVenda = Componentes.campoDinheiro("0,00");
        Campo campoPrecoVendaWrapper = new Campo("Preço de venda", campoPrecoVenda);
        HBox.setHgrow(campoPrecoVendaWrapper, Priority.ALWAYS);
        // fromString returning null is harmless because the combo is not editable, so only
        // toString is used to render names.
        ComboBox<PerfilFiscal> comboPerfil = new ComboBox<>(FXCollections.observableArrayList(perfisFiscaisAtivos));
        comboPerfil.setMaxWidth(Double.MAX_VALUE);
        comboPerfil.setConverter(new StringConverter<>() {
            @Override public String toString(PerfilFiscal p) { return p == null ? "" : p.nome; }
            @Override public PerfilFiscal fromString(String s) { return null; }
        });
        // With no active profiles the value stays null, and the Cadastrar filter then stops with a
        // message asking for a profile first.
        if (!perfisFiscaisAtivos.isEmpty()) {
            comboPerfil.setValue(perfisFiscaisAtivos.get(0));
        }
        Campo campoPerfilWrapper = new Campo("Perfil fiscal", comboPerfil);
        HBox.setHgrow(campoPerfilWrapper, Priority.ALWAYS);
        HBox linhaPrecoPerfil = new HBox(12, campoPrecoVendaWrapper, campoPerfilWrapper);

        TextField campoCest = new TextField(prefill.cest() != null ? prefill.cest() : "");
        Campo campoCestWrapper = new Campo("CEST", campoCest);
        HBox.setHgrow(campoCestWrapper, Priority.ALWAYS);
        ComboBox<Secao> comboSecao = new ComboBox<>();
        // A leading null item lets the user go back to "no section"; no value is set, so the combo
        // starts at null and saves a null secaoId.
        comboSecao.getItems().add(null);
        comboSecao.getItems().addAll(secoesAtivas);
        comboSecao.setMaxWidth(Double.MAX_VALUE);
        comboSecao.setConverter(new StringConverter<>() {
            @Override public String toString(Secao s) { return s == null ? "— nenhuma —" : s.codigo + " — " + s.descricao; }
            @Override public Secao fromString(String s) { return null; }
        });
        Campo campoSecaoWrapper = new Campo("Seção (opcional)", comboSecao);
        HBox.setHgrow(campoSecaoWrapper, Priority.ALWAYS);
        HBox linhaCestSecao = new HBox(12, campoCestWrapper, campoSecaoWrapper);
        // O campo CEST só aparece quando o perfil fiscal escolhido o exige.
        Runnable atualizarCest = () -> {
            // Visibility also decides what is saved, because the submit step reads the CEST text
            // only while this wrapper is visible.
            boolean exige = comboPerfil.getValue() != null && comboPerfil.getValue().exigeCest;
            campoCestWrapper.setVisible(exige);
            campoCestWrapper.setManaged(exige);
        };
        comboPerfil.valueProperty().addListener((obs, antigo, novo) -> atualizarCest.run());
        // Run once so the preselected profile's rule applies before the dialog opens; the listener
        // fires only on later changes.
        atualizarCest.run();

        Label erro = new Label();
        erro.getStyleClass().add("hint-danger");
        erro.setWrapText(true);
        erro.setVisible(false);
        erro.setManaged(false);

        VBox conteudo = new VBox(14, bannerInfo, campoCodigoWrapper, campoDescricaoWrapper, linhaPrecoPerfil, linhaCestSecao, erro);
        conteudo.setPadding(new Insets(4, 4, 4, 4));
        conteudo.setPrefWidth(440);

        dialog.getDialogPane().setContent(conteudo);
        dialog.getDialogPane().setMinWidth(480);

        Runnable mostrarErro = () -> { erro.setVisible(true); erro.setManaged(true); };
        Node cadastrarBotao = dialog.getDialogPane().lookupButton(cadastrarType);
        // A filter runs before the dialog's own button handling, so consuming the event stops the
        // automatic close and leaves closing to the async save below.
        cadastrarBotao.addEventFilter(ActionEvent.ACTION, evento -> {
            evento.consume();
            // Each attempt clears the previous error first.
            erro.setVisible(false);
            erro.setManaged(false);
            // Text is trimmed, so a field holding only spaces counts as empty.
            String codigo = campoCodigo.getText() == null ? "" : campoCodigo.getText().trim();
            String descricao = campoDescricao.getText() == null ? "" : campoDescricao.getText().trim();
            if (codigo.isEmpty() || descricao.isEmpty()) {
                erro.setText("Informe código e descrição do produto.");
                mostrarErro.run();
                return;
            }
            BigDecimal precoVenda;
            try {
                precoVenda = Formatacao.lerDecimalOpcional(campoPrecoVenda.getText(), "Preço de venda");
            } catch (Formatacao.ValorInvalidoException e) {
                erro.setText(e.getMessage());
                mostrarErro.run();
                return;
            }
            // A null from the optional parser is taken as "no price" and saved as zero.
            if (precoVenda == null) {
                precoVenda = BigDecimal.ZERO;
            }
            PerfilFiscal perfil = comboPerfil.getValue();
            if (perfil == null) {
                erro.setText("Cadastre um perfil fiscal antes de continuar.");
                mostrarErro.run();
                return;
            }
            // A hidden field never sends CEST, e.g. a profile without exigeCest plus leftover text
            // "1234" still gives null; blank text also gives null.
            String cest = (campoCestWrapper.isVisible() && campoCest.getText() != null && !campoCest.getText().isBlank())
                ? campoCest.getText().trim() : null;
            Secao secao = comboSecao.getValue();

            ProdutoInput dados = new ProdutoInput();
            dados.codigo = codigo;
            dados.descricao = descricao;
            dados.precoVenda = precoVenda;
            dados.perfilFiscalId = perfil.id;
            // NCM and EAN come from the prefill and cannot be edited here; the EAN goes into
            // codigoSecundario.
            dados.ncm = prefill.ncm();
            dados.cest = cest;
            dados.codigoSecundario = prefill.ean();
            dados.secaoId = secao == null ? null : secao.id;

            // On failure the message from Erros.mensagem, with a fallback text, is shown and the
            // dialog stays open for another try.
            cadastrar.apply(dados)
                .whenComplete((produto, falha) -> Platform.runLater(() -> {
                    if (falha != null) {
                        erro.setText(Erros.mensagem(falha, "Não foi possível cadastrar o produto."));
                        mostrarErro.run();
                        return;
                    }
                    // Setting the result before close makes showAndWait return this product; a
                    // null produto would give an empty Optional.
                    dialog.setResult(produto);
                    dialog.close();
                }));
        });

        return dialog.showAndWait();
    }

}
