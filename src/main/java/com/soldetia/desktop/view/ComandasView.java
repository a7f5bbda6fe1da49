/*
 * Builds the JavaFX screen for open comandas as a VBox whose every section reads from, and reports
 * back to, a single ComandasViewModel. The sections are a header with a refresh button, a KPI
 * strip, a row with the open-comandas list and the comanda detail, a notice for counter-only
 * stores, and a row with the physical comanda map and the configuration form. Each construir
 * method creates its controls and binds them to vm properties or lists. It then registers a
 * Runnable as a listener and also runs it once, so the initial state already matches the vm. User
 * actions such as selecting, filtering, paging, exporting, printing and saving go to vm methods,
 * and the vm's summary, rows, selected id, detail and map cells flow back into the controls.
 * Layout depends on width: the KPIs use 4 or 2 columns around 1200px, the two card rows split or
 * stack around 1400px, and the map uses 25 or 15 columns.
 */
package com.soldetia.desktop.view;

import com.soldetia.desktop.model.Comanda;
import com.soldetia.desktop.model.ComandaOperacaoLinha;
import com.soldetia.desktop.model.ComandaOperacaoResumo;
import com.soldetia.desktop.model.PedidoItem;
import com.soldetia.desktop.view.ui.Banner;
import com.soldetia.desktop.view.ui.Botao;
import com.soldetia.desktop.view.ui.BotaoIcone;
import com.soldetia.desktop.view.ui.CabecalhoPagina;
import com.soldetia.desktop.view.ui.Card;
import com.soldetia.desktop.view.ui.Chip;
import com.soldetia.desktop.view.ui.Componentes;
import com.soldetia.desktop.view.ui.Cores;
import com.soldetia.desktop.view.ui.Formatacao;
import com.soldetia.desktop.view.ui.Icones;
import com.soldetia.desktop.view.ui.KpiCard;
import com.soldetia.desktop.view.ui.Switch;
import com.soldetia.desktop.view.ui.Tabelas;
import com.soldetia.desktop.viewmodel.ComandasViewModel;

import java.util.List;
import java.util.UUID;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;

/**
 * Tela de Comandas. Apresenta operação das comandas abertas,
 * inventário físico 001-207 e configuração de comandas numeradas.
 */
public final class ComandasView extends VBox {

    /**
     * Used both by Componentes.aplicarEmpilhamentoResponsivo for the list/detail row and by the
     * direct width comparison in construirLinhaMapaConfig, so both rows switch at the same width.
     */
    private static final double LARGURA_DUAS_COLUNAS = 1400.0; // px — colapso da
    // linha lista+detalhe p/ empilhamento vertical
    private final ComandasViewModel vm;
    // Limite superior do campo de comandas físicas.
    private static final int QUANTIDADE_MAXIMA_UI = 207;

    /**
     * Builds each section before adding it, because visibility must be bound first; the vm must
     * already answer all property getters, since every builder reads them immediately.
     */
    public ComandasView(ComandasViewModel vm) {
        this.vm = vm;
        setSpacing(24);

        // The KPIs, list/detail and counter notice are kept in locals so their visibility can be
        // bound to numeradas mode below.
        Node kpis = construirGradeKpis();
        Node listaDetalhe = construirLinhaListaDetalhe();
        Node avisoBalcao = construirAvisoBalcao();

        // Quando numeradas está desligada, kpis/lista/detalhe somem (a configuração
        // continua visível).
        kpis.visibleProperty().bind(vm.comandasNumeradasProperty());
        // Binding managed together with visible makes a hidden section give up its layout space
        // instead of leaving a blank gap.
        kpis.managedProperty().bind(vm.comandasNumeradasProperty());
        listaDetalhe.visibleProperty().bind(vm.comandasNumeradasProperty());
        listaDetalhe.managedProperty().bind(vm.comandasNumeradasProperty());
        // The counter notice uses the negated flag, so it is shown exactly when the KPIs and
        // list/detail are hidden, and vice versa.
        avisoBalcao.visibleProperty().bind(vm.comandasNumeradasProperty().not());
        avisoBalcao.managedProperty().bind(vm.comandasNumeradasProperty().not());

        // Top-to-bottom order: header, KPIs, list/detail, counter notice, then the
        // map/configuration row, which handles numeradas mode inside its own layout.
        getChildren().add(construirCabecalho());
        getChildren().add(kpis);
        getChildren().add(listaDetalhe);
        getChildren().add(avisoBalcao);
        getChildren().add(construirLinhaMapaConfig());
    }

    /** Card informativo exibido quando a loja trabalha só com balcão direto
     *  (comandas numeradas desligadas). Ocupa toda a largura da página. */
    private Node construirAvisoBalcao() {
        // Full-width card with a 44px icon circle, a title and a centred body capped at 420px so
        // the explanation wraps rather than spanning the page.
        Card card = new Card();
        VBox caixa = new VBox(10);
        caixa.setAlignment(Pos.CENTER);
        caixa.setPadding(new Insets(48, 24, 48, 24));
        StackPane iconeCirculo = new StackPane(Icones.porNome("clipboard", Cores.TEXT_FAINT(), 22));
        iconeCirculo.getStyleClass().add("tabela-vazia-icone");
        // Equal min, pref and max sizes keep the circle at 44x44 instead of letting the VBox
        // stretch it.
        iconeCirculo.setPrefSize(44, 44);
        iconeCirculo.setMinSize(44, 44);
        iconeCirculo.setMaxSize(44, 44);
        iconeCirculo.setAlignment(Pos.CENTER);
        Label titulo = new Label("Esta loja trabalha só com balcão direto");
        titulo.getStyleClass().add("empty-title");
        Label corpo = new Label("Venda de balcão não é uma comanda pra acompanhar aqui. "
                + "Habilite \"comandas numeradas\" em Configuração se quiser abrir comanda por mesa.");
        corpo.getStyleClass().add("empty-body");
        corpo.setWrapText(true);
        corpo.setTextAlignment(TextAlignment.CENTER);
        corpo.setMaxWidth(420);
        caixa.getChildren().addAll(iconeCirculo, titulo, corpo);
        card.corpo.getChildren().add(caixa);
        return card;
    }

    // --- Cabeçalho direto sobre o fundo ---
    private Node construirCabecalho() {
        // Subtitle starts empty; atualizarSubtitulo fills it right away and forces the label
        // visible and managed.
        CabecalhoPagina cabecalho = new CabecalhoPagina("Comandas", "");
        // Picks the operational subtitle when numeradas is on and the configuration-only subtitle
        // when it is off.
        Runnable atualizarSubtitulo = () -> {
            cabecalho.subtituloLabel.setText(vm.comandasNumeradasProperty().get()
                    ? "Acompanhe e gerencie as comandas abertas no salão e no balcão."
                    : "Configure como esta loja trabalha com comandas.");
            cabecalho.subtituloLabel.setVisible(true);
            cabecalho.subtituloLabel.setManaged(true);
        };
        // Listener plus the immediate run keep the subtitle right at construction and on every
        // later toggle.
        vm.comandasNumeradasProperty().addListener((obs, antigo, novo) -> atualizarSubtitulo.run());
        atualizarSubtitulo.run();
        BotaoIcone atualizar = new BotaoIcone("refresh", "Atualizar");
        // vm.atualizarTudo reloads everything; the same method is also the retry action of the
        // KPI, list and configuration loading wrappers.
        atualizar.setOnAction(e -> vm.atualizarTudo());
        cabecalho.acao(atualizar);
        return cabecalho;
    }

    // -------------------------------------------------------------------------
    // Bloco de KPIs operacionais.
    // -------------------------------------------------------------------------

