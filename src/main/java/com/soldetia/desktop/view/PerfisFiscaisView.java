/*
 * Builds the fiscal profiles screen as two cards side by side: a create/edit form whose inputs are
 * bound both ways to PerfisFiscaisViewModel properties, and a table of profiles with edit, remove
 * and reactivate actions. All state lives in the view model. The view binds controls to its
 * properties and forwards clicks to salvar, cancelarEdicao, iniciarEdicao, remover and reativar. A
 * warning banner above the cards shows the view model's coherence warning whenever that text is
 * non-blank. Edit rights are read from isPodeEditar during construction: without them the action
 * buttons are disabled and a notice is added to the form.
 */
package com.soldetia.desktop.view;

import com.soldetia.desktop.model.PerfilFiscal;
import com.soldetia.desktop.view.ui.Banner;
import com.soldetia.desktop.view.ui.Botao;
import com.soldetia.desktop.view.ui.CabecalhoPagina;
import com.soldetia.desktop.view.ui.Campo;
import com.soldetia.desktop.view.ui.Card;
import com.soldetia.desktop.view.ui.Componentes;
import com.soldetia.desktop.view.ui.Dialogos;
import com.soldetia.desktop.view.ui.PainelTabela;
import com.soldetia.desktop.viewmodel.PerfisFiscaisViewModel;

import java.util.List;
import java.util.stream.IntStream;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

/** Perfis Fiscais: comportamento tributário reutilizado pelos produtos. */
public final class PerfisFiscaisView extends VBox {

    /**
     * Labels for the goods-origin codes 0 to 8. The list index equals the code, so the origin
     * combo can turn an Integer into its label with get and back with indexOf.
     */
    private static final List<String> ORIGENS = List.of(
            "0 — Nacional",
            "1 — Estrangeira — importação direta",
            "2 — Estrangeira — adquirida no mercado interno",
            "3 — Nacional — conteúdo de importação > 40%",
            "4 — Nacional — produção conforme processos produtivos básicos",
            "5 — Nacional — conteúdo de importação <= 40%",
            "6 — Estrangeira — importação direta, sem produto nacional similar",
            "7 — Estrangeira — mercado interno, sem produto nacional similar",
            "8 — Nacional — conteúdo de importação > 70%");

    /**
     * Lays out the page header, the hidden warning banner and one row holding the form card and
     * the list card.
     */
    public PerfisFiscaisView(PerfisFiscaisViewModel vm) {
        setSpacing(16);

        getChildren().add(new CabecalhoPagina(
                "Perfis fiscais", "Comportamento tributário reutilizado pelos produtos."));

        // Starts invisible and unmanaged, so it takes no layout space until a warning arrives.
        Banner bannerCoerencia = new Banner("", "warning");
        bannerCoerencia.setVisible(false);
        bannerCoerencia.setManaged(false);
        // Null or blank text hides the banner again. Managed follows visible, so the space it used
        // collapses as well.
        vm.avisoCoerenciaProperty().addListener((obs, antigo, novo) -> {
            boolean temAviso = novo != null && !novo.isBlank();
            bannerCoerencia.definirTexto(temAviso ? novo : "");
            bannerCoerencia.setVisible(temAviso);
            bannerCoerencia.setManaged(temAviso);
        });
        getChildren().add(bannerCoerencia);

        HBox colunas = new HBox(16);

        Card cardCadastro = construirCardCadastro(vm);
        Card painelLista = construirPainelLista(vm);

        // Both cards may grow and widen without limit, so the row's spare width is split between
        // them.
        HBox.setHgrow(cardCadastro, Priority.ALWAYS);
        HBox.setHgrow(painelLista, Priority.ALWAYS);
        cardCadastro.setMaxWidth(Double.MAX_VALUE);
        painelLista.setMaxWidth(Double.MAX_VALUE);

        colunas.getChildren().addAll(cardCadastro, painelLista);
        getChildren().add(colunas);
    }

