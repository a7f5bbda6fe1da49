/*
 * Builds the product screen as a vertical stack: a page header, a row with a create/edit form and
 * a lookup-by-code card, and below them a paged catalog table with search, status filter and row
 * actions. Every control is wired through bindings or listeners to ProdutosViewModel or to the
 * CatalogoProdutosLista it exposes, so the view keeps no product data of its own. Buttons check
 * the current selection, ask for confirmation where needed and then hand the action to the view
 * model. Edits started from the table or from a duplicate barcode warning pass rolarParaOTopo as a
 * callback, so the form at the top comes into view. Section and fiscal-profile combos are kept in
 * step with the view model's id properties in both directions.
 */
package com.soldetia.desktop.view;

import com.soldetia.desktop.model.CatalogoProduto;
import com.soldetia.desktop.model.PerfilFiscal;
import com.soldetia.desktop.model.Produto;
import com.soldetia.desktop.model.Secao;
import com.soldetia.desktop.view.ui.Botao;
import com.soldetia.desktop.view.ui.CabecalhoPagina;
import com.soldetia.desktop.view.ui.Campo;
import com.soldetia.desktop.view.ui.Card;
import com.soldetia.desktop.view.ui.Chip;
import com.soldetia.desktop.view.ui.Componentes;
import com.soldetia.desktop.view.ui.Dialogos;
import com.soldetia.desktop.view.ui.Formatacao;
import com.soldetia.desktop.view.ui.LinhaLedger;
import com.soldetia.desktop.view.ui.PainelTabela;
import com.soldetia.desktop.view.ui.ReguaTracejada;
import com.soldetia.desktop.viewmodel.CatalogoProdutosLista;
import com.soldetia.desktop.viewmodel.ProdutosViewModel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import javafx.animation.PauseTransition;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.Duration;
import javafx.util.StringConverter;

public final class ProdutosView extends VBox {

    /**
     * Suggestions for the unit combo; the combo is editable, so a unit not in this list can still
     * be typed and reaches the view model through the editor text binding.
     */
    private static final List<String> UNIDADES_COMUNS = List.of("UN", "KG", "L", "CX", "PCT", "DZ");

    /**
     * Builds every part once, here. The permission flag from vm.isPodeGerenciar() is read at this
     * point and never re-read, so vm must already know the user's role when the view is created.
     */
    public ProdutosView(ProdutosViewModel vm) {
        setSpacing(16);

        getChildren().add(new CabecalhoPagina(
            "Produtos",
            "Cadastro do catálogo usado no lançamento de itens do PDV."
        ));

        HBox colunas = new HBox(16);
        Card cardCadastro = construirCardCadastro(vm);
        Card cardConsulta = construirCardConsulta(vm);
        colunas.getChildren().addAll(cardCadastro, cardConsulta);
        // The two cards split the row 60/40 by preferred width. For example, a 1000 px row gives
        // the form 600 px and the lookup card 400 px, and they follow the row as it resizes.
        cardCadastro.prefWidthProperty().bind(colunas.widthProperty().multiply(0.6));
        cardConsulta.prefWidthProperty().bind(colunas.widthProperty().multiply(0.4));

        getChildren().addAll(colunas, construirPainelCatalogo(vm));
    }

    private PainelTabela<CatalogoProduto> construirPainelCatalogo(ProdutosViewModel vm) {
        // The table, search field, status filter, pagination and notice rows all read and drive
        // this one list object, so a search or page change updates everything below through its
        // properties.
        final CatalogoProdutosLista lista = vm.catalogo();

        // The table shows the list's item collection directly, so when the list replaces its
        // contents after a search or page change, the rows update with no extra step.
        TableView<CatalogoProduto> tabela = new TableView<>(lista.getItens());
        tabela.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);
        tabela.setPrefHeight(440);
        tabela.setMinHeight(300);
        // The numbers are weights that colunaTexto turns into preferred widths (0.9 → 90 px, 3.2 →
        // 320 px). The constrained resize policy then stretches or shrinks all columns to fill the
        // table width.
        tabela.getColumns().add(colunaTexto("Código", p -> p.codigo, 0.9, Pos.CENTER_LEFT, "tabela-mono"));
        tabela.getColumns().add(colunaTexto("Descrição", p -> p.descricao, 3.2, Pos.CENTER_LEFT, null));
        // A product without a section shows a dash instead of an empty cell.
        tabela.getColumns().add(colunaTexto("Seção", p -> p.secaoDescricao != null ? p.secaoDescricao : "—", 1.4, Pos.CENTER_LEFT, null));
        tabela.getColumns().add(colunaTexto("Un.", p -> p.unidade, 0.5, Pos.CENTER_LEFT, null));
        tabela.getColumns().add(colunaTexto("Preço", p -> Formatacao.moeda(p.precoVenda), 1.0, Pos.CENTER_RIGHT, "tabela-mono"));
        tabela.getColumns().add(colunaTexto("Custo", p -> Formatacao.moeda(p.precoCusto), 1.0, Pos.CENTER_RIGHT, "tabela-mono"));
        tabela.getColumns().add(colunaTexto("Estoque", ProdutosView::textoSaldo, 1.0, Pos.CENTER_RIGHT, "tabela-mono"));
        tabela.getColumns().add(colunaSituacao());

        // Header sorting is turned off on every column, so rows always appear in the order the
        // list provides.
        for (TableColumn<CatalogoProduto, ?> coluna : tabela.getColumns()) {
            coluna.setSortable(false);
        }