    private Node construirGradeKpis() {
        // Four KPI cards filled from vm.resumoProperty, placed in a GridPane whose column count
        // follows its own width, then wrapped with loading and error states.
        KpiCard abertas = new KpiCard("clipboard", "Abertas");
        KpiCard valorAberto = new KpiCard("cash", "Valor em aberto");
        KpiCard tempoMedio = new KpiCard("clock", "Tempo médio aberta");
        KpiCard paradas = new KpiCard("alert", "Paradas há +1 hora");
        // Array order is the grid fill order: index 0 takes the top-left cell, index 3 the last.
        KpiCard[] cartoes = {abertas, valorAberto, tempoMedio, paradas};
        for (KpiCard c : cartoes) {
            // Estica os KPIs para preencherem a faixa — dois pares quando a
            // viewport estreita, todos lado a lado quando larga.
            c.setMaxWidth(Double.MAX_VALUE);
        }

        // Card "Paradas há +1 hora" é clicável — abre a lista filtrada só paradas.
        paradas.setCursor(javafx.scene.Cursor.HAND);
        // The click only asks the vm to filter to stalled comandas; the list, checkbox and empty
        // state react through their own bindings and listeners.
        paradas.setOnMouseClicked(e -> vm.filtrarSoParadas());

        // Refills all four cards from the current summary; a null summary, e.g. before the first
        // load, leaves the cards untouched.
        Runnable atualizarConteudo = () -> {
            ComandaOperacaoResumo r = vm.resumoProperty().get();
            if (r == null) {
                return;
            }
            // Example: 5 open, 3 at tables and 2 at the counter shows '5' with '3 no salão · 2 no
            // balcão'.
            abertas.definir(String.valueOf(r.abertasTotal),
                    r.abertasSalao + " no salão · " + r.abertasBalcao + " no balcão");
            // A null average ticket is read as no open comandas, so the subtitle says 'Sem
            // comandas abertas' instead of formatting a value.
            valorAberto.definir(Formatacao.moeda(r.valorEmAberto),
                    r.ticketMedioAberto == null
                            ? "Sem comandas abertas"
                            : "Ticket médio aberto de " + Formatacao.moeda(r.ticketMedioAberto));
            // A null average shows '—', otherwise e.g. 95 minutes shows '1h35';
            // maisAntigaTempoMinutos is unboxed only when maisAntigaIdentificador is non-null.
            tempoMedio.definir(
                    r.tempoMedioAbertaMinutos == null ? "—" : formatarTempoAberta(
                            r.tempoMedioAbertaMinutos.intValue()),
                    r.maisAntigaIdentificador == null
                            ? "Sem comandas abertas"
                            : "Mais antiga: " + r.maisAntigaIdentificador + " · "
                              + formatarTempoAberta(r.maisAntigaTempoMinutos.intValue()));
            // Title follows the configured stall limit: 60 gives 'Paradas há +1 hora', 45 gives
            // 'Paradas há +45 min'.
            String tituloParadas = r.minutosLimiteParada == 60
                    ? "Paradas há +1 hora" : "Paradas há +" + r.minutosLimiteParada + " min";
            paradas.definirTitulo(tituloParadas);
            paradas.definir(String.valueOf(r.comandasParadas),
                    r.comandasParadas == 0
                            ? "Nenhuma comanda parada agora"
                            : "Somam " + Formatacao.moeda(r.valorParado) + " · sem item novo há "
                              + r.minutosLimiteParada + " min");
            // A new 'Atenção' pill is set while at least one comanda is stalled; passing null
            // removes it once the count is zero.
            if (r.comandasParadas > 0) {
                Label pill = new Label("Atenção");
                pill.getStyleClass().addAll("kpi-pill", "kpi-pill-danger");
                paradas.definirPill(pill);
            } else {
                paradas.definirPill(null);
            }
        };
        // Any new summary repaints all four cards; the immediate run covers a summary already
        // loaded at construction.
        vm.resumoProperty().addListener((obs, antigo, novo) -> atualizarConteudo.run());
        atualizarConteudo.run();

        // 4 colunas iguais em viewport larga (25% cada); 2x2 abaixo de 1200px.
        GridPane grade = new GridPane();
        grade.setHgap(20);
        grade.setVgap(20);
        // Rebuilds columns and re-places the cards: with 2 columns card i goes to column i % 2,
        // row i / 2, forming a 2x2 block; with 4 columns all four sit in row 0.
        Runnable montarLayout = () -> {
            // Width 0, before the first layout pass, counts as wide, so the grid starts with 4
            // columns.
            boolean duasColunas = grade.getWidth() > 0 && grade.getWidth() < 1200.0;
            int colunas = duasColunas ? 2 : 4;
            // Constraints and children are cleared first so repeated runs do not add extra columns
            // or place a card twice.
            grade.getColumnConstraints().clear();
            for (int i = 0; i < colunas; i++) {
                ColumnConstraints coluna = new ColumnConstraints();
                coluna.setPercentWidth(100.0 / colunas);
                coluna.setHgrow(Priority.ALWAYS);
                grade.getColumnConstraints().add(coluna);
            }
            grade.getChildren().clear();
            for (int i = 0; i < cartoes.length; i++) {
                grade.add(cartoes[i], i % colunas, i / colunas);
            }
        };

        // Rebuilds only when the width crosses 1200px or when the old width was 0. Example: 1300
        // to 1100 rebuilds, 1100 to 1000 does not.
        grade.widthProperty().addListener((obs, antigo, novo) -> {
            boolean eraDuas = antigo.doubleValue() > 0 && antigo.doubleValue() < 1200.0;
            boolean agoraDuas = novo.doubleValue() < 1200.0;
            if (eraDuas != agoraDuas || antigo.doubleValue() == 0.0) {
                montarLayout.run();
            }
        });
        // Initial layout before any width is known, which gives the 4-column arrangement.
        montarLayout.run();

        // Faixa de KPIs nunca cresce verticalmente.
        StackPane pilha = Componentes.envolverComEstados(grade,
                vm.resumoCarregandoProperty(), vm.resumoErroProperty(),
                vm::atualizarTudo, 130);
        VBox.setVgrow(pilha, Priority.NEVER);
        return pilha;
    }

    /**
     * Shared by the KPIs, the table's time column and the stalled notice. Below 60 it returns
     * minutes, e.g. 45 gives '45 min'; otherwise whole hours plus zero-padded minutes, e.g. 125
     * gives '2h05' and 60 gives '1h00'.
     */
    static String formatarTempoAberta(int minutos) {
        if (minutos < 60) {
            return minutos + " min";
        }
        int horas = minutos / 60;
        int resto = minutos % 60;
        return horas + "h" + String.format("%02d", resto);
    }

    // -------------------------------------------------------------------------
    // Linha lista + detalhe — colapsa abaixo de 1400px.
    // -------------------------------------------------------------------------

    private Node construirLinhaListaDetalhe() {
        // Two columns, 68.75% for the list and 31.25% for the detail, together exactly 100% of the
        // row.
        GridPane grade = new GridPane();
        grade.setHgap(20);
        ColumnConstraints colLarga = new ColumnConstraints();
        colLarga.setPercentWidth(68.75);
        colLarga.setHgrow(Priority.ALWAYS);
        ColumnConstraints colEstreita = new ColumnConstraints();
        colEstreita.setPercentWidth(31.25);
        colEstreita.setHgrow(Priority.ALWAYS);
        grade.getColumnConstraints().addAll(colLarga, colEstreita);

        Card lista = construirCardComandasAbertas();
        Card detalhe = construirCardDetalhe();
        // Cards ocupam a célula inteira.
        lista.setMaxWidth(Double.MAX_VALUE);
        detalhe.setMaxWidth(Double.MAX_VALUE);
        // Both cards sit in row 0; the responsive helper receives both column constraints and the
        // 1400px threshold for narrower widths.
        grade.addRow(0, lista, detalhe);
        Componentes.aplicarEmpilhamentoResponsivo(grade, colLarga, colEstreita, LARGURA_DUAS_COLUNAS);
        return grade;
    }

    // --- Card "Comandas abertas" ---
    private Card construirCardComandasAbertas() {
        // Flush card holding the filter bar, the table or its empty state, the list loading/error
        // wrapper and a pagination footer.
        Card card = Card.flush("Comandas abertas", "Clique em uma comanda para ver os itens");
        Botao exportar = new Botao("Exportar CSV", "download",
                Botao.Variante.SECUNDARIA, Botao.Tamanho.PEQUENO);
        exportar.setOnAction(e -> exportarCsv());
        card.acao(exportar);

        Node barraFiltros = construirBarraFiltros();
        // Filtros recebem padding lateral próprio.
        VBox envelopeFiltros = new VBox(barraFiltros);
        envelopeFiltros.setPadding(new Insets(0, 24, 16, 24));
        TableView<ComandaOperacaoLinha> tabela = construirTabela();
        VBox envelopeTabela = new VBox(tabela);
        VBox.setVgrow(tabela, Priority.ALWAYS);
        // The empty state lives in the same VBox as the table; atualizarVisibilidade shows exactly
        // one of the two.
        Node vazio = construirEstadoVazio();

        VBox conteudo = new VBox(envelopeFiltros, envelopeTabela, vazio);
        // One loading/error overlay covers filters, table and empty state together; its retry
        // reloads everything.
        card.corpo.getChildren().add(Componentes.envolverComEstados(conteudo,
                vm.listaCarregandoProperty(), vm.listaErroProperty(),
                vm::atualizarTudo, 360));

        // Decided from the filtered list, not the current page: an empty filtered list hides the
        // table and shows the empty state.
        Runnable atualizarVisibilidade = () -> {
            boolean vazia = vm.getLinhasFiltradas().isEmpty();
            tabela.setVisible(!vazia);
            tabela.setManaged(!vazia);
            vazio.setVisible(vazia);
            vazio.setManaged(vazia);
        };
        // The cast selects the ListChangeListener overload of addListener, since a bare lambda
        // would be ambiguous with InvalidationListener.
        vm.getLinhasFiltradas().addListener(
                (javafx.collections.ListChangeListener<ComandaOperacaoLinha>) c ->
                        atualizarVisibilidade.run());
        atualizarVisibilidade.run();

        // The footer is attached after the body content has been added to the card.
        construirRodapePaginacao(card);
        return card;
    }

