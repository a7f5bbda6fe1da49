/*
 * Builds the supplier screen as two columns side by side, a form card for creating or editing a
 * supplier and a table panel listing suppliers with row actions. Form fields, the error label, the
 * save button's text and the form title all follow properties of the view model. The list buttons
 * pass the table's selected row to the view model. Whether changes are allowed is read from
 * isPodeEditar only while the view is built, and it fixes the disabled state of the action buttons
 * and whether a warning is shown.
 */
package com.soldetia.desktop.view;

import com.soldetia.desktop.model.Fornecedor;
import com.soldetia.desktop.view.ui.Botao;
import com.soldetia.desktop.view.ui.CabecalhoPagina;
import com.soldetia.desktop.view.ui.Campo;
import com.soldetia.desktop.view.ui.Card;
import com.soldetia.desktop.view.ui.Componentes;
import com.soldetia.desktop.view.ui.Dialogos;
import com.soldetia.desktop.view.ui.PainelTabela;
import com.soldetia.desktop.viewmodel.FornecedoresViewModel;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public final class FornecedoresView extends VBox {

    public FornecedoresView(FornecedoresViewModel vm) {
        setSpacing(16);

        getChildren().add(new CabecalhoPagina("Fornecedores",
                "Cadastro de quem entrega mercadoria pra Entrada de Compra."));

        HBox colunas = new HBox(16);
        Card cardCadastro = construirCardCadastro(vm);
        PainelTabela<Fornecedor> painelLista = construirPainelLista(vm);

        // Hgrow alone only offers spare width, and the HBox never sizes a node past its max width,
        // so both max widths are raised to let the two columns share the extra space.
        HBox.setHgrow(cardCadastro, Priority.ALWAYS);
        HBox.setHgrow(painelLista, Priority.ALWAYS);
        cardCadastro.setMaxWidth(Double.MAX_VALUE);
        painelLista.setMaxWidth(Double.MAX_VALUE);

        colunas.getChildren().addAll(cardCadastro, painelLista);
        getChildren().add(colunas);
    }

    private Card construirCardCadastro(FornecedoresViewModel vm) {
        Card card = new Card("Novo fornecedor");

        TextField codigo = new TextField();
        codigo.setPromptText("sugerido automaticamente");
        codigo.textProperty().bindBidirectional(vm.codigoProperty());
        // The code stays bound both ways but is locked while editing, so the form cannot change an
        // existing supplier's code.
        codigo.disableProperty().bind(vm.estaEditandoBinding());

        TextField razaoSocial = new TextField();
        razaoSocial.setPromptText("ex.: Distribuidora Central Ltda");
        razaoSocial.textProperty().bindBidirectional(vm.razaoSocialProperty());

        TextField nomeFantasia = new TextField();
        nomeFantasia.textProperty().bindBidirectional(vm.nomeFantasiaProperty());

        TextField documento = new TextField();
        documento.setPromptText("só números ou formatado");
        documento.textProperty().bindBidirectional(vm.documentoProperty());

        TextField telefone = new TextField();
        telefone.textProperty().bindBidirectional(vm.telefoneProperty());

        TextField email = new TextField();
        email.textProperty().bindBidirectional(vm.emailProperty());

        Botao salvar = new Botao("Cadastrar fornecedor", "plus", Botao.Variante.PRIMARIA);
        // A bound disable property cannot also be set, so only one path applies: with permission
        // the button is off only while a save runs; without it the button stays off.
        if (vm.isPodeEditar()) {
            salvar.disableProperty().bind(vm.salvandoProperty());
        } else {
            salvar.setDisable(true);
        }
        salvar.setOnAction(e -> vm.salvar());
        // The listener fires only on later changes, so the next line applies the current text
        // once; otherwise the button would keep "Cadastrar fornecedor" until the binding first
        // changed.
        vm.textoBotaoSalvarBinding().addListener((obs, antigo, textoNovo) ->
                Componentes.definirTextoBotao(salvar, textoNovo));
        Componentes.definirTextoBotao(salvar, vm.textoBotaoSalvarBinding().get());

        Botao novo = new Botao("Novo fornecedor", "x", Botao.Variante.FANTASMA);
        novo.setOnAction(e -> vm.cancelarEdicao());
        // Shown only while editing, and managed follows visible so the hidden button takes no room
        // in the action row.
        novo.visibleProperty().bind(vm.estaEditandoBinding());
        novo.managedProperty().bind(novo.visibleProperty());

        HBox acoes = new HBox(8, salvar, novo);

        card.corpo.getChildren().addAll(
                new Campo("Código", codigo),
                new Campo("Razão social", razaoSocial),
                new Campo("Nome fantasia (opcional)", nomeFantasia),
                new Campo("CNPJ ou CPF (opcional)", documento),
                new Campo("Telefone (opcional)", telefone),
                new Campo("E-mail (opcional)", email),
                // The view model's refusals (repeated code, failed save or removal).
                Componentes.rotuloErro(vm.erroProperty()),
                acoes);

        if (!vm.isPodeEditar()) {
            Label aviso = new Label("Alterar fornecedores exige papel GERENTE ou ADMIN.");
            aviso.getStyleClass().add("hint-danger");
            aviso.setWrapText(true);
            card.corpo.getChildren().add(aviso);
        }

        // Only later title changes reach the card; until then it keeps the title given to its
        // constructor.
        vm.tituloFormBinding().addListener((obs, antigo, tituloNovo) -> card.definirTitulo(tituloNovo));
        return card;
    }

    /**
     * Suppresses the generic varargs warning from adding the four TableColumn instances to the
     * table's columns.
     */
    @SuppressWarnings("unchecked")
    private PainelTabela<Fornecedor> construirPainelLista(FornecedoresViewModel vm) {
        // The table shows the view model's visible list itself, so whatever that list holds, such
        // as inactive rows when the checkbox is on, appears in the table.
        TableView<Fornecedor> tabela = new TableView<>(vm.getVisiveis());
        tabela.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);

        TableColumn<Fornecedor, String> colCodigo = new TableColumn<>("Código");
        // String.valueOf turns the code into text so this column is typed as String like the
        // others.
        colCodigo.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(String.valueOf(d.getValue().codigo)));
        colCodigo.setPrefWidth(70);
        colCodigo.setStyle("-fx-font-family: 'Consolas', monospace;");

        TableColumn<Fornecedor, String> colRazao = new TableColumn<>("Razão social");
        colRazao.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(d.getValue().razaoSocial));

        TableColumn<Fornecedor, String> colDocumento = new TableColumn<>("Documento");
        // A null or blank document shows a dash: "  " gives "—", while "12345678900" is shown
        // unchanged.
        colDocumento.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(
                d.getValue().documento != null && !d.getValue().documento.isBlank()
                        ? d.getValue().documento : "—"));
        colDocumento.setPrefWidth(140);
        colDocumento.setStyle("-fx-font-family: 'Consolas', monospace;");

        TableColumn<Fornecedor, String> colStatus = new TableColumn<>("Status");
        colStatus.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(d.getValue().ativo ? "Ativo" : "Inativo"));
        colStatus.setPrefWidth(90);

        tabela.getColumns().addAll(colCodigo, colRazao, colDocumento, colStatus);

        PainelTabela<Fornecedor> painel = new PainelTabela<>("Fornecedores cadastrados", tabela,
                "Nenhum fornecedor cadastrado");

        FlowPane linhaAcoes = new FlowPane(8, 6);
        // Inserted at index 1, right after the panel's first child, so the actions sit above the
        // rest of the panel instead of at its end.
        painel.getChildren().add(1, linhaAcoes);

        Botao editar = new Botao("Editar", Botao.Variante.SECUNDARIA, Botao.Tamanho.PEQUENO);
        // Set once from the permission; this is not bound, so a later permission change is not
        // reflected here.
        editar.setDisable(!vm.isPodeEditar());
        editar.setOnAction(e -> {
            // With no row selected the user gets a warning and the view model is not called.
            Fornecedor selecionado = tabela.getSelectionModel().getSelectedItem();
            if (selecionado == null) {
                Dialogos.avisar("Selecione um fornecedor da lista primeiro.");
                return;
            }
            vm.iniciarEdicao(selecionado);
        });
        linhaAcoes.getChildren().add(editar);

        Botao remover = new Botao("Remover", "trash", Botao.Variante.PERIGO, Botao.Tamanho.PEQUENO);
        remover.setDisable(!vm.isPodeEditar());
        remover.setOnAction(e -> {
            Fornecedor selecionado = tabela.getSelectionModel().getSelectedItem();
            if (selecionado == null) {
                Dialogos.avisar("Selecione um fornecedor da lista primeiro.");
                return;
            }
            // remover runs only when the confirmation returns true; cancelling leaves the list and
            // the view model untouched.
            if (Dialogos.confirmar("Remover fornecedor",
                    "Remover \"" + selecionado.razaoSocial + "\"?\n\n"
                            + "Se nunca foi usado, é apagado de vez. Se já tem histórico, "
                            + "fica inativo (some da lista, e dá para reativar marcando “Mostrar inativos”).",
                    "Remover")) {
                vm.remover(selecionado);
            }
        });
        linhaAcoes.getChildren().add(remover);

        Botao reativar = new Botao("Reativar", Botao.Variante.SECUNDARIA, Botao.Tamanho.PEQUENO);
        reativar.setDisable(!vm.isPodeEditar());
        reativar.setOnAction(e -> {
            // Same guard as the other actions; this handler itself makes no check of whether the
            // selected row is already active.
            Fornecedor selecionado = tabela.getSelectionModel().getSelectedItem();
            if (selecionado == null) {
                Dialogos.avisar("Selecione um fornecedor da lista primeiro.");
                return;
            }
            vm.reativar(selecionado);
        });
        linhaAcoes.getChildren().add(reativar);

        CheckBox mostrarInativos = new CheckBox("Mostrar inativos");
        // Bound both ways so the view model can also set the checkbox, and toggling it updates the
        // view model's property.
        mostrarInativos.selectedProperty().bindBidirectional(vm.mostrarInativosProperty());
        linhaAcoes.getChildren().add(mostrarInativos);

        Label aviso = new Label();
        aviso.getStyleClass().add("hint");
        aviso.setWrapText(true);
        aviso.textProperty().bind(vm.avisoListaProperty());
        // Hidden while the notice text is empty; managed follows visible so an empty notice leaves
        // no gap under the table.
        aviso.visibleProperty().bind(vm.avisoListaProperty().isNotEmpty());
        aviso.managedProperty().bind(aviso.visibleProperty());
        // Appended last, so the notice appears below every other child of the panel.
        painel.getChildren().add(aviso);

        return painel;
    }
}