        // A custom row factory is used only to catch double clicks. Each row reads its current
        // item at click time because rows are reused for different products as the table scrolls.
        tabela.setRowFactory(t -> {
            TableRow<CatalogoProduto> linha = new TableRow<>();
            linha.setOnMouseClicked(e -> {
                // Needs exactly two clicks, a filled row and an active product. A double click on
                // an inactive product does nothing, while the Editar button shows a warning in the
                // same case.
                if (e.getClickCount() == 2 && !linha.isEmpty() && linha.getItem().ativo) {
                    vm.editarDoCatalogo(linha.getItem(), this::rolarParaOTopo);
                }
            });
            return linha;
        });

        PainelTabela<CatalogoProduto> painel = new PainelTabela<>(
            "Produtos cadastrados",
            "Selecione um produto e use Editar, Inativar, Reativar ou Excluir. Inativos aparecem no filtro “Inativos”. Duplo clique edita.",
            tabela,
            "Nenhum produto encontrado",
            "Ajuste a busca ou a situação."
        );

        TextField busca = new TextField();
        busca.setPromptText("Buscar por código, código de barras ou descrição");
        busca.setPrefWidth(340);
        busca.textProperty().bindBidirectional(lista.buscaProperty());
        // Debounce for the search: every text change restarts this 300 ms timer, so typing "abc"
        // quickly runs one search 300 ms after the last key instead of three.
        PauseTransition atraso = new PauseTransition(Duration.millis(300));
        atraso.setOnFinished(e -> lista.buscar());
        busca.textProperty().addListener((obs, antigo, novo) -> atraso.playFromStart());
        // Enter searches at once and stops the pending timer, so the same text is not searched a
        // second time when the timer would have fired.
        busca.setOnAction(e -> { atraso.stop(); lista.buscar(); });

        // The items are internal keys that the list's situacao property holds. The converter only
        // changes what the user sees, and any value it does not recognize is shown as "Ativos".
        ComboBox<String> situacao = new ComboBox<>(FXCollections.observableArrayList("ativos", "inativos", "todos"));
        situacao.setConverter(new StringConverter<>() {
            @Override public String toString(String s) { return switch (s) { case "inativos" -> "Inativos"; case "todos" -> "Todos"; default -> "Ativos"; }; }
            @Override public String fromString(String s) { return s; }
        });
        situacao.valueProperty().bindBidirectional(lista.situacaoProperty());

        HBox.setHgrow(busca, Priority.ALWAYS);
        busca.setMaxWidth(Double.MAX_VALUE);
        HBox linhaFiltro = new HBox(8, busca, situacao);
        linhaFiltro.setAlignment(Pos.CENTER_LEFT);
        // The filter row is inserted at index 1, right after the panel's first child, instead of
        // being added after the table at the end.
        painel.getChildren().add(1, linhaFiltro);

        // All four action buttons read this selection when clicked, not when built, so they always
        // act on the row selected at that moment.
        ReadOnlyObjectProperty<CatalogoProduto> selecionado = tabela.getSelectionModel().selectedItemProperty();
        Botao editar = new Botao("Editar", "pencil", Botao.Variante.SECUNDARIA, Botao.Tamanho.PEQUENO);
        editar.setOnAction(e -> {
            CatalogoProduto item = selecionado.get();
            if (item == null) { Dialogos.avisar("Selecione um produto da lista primeiro."); return; }
            // Editing an inactive product is refused here; the user is told to reactivate it
            // first.
            if (!item.ativo) { Dialogos.avisar("Produto inativo não pode ser editado. Reative-o primeiro."); return; }
            vm.editarDoCatalogo(item, this::rolarParaOTopo);
        });

        Botao inativar = new Botao("Inativar", "ban", Botao.Variante.SECUNDARIA, Botao.Tamanho.PEQUENO);
        // Disabled once, from the permission read at construction; the flag is not bound, so a
        // later role change does not re-enable the button.
        inativar.setDisable(!vm.isPodeGerenciar());
        inativar.setOnAction(e -> {
            CatalogoProduto item = selecionado.get();
            if (item == null) { Dialogos.avisar("Selecione um produto da lista primeiro."); return; }
            // Selecting an already inactive product gets a hint pointing to Reativar instead of a
            // second inactivation.
            if (!item.ativo) { Dialogos.avisar("Este produto já está inativo. Para voltar a vendê-lo, clique em Reativar."); return; }
            if (Dialogos.confirmar("Inativar produto",
                    "“" + item.descricao + "” deixa de aparecer no PDV, mas o histórico e o cadastro ficam guardados. Confirmar?",
                    "Inativar")) {
                vm.inativarDoCatalogo(item);
            }
        });

        Botao reativar = new Botao("Reativar", "check", Botao.Variante.SECUNDARIA, Botao.Tamanho.PEQUENO);
        reativar.setDisable(!vm.isPodeGerenciar());
        reativar.setOnAction(e -> {
            CatalogoProduto item = selecionado.get();
            // Two cases share one message: nothing selected, or an active product selected. Only
            // when nothing is selected does the filter also switch to inactive products, so the
            // user lands on the list where Reativar applies.
            if (item == null || item.ativo) {
                Dialogos.avisar("Para reativar, escolha “Inativos” no filtro, selecione o produto e clique em Reativar.");
                if (item == null) { lista.verInativos(); }
                return;
            }
            vm.reativarDoCatalogo(item);
        });