    /**
     * Filter bar with segmented type toggles, a search field, a sort box and a stalled-only
     * checkbox, each wired to a vm property.
     */
    private Node construirBarraFiltros() {
        // Local record pairing a toggle label with its filter type; used only to build the three
        // toggles.
        record Item(String rotulo, ComandasViewModel.TipoFiltro tipo) { }

        // FlowPane — a barra envolve em duas linhas quando o card estreita, em vez
        // de cortar os controles à direita.
        FlowPane linha = new FlowPane(12, 8);
        linha.setAlignment(Pos.CENTER_LEFT);
        linha.setColumnHalignment(javafx.geometry.HPos.LEFT);

        HBox segmentado = new HBox(2);
        segmentado.getStyleClass().add("segmentado");
        ToggleGroup grupo = new ToggleGroup();
        java.util.List<Item> itens = List.of(
                new Item("Todas", ComandasViewModel.TipoFiltro.TODAS),
                new Item("Salão", ComandasViewModel.TipoFiltro.SALAO),
                new Item("Balcão", ComandasViewModel.TipoFiltro.BALCAO));
        // Lets the count updater and the numeradas listener reach a specific toggle by its filter
        // type.
        java.util.HashMap<ComandasViewModel.TipoFiltro, ToggleButton> botoes = new java.util.HashMap<>();
        for (Item item : itens) {
            ToggleButton botao = new ToggleButton(item.rotulo());
            botao.getStyleClass().add("segmento");
            botao.setToggleGroup(grupo);
            botao.setCursor(javafx.scene.Cursor.HAND);
            // The selected toggle is read from the vm once, at build time; each click then writes
            // its type into tipoFiltroProperty.
            botao.setSelected(item.tipo() == vm.tipoFiltroProperty().get());
            botao.setOnAction(e -> vm.tipoFiltroProperty().set(item.tipo()));
            botoes.put(item.tipo(), botao);
            segmentado.getChildren().add(botao);
        }

        // Counts come from all rows, ignoring filters: Salão counts rows with a non-null mesa,
        // Balcão counts rows whose balcao() is true. Example: 7 rows, 4 with mesa and 3 at the
        // counter, give 'Todas · 7', 'Salão · 4', 'Balcão · 3'.
        Runnable atualizarContagens = () -> {
            javafx.collections.ObservableList<ComandaOperacaoLinha> todas = vm.getTodasAsLinhas();
            int salao = (int) todas.stream().filter(l -> l.mesa != null).count();
            int balcao = (int) todas.stream().filter(ComandaOperacaoLinha::balcao).count();
            botoes.get(ComandasViewModel.TipoFiltro.TODAS).setText("Todas · " + todas.size());
            botoes.get(ComandasViewModel.TipoFiltro.SALAO).setText("Salão · " + salao);
            botoes.get(ComandasViewModel.TipoFiltro.BALCAO).setText("Balcão · " + balcao);
        };
        vm.getTodasAsLinhas().addListener(
                (javafx.collections.ListChangeListener<ComandaOperacaoLinha>) c ->
                        atualizarContagens.run());
        atualizarContagens.run();

        // Quando comandas numeradas está desligada, o segmentado Salão/Todas não faz
        // sentido (não existe mesa) — esconde mantendo somente "Balcão".
        vm.comandasNumeradasProperty().addListener((obs, antigo, novo) -> {
            // Salão and Todas are hidden or shown together on each numeradas toggle; Balcão stays
            // visible in both modes.
            botoes.get(ComandasViewModel.TipoFiltro.SALAO).setVisible(novo);
            botoes.get(ComandasViewModel.TipoFiltro.SALAO).setManaged(novo);
            botoes.get(ComandasViewModel.TipoFiltro.TODAS).setVisible(novo);
            botoes.get(ComandasViewModel.TipoFiltro.TODAS).setManaged(novo);
        });

        // Campo de busca com o ícone da lupa à esquerda.
        HBox buscaEnvelope = new HBox(6);
        buscaEnvelope.getStyleClass().add("campo-busca-filtro");
        buscaEnvelope.setAlignment(Pos.CENTER_LEFT);
        buscaEnvelope.setPrefHeight(36);
        buscaEnvelope.setPrefWidth(300);
        Node lupaIcone = Icones.porNome("search", Cores.TEXT_FAINT(), 14);
        TextField busca = new TextField();
        busca.setPromptText("Buscar por número, mesa ou identificador");
        busca.setAccessibleText("Buscar por número, mesa ou identificador");
        // Two-way binding: typing updates vm.buscaProperty, and a clear done in the vm, such as
        // limparFiltros, empties the field.
        busca.textProperty().bindBidirectional(vm.buscaProperty());
        HBox.setHgrow(busca, Priority.ALWAYS);
        buscaEnvelope.getChildren().addAll(lupaIcone, busca);

        // Sort options appear in this fixed order; the converter below supplies their labels.
        ComboBox<ComandasViewModel.Ordenacao> ordenar = new ComboBox<>(FXCollections.observableArrayList(
                ComandasViewModel.Ordenacao.MAIS_ANTIGAS,
                ComandasViewModel.Ordenacao.MAIOR_VALOR,
                ComandasViewModel.Ordenacao.MAIS_RECENTES));
        // Only toString is needed because the ComboBox is not editable and never parses typed
        // text; a null value shows an empty label.
        ordenar.setConverter(new javafx.util.StringConverter<>() {
            @Override
            public String toString(ComandasViewModel.Ordenacao o) {
                if (o == null) {
                    return "";
                }
                return switch (o) {
                    case MAIS_ANTIGAS -> "Mais antigas primeiro";
                    case MAIOR_VALOR -> "Maior valor";
                    case MAIS_RECENTES -> "Mais recentes";
                };
            }
            @Override
            public ComandasViewModel.Ordenacao fromString(String s) {
                return null;
            }
        });
        ordenar.setAccessibleText("Ordenar comandas abertas");
        ordenar.setPrefWidth(220);
        // Bound both ways, so the initial selection is whatever sort the vm already holds.
        ordenar.valueProperty().bindBidirectional(vm.ordenacaoProperty());

        CheckBox soParadas = new CheckBox("Só paradas");
        // Bound both ways to soParadasProperty, so a change from the vm or from the box shows on
        // both sides.
        soParadas.selectedProperty().bindBidirectional(vm.soParadasProperty());

        linha.getChildren().addAll(segmentado, buscaEnvelope, ordenar, soParadas);
        return linha;
    }

    // -------------------------------------------------------------------------
    // Tabela de comandas abertas — seleção persistida por ID.
    // -------------------------------------------------------------------------

