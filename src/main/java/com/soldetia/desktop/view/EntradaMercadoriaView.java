/*
 * Builds the goods-receipt screen as a vertical stack: a page header, a card for supplier,
 * document number and note with XML import, and a row that puts an add-item card beside the card
 * listing the receipt's items. Every input is bound to a property of the
 * EntradaMercadoriaViewModel, so the view keeps no data of its own. Buttons call view-model
 * methods, and those methods fill the item list that the table and total label read. Two listeners
 * keep the supplier combo and the view model's supplier id in step, one for each direction. XML
 * import reads a file, asks the view model for a preview, lets the user review it in
 * RevisaoXmlDialog, then adds the resolved items. The attach, add and register buttons are
 * disabled when isPodeGerenciar returns false.
 */
package com.soldetia.desktop.view;

import com.soldetia.desktop.model.Fornecedor;
import com.soldetia.desktop.view.ui.Botao;
import com.soldetia.desktop.view.ui.CabecalhoPagina;
import com.soldetia.desktop.view.ui.Campo;
import com.soldetia.desktop.view.ui.Card;
import com.soldetia.desktop.view.ui.Componentes;
import com.soldetia.desktop.view.ui.Dialogos;
import com.soldetia.desktop.view.ui.Formatacao;
import com.soldetia.desktop.view.ui.PainelTabela;
import com.soldetia.desktop.viewmodel.EntradaMercadoriaViewModel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.util.StringConverter;

public final class EntradaMercadoriaView extends VBox {

    public EntradaMercadoriaView(EntradaMercadoriaViewModel vm) {
        setSpacing(16);

        getChildren().add(new CabecalhoPagina("Entrada de Mercadoria",
                "Recebimento de compra — soma estoque e atualiza custo."));

        getChildren().add(construirCardCabecalho(vm));

        // Duas colunas lado a lado: adicionar item à esquerda, itens da entrada à direita.
        HBox colunas = new HBox(16);
        // Both cards are built before the row so their grow priority and width cap can be set
        // before they are added.
        Card cardAdicionar = construirCardAdicionarItem(vm);
        Card cardItens = construirCardItens(vm);
        HBox.setHgrow(cardAdicionar, Priority.ALWAYS);
        HBox.setHgrow(cardItens, Priority.ALWAYS);
        // Hgrow alone is not enough, because a control's default max width stops it at its
        // preferred width; an unbounded max width lets the two cards share the row's spare width.
        cardAdicionar.setMaxWidth(Double.MAX_VALUE);
        cardItens.setMaxWidth(Double.MAX_VALUE);
        colunas.getChildren().addAll(cardAdicionar, cardItens);

        getChildren().add(colunas);
    }