        Botao excluir = new Botao("Excluir", "trash", Botao.Variante.PERIGO, Botao.Tamanho.PEQUENO);
        excluir.setDisable(!vm.isPodeGerenciar());
        excluir.setOnAction(e -> {
            CatalogoProduto item = selecionado.get();
            if (item == null) { Dialogos.avisar("Selecione um produto da lista primeiro."); return; }
            // Unlike Inativar, this does not check the active flag before asking; the confirmation
            // text tells the user that deletion only works for products with no sales, stock or
            // purchase history.
            if (Dialogos.confirmar("Excluir produto",
                    "“" + item.descricao + "” será apagado de vez. Só é possível se o produto nunca teve venda, estoque nem compra — se já tem histórico, use Inativar. Confirmar?",
                    "Excluir")) {
                vm.excluirDoCatalogo(item);
            }
        });

        painel.acoes.getChildren().addAll(editar, inativar, reativar, excluir);
        painel.acoes.setAlignment(Pos.CENTER_RIGHT);

        Label erro = new Label();
        erro.getStyleClass().add("hint-danger");
        erro.textProperty().bind(lista.erroProperty());
        // The error label is visible only while the list reports an error. Tying managed to
        // visible lets a hidden label give up its space in the layout.
        erro.visibleProperty().bind(lista.erroProperty().isNotEmpty());
        erro.managedProperty().bind(erro.visibleProperty());
        erro.setWrapText(true);

        Label resumo = new Label();
        resumo.getStyleClass().add("card-rodape-texto");
        resumo.textProperty().bind(lista.resumoProperty());

        Botao anterior = new Botao("Anterior", Botao.Variante.SECUNDARIA, Botao.Tamanho.PEQUENO);
        // Each page button is disabled when there is no page in that direction, and also while a
        // load is running, so repeated clicks cannot queue overlapping page loads.
        anterior.disableProperty().bind(lista.temAnteriorProperty().not().or(lista.carregandoProperty()));
        anterior.setOnAction(e -> lista.anterior());

        Botao proxima = new Botao("Próxima", Botao.Variante.SECUNDARIA, Botao.Tamanho.PEQUENO);
        proxima.disableProperty().bind(lista.temProximaProperty().not().or(lista.carregandoProperty()));
        proxima.setOnAction(e -> lista.proxima());

        Region espaco = new Region();
        HBox.setHgrow(espaco, Priority.ALWAYS);
        HBox rodape = new HBox(8, resumo, espaco, anterior, proxima);
        rodape.setAlignment(Pos.CENTER_LEFT);

        Label aviso = new Label();
        aviso.getStyleClass().add("hint");
        aviso.setWrapText(true);
        aviso.textProperty().bind(lista.avisoProperty());

        Botao verInativos = new Botao("Ver inativos", Botao.Variante.SECUNDARIA, Botao.Tamanho.PEQUENO);
        verInativos.setOnAction(e -> lista.verInativos());
        // This shortcut shows only when the list suggests it, for example next to a notice, and it
        // takes no space when hidden.
        verInativos.visibleProperty().bind(lista.sugerirVerInativosProperty());
        verInativos.managedProperty().bind(verInativos.visibleProperty());

        HBox.setHgrow(aviso, Priority.ALWAYS);
        HBox linhaAviso = new HBox(8, aviso, verInativos);
        linhaAviso.setAlignment(Pos.CENTER_LEFT);
        // The whole notice row, the button included, collapses whenever the notice text is empty.
        linhaAviso.visibleProperty().bind(lista.avisoProperty().isNotEmpty());
        linhaAviso.managedProperty().bind(linhaAviso.visibleProperty());