    private TableView<ComandaOperacaoLinha> construirTabela() {
        // Table of the vm's current page; selection is kept by comanda id in the vm and reapplied
        // whenever the id or the page changes.
        TableView<ComandaOperacaoLinha> tabela = new TableView<>();
        // CONSTRAINED: as colunas se ajustam à largura disponível.
        tabela.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        // The items list is the vm's page list itself, so paging, filtering and sorting done in
        // the vm appear here directly.
        tabela.setItems(vm.getLinhasPagina());
        // Empty Region as placeholder, because the empty message is the separate node toggled in
        // construirCardComandasAbertas.
        tabela.setPlaceholder(new Region());
        Tabelas.ativarTooltipDeTexto(tabela);

        TableColumn<ComandaOperacaoLinha, ComandaOperacaoLinha> colComanda = new TableColumn<>("Comanda");
        // The cell value is the whole row, so the cell can render identificador() as a styled
        // label.
        colComanda.setCellValueFactory(cd -> new javafx.beans.property.SimpleObjectProperty<>(cd.getValue()));
        colComanda.setCellFactory(c -> new TableCell<>() {
            @Override protected void updateItem(ComandaOperacaoLinha l, boolean vazio) {
                super.updateItem(l, vazio);
                if (vazio || l == null) {
                    setText(null);
                    setGraphic(null);
                    return;
                }
                Label label = new Label(l.identificador());
                label.getStyleClass().add("tabela-comanda-numero");
                setGraphic(label);
                setText(null);
            }
        });
        colComanda.setMinWidth(140);

        TableColumn<ComandaOperacaoLinha, String> colMesa = new TableColumn<>("Mesa");
        // Rows without a table show '—'; others show 'Mesa' plus the number.
        colMesa.setCellValueFactory(cd -> new javafx.beans.property.SimpleStringProperty(
                cd.getValue().mesa == null ? "—" : "Mesa " + cd.getValue().mesa));
        colMesa.setCellFactory(c -> new TableCell<>() {
            @Override protected void updateItem(String v, boolean vazio) {
                super.updateItem(v, vazio);
                setText(vazio ? null : v);
                getStyleClass().add("tabela-comanda-mesa");
            }
        });
        colMesa.setMinWidth(80);
        colMesa.setPrefWidth(80);
        colMesa.setMaxWidth(80);
        colMesa.setResizable(false);

        TableColumn<ComandaOperacaoLinha, String> colHora = new TableColumn<>("Aberta às");
        // horaCurta keeps only the HH:mm part of abertaEm, which is why this column is fixed at
        // 84px.
        colHora.setCellValueFactory(cd -> new javafx.beans.property.SimpleStringProperty(
                horaCurta(cd.getValue().abertaEm)));
        colHora.setCellFactory(c -> new TableCell<>() {
            @Override protected void updateItem(String v, boolean vazio) {
                super.updateItem(v, vazio);
                setText(vazio ? null : v);
                getStyleClass().add("tabela-comanda-hora");
            }
        });
        // "Aberta às" só mostra "HH:MM".
        colHora.setMinWidth(84);
        colHora.setPrefWidth(84);
        colHora.setMaxWidth(84);
        colHora.setResizable(false);

        TableColumn<ComandaOperacaoLinha, ComandaOperacaoLinha> colTempo = new TableColumn<>("Tempo aberta");
        // Receives the whole row so the cell can combine tempoAbertaMinutos with the estaParada
        // flag.
        colTempo.setCellValueFactory(cd -> new javafx.beans.property.SimpleObjectProperty<>(cd.getValue()));
        colTempo.setCellFactory(c -> new TableCell<>() {
            @Override protected void updateItem(ComandaOperacaoLinha l, boolean vazio) {
                super.updateItem(l, vazio);
                if (vazio || l == null) {
                    setGraphic(null);
                    return;
                }
                Label texto = new Label(formatarTempoAberta(l.tempoAbertaMinutos));
                // Stalled rows get a warning clock icon beside the time and a different style
                // class; other rows show only the label.
                if (l.estaParada) {
                    texto.getStyleClass().add("tabela-tempo-parada");
                    javafx.scene.layout.HBox box = new javafx.scene.layout.HBox(4,
                            com.soldetia.desktop.view.ui.Icones.porNome("clock", com.soldetia.desktop.view.ui.Cores.WARNING(), 14),
                            texto);
                    box.setAlignment(Pos.CENTER_LEFT);
                    setGraphic(box);
                } else {
                    texto.getStyleClass().add("tabela-tempo-normal");
                    setGraphic(texto);
                }
            }
        });
        colTempo.setMinWidth(112);
        colTempo.setPrefWidth(112);
        colTempo.setMaxWidth(112);
        colTempo.setResizable(false);

        TableColumn<ComandaOperacaoLinha, String> colItens = new TableColumn<>("Itens");
        // stripTrailingZeros then toPlainString turns 3.000 into '3' and 1.50 into '1.5', and
        // avoids exponent text such as '1E+1' for 10.
        colItens.setCellValueFactory(cd -> new javafx.beans.property.SimpleStringProperty(
                cd.getValue().quantidadeItens.stripTrailingZeros().toPlainString()));
        colItens.setCellFactory(c -> new TableCell<>() {
            @Override protected void updateItem(String v, boolean vazio) {
                super.updateItem(v, vazio);
                setText(vazio ? null : v);
                setAlignment(Pos.CENTER_RIGHT);
                getStyleClass().add("tabela-comanda-itens");
            }
        });
        colItens.setMinWidth(56);
        colItens.setPrefWidth(56);
        colItens.setMaxWidth(56);
        colItens.setResizable(false);
        colItens.setStyle("-fx-alignment: CENTER-RIGHT;");

        TableColumn<ComandaOperacaoLinha, java.math.BigDecimal> colValor = new TableColumn<>("Valor");
        // Keeps the raw BigDecimal; currency formatting happens in the cell, and a null total
        // leaves the cell blank.
        colValor.setCellValueFactory(cd -> new javafx.beans.property.SimpleObjectProperty<>(cd.getValue().valorTotal));
        colValor.setCellFactory(c -> new TableCell<>() {
            @Override protected void updateItem(java.math.BigDecimal v, boolean vazio) {
                super.updateItem(v, vazio);
                setText(vazio || v == null ? null : Formatacao.moeda(v));
                getStyleClass().add("tabela-comanda-valor");
            }
        });
        colValor.setMinWidth(110);
        colValor.setPrefWidth(110);
        colValor.setMaxWidth(110);
        colValor.setResizable(false);
        colValor.setStyle("-fx-alignment: CENTER-RIGHT;");

        TableColumn<ComandaOperacaoLinha, String> colId = new TableColumn<>("Identificador");
        colId.setCellValueFactory(cd -> new javafx.beans.property.SimpleStringProperty(cd.getValue().identificador));
        colId.setCellFactory(c -> new TableCell<>() {
            @Override protected void updateItem(String v, boolean vazio) {
                super.updateItem(v, vazio);
                setText(vazio ? null : v);
                getStyleClass().add("tabela-comanda-id");
            }
        });
        colId.setMinWidth(104);
        colId.setPrefWidth(104);
        colId.setMaxWidth(104);
        colId.setResizable(false);

        // Left-to-right column order; setAll replaces any columns already present.
        tabela.getColumns().setAll(List.of(colComanda, colMesa, colHora, colTempo, colItens, colValor, colId));
        // 'Mesa' só faz sentido no modo numeradas — esconde em modo balcão.
        vm.comandasNumeradasProperty().addListener((obs, antigo, novo) -> colMesa.setVisible(novo));
        // Set directly because the listener above fires only on later changes.
        colMesa.setVisible(vm.comandasNumeradasProperty().get());

        // Linhas inteiras clicáveis.
        tabela.setRowFactory(t -> {
            TableRow<ComandaOperacaoLinha> linha = new TableRow<>();
            linha.getStyleClass().add("tabela-linha-clicavel");
            // Row click selects through the vm even when the row is already selected, a case where
            // the selection-model listener below would not fire; empty filler rows are ignored.
            linha.setOnMouseClicked(e -> {
                if (!linha.isEmpty()) {
                    vm.selecionar(linha.getItem().id);
                }
            });
            return linha;
        });
        // Keyboard and programmatic selections also reach the vm; a null value, as produced by
        // clearSelection, is ignored, so clearing the table never clears the vm's id.
        tabela.getSelectionModel().selectedItemProperty().addListener((obs, antigo, novo) -> {
            if (novo != null) {
                vm.selecionar(novo.id);
            }
        });

        // Sincroniza seleção visual com o ID selecionado no ViewModel.
        vm.comandaSelecionadaIdProperty().addListener((obs, antigo, novo) -> selecionarNaTabela(tabela, novo));
        // Applies any id the vm already has selected at construction.
        selecionarNaTabela(tabela, vm.comandaSelecionadaIdProperty().get());
        // After each page change the id is looked up again, since the selected comanda may have
        // moved onto or off this page.
        vm.getLinhasPagina().addListener(
                (javafx.collections.ListChangeListener<ComandaOperacaoLinha>) c ->
                        selecionarNaTabela(tabela, vm.comandaSelecionadaIdProperty().get()));

        return tabela;
    }

    /**
     * Matches by id, not object identity, against the current page items; a null id clears the
     * selection.
     */
    private static void selecionarNaTabela(TableView<ComandaOperacaoLinha> tabela, UUID id) {
        if (id == null) {
            tabela.getSelectionModel().clearSelection();
            return;
        }
        for (ComandaOperacaoLinha l : tabela.getItems()) {
            if (l.id.equals(id)) {
                // Skips select when that exact row is already selected, so no redundant selection
                // change is issued.
                if (tabela.getSelectionModel().getSelectedItem() != l) {
                    tabela.getSelectionModel().select(l);
                }
                return;
            }
        }
        // Comanda foi filtrada/removida — limpa seleção visual. ViewModel mantém o
        // ID; se a comanda voltar, a seleção reaparece.
        tabela.getSelectionModel().clearSelection();
    }

    /**
     * Takes characters 11 to 15 of an ISO date-time, the part after the 10-character date and the
     * 'T'; a value ending in 'T14:30:00' yields '14:30'. Null or strings shorter than 16
     * characters give '—'.
     */
    private static String horaCurta(String isoDatetime) {
        if (isoDatetime == null || isoDatetime.length() < 16) {
            return "—";
        }
        // "yyyy-MM-ddTHH:mm..." → "HH:mm".
        return isoDatetime.substring(11, 16);
    }

