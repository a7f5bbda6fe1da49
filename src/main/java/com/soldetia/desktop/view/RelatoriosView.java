/*
 * Builds a reports screen in which a segmented strip swaps one of six report views into a single
 * content pane. Each view is wired to the matching sub-model of the view model: its date pickers,
 * stat cards and table read and write that sub-model's properties and lists. trocarAba is the
 * single entry point that builds a view and decides whether to fire its first consulta, using the
 * carregadas flags as shared state. Every table panel gets an export button that sends its rows
 * through exportarCsv, which uses celulaCsv and arquivoSlug. The static formatters at the end are
 * used by both the table cells and the CSV rows, so a file shows the same text as the screen.
 */
package com.soldetia.desktop.view;

import com.soldetia.desktop.model.ClienteFiado;
import com.soldetia.desktop.model.CmvProduto;
import com.soldetia.desktop.model.FechamentoCaixaItem;
import com.soldetia.desktop.model.SaldoEstoqueItem;
import com.soldetia.desktop.view.ui.Banner;
import com.soldetia.desktop.view.ui.Botao;
import com.soldetia.desktop.view.ui.CabecalhoPagina;
import com.soldetia.desktop.view.ui.Card;
import com.soldetia.desktop.view.ui.Dialogos;
import com.soldetia.desktop.view.ui.Formatacao;
import com.soldetia.desktop.view.ui.PainelTabela;
import com.soldetia.desktop.view.ui.StatCard;
import com.soldetia.desktop.viewmodel.RelatoriosViewModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Supplier;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.StringProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

/**
 * Reports module — six switchable tabs reached through a segmented control:
 *
 * <ul>
 *   <li>Vendas por período — totals, received orders, average ticket and
 *       receipts grouped by payment method.</li>
 *   <li>Fechamento de caixa — closed shifts in the period with their total
 *       and sangria.</li>
 *   <li>Produtos mais vendidos — product ranking for the selected period.</li>
 *   <li>Saldo de estoque — every product with a balance, with negatives
 *       flagged; no period, but a manual refresh.</li>
 *   <li>Clientes com fiado — customers with an outstanding balance.</li>
 *   <li>CMV — cost of the goods sold at the product's CURRENT purchase cost;
 *       see the Banner warning in {@link #construirAbaCmv()}.</li>
 * </ul>
 *
 * <p>Each tab is built when its segment is picked, and its initial consulta
 * runs only the first time that tab is opened.</p>
 */
public final class RelatoriosView extends VBox {

    /** One label per segment, in the order they appear. */
    private static final String[] TITULOS = {
        "Vendas por período", "Fechamento de caixa", "Produtos mais vendidos",
        "Saldo de estoque", "Clientes com fiado", "CMV"};

    /**
     * Source of all report data and state; each aba sub-model keeps its period, loading flag,
     * error text and result lists, so these survive when a tab's nodes are rebuilt.
     */
    private final RelatoriosViewModel vm;
    /**
     * Holds exactly one tab's node tree at a time, because trocarAba replaces its children with
     * setAll rather than adding to them.
     */
    private final StackPane conteudo = new StackPane();
    /** Tracks which tabs have already triggered their initial consulta. */
    private final boolean[] carregadas = new boolean[TITULOS.length];

    /**
     * The constructor calls instance methods and registers lambdas that capture this before
     * construction finishes, which is what the this-escape lint flags.
     */
    @SuppressWarnings("this-escape")
    public RelatoriosView(RelatoriosViewModel vm) {
        this.vm = vm;
        // Children are added in display order: header, then the segment strip, then the content
        // pane that takes all remaining height.
        setSpacing(16);

        getChildren().add(new CabecalhoPagina("Relatórios",
            "Vendas, caixa, estoque e fiado — com exportação para planilha."));

        getChildren().add(construirSegmentado());

        VBox.setVgrow(conteudo, Priority.ALWAYS);
        getChildren().add(conteudo);

        // Shows the first tab and fires its initial consulta, matching the segment that
        // construirSegmentado pre-selects with i == 0.
        trocarAba(0);
    }

    // ── Segmented tab strip ──────────────────────────────────────────────────