        painel.getChildren().addAll(erro, linhaAviso, rodape);
        return painel;
    }

    private void rolarParaOTopo() {
        // Walks up the parent chain from this view to the nearest enclosing ScrollPane and scrolls
        // it to the top. If no ScrollPane encloses the view, the loop ends at the root and nothing
        // happens.
        javafx.scene.Node no = this;
        while (no != null) {
            if (no instanceof javafx.scene.control.ScrollPane rolagem) {
                rolagem.setVvalue(0);
                return;
            }
            no = no.getParent();
        }
    }

    private static String textoSaldo(CatalogoProduto p) {
        // An unknown balance is shown as a dash, not as zero.
        if (p.saldo == null) return "—";
        BigDecimal saldo = p.saldo.stripTrailingZeros();
        // stripTrailingZeros can leave a negative scale: 100.00 becomes 1E+2. setScale(0) turns it
        // back into 100, so toPlainString prints "100 UN" instead of an exponent. A fractional
        // 12.500 becomes 12.5 and prints "12.5 KG".
        BigDecimal exibicao = saldo.scale() < 0 ? saldo.setScale(0) : saldo;
        return exibicao.toPlainString() + " " + p.unidade;
    }

    private static TableColumn<CatalogoProduto, String> colunaTexto(String titulo,
            Function<CatalogoProduto, String> texto, double peso, Pos alinhamento, String classe) {
        TableColumn<CatalogoProduto, String> coluna = new TableColumn<>(titulo);
        // The cell value is the text the given function computes from the row's product, so each
        // column only needs a lambda from product to string.
        coluna.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(texto.apply(d.getValue())));
        coluna.setCellFactory(c -> new TableCell<>() {
            {
                setAlignment(alinhamento);
                setStyle("-fx-padding: 0 10 0 10;");
            }
            @Override
            protected void updateItem(String item, boolean vazio) {
                super.updateItem(item, vazio);
                // Cells are reused across rows and empty slots, so the monospace class is removed
                // first and added back only for a filled cell of a column that asks for it.
                // Without this, an empty cell could keep the style of its last row.
                getStyleClass().remove("tabela-mono");
                if (vazio || item == null) {
                    setText(null);
                } else {
                    setText(item);
                    if (classe != null) {
                        getStyleClass().add(classe);
                    }
                }
            }
        });
        // Turns the weight into a preferred width in pixels; 1.0 gives 100 px.
        coluna.setPrefWidth(peso * 100);
        return coluna;
    }

    private static TableColumn<CatalogoProduto, CatalogoProduto> colunaSituacao() {
        TableColumn<CatalogoProduto, CatalogoProduto> coluna = new TableColumn<>("Situação");
        // The cell gets the whole product rather than a string, so updateItem can read its active
        // flag directly.
        coluna.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(d.getValue()));
        coluna.setCellFactory(c -> new TableCell<>() {
            // One Chip per cell, created once and relabeled on each update instead of building a
            // new node for every row.
            private final Chip chip = new Chip();
            {
                setStyle("-fx-padding: 0 10 0 10;");
                setAlignment(Pos.CENTER_LEFT);
            }
            @Override
            protected void updateItem(CatalogoProduto p, boolean vazio) {
                super.updateItem(p, vazio);
                if (vazio || p == null) {
                    setGraphic(null);
                } else {
                    // Active products get a success-toned "Ativo" chip, and inactive ones a
                    // danger-toned "Inativo".
                    chip.definir(p.ativo ? "Ativo" : "Inativo", p.ativo ? "success" : "danger");
                    chip.setMaxWidth(Region.USE_PREF_SIZE);
                    setGraphic(chip);
                }
            }
        });
        coluna.setPrefWidth(90);
        return coluna;
    }

    private Card construirCardCadastro(ProdutosViewModel vm) {
        Card card = new Card(
            "Novo produto",
            "O código é o que o operador digita no PDV para puxar preço e descrição."
        );

        TextField codigo = new TextField();
        codigo.setPromptText("ex.: 1041");
        codigo.textProperty().bindBidirectional(vm.codigoProperty());
        // The code field is locked while an existing product is being edited, so an edit cannot
        // change the code the PDV uses to find the product.
        codigo.disableProperty().bind(vm.estaEditandoBinding());

        Campo campoCodigo = new Campo("Código", codigo);
        campoCodigo.setPrefWidth(160);
        campoCodigo.setMaxWidth(160);

        TextField codigoSecundario = new TextField();
        codigoSecundario.setPromptText("opcional — leia com o leitor (Enter)");
        codigoSecundario.textProperty().bindBidirectional(vm.codigoSecundarioProperty());
        Campo campoCodigoSecundario = new Campo("Código de barras", codigoSecundario);
        HBox.setHgrow(campoCodigoSecundario, Priority.ALWAYS);
        HBox linha1 = new HBox(12, campoCodigo, campoCodigoSecundario);

        Label avisoBarras = new Label();
        avisoBarras.setWrapText(true);
        avisoBarras.textProperty().bind(vm.avisoCodigoBarrasProperty());
        avisoBarras.getStyleClass().add("hint");
        // Swaps between the neutral and the danger style each time the alert flag changes.
        // Removing both first keeps exactly one of the two classes. The label starts with the
        // neutral class.
        vm.avisoCodigoBarrasAlertaProperty().addListener((obs, antigo, alerta) -> {
            avisoBarras.getStyleClass().removeAll("hint", "hint-danger");
            avisoBarras.getStyleClass().add(alerta ? "hint-danger" : "hint");
        });

        Botao abrirDuplicado = new Botao("Abrir produto", "pencil", Botao.Variante.SECUNDARIA, Botao.Tamanho.PEQUENO);
        // Shown only while the view model holds an already-registered product that matches the
        // scanned barcode; the button opens that product for editing and scrolls the form into
        // view.
        abrirDuplicado.visibleProperty().bind(vm.produtoJaCadastradoProperty().isNotNull());
        abrirDuplicado.managedProperty().bind(abrirDuplicado.visibleProperty());
        abrirDuplicado.setOnAction(e -> vm.abrirProdutoJaCadastrado(this::rolarParaOTopo));

        HBox.setHgrow(avisoBarras, Priority.ALWAYS);
        HBox linhaAvisoBarras = new HBox(8, avisoBarras, abrirDuplicado);
        linhaAvisoBarras.setAlignment(Pos.CENTER_LEFT);
        linhaAvisoBarras.visibleProperty().bind(vm.avisoCodigoBarrasProperty().isNotEmpty());
        linhaAvisoBarras.managedProperty().bind(linhaAvisoBarras.visibleProperty());

        TextField descricao = new TextField();
        descricao.setPromptText("ex.: Chopp claro 300ml");
        descricao.textProperty().bindBidirectional(vm.descricaoProperty());
        Campo campoDescricao = new Campo("Descrição", descricao);

        // The price field is created before the barcode handler below because that handler's
        // callback moves focus to it.
        TextField preco = Componentes.campoDinheiro("0,00");

        // A scanner usually ends a read with Enter. After the view model handles the code, focus
        // goes to the description when it is still blank, and otherwise straight to the price, so
        // a filled-in lookup lets the user confirm the price next.
        codigoSecundario.setOnAction(e -> vm.lerCodigoBarras(() -> {
            String d = descricao.getText();
            (d == null || d.isBlank() ? descricao : preco).requestFocus();
        }));

        preco.textProperty().bindBidirectional(vm.precoVendaProperty());
        // Each edit of the sale or cost price asks the view model to recompute the margin. The
        // margin field stays editable, but a later price edit recomputes it and replaces a manual
        // value.
        preco.textProperty().addListener((obs, antigo, novo) -> vm.recalcularMargem());
        Campo campoPreco = new Campo("Preço de venda", preco);
        HBox.setHgrow(campoPreco, Priority.ALWAYS);

        TextField precoCusto = Componentes.campoDinheiro("0,00");
        precoCusto.textProperty().bindBidirectional(vm.precoCustoProperty());
        precoCusto.textProperty().addListener((obs, antigo, novo) -> vm.recalcularMargem());
        Campo campoPrecoCusto = new Campo("Preço de custo", precoCusto,
            "Preencha os dois preços e a margem sai sozinha — pode ajustar na mão depois.");
        HBox.setHgrow(campoPrecoCusto, Priority.ALWAYS);

        TextField margem = Componentes.campoDinheiro("0,00");
        // The margin has its own binding, so whatever this field holds when the user saves is the
        // value sent, calculated or typed.
        margem.textProperty().bindBidirectional(vm.margemProperty());
        Campo campoMargem = new Campo("Margem (%)", margem,
            "Calculada de venda/custo (markup); o que for salvo é o que estiver aqui na hora de gravar.");
        HBox.setHgrow(campoMargem, Priority.ALWAYS);

        // Three equal columns of one third each, and none narrower than 150 px, so the row needs
        // at least 3 × 150 + 2 × 12 = 474 px before the fields start to squeeze.
        GridPane linha2 = new GridPane();
        linha2.setHgap(12);
        for (int i = 0; i < 3; i++) {
            ColumnConstraints coluna = new ColumnConstraints();
            coluna.setPercentWidth(100.0 / 3);
            coluna.setMinWidth(150);
            coluna.setHgrow(Priority.ALWAYS);
            linha2.getColumnConstraints().add(coluna);
        }
        for (Campo campo : java.util.List.of(campoPreco, campoPrecoCusto, campoMargem)) {
            campo.setMaxWidth(Double.MAX_VALUE);
            GridPane.setFillWidth(campo, true);
        }
        linha2.add(campoPreco, 0, 0);
        linha2.add(campoPrecoCusto, 1, 0);
        linha2.add(campoMargem, 2, 0);

        // The items are the type keys stored in the view model; the converter shows "COMPOSTO"
        // with its long label and anything else as "Simples".
        ComboBox<String> tipo = new ComboBox<>(FXCollections.observableArrayList("SIMPLES", "COMPOSTO"));
        tipo.setConverter(new StringConverter<>() {
            @Override public String toString(String s) { return "COMPOSTO".equals(s) ? "Composto (ficha técnica)" : "Simples"; }
            @Override public String fromString(String s) { return s; }
        });
        tipo.setMaxWidth(Double.MAX_VALUE);
        tipo.valueProperty().bindBidirectional(vm.tipoProperty());
        Campo campoTipo = new Campo("Tipo", tipo, "Composto baixa o estoque pelos insumos da ficha técnica.");
        HBox.setHgrow(campoTipo, Priority.ALWAYS);

        ComboBox<String> unidade = new ComboBox<>(FXCollections.observableArrayList(UNIDADES_COMUNS));
        unidade.setEditable(true);
        // The binding is on the editor's text rather than on the combo value, so a unit typed by
        // hand reaches the view model as the user types.
        unidade.getEditor().textProperty().bindBidirectional(vm.unidadeProperty());
        Campo campoUnidade = new Campo("Unidade", unidade, "'UN' sem fracionado só aceita quantidade inteira no PDV.");

        HBox linha3 = new HBox(12, campoTipo, campoUnidade);

        CheckBox fracionado = new CheckBox("Fracionado (venda por peso/fração)");
        fracionado.selectedProperty().bindBidirectional(vm.fracionadoProperty());
        TextField estoqueMinimo = Componentes.campoDinheiro("0");
        estoqueMinimo.textProperty().bindBidirectional(vm.estoqueMinimoProperty());
        Campo campoEstoqueMinimo = new Campo("Estoque mínimo", estoqueMinimo,
            "Global — não é por loja (fidelidade a PRO.MINIMO).");

        TextField tempoPreparo = new TextField();
        tempoPreparo.setPromptText("vazio");
        tempoPreparo.textProperty().bindBidirectional(vm.tempoPreparoProperty());
        Campo campoTempoPreparo = new Campo("Tempo de preparo (min)", tempoPreparo,
            "Na cozinha além disso, o pedido aparece como atrasado. Vazio = não controla.");

        HBox.setHgrow(campoEstoqueMinimo, Priority.ALWAYS);
        HBox.setHgrow(campoTempoPreparo, Priority.ALWAYS);
        HBox linhaEstoque = new HBox(12, campoEstoqueMinimo, campoTempoPreparo);

        Label rotuloFiscal = new Label("Dados fiscais");
        rotuloFiscal.getStyleClass().add("field-label");

        // The combo uses the view model's list of active fiscal profiles directly, so changes to
        // that list show up in the dropdown.
        ComboBox<PerfilFiscal> comboPerfil = new ComboBox<>(vm.getPerfisFiscaisAtivos());
        comboPerfil.setConverter(new StringConverter<>() {
            @Override public String toString(PerfilFiscal p) { return p == null ? "" : p.nome; }
            @Override public PerfilFiscal fromString(String s) { return null; }
        });
        comboPerfil.setMaxWidth(Double.MAX_VALUE);
        // Sends the selected profile's id to the view model, or null when the selection is
        // cleared.
        comboPerfil.valueProperty().addListener((obs, antigo, novo) ->
            vm.perfilFiscalIdProperty().set(novo == null ? null : novo.id));
        // The reverse direction: when the view model's profile id changes, for example on loading
        // a product to edit or clearing the form, the combo selection follows.
        vm.perfilFiscalIdProperty().addListener((obs, antigo, novo) -> sincronizarSelecaoPerfil(comboPerfil, novo));
        Campo campoPerfil = new Campo("Perfil fiscal", comboPerfil,
            "Como esse produto é tributado. Bebida gelada que vem pronta do fornecedor costuma ser diferente de prato feito na cozinha — na dúvida, pergunte pro seu contador.");
        HBox.setHgrow(campoPerfil, Priority.ALWAYS);

        ArrayList<Secao> itensSecao = new ArrayList<>();
        // A leading null entry stands for "no section"; the converter shows it as "Nenhuma", and
        // choosing it sets the section id to null.
        itensSecao.add(null);
        itensSecao.addAll(vm.getSecoesAtivas());
        ObservableList<Secao> listaSecao = FXCollections.observableArrayList(itensSecao);
        // Whenever the active sections change, the combo list is rebuilt as the null entry
        // followed by the current sections, so "Nenhuma" stays first.
        vm.getSecoesAtivas().addListener((javafx.collections.ListChangeListener<Object>) c -> {
            ArrayList<Secao> nova = new ArrayList<>();
            nova.add(null);
            nova.addAll(vm.getSecoesAtivas());
            listaSecao.setAll(nova);
        });

        ComboBox<Secao> comboSecao = new ComboBox<>(listaSecao);
        comboSecao.setConverter(new StringConverter<>() {
            @Override public String toString(Secao s) { return s == null ? "Nenhuma" : s.codigo + " — " + s.descricao; }
            @Override public Secao fromString(String s) { return null; }
        });
        comboSecao.setMaxWidth(Double.MAX_VALUE);
        // The first entry, "Nenhuma", is selected before the value listener is added, so this
        // initial selection does not write a null section id into the view model.
        comboSecao.getSelectionModel().selectFirst();
        comboSecao.valueProperty().addListener((obs, antigo, novo) ->
            vm.secaoIdProperty().set(novo == null ? null : novo.id));
        // The other way too: editing shows the product's section, and a cleared form shows
        // "Nenhuma" again instead of the last product's section.
        vm.secaoIdProperty().addListener((obs, antigo, novo) -> {
            // Builds the list of ids in combo order, with null for the "Nenhuma" entry, and finds
            // the new id in it. A null id finds index 0 and selects "Nenhuma"; an id not in the
            // list leaves the selection as it was.
            int indice = listaSecao.stream().map(s -> s == null ? null : s.id).toList().indexOf(novo);
            if (indice >= 0) {
                comboSecao.getSelectionModel().select(indice);
            }
        });

        Campo campoSecao = Campo.comDicaCompacta("Seção", comboSecao,
            "Categoria do produto — usada pra isentar categorias inteiras de desconto.");
        campoSecao.setPrefWidth(170);
        campoSecao.setMinWidth(170);
        HBox.setHgrow(campoSecao, Priority.NEVER);

        TextField ncm = new TextField();
        ncm.setPromptText("obrigatório — 0000.00.00");
        // Binds the field to the view model's NCM and installs the live mask that keeps the text
        // in the 0000.00.00 form.
        aplicarMascaraNcm(ncm, vm);
        Campo campoNcm = Campo.comDicaCompacta("NCM", ncm,
            "Obrigatório pra emitir nota fiscal. É o código do produto pra Receita — pergunte pro fornecedor ou contador se não souber qual é.");
        campoNcm.setPrefWidth(160);
        campoNcm.setMinWidth(160);
        HBox.setHgrow(campoNcm, Priority.NEVER);

        TextField cest = new TextField();
        cest.setPromptText("0000000");
        cest.textProperty().bindBidirectional(vm.cestProperty());
        Campo campoCest = Campo.comDicaCompacta("CEST", cest,
            "Só aparece pra produtos que precisam — o perfil fiscal escolhido acima já avisa quando é o caso.");
        campoCest.setPrefWidth(140);
        campoCest.setMinWidth(140);
        HBox.setHgrow(campoCest, Priority.NEVER);
        // CEST is hidden and takes no space unless the view model says this product needs it.
        campoCest.visibleProperty().bind(vm.cestVisivelProperty());
        campoCest.managedProperty().bind(campoCest.visibleProperty());

        TextField icmsf = Componentes.campoDinheiro("0,00");
        icmsf.textProperty().bindBidirectional(vm.icmsfProperty());
        Campo campoIcmsf = Campo.comDicaCompacta("ICMSF (%)", icmsf,
            "O imposto aproximado que aparece no rodapé do cupom (\"Valor aproximado dos tributos\"). Não é o imposto que a nota cobra de verdade — é só informativo pro cliente.");
        campoIcmsf.setPrefWidth(120);
        campoIcmsf.setMinWidth(120);
        HBox.setHgrow(campoIcmsf, Priority.NEVER);

        HBox linha4 = new HBox(12, campoPerfil, campoSecao, campoNcm, campoCest, campoIcmsf);

        Label avisoNcm = new Label();
        avisoNcm.setWrapText(true);
        avisoNcm.textProperty().bind(vm.avisoNcmProperty());
        avisoNcm.getStyleClass().add("hint");
        // Same style swap as the barcode notice: the neutral or danger class, never both.
        vm.avisoNcmAlertaProperty().addListener((obs, antigo, alerta) -> {
            avisoNcm.getStyleClass().removeAll("hint", "hint-danger");
            avisoNcm.getStyleClass().add(alerta ? "hint-danger" : "hint");
        });
        avisoNcm.visibleProperty().bind(vm.avisoNcmProperty().isNotEmpty());
        avisoNcm.managedProperty().bind(avisoNcm.visibleProperty());
        HBox.setHgrow(avisoNcm, Priority.ALWAYS);
        avisoNcm.setMaxWidth(Double.MAX_VALUE);

        Botao pesquisarNcm = new Botao("Pesquisar NCM…", "search", Botao.Variante.SECUNDARIA, Botao.Tamanho.PEQUENO);
        // The search dialog returns an optional choice. When one is made, its formatted code is
        // written to the view model's NCM property, and the binding and mask carry it into the
        // field.
        pesquisarNcm.setOnAction(e -> PesquisarNcmDialog.mostrar(vm.consultaNcm())
            .ifPresent(escolhido -> vm.ncmProperty().set(escolhido.codigoFormatado())));

        HBox linhaNcm = new HBox(10, pesquisarNcm, avisoNcm);
        linhaNcm.setAlignment(Pos.CENTER_LEFT);

        Label erro = new Label();
        erro.getStyleClass().add("hint-danger");
        erro.textProperty().bind(vm.erroProperty());
        erro.visibleProperty().bind(vm.erroProperty().isNotEmpty());
        erro.managedProperty().bind(erro.visibleProperty());
        erro.setWrapText(true);

        Botao salvar = new Botao("Cadastrar produto", "plus", Botao.Variante.PRIMARIA);
        // Disabled while a save is running, so a second click cannot send the same product twice.
        salvar.disableProperty().bind(vm.salvandoProperty());
        salvar.setOnAction(e -> vm.salvar());
        // The button text follows the view model's binding. The explicit call below sets the first
        // text, since the listener only fires on later changes.
        vm.textoBotaoSalvarBinding().addListener((obs, antigo, novo) ->
            Componentes.definirTextoBotao(salvar, novo));
        Componentes.definirTextoBotao(salvar, vm.textoBotaoSalvarBinding().get());

        Botao novo = new Botao("Novo produto", "x", Botao.Variante.FANTASMA);
        // Shown only while editing; it leaves edit mode so the form goes back to creating a new
        // product.
        novo.setOnAction(e -> vm.sairModoEdicao());
        novo.visibleProperty().bind(vm.estaEditandoBinding());
        novo.managedProperty().bind(novo.visibleProperty());

        HBox acoes = new HBox(8, salvar, novo);

        card.corpo.getChildren().addAll(
            linha1,
            linhaAvisoBarras,
            campoDescricao,
            linha2,
            linha3,
            fracionado,
            linhaEstoque,
            new ReguaTracejada(),
            rotuloFiscal,
            linha4,
            linhaNcm,
            erro,
            acoes
        );

        // The card title follows the view model's title binding on every change; before the first
        // change it keeps the title given at construction.
        vm.tituloFormBinding().addListener((obs, antigo, titulo) -> card.definirTitulo(titulo));
        return card;
    }

    private void sincronizarSelecaoPerfil(ComboBox<PerfilFiscal> combo, UUID id) {
        // A null id clears the selection, so a reset form shows no profile.
        if (id == null) {
            combo.getSelectionModel().clearSelection();
            return;
        }
        // Selects the profile whose id matches. When no active profile has that id, the loop finds
        // nothing and the previous selection stays.
        for (PerfilFiscal p : combo.getItems()) {
            if (p.id.equals(id)) {
                combo.getSelectionModel().select(p);
                return;
            }
        }
    }

    private void aplicarMascaraNcm(TextField campo, ProdutosViewModel vm) {
        // The binding is set before the mask listener, so text coming from the view model also
        // passes through the mask.
        campo.textProperty().bindBidirectional(vm.ncmProperty());
        campo.textProperty().addListener((obs, antigo, novo) -> {
            // Keeps only digits, at most eight, and regroups them as 4, 2 and 2. For example,
            // "12345678" becomes "1234.56.78", "123456" becomes "1234.56", "12a3" becomes "123",
            // and ten digits lose the last two.
            String digitos = novo.replaceAll("\\D", "");
            if (digitos.length() > 8) {
                digitos = digitos.substring(0, 8);
            }
            StringBuilder partes = new StringBuilder(digitos.length() > 4 ? digitos.substring(0, 4) : digitos);
            if (digitos.length() > 4) {
                partes.append(".").append(digitos, 4, Math.min(6, digitos.length()));
            }
            if (digitos.length() > 6) {
                partes.append(".").append(digitos, 6, digitos.length());
            }
            String formatado = partes.toString();
            // Writes back only when the text differs. Calling setText fires this listener again,
            // but the second pass finds the text already formatted and stops, so there is no loop.
            if (!formatado.equals(novo)) {
                campo.setText(formatado);
                // The caret is moved to the end because replacing the text would otherwise leave
                // it where it was, before the dots that were inserted.
                campo.positionCaret(formatado.length());
            }
        });
    }

    private Card construirCardConsulta(ProdutosViewModel vm) {
        Card card = new Card(
            "Consultar por código",
            "Confirme preço e descrição antes de lançar no caixa."
        );

        TextField busca = new TextField();
        busca.setPromptText("ex.: 1041");
        // The lookup code has its own property, separate from the form's code, so searching does
        // not disturb a product being typed in.
        busca.textProperty().bindBidirectional(vm.codigoBuscaProperty());

        Campo campoBusca = new Campo("Código", busca);
        HBox.setHgrow(campoBusca, Priority.ALWAYS);

        Botao buscar = new Botao("Buscar", "search", Botao.Variante.SECUNDARIA);
        buscar.disableProperty().bind(vm.consultandoProperty());
        buscar.setOnAction(e -> vm.consultar());
        // Enter in the field and the Buscar button trigger the same lookup; the button is disabled
        // while a lookup is running.
        busca.setOnAction(e -> vm.consultar());

        HBox linhaBusca = new HBox(8, campoBusca, buscar);
        linhaBusca.setAlignment(Pos.BOTTOM_LEFT);

        Label erroConsulta = new Label();
        erroConsulta.getStyleClass().add("hint-danger");
        erroConsulta.textProperty().bind(vm.erroConsultaProperty());
        erroConsulta.visibleProperty().bind(vm.erroConsultaProperty().isNotEmpty());
        erroConsulta.managedProperty().bind(erroConsulta.visibleProperty());
        erroConsulta.setWrapText(true);

        Card resultado = Card.plano(14);
        // The result block appears, and takes space, only when the view model reports a result to
        // show.
        resultado.visibleProperty().bind(vm.resultadoVisivelProperty());
        resultado.managedProperty().bind(resultado.visibleProperty());

        Label descricao = new Label();
        descricao.getStyleClass().add("section-title");
        descricao.textProperty().bind(vm.resultadoDescricaoProperty());
        descricao.setWrapText(true);

        Region espaco = new Region();
        HBox.setHgrow(espaco, Priority.ALWAYS);

        Chip chip = new Chip();
        Chip chipNcm = new Chip("NCM pendente", "warning");
        chipNcm.visibleProperty().bind(vm.resultadoNcmPendenteProperty());
        chipNcm.managedProperty().bind(chipNcm.visibleProperty());
        chipNcm.setTooltip(new Tooltip(
            "Cadastrado antes do NCM virar obrigatório. Edite o produto e preencha — sem isso a nota fiscal não sai pra esse item."));

        HBox topo = new HBox(8, descricao, espaco, chip, chipNcm);

        // The chip needs both its text and its tone, so a change to either property reapplies both
        // together.
        Runnable atualizarChip = () -> chip.definir(vm.resultadoChipTextoProperty().get(),
            vm.resultadoChipTomProperty().get());
        vm.resultadoChipTextoProperty().addListener((obs, antigo, novo) -> atualizarChip.run());
        vm.resultadoChipTomProperty().addListener((obs, antigo, novo) -> atualizarChip.run());

        LinhaLedger linhaCodigo = new LinhaLedger("Código", "—");
        // The ledger rows start with a dash and change only when their property changes, through
        // these listeners.
        vm.resultadoCodigoProperty().addListener((obs, antigo, novo) -> linhaCodigo.definir(novo, ""));

        LinhaLedger linhaPreco = new LinhaLedger("Preço de venda", "—");
        vm.resultadoPrecoProperty().addListener((obs, antigo, novo) -> linhaPreco.definir(novo, ""));

        LinhaLedger linhaEstoqueMinimo = new LinhaLedger("Estoque mínimo", "—");
        vm.resultadoEstoqueMinimoProperty().addListener((obs, antigo, novo) -> linhaEstoqueMinimo.definir(novo, ""));

        LinhaLedger linhaPerfil = new LinhaLedger("Perfil fiscal", "—");
        vm.resultadoPerfilFiscalProperty().addListener((obs, antigo, novo) -> linhaPerfil.definir(novo, ""));

        LinhaLedger linhaId = new LinhaLedger("Identificador", "—");
        vm.resultadoIdProperty().addListener((obs, antigo, novo) -> linhaId.definir(novo, ""));

        resultado.corpo.getChildren().addAll(topo, linhaCodigo, linhaPreco, linhaEstoqueMinimo, linhaPerfil, linhaId);

        Botao editar = new Botao("Editar", Botao.Variante.SECUNDARIA);
        editar.disableProperty().bind(vm.podeEditarResultadoProperty().not());
        editar.setOnAction(e -> vm.editarConsultado());

        Botao inativar = new Botao("Inativar", "trash", Botao.Variante.PERIGO);
        inativar.disableProperty().bind(vm.podeInativarResultadoProperty().not());
        inativar.setOnAction(e -> {
            // The looked-up product is read when the button is clicked. It is captured so the
            // confirmation and the closing notice name that product.
            Produto p = vm.getProdutoConsultado();
            if (p == null) return;
            if (Dialogos.confirmar("Inativar produto",
                    "“" + p.descricao + "” deixará de aparecer como opção ativa no PDV. O histórico é preservado.",
                    "Inativar")) {
                // The Runnable given to the view model shows the success notice with the product's
                // description and a hint to use Reativar.
                vm.inativarConsultado(
                    () -> Dialogos.avisar(p.descricao
                        + " inativado. Para voltar a vender, use o botão Reativar.")
                );
            }
        });

        Botao reativar = new Botao("Reativar", "check", Botao.Variante.SECUNDARIA);
        // Reativar in this card is shown only when the view model allows reactivating the result,
        // and takes no space otherwise.
        reativar.visibleProperty().bind(vm.podeReativarResultadoProperty());
        reativar.managedProperty().bind(reativar.visibleProperty());
        reativar.setOnAction(e -> vm.reativarConsultado());

        HBox acoes = new HBox(8, editar, inativar, reativar);

        Label avisoPermissao = new Label("Inativar e reativar produto exigem papel GERENTE ou ADMIN.");
        avisoPermissao.getStyleClass().add("hint");
        // The permission hint is shown, and takes layout space, only for users who cannot manage
        // products. It is decided once, when the card is built.
        avisoPermissao.setVisible(!vm.isPodeGerenciar());
        avisoPermissao.setManaged(!vm.isPodeGerenciar());

        card.corpo.getChildren().addAll(linhaBusca, erroConsulta, resultado, acoes, avisoPermissao);
        return card;
    }
}