    private Card construirCardCabecalho(EntradaMercadoriaViewModel vm) {
        Card card = new Card("Fornecedor e documento");

        // The combo uses the view model's active-supplier list directly, so changes to that list
        // show up in the dropdown without a copy.
        ComboBox<Fornecedor> comboFornecedor = new ComboBox<>(vm.getFornecedoresAtivos());
        // Each entry shows as "codigo — razaoSocial", and an empty selection shows as blank.
        // fromString returns null because text is only parsed when a ComboBox is made editable,
        // and this one is not.
        comboFornecedor.setConverter(new StringConverter<Fornecedor>() {
            @Override
            public String toString(Fornecedor f) {
                return f == null ? "" : f.codigo + " — " + f.razaoSocial;
            }

            @Override
            public Fornecedor fromString(String s) {
                return null;
            }
        });
        comboFornecedor.setMaxWidth(Double.MAX_VALUE);

        // A selection passes only the supplier's id to the view model, and clearing the selection
        // sends null.
        comboFornecedor.valueProperty().addListener((obs, antigo, novo) ->
                vm.fornecedorIdProperty().set(novo == null ? null : novo.id));

        // This is the reverse direction, for when the view model sets the id itself, for example
        // after an XML import. A null id returns early and leaves the combo as it is. An id that
        // matches no active supplier also leaves the combo unchanged.
        vm.fornecedorIdProperty().addListener((obs, antigo, novo) -> {
            if (novo == null) return;
            vm.getFornecedoresAtivos().stream()
                    .filter(f -> f.id.equals(novo))
                    .findFirst()
                    .ifPresent(comboFornecedor::setValue);
        });

        Campo campoFornecedor = new Campo("Fornecedor", comboFornecedor);
        HBox.setHgrow(campoFornecedor, Priority.ALWAYS);

        TextField numeroDocumento = new TextField();
        // The binding is bidirectional, so a reset of the view-model property also clears the
        // field.
        numeroDocumento.textProperty().bindBidirectional(vm.numeroDocumentoProperty());
        Campo campoNumeroDocumento = new Campo("Nº do documento do fornecedor (opcional)", numeroDocumento);
        HBox.setHgrow(campoNumeroDocumento, Priority.ALWAYS);

        HBox linha1 = new HBox(12, campoFornecedor, campoNumeroDocumento);

        TextField observacao = new TextField();
        observacao.textProperty().bindBidirectional(vm.observacaoProperty());
        Campo campoObservacao = new Campo("Observação (opcional)", observacao);

        // The error label is visible only while the view model's error text is non-empty. Tying
        // managed to visible removes it from layout when hidden, so it leaves no blank gap.
        Label erro = new Label();
        erro.getStyleClass().add("hint-danger");
        erro.textProperty().bind(vm.erroProperty());
        erro.visibleProperty().bind(vm.erroProperty().isNotEmpty());
        erro.managedProperty().bind(erro.visibleProperty());
        erro.setWrapText(true);

        Botao anexarXml = new Botao("Anexar XML da NFe", "file", Botao.Variante.SECUNDARIA);
        // isPodeGerenciar is read once, when the card is built, and the button's disabled state is
        // not bound to it.
        anexarXml.setDisable(!vm.isPodeGerenciar());
        anexarXml.setOnAction(e -> anexarXml(vm));

        Label dicaXml = new Label("Preenche fornecedor e itens automaticamente a partir do XML autorizado.");
        dicaXml.getStyleClass().add("hint");

        card.corpo.getChildren().addAll(linha1, campoObservacao, anexarXml, dicaXml, erro);

        // The role warning is added to the card only for users who cannot manage, so it never
        // shows for anyone else.
        if (!vm.isPodeGerenciar()) {
            Label aviso = new Label("Registrar entrada exige papel GERENTE ou ADMIN.");
            aviso.getStyleClass().add("hint-danger");
            aviso.setWrapText(true);
            card.corpo.getChildren().add(aviso);
        }
        return card;
    }

    /**
     * Imports a supplier XML: the user picks a file, its text is read whole, and the text is sent
     * to the view model. Success and failure are handled in callbacks.
     */
    private void anexarXml(EntradaMercadoriaViewModel vm) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Selecionar XML da NFe");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("XML", "*.xml"));
        // Once the view is in a scene, the chooser is owned by that window; without a scene it
        // opens with no owner.
        File arquivo = chooser.showOpenDialog(getScene() != null ? getScene().getWindow() : null);
        // A null file means the user closed the chooser, so nothing is read.
        if (arquivo == null) return;

        String conteudo;
        try {
            // Files.readString decodes as UTF-8. A file with bytes that are not valid UTF-8 throws
            // an IOException subclass, which ends up in the error dialog below just like a read
            // failure.
            conteudo = Files.readString(arquivo.toPath());
        } catch (IOException excecao) {
            Dialogos.erro("Não foi possível ler o arquivo", excecao.getMessage());
            return;
        }