    private Node construirSegmentado() {
        var trilho = new HBox(2);
        trilho.getStyleClass().add("segmentado");
        // Putting every segment in one group makes selecting a segment deselect the previous one.
        var grupo = new ToggleGroup();

        // Segment index i equals the TITULOS index and the case numbers used in trocarAba, so
        // reordering TITULOS requires reordering both switches there.
        for (int i = 0; i < TITULOS.length; i++) {
            var botao = new ToggleButton(TITULOS[i]);
            botao.getStyleClass().add("segmento");
            botao.setToggleGroup(grupo);
            botao.setCursor(Cursor.HAND);
            botao.setSelected(i == 0);
            // The loop variable changes, so the lambda needs this effectively final copy; without
            // it every button would need to capture i, which the language forbids.
            final int indice = i;
            // Each click, including a click on the already-selected segment, rebuilds that tab's
            // nodes from scratch through trocarAba.
            botao.setOnAction(e -> trocarAba(indice));
            trilho.getChildren().add(botao);
        }
        return trilho;
    }

    private void trocarAba(int indice) {
        // Builds a fresh node tree on every call; only data held in the view model carries over
        // between visits.
        Node view = switch (indice) {
            case 0 -> construirAbaVendasPeriodo();
            case 1 -> construirAbaFechamentoCaixa();
            case 2 -> construirAbaProdutosMaisVendidos();
            case 3 -> construirAbaSaldoEstoque();
            case 4 -> construirAbaClientesFiado();
            case 5 -> construirAbaCmv();
            // Unreachable from the segment strip, which only produces indices 0 to 5; it guards
            // against a new TITULOS entry added without a matching builder.
            default -> throw new IllegalStateException("aba desconhecida: " + indice);
        };
        conteudo.getChildren().setAll(view);
        // First time this aba is opened, fire the initial consulta — later
        // visits keep whatever was last fetched (a manual "Consultar" press
        // always refetches regardless).
        if (!carregadas[indice]) {
            // The flag is set before the consulta starts, so a second visit during a slow first
            // load does not start another load.
            carregadas[indice] = true;
            switch (indice) {
                case 0 -> vm.vendasPeriodo.consultar();
                case 1 -> vm.fechamentoCaixa.consultar();
                case 2 -> vm.produtosMaisVendidos.consultar();
                case 3 -> vm.saldoEstoque.consultar();
                case 4 -> vm.clientesFiado.consultar();
                case 5 -> vm.cmv.consultar();
                default -> { }
            }
        }
    }

    // ── Shared ingredients (period bar, error banner, stat strip) ────────────

    private Node construirBarraPeriodo(RelatoriosViewModel.Periodo periodo,
                                       BooleanProperty carregando,
                                       Runnable aoConsultar) {
        // Shared by the period-based tabs: date range pickers, quick presets and a Consultar
        // button, all bound to the given periodo and loading flag.
        var barra = Card.plano(0);
        barra.setPadding(new Insets(10, 16, 10, 16));
        var linha = new HBox(16);
        linha.setAlignment(Pos.CENTER_LEFT);

        var rotuloPeriodo = new Label("Período");
        rotuloPeriodo.getStyleClass().add("field-label");

        var inicio = new DatePicker();
        inicio.setPrefWidth(150);
        // Bidirectional binding keeps the picker and the view model in step, so a preset's new
        // dates appear in the pickers and dates chosen earlier reappear when the tab is rebuilt.
        inicio.valueProperty().bindBidirectional(periodo.inicioProperty());

        var ateLabel = new Label("até");
        ateLabel.getStyleClass().add("hint");

        var fim = new DatePicker();
        fim.setPrefWidth(150);
        fim.valueProperty().bindBidirectional(periodo.fimProperty());

        linha.getChildren().addAll(rotuloPeriodo, inicio, ateLabel, fim);

        String[] rotulosPreset = {"Hoje", "7 dias", "30 dias"};
        // Each offset is one less than the day count in its label: "Hoje" passes 0, "7 dias"
        // passes 6, "30 dias" passes 29.
        int[] diasPreset = {0, 6, 29};
        for (int i = 0; i < rotulosPreset.length; i++) {
            // Copied into a local so the lambda below captures a fixed value per button instead of
            // the changing array index.
            int dias = diasPreset[i];
            var atalho = new Botao(rotulosPreset[i], Botao.Variante.FANTASMA, Botao.Tamanho.PEQUENO);
            // A preset both rewrites the period and runs the consulta at once, whereas changing a
            // picker only takes effect on the next Consultar press.
            atalho.setOnAction(e -> {
                periodo.aplicarPreset(dias);
                aoConsultar.run();
            });
            linha.getChildren().add(atalho);
        }

        // The growing empty region pushes the Consultar button to the right edge of the bar.
        var espaco = new Region();
        HBox.setHgrow(espaco, Priority.ALWAYS);
        linha.getChildren().add(espaco);

        var consultar = new Botao("Consultar", "search", Botao.Variante.PRIMARIA, Botao.Tamanho.PEQUENO);
        // Disabled for as long as the loading flag is true, so the button cannot be pressed again
        // while the view model reports a consulta in progress.
        consultar.disableProperty().bind(carregando);
        consultar.setOnAction(e -> aoConsultar.run());
        linha.getChildren().add(consultar);

        barra.corpo.getChildren().add(linha);
        return barra;
    }