    // -------------------------------------------------------------------------
    // Estado vazio da tabela de comandas abertas.
    // -------------------------------------------------------------------------

    private Node construirEstadoVazio() {
        // Empty state whose title and Limpar filtros button depend on whether any filter is
        // active.
        VBox caixa = new VBox(10);
        caixa.getStyleClass().add("tabela-vazia-caixa");
        caixa.setAlignment(Pos.CENTER);
        caixa.setPadding(new Insets(32, 24, 32, 24));

        StackPane iconeCirculo = new StackPane(Icones.porNome("clipboard", Cores.TEXT_FAINT(), 20));
        iconeCirculo.getStyleClass().add("tabela-vazia-icone");
        iconeCirculo.setPrefSize(40, 40);
        iconeCirculo.setMinSize(40, 40);
        iconeCirculo.setMaxSize(40, 40);
        iconeCirculo.setAlignment(Pos.CENTER);
        Label titulo = new Label();
        titulo.getStyleClass().add("empty-title");
        Botao limpar = new Botao("Limpar filtros", Botao.Variante.SECUNDARIA, Botao.Tamanho.PEQUENO);
        limpar.setOnAction(e -> vm.limparFiltros());
        // Starts hidden and outside layout; atualizar below sets the real visibility straight
        // away.
        limpar.setVisible(false);
        limpar.setManaged(false);

        VBox caixaCompleta = new VBox(10, iconeCirculo, titulo, limpar);
        caixaCompleta.setAlignment(Pos.CENTER);
        caixa.getChildren().setAll(caixaCompleta);

        // Texto depende do contexto: sem comandas (zero abertas absoluto) vs. com
        // filtro/busca ativos sem resultado.
        Runnable atualizar = () -> {
            // No filter means type TODAS, a null or blank search and stalled-only off; any other
            // combination counts as filtered and shows the clear button. The sort order is not
            // treated as a filter.
            boolean semFiltro = vm.tipoFiltroProperty().get() == ComandasViewModel.TipoFiltro.TODAS
                    && (vm.buscaProperty().get() == null || vm.buscaProperty().get().isBlank())
                    && !vm.soParadasProperty().get();
            titulo.setText(semFiltro
                    ? "Nenhuma comanda aberta"
                    : "Nenhuma comanda encontrada com esses filtros");
            limpar.setVisible(!semFiltro);
            limpar.setManaged(!semFiltro);
        };
        // Recomputed on each of the three properties that feed semFiltro.
        vm.tipoFiltroProperty().addListener((obs, antigo, novo) -> atualizar.run());
        vm.buscaProperty().addListener((obs, antigo, novo) -> atualizar.run());
        vm.soParadasProperty().addListener((obs, antigo, novo) -> atualizar.run());
        atualizar.run();
        return caixa;
    }

    // -------------------------------------------------------------------------
    // Rodapé de paginação.
    // -------------------------------------------------------------------------

    private void construirRodapePaginacao(Card card) {
        // Footer label and buttons attached to the card, refreshed from the page list, the current
        // page and the page count.
        Label texto = new Label();
        texto.getStyleClass().add("card-rodape-texto");
        Botao anterior = new Botao("Anterior", Botao.Variante.SECUNDARIA, Botao.Tamanho.PEQUENO);
        anterior.setOnAction(e -> vm.paginaAnterior());
        Botao proxima = new Botao("Próxima", Botao.Variante.SECUNDARIA, Botao.Tamanho.PEQUENO);
        proxima.setOnAction(e -> vm.proximaPagina());
        HBox botoes = new HBox(8, anterior, proxima);
        card.rodape(texto, botoes);

        Runnable atualizar = () -> {
            // Example: 45 filtered rows with 20 on the page show 'Mostrando 20 de 45'; zero
            // filtered rows show an empty label.
            int total = vm.getLinhasFiltradas().size();
            int mostrando = vm.getLinhasPagina().size();
            texto.setText(total == 0
                    ? ""
                    : "Mostrando " + mostrando + " de " + total);
            // Pages are zero-based: Anterior is off on page 0 and Próxima on page totalPaginas -
            // 1. With 3 pages Próxima turns off on page 2; with 0 pages both are off.
            anterior.setDisable(vm.paginaAtualProperty().get() <= 0);
            proxima.setDisable(vm.paginaAtualProperty().get() >= vm.totalPaginasProperty().get() - 1);
        };
        vm.getLinhasPagina().addListener(
                (javafx.collections.ListChangeListener<ComandaOperacaoLinha>) c -> atualizar.run());
        vm.paginaAtualProperty().addListener((obs, antigo, novo) -> atualizar.run());
        vm.totalPaginasProperty().addListener((obs, antigo, novo) -> atualizar.run());
        atualizar.run();
    }