    /**
     * Every input is bound both ways to a view-model property. What is typed here is what the view
     * model holds when salvar runs, and any value the view model writes into those properties
     * appears in the fields.
     */
    private Card construirCardCadastro(PerfisFiscaisViewModel vm) {
        Card card = new Card("Novo perfil fiscal",
                "Um CFOP e uma tributação por comportamento, não por produto.");

        TextField nome = new TextField();
        nome.setPromptText("ex.: Revenda ST");
        nome.textProperty().bindBidirectional(vm.nomeProperty());

        // IntStream.range excludes 9, so the combo offers exactly the nine codes that ORIGENS has
        // labels for.
        ComboBox<Integer> origem = new ComboBox<>(
                FXCollections.observableArrayList(IntStream.range(0, 9).boxed().toList()));
        origem.setConverter(new StringConverter<>() {
            // Code 3, for example, shows the fourth ORIGENS entry. fromString maps a label back
            // through indexOf, which gives -1 for text that is not in the list.
            @Override public String toString(Integer i) { return i == null ? "" : ORIGENS.get(i); }
            @Override public Integer fromString(String s) { return ORIGENS.indexOf(s); }
        });
        origem.setMaxWidth(Double.MAX_VALUE);
        origem.valueProperty().bindBidirectional(vm.origemProperty());
        // Because the binding is bidirectional, selecting 0 here also writes 0 into the view
        // model's origin property.
        origem.getSelectionModel().select(0);
        Campo campoOrigem = new Campo("Origem da mercadoria", origem);
        HBox.setHgrow(campoOrigem, Priority.ALWAYS);

        TextField cfop = new TextField();
        cfop.setPromptText("ex.: 5102");
        cfop.textProperty().bindBidirectional(vm.cfopPadraoProperty());
        Campo campoCfop = new Campo("CFOP padrão", cfop);
        campoCfop.setPrefWidth(140);
        campoCfop.setMaxWidth(140);

        HBox linha1 = new HBox(12, campoOrigem, campoCfop);

        TextField cstIcms = new TextField();
        cstIcms.setPromptText("ex.: 00");
        cstIcms.textProperty().bindBidirectional(vm.cstIcmsProperty());
        Campo campoCstIcms = new Campo("CST do ICMS", cstIcms,
                "Regime Normal (CRT 2 ou 3). Deixe vazio se usar CSOSN.");

        TextField csosn = new TextField();
        csosn.setPromptText("ex.: 102");
        csosn.textProperty().bindBidirectional(vm.csosnProperty());
        Campo campoCsosn = new Campo("CSOSN", csosn,
                "Simples Nacional (CRT 1 ou 4). Deixe vazio se usar CST.");

        TextField aliquota = Componentes.campoDinheiro("0,00");
        aliquota.textProperty().bindBidirectional(vm.aliquotaIcmsProperty());
        Campo campoAliquota = new Campo("Alíquota ICMS (%)", aliquota,
                "Só relevante em CST 00/20.");

        // Each of the three fields on this row grows to share the row's width.
        HBox linha2 = new HBox(12, campoCstIcms, campoCsosn, campoAliquota);
        for (Node no : linha2.getChildren()) {
            HBox.setHgrow(no, Priority.ALWAYS);
        }

        // The initial "49" is replaced as soon as bindBidirectional runs, because that call copies
        // the view model's current value into the text field. The same applies to the COFINS field
        // below.
        TextField cstPis = new TextField("49");
        cstPis.textProperty().bindBidirectional(vm.cstPisProperty());
        Campo campoCstPis = new Campo("CST do PIS", cstPis);
        HBox.setHgrow(campoCstPis, Priority.ALWAYS);

        TextField cstCofins = new TextField("49");
        cstCofins.textProperty().bindBidirectional(vm.cstCofinsProperty());
        Campo campoCstCofins = new Campo("CST do COFINS", cstCofins);
        HBox.setHgrow(campoCstCofins, Priority.ALWAYS);

        HBox linha3 = new HBox(12, campoCstPis, campoCstCofins);

        CheckBox exigeCest = new CheckBox("Exige CEST (produto sujeito a substituição tributária)");
        exigeCest.selectedProperty().bindBidirectional(vm.exigeCestProperty());

        // The error label is shown, and takes layout space, only while the view model's error text
        // is non-empty.
        Label erro = new Label();
        erro.getStyleClass().add("hint-danger");
        erro.textProperty().bind(vm.erroProperty());
        erro.visibleProperty().bind(vm.erroProperty().isNotEmpty());
        erro.managedProperty().bind(erro.visibleProperty());
        erro.setWrapText(true);

        // Without edit rights the button stays disabled for good. With them, it is disabled only
        // while salvandoProperty is true, so a second click cannot start another save during a
        // save.
        Botao salvar = new Botao("Cadastrar perfil", "plus", Botao.Variante.PRIMARIA);
        if (vm.isPodeEditar()) {
            salvar.disableProperty().bind(vm.salvandoProperty());
        } else {
            salvar.setDisable(true);
        }
        salvar.setOnAction(e -> vm.salvar());

        // The listener only fires on later changes, so the direct call below sets the initial
        // label once.
        vm.textoBotaoSalvarBinding().addListener((obs, antigo, texto) ->
                Componentes.definirTextoBotao(salvar, texto));
        Componentes.definirTextoBotao(salvar, vm.textoBotaoSalvarBinding().get());

        // Shown, and laid out, only while estaEditandoBinding is true. Clicking it calls
        // cancelarEdicao.
        Botao novo = new Botao("Novo perfil", "x", Botao.Variante.FANTASMA);
        novo.setOnAction(e -> vm.cancelarEdicao());
        novo.visibleProperty().bind(vm.estaEditandoBinding());
        novo.managedProperty().bind(novo.visibleProperty());

        HBox acoes = new HBox(8, salvar, novo);

        card.corpo.getChildren().addAll(
                nomeCampo(nome),
                linha1,
                linha2,
                linha3,
                exigeCest,
                erro,
                acoes);

        if (!vm.isPodeEditar()) {
            Label aviso = new Label("Alterar perfis fiscais exige papel GERENTE ou ADMIN.");
            aviso.getStyleClass().add("hint-danger");
            aviso.setWrapText(true);
            card.corpo.getChildren().add(aviso);
        }

        // The title given to the Card constructor stays until tituloFormBinding first changes.
        vm.tituloFormBinding().addListener((obs, antigo, titulo) -> card.definirTitulo(titulo));
        return card;
    }