    /**
     * Red message line that stays hidden while the error text is empty.
     */
    private Node construirErro(StringProperty erro) {
        var label = new Label();
        label.getStyleClass().add("hint-danger");
        label.textProperty().bind(erro);
        label.visibleProperty().bind(erro.isNotEmpty());
        // Binding managed to visible means a hidden label takes no space and adds no VBox spacing,
        // so the layout has no gap when there is no error.
        label.managedProperty().bind(label.visibleProperty());
        label.setWrapText(true);
        return label;
    }

    /**
     * Lays the stat cards out in a fixed four-column grid of equal-width
     * columns, so a card has the same width whatever the number of cards.
     */
    private Node construirFaixa(StatCard... cartoes) {
        var grade = new GridPane();
        grade.setHgap(16);
        // Four fixed columns of 25% each; the calls here pass one to three cards, so a card's
        // width stays a quarter of the row and the unused columns stay empty.
        for (int i = 0; i < 4; i++) {
            var coluna = new ColumnConstraints();
            coluna.setPercentWidth(25.0);
            grade.getColumnConstraints().add(coluna);
        }
        for (int i = 0; i < cartoes.length; i++) {
            // Card i goes to column i of the single row 0.
            grade.add(cartoes[i], i, 0);
        }
        return grade;
    }

    // ── Aba 1: Vendas por período ────────────────────────────────────────────

    private Node construirAbaVendasPeriodo() {
        var raiz = new VBox(16);
        var aba = vm.vendasPeriodo;

        raiz.getChildren().add(construirBarraPeriodo(aba.periodo,
            aba.carregandoProperty(), aba::consultar));
        raiz.getChildren().add(construirErro(aba.erroProperty()));

        var total = new StatCard("Total de vendas", "—", "cash");
        var comandas = new StatCard("Comandas recebidas", "—", "receipt");
        var ticket = new StatCard("Ticket médio", "—", "chart");
        raiz.getChildren().add(construirFaixa(total, comandas, ticket));
        // The listener only fires on later changes, so the definir call right after it is needed
        // to show the value already held when the tab is rebuilt; the same pair appears for every
        // stat card below.
        aba.totalVendasProperty().addListener((o, a, v) ->
            total.definir(v, "líquido de troco"));
        total.definir(aba.totalVendasProperty().get(), "líquido de troco");
        aba.comandasRecebidasProperty().addListener((o, a, v) ->
            comandas.definir(v));
        comandas.definir(aba.comandasRecebidasProperty().get());
        aba.ticketMedioProperty().addListener((o, a, v) ->
            ticket.definir(v));
        ticket.definir(aba.ticketMedioProperty().get());

        // The table is backed directly by the view model's observable list, so when the sub-model
        // repopulates that list the rows update without touching the view.
        var tabela = new TableView<>(aba.getPorForma());
        // Columns are stretched or shrunk to fill the table width, with prefWidth as the starting
        // size, so there is no horizontal scrollbar.
        tabela.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);