    /**
     * Asks for a save location and writes vm.gerarCsv() as UTF-8; cancelling the dialog returns
     * before the CSV is generated.
     */
    private void exportarCsv() {
        javafx.stage.FileChooser chooser = new javafx.stage.FileChooser();
        chooser.setTitle("Exportar comandas abertas");
        chooser.setInitialFileName("comandas-abertas.csv");
        chooser.getExtensionFilters().add(
                new javafx.stage.FileChooser.ExtensionFilter("CSV", "*.csv"));
        // The dialog gets the view's window as owner only when the view is in a scene; otherwise
        // it opens with no owner.
        java.io.File arquivo = chooser.showSaveDialog(getScene() == null ? null : getScene().getWindow());
        if (arquivo == null) {
            return;
        }
        try {
            java.nio.file.Files.writeString(arquivo.toPath(), vm.gerarCsv(),
                    java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            // Falha ao gravar é ignorada; esta tela não exibe erro de exportação.
        }
    }

    // -------------------------------------------------------------------------
    // Card "Comanda" (detalhe).
    // -------------------------------------------------------------------------

    private Card construirCardDetalhe() {
        // Detail card with three modes driven by the vm: nothing selected, a closed-comanda
        // notice, or the selected comanda with its items and total.
        Card card = new Card("Comanda", "");
        // Origin chip in the card header; its text and style are set later from balcao().
        Chip pillOrigem = new Chip("", "info");
        card.acao(pillOrigem);
        Label subtituloLabel = new Label();
        subtituloLabel.getStyleClass().add("card-subtitle");
        subtituloLabel.setWrapText(true);

        // Estado vazio quando nenhuma comanda está selecionada.
        VBox vazio = new VBox(new Label("Selecione uma comanda para ver os itens"));
        vazio.getChildren().get(0).getStyleClass().add("empty-title");
        vazio.setAlignment(Pos.CENTER);
        vazio.setPadding(new Insets(32, 0, 32, 0));

        // One banner serves both the closed-comanda message and the stalled notice; each mode
        // replaces its text.
        Banner notice = new Banner("", "warning", "clock", null);
        notice.setVisible(false);
        notice.setManaged(false);

        // Lista de itens.
        VBox listaItens = new VBox(0);
        // The total row stores its two labels in node properties so atualizarLinhaTotal can find
        // them later.
        Node totalLinha = construirLinhaTotal();

        Label rodapeEsquerda = new Label("O fechamento é feito no PDV.");
        rodapeEsquerda.getStyleClass().add("hint");
        rodapeEsquerda.setWrapText(true);
        // Largura mínima zero deixa o hint quebrar em vez de estourar o rodapé.
        rodapeEsquerda.setMinWidth(0);
        Botao imprimir = new Botao("Imprimir parcial", "printer",
                Botao.Variante.SECUNDARIA, Botao.Tamanho.PEQUENO);
        // Printing is delegated to vm.imprimirParcial; any message it publishes appears through
        // impressaoAvisoProperty below.
        imprimir.setOnAction(e -> imprimirParcial());
        // Mensagem de erro da impressão parcial, visível abaixo dos itens.
        Label avisoImpressao = new Label();
        avisoImpressao.getStyleClass().add("hint-danger");
        avisoImpressao.setWrapText(true);
        avisoImpressao.textProperty().bind(vm.impressaoAvisoProperty());
        // Shown and laid out only while the vm's print message is non-empty.
        avisoImpressao.visibleProperty().bind(vm.impressaoAvisoProperty().isNotEmpty());
        avisoImpressao.managedProperty().bind(avisoImpressao.visibleProperty());

        // Detail content order: subtitle, banner, item lines, total row, print message.
        VBox conteudo = new VBox(16, subtituloLabel, notice, listaItens, totalLinha, avisoImpressao);

        // Estados de carregamento e erro do painel "Comanda".
        StackPane pilha = Componentes.envolverComEstados(conteudo,
                vm.detalheCarregandoProperty(), vm.detalheErroProperty(),
                vm::tentarDeNovoDetalhe, 260);

        // Mostra "vazio" (Selecione uma comanda) ou a pilha com o conteúdo/estados.
        card.corpo.getChildren().addAll(pilha, vazio);
        card.rodape(rodapeEsquerda, imprimir);

        // Rebuilds the whole card from the detail and the closed notice; a non-blank notice takes
        // priority even when a comanda is also set.
        Runnable atualizar = () -> {
            Comanda c = vm.comandaDetalheProperty().get();
            String avisoFechada = vm.avisoComandaFechadaProperty().get();
            // Nothing selected means no comanda and a null or blank notice; only the 'Selecione'
            // placeholder is then shown.
            boolean semSelecao = c == null && (avisoFechada == null || avisoFechada.isBlank());
            vazio.setVisible(semSelecao);
            vazio.setManaged(semSelecao);
            pilha.setVisible(!semSelecao);
            pilha.setManaged(!semSelecao);
            // Closed mode clears the items, hides the total and chip, disables printing and
            // returns before any comanda data is read.
            if (avisoFechada != null && !avisoFechada.isBlank()) {
                // Estado "comanda fechada" — substitui o detalhe pela mensagem do aviso.
                card.definirTitulo("Comanda");
                subtituloLabel.setText("");
                notice.setVisible(true);
                notice.setManaged(true);
                notice.definirTexto(avisoFechada);
                listaItens.getChildren().clear();
                totalLinha.setVisible(false);
                totalLinha.setManaged(false);
                imprimir.setDisable(true);
                pillOrigem.setVisible(false);
                pillOrigem.setManaged(false);
                return;
            }
            // With no comanda and no notice the placeholder is already visible, so the old content
            // stays hidden as it is.
            if (c == null) {
                return;
            }
            // Title becomes the comanda identifier; the chip reads 'Balcão' in neutral style or
            // 'Salão' in info style.
            card.definirTitulo(c.identificador());
            pillOrigem.setVisible(true);
            pillOrigem.setManaged(true);
            if (c.balcao()) {
                pillOrigem.definir("Balcão", "neutral");
            } else {
                pillOrigem.definir("Salão", "info");
            }
            // Subtitle example: table 12, opened at 14:05 by a named user, gives 'Mesa 12 · aberta
            // às 14:05 por <name>'; a missing mesa or name drops that part.
            String abertaPor = c.abertoPorNome == null ? "" : " por " + c.abertoPorNome;
            subtituloLabel.setText((c.mesa != null ? "Mesa " + c.mesa + " · " : "")
                    + "aberta às " + horaCurta(c.abertaEm) + abertaPor);

            // Aviso "Parada há X" só aparece quando a comanda está marcada como parada.
            boolean parada = Boolean.TRUE.equals(c.estaParada);
            // The flag uses Boolean.TRUE.equals, so a null estaParada counts as not stalled and
            // hides the banner.
            notice.setVisible(parada);
            notice.setManaged(parada);
            if (parada) {
                // Example: 75 minutes since the last activity gives 'Parada há 1h15 — último item
                // lançado às' followed by the HH:mm of ultimaAtividadeEm.
                notice.definirTexto("Parada há "
                        + formatarTempoAberta(c.minutosDesdeUltimaAtividade)
                        + " — último item lançado às " + horaCurta(c.ultimaAtividadeEm) + ".");
            }

            // Lista atual de itens, sem cancelados.
            listaItens.getChildren().setAll(
                    itensVisiveis(c).stream().map(this::construirLinhaItem).toList());

            // Soma apenas os itens visíveis na lista.
            java.math.BigDecimal quantidadeTotal = itensVisiveis(c).stream()
                    .map(i -> i.quantidade)
                    .reduce(java.math.BigDecimal.ZERO, java.math.BigDecimal::add);
            // The item count sums the quantities of visible items only, while the amount shown is
            // c.total as provided by the model, not summed here.
            atualizarLinhaTotal(totalLinha, quantidadeTotal, c.total);
            totalLinha.setVisible(true);
            totalLinha.setManaged(true);

            // Sem itens ativos, não tem nada para imprimir em parcial.
            imprimir.setDisable(itensVisiveis(c).isEmpty());
        };
        // Both the detail and the closed notice trigger the same full refresh.
        vm.comandaDetalheProperty().addListener((obs, antigo, novo) -> atualizar.run());
        vm.avisoComandaFechadaProperty().addListener((obs, antigo, novo) -> atualizar.run());
        atualizar.run();
        return card;
    }

    /** Itens da comanda que a UI deve exibir — todos exceto cancelados. */
    private static java.util.List<PedidoItem> itensVisiveis(Comanda c) {
        // A null item list is treated as empty; an item is visible when canceladoEm is null. Each
        // call filters the list again.
        if (c.itens == null) {
            return java.util.List.of();
        }
        return c.itens.stream()
                .filter(i -> i.canceladoEm == null)
                .toList();
    }

    private Node construirLinhaItem(PedidoItem item) {
        // Quantity printed with formatarQuantidade plus '×', in a fixed 28px column so
        // descriptions line up across rows.
        Label qtd = new Label(formatarQuantidade(item.quantidade) + "×");
        qtd.getStyleClass().add("detalhe-item-qtd");
        qtd.setMinWidth(28);
        qtd.setPrefWidth(28);

        Label desc = new Label(item.descricaoProduto);
        desc.getStyleClass().add("detalhe-item-desc");
        desc.setMaxWidth(Double.MAX_VALUE);

        Label unit = new Label(Formatacao.moeda(item.valorUnitario) + " un.");
        unit.getStyleClass().add("detalhe-item-unit");

        VBox textos = new VBox(1, desc, unit);
        HBox.setHgrow(textos, Priority.ALWAYS);

        // The right-hand amount is the item's valorEfetivo, shown as given rather than computed
        // here.
        Label total = new Label(Formatacao.moeda(item.valorEfetivo));
        total.getStyleClass().add("detalhe-item-total");

        HBox linha = new HBox(10, qtd, textos, total);
        linha.setAlignment(Pos.CENTER_LEFT);
        linha.getStyleClass().add("detalhe-item-linha");
        linha.setPadding(new Insets(10, 0, 10, 0));
        return linha;
    }

    /**
     * Whole quantities print without decimals, e.g. 2.000 gives '2' and 100, stripped to 1E+2 with
     * negative scale, gives '100' through toBigInteger; fractional ones keep their significant
     * digits, e.g. 1.50 gives '1.5'.
     */
    private static String formatarQuantidade(java.math.BigDecimal q) {
        return q.stripTrailingZeros().scale() <= 0
                ? q.toBigInteger().toString()
                : q.stripTrailingZeros().toPlainString();
    }

    /**
     * Label, growing spacer and value; the spacer pushes the value to the right edge.
     */
    private Node construirLinhaTotal() {
        Label rotulo = new Label();
        rotulo.getStyleClass().add("detalhe-total-rotulo");
        Region espaco = new Region();
        HBox.setHgrow(espaco, Priority.ALWAYS);
        Label valor = new Label();
        valor.getStyleClass().add("detalhe-total-valor");
        HBox linha = new HBox(rotulo, espaco, valor);
        linha.setAlignment(Pos.CENTER_LEFT);
        linha.setPadding(new Insets(8, 0, 0, 0));
        // Keys 'rotulo' and 'valor' are the lookup contract used by atualizarLinhaTotal.
        linha.getProperties().put("rotulo", rotulo);
        linha.getProperties().put("valor", valor);
        return linha;
    }

    /**
     * Reads the two labels back by the keys set in construirLinhaTotal, so it works only on nodes
     * built there.
     */
    private static void atualizarLinhaTotal(Node linhaTotal,
                                             java.math.BigDecimal quantidadeItens,
                                             java.math.BigDecimal total) {
        Label rotulo = (Label) linhaTotal.getProperties().get("rotulo");
        Label valor = (Label) linhaTotal.getProperties().get("valor");
        // Quantity is rounded HALF_UP to a whole number for the label, e.g. 2.5 gives 3 and 2.4
        // gives 2; the currency total is not rounded here.
        int qtd = quantidadeItens.setScale(0, java.math.RoundingMode.HALF_UP).intValue();
        rotulo.setText(Formatacao.plural(qtd, "item", "itens"));
        valor.setText(Formatacao.moeda(total));
    }

    private void imprimirParcial() {
        vm.imprimirParcial();
    }

    // -------------------------------------------------------------------------
    // Linha inferior — Mapa de comandas + Configuração.
    // -------------------------------------------------------------------------

    private Node construirLinhaMapaConfig() {
        // Duas colunas quando numeradas ligada e largura ≥ 1400px; senão uma coluna.
        // Com numeradas desligada só a configuração aparece.
        GridPane grade = new GridPane();
        grade.setHgap(20);
        grade.setVgap(20);

        // Both cards are built once and only re-placed in the grid on each layout run.
        Card mapa = construirCardMapa();
        Card config = construirCardConfiguracao();
        // Cards ocupam a célula inteira.
        mapa.setMaxWidth(Double.MAX_VALUE);
        config.setMaxWidth(Double.MAX_VALUE);

        // Children and constraints are cleared every run so each card ends up in exactly one cell.
        Runnable montarLayout = () -> {
            grade.getChildren().clear();
            grade.getColumnConstraints().clear();
            boolean numeradas = vm.comandasNumeradasProperty().get();
            boolean largo = grade.getWidth() >= LARGURA_DUAS_COLUNAS;
            // Numeradas off: only the configuration, in one full-width column; the map is left out
            // of the grid.
            if (!numeradas) {
                ColumnConstraints col = new ColumnConstraints();
                col.setPercentWidth(100);
                col.setHgrow(Priority.ALWAYS);
                grade.getColumnConstraints().add(col);
                grade.add(config, 0, 0);
                return;
            }
            // Wide with numeradas on: map and configuration side by side in row 0.
            if (largo) {
                // Dois cards lado a lado preenchendo a faixa: 68.75% / 31.25%.
                ColumnConstraints colLarga = new ColumnConstraints();
                colLarga.setPercentWidth(68.75);
                colLarga.setHgrow(Priority.ALWAYS);
                ColumnConstraints colEstreita = new ColumnConstraints();
                colEstreita.setPercentWidth(31.25);
                colEstreita.setHgrow(Priority.ALWAYS);
                grade.getColumnConstraints().addAll(colLarga, colEstreita);
                grade.add(mapa, 0, 0);
                grade.add(config, 1, 0);
            } else {
                // Narrow with numeradas on: one full-width column, map in row 0 and configuration
                // in row 1.
                ColumnConstraints col = new ColumnConstraints();
                col.setPercentWidth(100);
                col.setHgrow(Priority.ALWAYS);
                grade.getColumnConstraints().add(col);
                grade.add(mapa, 0, 0);
                grade.add(config, 0, 1);
            }
        };
        // Unlike the KPI grid, this layout runs on every width change as well as on each numeradas
        // toggle.
        grade.widthProperty().addListener((obs, antigo, novo) -> montarLayout.run());
        vm.comandasNumeradasProperty().addListener((obs, antigo, novo) -> montarLayout.run());
        montarLayout.run();

        return grade;
    }

    /**
     * Card with a colour legend, an 'X de Y em uso agora' subtitle and one button per map cell
     * from the vm.
     */
    private Card construirCardMapa() {
        Card card = new Card("Comandas físicas", "");
        HBox legenda = new HBox(16);
        legenda.setAlignment(Pos.CENTER_LEFT);
        legenda.getChildren().addAll(
                construirLegenda("Livre", "legenda-swatch-livre"),
                construirLegenda("Em uso", "legenda-swatch-uso"),
                construirLegenda("Parada +1h", "legenda-swatch-parada"),
                construirLegenda("Selecionada", "legenda-swatch-selecionada"));
        card.acao(legenda);

        GridPane grade = new GridPane();
        grade.setHgap(6);
        grade.setVgap(6);
        // Layout responsivo: 25 colunas a partir de 1200px de largura da tela,
        // 15 colunas abaixo disso.
        for (int i = 0; i < 25; i++) {
            // Starts with 25 columns of 4% each; montarCelulas switches to 15 when needed.
            ColumnConstraints col = new ColumnConstraints();
            col.setPercentWidth(100.0 / 25);
            col.setHgrow(Priority.ALWAYS);
            grade.getColumnConstraints().add(col);
        }

        // Rebuilds every cell button from vm.getCelulasMapa; cell i goes to column i % colunas,
        // row i / colunas.
        Runnable montarCelulas = () -> {
            javafx.collections.ObservableList<ComandasViewModel.CelulaMapa> celulas
                    = vm.getCelulasMapa();
            // Reads the width of the whole view, not of the grid: below 1200px 15 columns,
            // otherwise 25, with width 0 counting as wide. With 207 cells, 25 columns give 9 rows
            // with 7 in the last; 15 columns give 14 rows with 12 in the last.
            int colunas = getWidth() > 0 && getWidth() < 1200.0 ? 15 : 25;
            // Atualiza ColumnConstraints quando o número de colunas mudar.
            if (grade.getColumnConstraints().size() != colunas) {
                // Percent widths are 100 / colunas: 4% each for 25 columns, about 6.67% for 15.
                grade.getColumnConstraints().clear();
                for (int i = 0; i < colunas; i++) {
                    ColumnConstraints col = new ColumnConstraints();
                    col.setPercentWidth(100.0 / colunas);
                    col.setHgrow(Priority.ALWAYS);
                    grade.getColumnConstraints().add(col);
                }
            }
            // Monta os nós numa lista temporária e troca os filhos de uma vez.
            java.util.List<Node> nos = new java.util.ArrayList<>(celulas.size());
            for (int i = 0; i < celulas.size(); i++) {
                Node no = construirCelulaMapa(celulas.get(i));
                GridPane.setConstraints(no, i % colunas, i / colunas);
                nos.add(no);
            }
            // setAll swaps all children in one change instead of one change per cell.
            grade.getChildren().setAll(nos);
        };
        vm.getCelulasMapa().addListener(
                (javafx.collections.ListChangeListener<ComandasViewModel.CelulaMapa>) c ->
                        montarCelulas.run());
        // Rebuilds only when the required column count differs from the current number of
        // constraints.
        javafx.beans.value.ChangeListener<Number> ouvirWidth = (obs, antigo, novo) -> {
            int colunas = novo.doubleValue() > 0 && novo.doubleValue() < 1200.0 ? 15 : 25;
            if (grade.getColumnConstraints().size() != colunas) {
                montarCelulas.run();
            }
        };
        // Listens to the view's own width, the same width montarCelulas reads.
        widthProperty().addListener(ouvirWidth);
        montarCelulas.run();

        // Subtítulo "X de Y em uso agora" acima da grade.
        Label subtituloLabel = new Label();
        subtituloLabel.getStyleClass().add("card-subtitle");
        card.corpo.getChildren().addAll(subtituloLabel, grade);

        Runnable atualizarTexto = () -> {
            // Every cell whose estado is not 'LIVRE' counts as in use, so stalled and selected
            // cells count too. Example: 40 such cells out of 207 give '40 de 207 em uso agora'.
            long emUso = vm.getCelulasMapa().stream()
                    .filter(c -> !"LIVRE".equals(c.estado()))
                    .count();
            subtituloLabel.setText(emUso + " de " + vm.getCelulasMapa().size() + " em uso agora");
        };
        vm.getCelulasMapa().addListener(
                (javafx.collections.ListChangeListener<ComandasViewModel.CelulaMapa>) c ->
                        atualizarTexto.run());
        atualizarTexto.run();
        return card;
    }

    /**
     * Fixed 10x10 swatch whose colour comes from its style class, next to the legend text.
     */
    private Node construirLegenda(String texto, String classeSwatch) {
        Region swatch = new Region();
        swatch.getStyleClass().addAll("legenda-swatch", classeSwatch);
        swatch.setPrefSize(10, 10);
        swatch.setMinSize(10, 10);
        swatch.setMaxSize(10, 10);
        Label label = new Label(texto);
        label.getStyleClass().add("legenda-texto");
        HBox linha = new HBox(6, swatch, label);
        linha.setAlignment(Pos.CENTER_LEFT);
        return linha;
    }

    private Node construirCelulaMapa(ComandasViewModel.CelulaMapa celula) {
        // Three-digit label, e.g. 7 gives '007'.
        Button botao = new Button(String.format("%03d", celula.numero()));
        botao.getStyleClass().add("mapa-celula");
        botao.setPrefHeight(34);
        botao.setMaxWidth(Double.MAX_VALUE);
        botao.setMinWidth(0); // Grid responsivo aceita encolher abaixo do prefWidth.
        String classeEstado;
        // Any estado other than LIVRE, EM_USO or PARADA gets the selected style.
        switch (celula.estado()) {
            case "LIVRE" -> classeEstado = "mapa-celula-livre";
            case "EM_USO" -> classeEstado = "mapa-celula-uso";
            case "PARADA" -> classeEstado = "mapa-celula-parada";
            default -> classeEstado = "mapa-celula-selecionada"; // SELECIONADA
        }
        botao.getStyleClass().add(classeEstado);
        // Rótulo acessível descritivo da célula.
        String numeroTexto = String.format("%03d", celula.numero());
        String sufixoEstado;
        // Spoken label, e.g. 'Comanda 007, livre'; here SELECIONADA is matched by name and the
        // fallback reads ', em uso'.
        switch (celula.estado()) {
            case "LIVRE" -> sufixoEstado = ", livre";
            case "PARADA" -> sufixoEstado = ", parada há mais de 1 hora";
            case "SELECIONADA" -> sufixoEstado = ", selecionada";
            default -> sufixoEstado = ", em uso";
        }
        String rotuloAcessivel = "Comanda " + numeroTexto + sufixoEstado;
        botao.setAccessibleText(rotuloAcessivel);

        // Cells linked to a comanda select it in the vm; cells without one are disabled.
        if (celula.comandaId() != null) {
            botao.setOnAction(e -> vm.selecionar(celula.comandaId()));
        } else {
            botao.setDisable(true); // sem comanda associada
        }
        return botao;
    }

    /**
     * Configuration form bound to editable vm fields; the save button exists only when editing is
     * allowed.
     */
    private Card construirCardConfiguracao() {
        Card card = new Card("Configuração", "Como esta loja trabalha com comandas.");
        // Read once; the disable states and the save button below all use this captured value.
        boolean podeEditar = vm.isPodeEditar();

        // Switch de comandas numeradas; título e legenda empilhados num VBox.
        Switch switchNumeradas = new Switch();
        // The switch edits habilitarNumeradasProperty, not comandasNumeradasProperty, which drives
        // the rest of the screen.
        switchNumeradas.ligadoProperty().bindBidirectional(vm.habilitarNumeradasProperty());
        // Disabled without edit permission or when the plan's comandaHabilitada flag is false;
        // only that flag is a dependency, since podeEditar is fixed.
        switchNumeradas.disableProperty().bind(javafx.beans.binding.Bindings.createBooleanBinding(
                () -> !podeEditar || !vm.planoComanda().comandaHabilitadaProperty().get(),
                vm.planoComanda().comandaHabilitadaProperty()));
        Label tituloSwitch = new Label("Habilitar comandas numeradas");
        tituloSwitch.getStyleClass().add("section-title");
        Label legendaSwitch = new Label(
                "Além do balcão direto, o PDV passa a lançar por número de comanda.");
        legendaSwitch.getStyleClass().add("hint");
        legendaSwitch.setWrapText(true);
        // Quando o plano bloquear, troca a legenda para explicar o motivo.
        vm.planoComanda().comandaHabilitadaProperty().addListener((obs, antigo, incluida) ->
                legendaSwitch.setText(incluida
                        ? "Além do balcão direto, o PDV passa a lançar por número de comanda."
                        : "Comanda e impressão de cozinha não estão incluídas no seu plano. "
                          + "Fale com o suporte para mudar de plano."));
        VBox textosSwitch = new VBox(2, tituloSwitch, legendaSwitch);
        HBox.setHgrow(textosSwitch, Priority.ALWAYS);
        HBox linhaSwitch = new HBox(12, textosSwitch, switchNumeradas);
        linhaSwitch.setAlignment(Pos.CENTER_LEFT);

        // Comandas físicas — Spinner com range 1-207.
        Spinner<Integer> campoQuantidade = new Spinner<>(
                new SpinnerValueFactory.IntegerSpinnerValueFactory(1,
                        QUANTIDADE_MAXIMA_UI, 207));
        campoQuantidade.setEditable(true);
        // bindBidirectional first copies the vm value into the spinner, so the factory's 207 is
        // only the value before binding; the range stays 1 to QUANTIDADE_MAXIMA_UI.
        campoQuantidade.getValueFactory().valueProperty()
                .bindBidirectional(vm.campoQuantidadeComandasProperty());
        Label legendaQuantidade = new Label();
        legendaQuantidade.getStyleClass().add("hint");
        Node blocoQuantidade = construirCampoNumerico("Comandas físicas", campoQuantidade,
                "unid.", legendaQuantidade);
        // Example: 50 gives 'Numeradas de 001 a 050.'; a null value gives 'Numeradas de 001 a 0.'
        Runnable atualizarLegendaQuantidade = () -> {
            Integer n = vm.campoQuantidadeComandasProperty().get();
            legendaQuantidade.setText("Numeradas de 001 a "
                    + (n == null ? "0" : String.format("%03d", n)) + ".");
        };
        vm.campoQuantidadeComandasProperty().addListener(
                (obs, antigo, novo) -> atualizarLegendaQuantidade.run());
        atualizarLegendaQuantidade.run();

        // Tempo mínimo para destacar comanda parada — Spinner com range 1-1440.
        Spinner<Integer> campoMinutos = new Spinner<>(
                new SpinnerValueFactory.IntegerSpinnerValueFactory(1,
                        1440, 60));
        // Same bidirectional pattern for the stall limit: range 1 to 1440 minutes, 60 only until
        // the vm value is copied in.
        campoMinutos.setEditable(true);
        campoMinutos.getValueFactory().valueProperty()
                .bindBidirectional(vm.campoMinutosLimiteParadaProperty());
        Label legendaMinutos = new Label(
                "Sem item novo nesse intervalo, a comanda fica em destaque.");
        legendaMinutos.getStyleClass().add("hint");
        legendaMinutos.setWrapText(true);
        Node blocoMinutos = construirCampoNumerico("Alertar comanda parada após",
                campoMinutos, "min", legendaMinutos);

        // Quantidade desabilitada quando switch OFF — fica fora do fluxo
        // de edição enquanto não há comandas numeradas.
        vm.habilitarNumeradasProperty().addListener((obs, antigo, novo) -> {
            // Quantity is editable only with permission and the switch on; the whole block is
            // dimmed to half opacity while the switch is off.
            campoQuantidade.setDisable(!podeEditar || !novo);
            blocoQuantidade.setOpacity(novo ? 1.0 : 0.5);
        });
        // Initial disabled state, computed the same way as in the listener.
        campoQuantidade.setDisable(!podeEditar || !vm.habilitarNumeradasProperty().get());
        // The minutes field depends only on permission, not on the switch.
        campoMinutos.setDisable(!podeEditar);

        // Mensagem de erro da configuração.
        Label erro = new Label();
        erro.getStyleClass().add("hint-danger");
        erro.setWrapText(true);
        erro.textProperty().bind(vm.configErroProperty());
        // The error label is shown and laid out only while configErro is non-empty.
        erro.visibleProperty().bind(vm.configErroProperty().isNotEmpty());
        erro.managedProperty().bind(erro.visibleProperty());
        // Confirmação inline após salvar.
        Label confirmacao = new Label();
        confirmacao.getStyleClass().add("hint");
        confirmacao.textProperty().bind(vm.confirmacaoConfigProperty());
        // The confirmation is shown while confirmacaoConfig is non-null, unlike the error label,
        // which checks for non-empty text.
        confirmacao.visibleProperty().bind(vm.confirmacaoConfigProperty().isNotNull());
        confirmacao.managedProperty().bind(confirmacao.visibleProperty());

        VBox conteudo = new VBox(20, linhaSwitch, blocoQuantidade, blocoMinutos,
                erro, confirmacao);
        // Estado de carregamento da configuração; sem estado de erro próprio.
        card.corpo.getChildren().add(Componentes.envolverComEstados(conteudo,
                vm.configCarregandoProperty(), new SimpleStringProperty(null),
                vm::atualizarTudo, 260));

        // Botão Salvar só aparece para quem pode editar.
        if (podeEditar) {
            Botao salvar = new Botao("Salvar configuração", "check",
                    Botao.Variante.PRIMARIA);
            // Save stays disabled until some field differs from the saved configuration and while
            // a save is in progress.
            salvar.disableProperty().bind(vm.configAlteradaProperty().not()
                    .or(vm.salvandoConfigProperty()));
            salvar.setOnAction(e -> vm.salvarConfiguracao());
            // Rodapé sem texto à esquerda, só o botão.
            card.rodape(null, salvar);
        }
        return card;
    }

    /**
     * Field label above a row of spinner plus unit suffix, then the legend; the spinner is capped
     * at 320px wide.
     */
    private static Node construirCampoNumerico(String rotulo, Spinner<Integer> spinner,
                                                String sufixo, Label legenda) {
        Label rotuloLabel = new Label(rotulo);
        rotuloLabel.getStyleClass().add("field-label");
        spinner.setMaxWidth(320);
        Label sufixoLabel = new Label(sufixo);
        sufixoLabel.getStyleClass().add("hint");
        HBox linhaControle = new HBox(8, spinner, sufixoLabel);
        linhaControle.setAlignment(Pos.CENTER_LEFT);
        return new VBox(5, rotuloLabel, linhaControle, legenda);
    }
}