    private Campo nomeCampo(TextField nome) {
        return new Campo("Nome", nome);
    }

    /**
     * Builds the list card: a table over the view model's visible list, an action row inserted
     * into the PainelTabela, and an info label at its bottom.
     */
    private Card construirPainelLista(PerfisFiscaisViewModel vm) {
        Card card = new Card("Perfis cadastrados");

        // The table uses the view model's observable list itself, so any change the view model
        // makes to that list shows up here without extra code.
        TableView<PerfilFiscal> tabela = new TableView<>(vm.getVisiveis());
        tabela.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);

        TableColumn<PerfilFiscal, String> colNome = new TableColumn<>("NOME");
        colNome.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(d.getValue().nome));

        TableColumn<PerfilFiscal, String> colCstCsosn = new TableColumn<>("CST/CSOSN");
        // A non-null csosn always wins, even when it is blank, and a blank value then shows as a
        // dash. cstIcms is used only when csosn is null. For example, csosn "102" shows 102; csosn
        // null with cstIcms "00" shows 00; both null shows a dash.
        colCstCsosn.setCellValueFactory(d -> {
            PerfilFiscal p = d.getValue();
            String valor = p.csosn != null ? p.csosn : p.cstIcms;
            return new ReadOnlyObjectWrapper<>(valor == null || valor.isBlank() ? "—" : valor);
        });
        colCstCsosn.setPrefWidth(100);
        colCstCsosn.setStyle("-fx-font-family: 'Consolas', monospace;");

        TableColumn<PerfilFiscal, String> colCfop = new TableColumn<>("CFOP");
        colCfop.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(d.getValue().cfopPadrao));
        colCfop.setPrefWidth(90);
        colCfop.setStyle("-fx-font-family: 'Consolas', monospace;");

        TableColumn<PerfilFiscal, String> colCest = new TableColumn<>("CEST");
        colCest.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(d.getValue().exigeCest ? "sim" : "não"));
        colCest.setPrefWidth(60);

        TableColumn<PerfilFiscal, String> colStatus = new TableColumn<>("STATUS");
        colStatus.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(d.getValue().ativo ? "Ativo" : "Inativo"));
        colStatus.setPrefWidth(90);

        tabela.getColumns().addAll(colNome, colCstCsosn, colCfop, colCest, colStatus);

        PainelTabela<PerfilFiscal> painel = new PainelTabela<>("Perfis", tabela, "Nenhum perfil cadastrado");

        FlowPane linhaAcoes = new FlowPane(8, 6);
        // Index 1 puts the action row right after the panel's first child instead of at the end.
        painel.getChildren().add(1, linhaAcoes);

        Botao editar = new Botao("Editar", Botao.Variante.SECUNDARIA, Botao.Tamanho.PEQUENO);
        // Enabled state is fixed here from isPodeEditar and does not follow later changes. The
        // same holds for the remove and reactivate buttons.
        editar.setDisable(!vm.isPodeEditar());
        // With no row selected it only shows a warning. Otherwise the selected profile is passed
        // to iniciarEdicao.
        editar.setOnAction(e -> {
            PerfilFiscal selecionado = tabela.getSelectionModel().getSelectedItem();
            if (selecionado == null) {
                Dialogos.avisar("Selecione um perfil da lista primeiro.");
                return;
            }
            vm.iniciarEdicao(selecionado);
        });
        linhaAcoes.getChildren().add(editar);

        Botao remover = new Botao("Remover", "trash", Botao.Variante.PERIGO, Botao.Tamanho.PEQUENO);
        remover.setDisable(!vm.isPodeEditar());
        remover.setOnAction(e -> {
            PerfilFiscal selecionado = tabela.getSelectionModel().getSelectedItem();
            if (selecionado == null) {
                Dialogos.avisar("Selecione um perfil fiscal da lista primeiro.");
                return;
            }
            // vm.remover runs only after the user confirms. The message tells the user that a
            // profile with history is deactivated rather than deleted, but nothing in this view
            // chooses between the two.
            if (Dialogos.confirmar("Remover perfil fiscal",
                    "Remover \"" + selecionado.nome + "\"?\n\nSe nunca foi usado, é apagado de vez. "
                            + "Se já tem histórico, fica inativo (some da lista, e dá para reativar "
                            + "marcando “Mostrar inativos\u201d).", "Remover")) {
                vm.remover(selecionado);
            }
        });
        linhaAcoes.getChildren().add(remover);

        Botao reativar = new Botao("Reativar", Botao.Variante.SECUNDARIA, Botao.Tamanho.PEQUENO);
        reativar.setDisable(!vm.isPodeEditar());
        // Sends the selected profile to vm.reativar without checking here whether it is already
        // active.
        reativar.setOnAction(e -> {
            PerfilFiscal selecionado = tabela.getSelectionModel().getSelectedItem();
            if (selecionado == null) {
                Dialogos.avisar("Selecione um perfil fiscal da lista primeiro.");
                return;
            }
            vm.reativar(selecionado);
        });
        linhaAcoes.getChildren().add(reativar);

        CheckBox mostrarInativos = new CheckBox("Mostrar inativos");
        // Bidirectional, so the checkbox starts from the view model's current value.
        mostrarInativos.selectedProperty().bindBidirectional(vm.mostrarInativosProperty());
        linhaAcoes.getChildren().add(mostrarInativos);

        // Shown, and laid out, only while avisoListaProperty is non-empty.
        Label aviso = new Label();
        aviso.getStyleClass().add("hint");
        aviso.setWrapText(true);
        aviso.textProperty().bind(vm.avisoListaProperty());
        aviso.visibleProperty().bind(vm.avisoListaProperty().isNotEmpty());
        aviso.managedProperty().bind(aviso.visibleProperty());
        painel.getChildren().add(aviso);

        card.corpo.getChildren().add(painel);
        return card;
    }
}