        var colForma = new TableColumn<RelatoriosViewModel.AbaVendasPeriodo.LinhaPagamento, String>("FORMA DE PAGAMENTO");
        // The row exposes plain values, so each cell value is a one-off wrapper around a formatted
        // string; it is recomputed when the row is shown, not when the underlying object changes.
        colForma.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(rotuloForma(d.getValue().forma())));

        var colTotal = new TableColumn<RelatoriosViewModel.AbaVendasPeriodo.LinhaPagamento, String>("TOTAL");
        colTotal.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(Formatacao.moeda(d.getValue().total())));
        colTotal.setPrefWidth(160);

        tabela.getColumns().addAll(colForma, colTotal);

        var painel = new PainelTabela<>("Recebimentos por forma de pagamento", tabela, "Sem dados no período");
        // The supplier is evaluated at click time, so the export holds whatever rows the table
        // shows at that moment, formatted with the same helpers as the cells.
        painel.acao(botaoExportarCsv("Recebimentos por forma de pagamento",
            List.of("Forma de pagamento", "Total"),
            () -> aba.getPorForma().stream()
                .map(l -> List.of(rotuloForma(l.forma()), Formatacao.moeda(l.total())))
                .toList()));
        VBox.setVgrow(painel, Priority.ALWAYS);
        raiz.getChildren().add(painel);

        VBox.setVgrow(raiz, Priority.ALWAYS);
        return raiz;
    }

    // ── Aba 2: Fechamento de caixa ───────────────────────────────────────────

    private Node construirAbaFechamentoCaixa() {
        var raiz = new VBox(16);
        var aba = vm.fechamentoCaixa;

        raiz.getChildren().add(construirBarraPeriodo(aba.periodo,
            aba.carregandoProperty(), aba::consultar));
        raiz.getChildren().add(construirErro(aba.erroProperty()));

        var total = new StatCard("Total no período", "—", "wallet");
        var turnos = new StatCard("Turnos fechados", "—", "clock");
        raiz.getChildren().add(construirFaixa(total, turnos));
        aba.totalPeriodoProperty().addListener((o, a, v) ->
            total.definir(v));
        total.definir(aba.totalPeriodoProperty().get());
        aba.turnosFechadosProperty().addListener((o, a, v) ->
            turnos.definir(v));
        turnos.definir(aba.turnosFechadosProperty().get());

        var tabela = new TableView<>(aba.getFechamentos());
        tabela.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);

        var colTurno = new TableColumn<FechamentoCaixaItem, String>("TURNO");
        // Only the first eight characters of the shift UUID are shown, in both the table and the
        // export, with a dash when the id is null.
        colTurno.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(idCurto(d.getValue().turnoCaixaId)));
        colTurno.setPrefWidth(120);
        // A monospace font keeps the shortened ids aligned in the column.
        colTurno.setStyle("-fx-font-family: 'Consolas', monospace;");

        var colData = new TableColumn<FechamentoCaixaItem, String>("DATA");
        // Timestamps arrive as ISO text and are reformatted; unparseable text is shown as
        // received.
        colData.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(formatarDataHora(d.getValue().criadoEm)));
        colData.setPrefWidth(160);

        var colTotalGeral = new TableColumn<FechamentoCaixaItem, String>("TOTAL GERAL");
        colTotalGeral.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(Formatacao.moeda(d.getValue().totalGeral)));
        colTotalGeral.setPrefWidth(150);

        var colSangria = new TableColumn<FechamentoCaixaItem, String>("SANGRIA");
        colSangria.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(Formatacao.moeda(d.getValue().totalSangria)));
        colSangria.setPrefWidth(140);

        tabela.getColumns().addAll(colTurno, colData, colTotalGeral, colSangria);

        var painel = new PainelTabela<>("Fechamentos de caixa", tabela, "Sem dados no período");
        painel.acao(botaoExportarCsv("Fechamentos de caixa",
            List.of("Turno", "Data", "Total geral", "Sangria"),
            () -> aba.getFechamentos().stream()
                .map(f -> List.of(idCurto(f.turnoCaixaId), formatarDataHora(f.criadoEm),
                    Formatacao.moeda(f.totalGeral), Formatacao.moeda(f.totalSangria)))
                .toList()));
        VBox.setVgrow(painel, Priority.ALWAYS);
        raiz.getChildren().add(painel);

        VBox.setVgrow(raiz, Priority.ALWAYS);
        return raiz;
    }

    // ── Aba 3: Produtos mais vendidos ────────────────────────────────────────

    private Node construirAbaProdutosMaisVendidos() {
        var raiz = new VBox(16);
        var aba = vm.produtosMaisVendidos;

        raiz.getChildren().add(construirBarraPeriodo(aba.periodo,
            aba.carregandoProperty(), aba::consultar));
        raiz.getChildren().add(construirErro(aba.erroProperty()));

        var qtd = new StatCard("Produtos no ranking", "—", "box");
        raiz.getChildren().add(construirFaixa(qtd));
        aba.produtosNoRankingProperty().addListener((o, a, v) ->
            qtd.definir(v));
        qtd.definir(aba.produtosNoRankingProperty().get());

        var tabela = new TableView<>(aba.getRanking());
        tabela.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);

        var colPosicao = new TableColumn<RelatoriosViewModel.AbaProdutosMaisVendidos.LinhaRanking, String>("#");
        // The ranking position comes from the row itself, not from the table index, so sorting the
        // table by clicking a header does not renumber it.
        colPosicao.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(String.valueOf(d.getValue().posicao())));
        colPosicao.setPrefWidth(50);

        var colProduto = new TableColumn<RelatoriosViewModel.AbaProdutosMaisVendidos.LinhaRanking, String>("PRODUTO");
        colProduto.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(d.getValue().produto().descricaoProduto));

        var colQuantidade = new TableColumn<RelatoriosViewModel.AbaProdutosMaisVendidos.LinhaRanking, String>("QUANTIDADE");
        // Quantities go through numero, so a whole amount such as 5.000 appears as 5.
        colQuantidade.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(numero(d.getValue().produto().quantidadeTotal)));
        colQuantidade.setPrefWidth(140);

        var colValor = new TableColumn<RelatoriosViewModel.AbaProdutosMaisVendidos.LinhaRanking, String>("VALOR TOTAL");
        colValor.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(Formatacao.moeda(d.getValue().produto().valorTotal)));
        colValor.setPrefWidth(150);

        tabela.getColumns().addAll(colPosicao, colProduto, colQuantidade, colValor);

        var painel = new PainelTabela<>("Ranking de produtos", tabela, "Sem dados no período");
        painel.acao(botaoExportarCsv("Ranking de produtos",
            List.of("#", "Produto", "Quantidade", "Valor total"),
            () -> aba.getRanking().stream()
                .map(l -> List.of(String.valueOf(l.posicao()), l.produto().descricaoProduto,
                    numero(l.produto().quantidadeTotal), Formatacao.moeda(l.produto().valorTotal)))
                .toList()));
        VBox.setVgrow(painel, Priority.ALWAYS);
        raiz.getChildren().add(painel);

        VBox.setVgrow(raiz, Priority.ALWAYS);
        return raiz;
    }

    // ── Aba 4: Saldo de estoque ──────────────────────────────────────────────

    private Node construirAbaSaldoEstoque() {
        // Unlike the period tabs there is no date bar here; data loads on first open and then only
        // through the refresh button added to the panel.
        var raiz = new VBox(16);
        var aba = vm.saldoEstoque;

        raiz.getChildren().add(construirErro(aba.erroProperty()));

        var produtos = new StatCard("Produtos com saldo", "—", "box");
        var negativos = new StatCard("Saldos negativos", "—", "alert");
        raiz.getChildren().add(construirFaixa(produtos, negativos));
        aba.produtosComSaldoProperty().addListener((o, a, v) ->
            produtos.definir(v));
        produtos.definir(aba.produtosComSaldoProperty().get());
        // The subtitle and the danger style both depend on the flag: with a count of 3 and the
        // flag true the card shows 3, the review hint and the danger style; with the flag false
        // both strings are empty.
        Runnable atualizarNegativos = () -> negativos.definir(
            aba.saldosNegativosProperty().get(),
            aba.temSaldosNegativosProperty().get()
                ? "revise as baixas destes produtos" : "",
            aba.temSaldosNegativosProperty().get() ? "danger" : "");
        // Only the count is observed; the flag is read when the count changes and once right
        // below.
        aba.saldosNegativosProperty().addListener((o, a, v) -> atualizarNegativos.run());
        atualizarNegativos.run();

        var tabela = new TableView<>(aba.getItens());
        tabela.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);

        var colCodigo = new TableColumn<SaldoEstoqueItem, String>("CÓDIGO");
        colCodigo.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(d.getValue().codigoProduto));
        colCodigo.setPrefWidth(150);
        colCodigo.setStyle("-fx-font-family: 'Consolas', monospace;");

        var colProduto = new TableColumn<SaldoEstoqueItem, String>("PRODUTO");
        colProduto.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(d.getValue().descricaoProduto));

        var colQuantidade = new TableColumn<SaldoEstoqueItem, String>("QUANTIDADE");
        colQuantidade.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(numero(d.getValue().quantidade)));
        colQuantidade.setPrefWidth(150);

        tabela.getColumns().addAll(colCodigo, colProduto, colQuantidade);

        var painel = new PainelTabela<>(
            "Posição de estoque", "", tabela,
            "Nenhum saldo registrado",
            "Movimente o estoque para que os saldos apareçam aqui.");
        // This tab's export includes the raw product code, with no reformatting, exactly as the
        // table shows it.
        painel.acao(botaoExportarCsv("Posição de estoque",
            List.of("Código", "Produto", "Quantidade"),
            () -> aba.getItens().stream()
                .map(i -> List.of(i.codigoProduto, i.descricaoProduto, numero(i.quantidade)))
                .toList()));
        // Added after the export button, so the panel receives its actions in the order export,
        // then refresh.
        var consultar = new Botao("Consultar", "refresh", Botao.Variante.FANTASMA, Botao.Tamanho.PEQUENO);
        // Unlike the period bar's button, this one is not bound to the loading flag.
        consultar.setOnAction(e -> aba.consultar());
        painel.acao(consultar);
        VBox.setVgrow(painel, Priority.ALWAYS);
        raiz.getChildren().add(painel);

        VBox.setVgrow(raiz, Priority.ALWAYS);
        return raiz;
    }

    // ── Aba 5: Clientes com fiado ────────────────────────────────────────────

    private Node construirAbaClientesFiado() {
        var raiz = new VBox(16);
        var aba = vm.clientesFiado;

        raiz.getChildren().add(construirErro(aba.erroProperty()));

        var total = new StatCard("Fiado em aberto", "—", "users");
        var devedores = new StatCard("Clientes devedores", "—", "user");
        raiz.getChildren().add(construirFaixa(total, devedores));
        aba.fiadoEmAbertoProperty().addListener((o, a, v) ->
            total.definir(v));
        total.definir(aba.fiadoEmAbertoProperty().get());
        aba.clientesDevedoresProperty().addListener((o, a, v) ->
            devedores.definir(v));
        devedores.definir(aba.clientesDevedoresProperty().get());

        var tabela = new TableView<>(aba.getClientes());
        tabela.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);

        var colCodigo = new TableColumn<ClienteFiado, String>("CÓDIGO");
        // The numeric customer code is turned into text so it can share the String column type
        // used by every column here.
        colCodigo.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(String.valueOf(d.getValue().codigo)));
        colCodigo.setPrefWidth(110);

        var colCliente = new TableColumn<ClienteFiado, String>("CLIENTE");
        colCliente.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(d.getValue().nome));

        var colUtilizado = new TableColumn<ClienteFiado, String>("UTILIZADO");
        colUtilizado.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(Formatacao.moeda(d.getValue().saldoUtilizado)));
        colUtilizado.setPrefWidth(160);

        var colDisponivel = new TableColumn<ClienteFiado, String>("DISPONÍVEL");
        colDisponivel.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(Formatacao.moeda(d.getValue().saldoDisponivel)));
        colDisponivel.setPrefWidth(160);

        tabela.getColumns().addAll(colCodigo, colCliente, colUtilizado, colDisponivel);

        var painel = new PainelTabela<>(
            "Clientes com saldo devedor", "", tabela,
            "Nenhum fiado em aberto",
            "Todos os clientes estão com a conta zerada.");
        painel.acao(botaoExportarCsv("Clientes com saldo devedor",
            List.of("Código", "Cliente", "Utilizado", "Disponível"),
            () -> aba.getClientes().stream()
                .map(c -> List.of(String.valueOf(c.codigo), c.nome,
                    Formatacao.moeda(c.saldoUtilizado), Formatacao.moeda(c.saldoDisponivel)))
                .toList()));
        // Refetches the customer list on demand, since this tab has no period bar and its first
        // consulta only runs on the first visit.
        var consultar = new Botao("Consultar", "refresh", Botao.Variante.FANTASMA, Botao.Tamanho.PEQUENO);
        consultar.setOnAction(e -> aba.consultar());
        painel.acao(consultar);
        VBox.setVgrow(painel, Priority.ALWAYS);
        raiz.getChildren().add(painel);

        VBox.setVgrow(raiz, Priority.ALWAYS);
        return raiz;
    }

    // ── Aba 6: CMV ───────────────────────────────────────────────────────────

    private Node construirAbaCmv() {
        var raiz = new VBox(16);
        var aba = vm.cmv;

        raiz.getChildren().add(construirBarraPeriodo(aba.periodo,
            aba.carregandoProperty(), aba::consultar));
        raiz.getChildren().add(construirErro(aba.erroProperty()));

        // There is no cost history per sale, so this whole aba is an
        // approximation, not the real historical CMV.
        var aviso = new Banner(
                "O custo usado é o custo de compra ATUAL de cada produto "
                        + "(não há histórico de custo por venda neste sistema) "
                        + "— se o custo mudou depois de uma venda do período, "
                        + "o CMV vira uma aproximação, não o valor exato "
                        + "daquela venda.",
                "info");
        raiz.getChildren().add(aviso);

        var custoTotal = new StatCard("Custo total (CMV)", "—", "wallet");
        var valorVendido = new StatCard("Valor vendido", "—", "cash");
        var margem = new StatCard("Margem bruta", "—", "chart");
        raiz.getChildren().add(construirFaixa(custoTotal, valorVendido, margem));
        aba.custoTotalProperty().addListener((o, a, v) -> custoTotal.definir(v));
        custoTotal.definir(aba.custoTotalProperty().get());
        aba.valorVendidoProperty().addListener((o, a, v) -> valorVendido.definir(v));
        valorVendido.definir(aba.valorVendidoProperty().get());
        // The subtitle depends on both margin properties, so it is rebuilt when either changes; a
        // percentage of "—" yields an empty subtitle, while a value such as "40%" yields "40%
        // sobre o valor vendido".
        Runnable atualizarMargem = () -> margem.definir(
                aba.margemBrutaProperty().get(),
                aba.margemBrutaPercentualProperty().get().equals("—")
                        ? "" : aba.margemBrutaPercentualProperty().get() + " sobre o valor vendido");
        aba.margemBrutaProperty().addListener((o, a, v) -> atualizarMargem.run());
        aba.margemBrutaPercentualProperty().addListener((o, a, v) -> atualizarMargem.run());
        atualizarMargem.run();

        var tabela = new TableView<>(aba.getItens());
        tabela.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);

        var colProduto = new TableColumn<CmvProduto, String>("PRODUTO");
        colProduto.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(d.getValue().descricaoProduto));

        var colQuantidade = new TableColumn<CmvProduto, String>("QUANTIDADE");
        // Quantity sold uses numero like the other tabs, so fractional quantities keep only their
        // significant decimals.
        colQuantidade.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(numero(d.getValue().quantidadeVendida)));
        colQuantidade.setPrefWidth(130);

        var colCustoUnit = new TableColumn<CmvProduto, String>("CUSTO UNIT.");
        // Unit cost shown is the product's current cost, per the banner above, not the cost at the
        // time of each sale.
        colCustoUnit.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(Formatacao.moeda(d.getValue().custoUnitarioAtual)));
        colCustoUnit.setPrefWidth(130);

        var colCustoTotal = new TableColumn<CmvProduto, String>("CUSTO TOTAL");
        colCustoTotal.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(Formatacao.moeda(d.getValue().custoTotal)));
        colCustoTotal.setPrefWidth(140);

        var colValorVendido = new TableColumn<CmvProduto, String>("VALOR VENDIDO");
        colValorVendido.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(Formatacao.moeda(d.getValue().valorVendido)));
        colValorVendido.setPrefWidth(150);

        tabela.getColumns().addAll(colProduto, colQuantidade, colCustoUnit, colCustoTotal, colValorVendido);

        var painel = new PainelTabela<>("CMV por produto", tabela, "Sem dados no período");
        painel.acao(botaoExportarCsv("CMV por produto",
            List.of("Produto", "Quantidade", "Custo unit.", "Custo total", "Valor vendido"),
            () -> aba.getItens().stream()
                .map(i -> List.of(i.descricaoProduto, numero(i.quantidadeVendida),
                    Formatacao.moeda(i.custoUnitarioAtual), Formatacao.moeda(i.custoTotal),
                    Formatacao.moeda(i.valorVendido)))
                .toList()));
        VBox.setVgrow(painel, Priority.ALWAYS);
        raiz.getChildren().add(painel);

        VBox.setVgrow(raiz, Priority.ALWAYS);
        return raiz;
    }

    // ── Export CSV (all six tabs) ────────────────────────────────────────────

    private Botao botaoExportarCsv(String tituloPainel, List<String> cabecalho,
                                   Supplier<List<List<String>>> linhas) {
        // Export button shared by all six panels; the header is fixed at build time while the rows
        // come from the supplier.
        var botao = new Botao("Exportar CSV", "download", Botao.Variante.FANTASMA, Botao.Tamanho.PEQUENO);
        // linhas.get() runs at each click, so pressing the button after a new consulta exports the
        // new results.
        botao.setOnAction(e -> exportarCsv(tituloPainel, cabecalho, linhas.get()));
        return botao;
    }

    private void exportarCsv(String tituloPainel, List<String> cabecalho, List<List<String>> linhas) {
        // With no rows the user only gets a warning and no file dialog opens, so an empty file is
        // never written.
        if (linhas.isEmpty()) {
            Dialogos.avisar("Nada para exportar", "Consulte o relatório antes de exportar.");
            return;
        }

        var escolhedor = new FileChooser();
        escolhedor.setTitle("Exportar relatório");
        // Suggested name is the slug of the panel title, a hyphen, the current local time as
        // yyyyMMdd-HHmm, and .csv, so exports made in different minutes get different names.
        String sugestao = arquivoSlug(tituloPainel) + "-"
            + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmm")) + ".csv";
        escolhedor.setInitialFileName(sugestao);
        escolhedor.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV", "*.csv"));
        // The dialog is owned by this view's window when the view is in a scene, otherwise it
        // opens unowned; a null result means the user cancelled, and nothing is written.
        File arquivo = escolhedor.showSaveDialog(getScene() != null ? getScene().getWindow() : null);
        if (arquivo == null) return;

        // Try-with-resources closes the writer, flushing its buffer, before the success message is
        // shown; a failure on write or close lands in the catch.
        try (var escritor = new OutputStreamWriter(new FileOutputStream(arquivo), StandardCharsets.UTF_8)) {
            // UTF-8 byte order mark, then semicolon-separated rows with
            // CRLF line endings.
            escritor.write('\uFEFF');
            // Header cells go through the same quoting as the data rows.
            escritor.write(String.join(";", cabecalho.stream().map(RelatoriosView::celulaCsv).toList()));
            escritor.write("\r\n");
            for (var linha : linhas) {
                escritor.write(String.join(";", linha.stream().map(RelatoriosView::celulaCsv).toList()));
                escritor.write("\r\n");
            }
        } catch (IOException e) {
            // Returning here keeps the success message from appearing after a failed write.
            Dialogos.erro("Exportação não concluída", e.getMessage());
            return;
        }
        // Shows the full path that was written so the user can find the file.
        Dialogos.avisar("Relatório exportado", arquivo.getAbsolutePath());
    }

    /** Quote a cell only when it contains the separator, a quote, or a line break. */
    private static String celulaCsv(String valor) {
        if (valor == null) return "";
        // Example: Coca "lata"; 2L becomes "Coca ""lata""; 2L", with inner quotes doubled and the
        // whole cell wrapped in quotes; a null cell becomes an empty field.
        if (valor.contains(";") || valor.contains("\"") || valor.contains("\n")) {
            return "\"" + valor.replace("\"", "\"\"") + "\"";
        }
        return valor;
    }

    /**
     * A filesystem-safe lowercase slug from a title ("Fechamentos de
     * caixa" -> {@code fechamentos-de-caixa}), falling back to
     * {@code relatorio} when nothing is left.
     */
    private static String arquivoSlug(String texto) {
        // NFKD splits accented letters into a base letter plus combining marks, and removing \p{M}
        // drops the marks, so "Posição" becomes "Posicao".
        String semAcento = Normalizer.normalize(texto, Normalizer.Form.NFKD)
                .replaceAll("\\p{M}", "");
        // After lowercasing, each run of characters outside a-z and 0-9 becomes a single hyphen
        // and hyphens at either end are trimmed: "CMV por produto" gives cmv-por-produto.
        String limpo = semAcento.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", "-")
                .replaceAll("^-+|-+$", "");
        return limpo.isEmpty() ? "relatorio" : limpo;
    }

    // ── Formatters ────────────────────────────────────────────────────────────

    private static String rotuloForma(String forma) {
        // Maps the payment-method codes to display labels; any code not listed is shown unchanged,
        // and a null forma throws NullPointerException from the string switch.
        return switch (forma) {
            case "DINHEIRO" -> "Dinheiro";
            case "CARTAO_CREDITO" -> "Cartão crédito";
            case "CARTAO_DEBITO" -> "Cartão débito";
            case "PIX" -> "PIX";
            case "CHEQUE" -> "Cheque";
            case "FIADO" -> "Fiado";
            default -> forma;
        };
    }

    /** Trailing zeros stripped, so whole quantities display without decimals. */
    private static String numero(BigDecimal valor) {
        // toPlainString avoids the exponent form that stripping can produce: 100 strips to 1E+2
        // but prints as 100, while 2.500 prints as 2.5.
        return valor.stripTrailingZeros().toPlainString();
    }

    private static String idCurto(UUID id) {
        // The first eight characters of the canonical UUID text are its first hex group, before
        // the first hyphen.
        return id == null ? "—" : id.toString().substring(0, 8);
    }

    /**
     * Day/month/year with 24-hour time, used for the shift timestamps.
     */
    private static final DateTimeFormatter FORMATO_DATA_HORA =
        DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");

    private static String formatarDataHora(String iso) {
        if (iso == null || iso.isBlank()) return "—";
        try {
            // OffsetDateTime.parse requires an offset or Z in the text; the time is formatted as
            // it appears in that offset, with no zone conversion.
            return OffsetDateTime.parse(iso).format(FORMATO_DATA_HORA);
        } catch (Exception e) {
            // Any text that fails to parse is shown as received instead of breaking the cell or
            // the export row.
            return iso;
        }
    }
}