        // The first callback receives the preview result and the second receives an error message.
        // The review dialog then turns the result into the items whose product was resolved.
        vm.preVisualizarXml(conteudo,
                resultado -> {
                    List<EntradaMercadoriaViewModel.ItemResolvido> resolvidos =
                            RevisaoXmlDialog.mostrar(vm, resultado);
                    // An empty review list ends the import with a notice and adds nothing to the
                    // receipt.
                    if (resolvidos.isEmpty()) {
                        Dialogos.avisar("Nenhum item importado", "Nenhum item ficou com produto resolvido.");
                        return;
                    }
                    // The message uses the count returned by adicionarItensImportados, not the
                    // size of the list passed in.
                    int adicionados = vm.adicionarItensImportados(resolvidos);
                    Dialogos.avisar("Itens importados", adicionados + " item(ns) adicionados à entrada.");
                },
                mensagem -> Dialogos.erro("Não foi possível importar o XML", mensagem));
    }

    private Card construirCardAdicionarItem(EntradaMercadoriaViewModel vm) {
        Card card = new Card("Adicionar item");

        // Enter ou saída do campo resolve o produto pelo código digitado.
        TextField codigoProduto = new TextField();
        codigoProduto.textProperty().bindBidirectional(vm.codigoProdutoProperty());
        // Pressing Enter and then leaving the field runs the lookup twice with the same code.
        codigoProduto.setOnAction(e -> vm.buscarProduto(true, null));
        // The listener acts only when focus is lost, that is when the new value is false.
        codigoProduto.focusedProperty().addListener((obs, tinha, tem) -> {
            if (!tem) vm.buscarProduto(true, null);
        });
        Campo campoCodigoProduto = new Campo("Código do produto", codigoProduto);

        Label rotuloEncontrado = new Label();
        // O tom "danger" do viewmodel destaca o rótulo como erro.
        rotuloEncontrado.setWrapText(true);
        rotuloEncontrado.getStyleClass().add("hint");
        rotuloEncontrado.textProperty().bind(vm.rotuloProdutoEncontradoProperty());
        // hint-danger is removed before any add, so the class is never listed twice. Any tone
        // other than "danger" leaves the plain hint style. Only tone changes made after
        // construction are applied.
        vm.rotuloProdutoTomProperty().addListener((obs, antigo, novo) -> {
            rotuloEncontrado.getStyleClass().remove("hint-danger");
            if ("danger".equals(novo)) rotuloEncontrado.getStyleClass().add("hint-danger");
        });

        TextField quantidade = new TextField();
        quantidade.textProperty().bindBidirectional(vm.quantidadeProperty());
        Campo campoQuantidade = new Campo("Quantidade", quantidade);
        HBox.setHgrow(campoQuantidade, Priority.ALWAYS);

        // The cost field starts from the shared money-field factory. Its text goes to the view
        // model as typed, and the view model parses it when an item is added.
        TextField custoUnitario = Componentes.campoDinheiro("0,00");
        custoUnitario.textProperty().bindBidirectional(vm.custoUnitarioProperty());
        Campo campoCusto = new Campo("Custo unitário", custoUnitario);
        HBox.setHgrow(campoCusto, Priority.ALWAYS);

        HBox linha = new HBox(12, campoQuantidade, campoCusto);

        Botao adicionar = new Botao("Adicionar item", "plus", Botao.Variante.SECUNDARIA);
        adicionar.setDisable(!vm.isPodeGerenciar());
        adicionar.setOnAction(e -> vm.adicionarItem());

        card.corpo.getChildren().addAll(campoCodigoProduto, rotuloEncontrado, linha, adicionar);
        return card;
    }

    private Card construirCardItens(EntradaMercadoriaViewModel vm) {
        Card card = new Card("Itens dessa entrada");

        // The table is backed by the view model's item list, so adding or removing items there
        // updates the rows.
        TableView<EntradaMercadoriaViewModel.ItemCarrinho> tabela =
                new TableView<>(vm.getItens());
        tabela.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);

        TableColumn<EntradaMercadoriaViewModel.ItemCarrinho, String> colCodigo = new TableColumn<>("Código");
        // Each cell wraps a plain field in a read-only wrapper, so the value is read when the cell
        // is filled. Later changes to a field inside an item do not appear until the row is
        // redrawn.
        colCodigo.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(d.getValue().codigo));
        colCodigo.setPrefWidth(80);
        colCodigo.setStyle("-fx-font-family: 'Consolas', monospace;");

        TableColumn<EntradaMercadoriaViewModel.ItemCarrinho, String> colProduto = new TableColumn<>("Produto");
        colProduto.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(d.getValue().descricao));

        TableColumn<EntradaMercadoriaViewModel.ItemCarrinho, String> colQuantidade = new TableColumn<>("Quantidade");
        // The quantity shows with no trailing zeros and never in exponent form: 2.500 shows as
        // "2.5", and 10.00 shows as "10" rather than "1E+1".
        colQuantidade.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(d.getValue().quantidade.stripTrailingZeros().toPlainString()));
        colQuantidade.setPrefWidth(90);
        colQuantidade.setStyle("-fx-font-family: 'Consolas', monospace;");

        TableColumn<EntradaMercadoriaViewModel.ItemCarrinho, String> colCusto = new TableColumn<>("Custo unit.");
        colCusto.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(Formatacao.moeda(d.getValue().custoUnitario)));
        colCusto.setPrefWidth(90);
        colCusto.setStyle("-fx-font-family: 'Consolas', monospace;");

        TableColumn<EntradaMercadoriaViewModel.ItemCarrinho, String> colSubtotal = new TableColumn<>("Subtotal");
        // The subtotal comes from the item's subtotal() and is worked out again each time the cell
        // is filled.
        colSubtotal.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(Formatacao.moeda(d.getValue().subtotal())));
        colSubtotal.setPrefWidth(100);
        colSubtotal.setStyle("-fx-font-family: 'Consolas', monospace;");

        tabela.getColumns().addAll(colCodigo, colProduto, colQuantidade, colCusto, colSubtotal);

        PainelTabela<EntradaMercadoriaViewModel.ItemCarrinho> painel =
                new PainelTabela<>("Itens", tabela, "Nenhum item adicionado ainda");

        Botao remover = new Botao("Remover selecionado", Botao.Variante.PERIGO, Botao.Tamanho.PEQUENO);
        // The button removes the selected row. With no selection it shows a notice and leaves the
        // list unchanged.
        remover.setOnAction(e -> {
            EntradaMercadoriaViewModel.ItemCarrinho selecionado =
                    tabela.getSelectionModel().getSelectedItem();
            if (selecionado == null) {
                Dialogos.avisar("Selecione um item da lista primeiro.");
                return;
            }
            vm.removerItem(selecionado);
        });
        painel.acao(remover);

        Label total = new Label();
        total.getStyleClass().add("section-title");
        total.textProperty().bind(vm.totalTextoProperty());

        Botao registrar = new Botao("Registrar entrada", "check", Botao.Variante.PRIMARIA);
        registrar.setDisable(!vm.isPodeGerenciar());
        // The item count and the formatted total are read at click time for the confirmation text.
        // Declining the confirmation returns before the view model is called.
        registrar.setOnAction(e -> {
            int quantidadeItens = vm.getItens().size();
            if (!Dialogos.confirmar("Registrar entrada de mercadoria",
                    quantidadeItens + " item(ns), total " + vm.totalFormatado() + ". Confirmar?",
                    "Registrar")) {
                return;
            }
            // The Runnable shows the success notice; when it runs depends on the view model's
            // registrar.
            vm.registrar(() -> Dialogos.avisar("Entrada de mercadoria registrada",
                    "Estoque e custo dos produtos atualizados."));
        });

        card.corpo.getChildren().addAll(painel, total, registrar);
        return card;
    }
}
