/*
 * Builds the cash-register page on top of a CaixaViewModel: a period selector, a general error
 * banner, a supervision block and a registration card. The supervision block holds the KPIs, one
 * card per register and the shift history, and shares one loading/error wrapper. Each section
 * reads view-model properties and observable lists once, then registers listeners that redraw
 * labels, rebuild grids or resize tables when those values change. Grids also rebuild when their
 * own width crosses a breakpoint. Table actions and the new-register form write back through
 * view-model methods and bidirectional bindings, gated by vm.isPodeGerenciar().
 */
package com.soldetia.desktop.view;

import com.soldetia.desktop.model.Caixa;
import com.soldetia.desktop.model.TurnoCaixaResumo;
import com.soldetia.desktop.view.ui.Banner;
import com.soldetia.desktop.view.ui.Botao;
import com.soldetia.desktop.view.ui.BotaoIcone;
import com.soldetia.desktop.view.ui.CabecalhoPagina;
import com.soldetia.desktop.view.ui.Campo;
import com.soldetia.desktop.view.ui.Card;
import com.soldetia.desktop.view.ui.Chip;
import com.soldetia.desktop.view.ui.Componentes;
import com.soldetia.desktop.view.ui.Cores;
import com.soldetia.desktop.view.ui.Dialogos;
import com.soldetia.desktop.view.ui.DivisorSecao;
import com.soldetia.desktop.view.ui.Formatacao;
import com.soldetia.desktop.view.ui.KpiCard;
import com.soldetia.desktop.view.ui.LinhaRotuloValor;
import com.soldetia.desktop.viewmodel.CaixaViewModel;

import java.time.format.DateTimeFormatter;
import java.util.EnumMap;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.StringProperty;
import javafx.collections.ListChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Tela de Caixas: situação dos caixas, histórico de turnos e cadastro de caixas.
 */
public final class CaixaView extends VBox {

    /**
     * Data e hora no fuso local (o valor chega em ISO com deslocamento e é
     * convertido para o fuso do sistema).
     */
    private static final DateTimeFormatter FORMATO_CARTAO =
            DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");

    /** Mais curto pra caber na tabela. */
    private static final DateTimeFormatter FORMATO_TABELA =
            DateTimeFormatter.ofPattern("dd/MM HH:mm");

    /** Largura abaixo da qual os grids da tela empilham. */
    private static final double LARGURA_EMPILHAR = 900;

    /** Altura fixa de uma linha dos TableView. */
    private static final double LINHA_TABELA = 52;

    /** Converte para o fuso local; se a data/hora não parseia, devolve o texto cru. */
    private static String dataHora(String iso, DateTimeFormatter formato) {
        // Null or blank input yields null. Callers pass that on to LinhaRotuloValor or to a table
        // cell, where a null item renders as empty text.
        if (iso == null || iso.isBlank()) return null;
        try {
            // OffsetDateTime.parse needs an offset in the text. A value without one, such as a
            // plain local date-time, throws and falls into the catch branch.
            return java.time.OffsetDateTime.parse(iso)
                    .atZoneSameInstant(java.time.ZoneId.systemDefault())
                    .format(formato);
        } catch (Exception e) {
            // Because the catch is broad, any parse failure shows the raw string instead of
            // blanking the field or breaking the cell.
            return iso;
        }
    }

    /**
     * Builds the whole page once; later changes arrive only through listeners registered by the
     * construir* helpers. Permission is read once here for the form's layout. The table's action
     * cells ask vm.isPodeGerenciar() again on every cell update.
     */
    public CaixaView(CaixaViewModel vm) {
        getStyleClass().add("form-pagina");
        setSpacing(24);

        var cabecalho = new CabecalhoPagina("Caixa", "Situação dos caixas, turnos e faturamento.");
        // The selector sits in the header's action slot and writes vm.periodoProperty. The
        // indicators and the period subtitles listen to that property.
        cabecalho.acao(construirSeletorPeriodo(vm));

        // Indicadores, situação e histórico dividem um só estado de carregamento/erro;
        // o cadastro fica fora dele. O aviso de erro geral fica acima de tudo.
        var supervisao = new VBox(24,
                construirIndicadores(vm),
                construirSecaoCaixas(vm),
                construirCardHistorico(vm));
        // Children are stacked as header, error banner, supervision block and registration card.
        // Only the supervision block gets the loading/error wrapper, which also receives
        // vm::carregarSupervisao as the action it can run.
        getChildren().addAll(cabecalho, construirAvisoErro(vm),
                Componentes.envolverComEstados(supervisao, vm.supervisaoCarregandoProperty(),
                        vm.supervisaoErroProperty(), vm::carregarSupervisao, 360),
                construirCardCadastro(vm));
    }

    /** Faixa de erro geral da tela; some quando não há mensagem. */
    private Node construirAvisoErro(CaixaViewModel vm) {
        // The banner starts with empty text; atualizar decides its text and visibility right
        // below.
        var aviso = new Banner("", "danger", "alert", null);
        Runnable atualizar = () -> {
            String msg = vm.erroProperty().get();
            // A blank message counts as no message, so "  " hides the banner just like null does.
            boolean visivel = msg != null && !msg.isBlank();
            aviso.definirTexto(visivel ? msg : "");
            aviso.setVisible(visivel);
            // Managed follows visible, so a hidden banner takes no slot and no spacing in the page
            // VBox.
            aviso.setManaged(visivel);
        };
        vm.erroProperty().addListener((o, a, n) -> atualizar.run());
        // Runs once up front, so an error already set before construction is shown immediately.
        atualizar.run();
        return aviso;
    }

    /** Seletor segmentado do período dos indicadores, da situação e do histórico. */
    private Node construirSeletorPeriodo(CaixaViewModel vm) {
        var segmentado = new HBox(2);
        segmentado.getStyleClass().add("segmentado");

        var grupo = new ToggleGroup();
        // The EnumMap lets the model-to-view listener below go straight from a period value to its
        // button.
        var botoes = new EnumMap<CaixaViewModel.Periodo, ToggleButton>(CaixaViewModel.Periodo.class);
        for (var periodo : CaixaViewModel.Periodo.values()) {
            var botao = new ToggleButton(periodo.rotulo);
            botao.getStyleClass().add("segmento");
            botao.setToggleGroup(grupo);
            botao.setCursor(javafx.scene.Cursor.HAND);
            // The initial selection mirrors the property; exactly one button starts selected when
            // the property holds a value.
            botao.setSelected(periodo == vm.periodoProperty().get());
            // setOnAction só dispara no clique, não quando o período muda por código.
            botao.setOnAction(e -> vm.periodoProperty().set(periodo));
            // Impede que o grupo fique sem seleção ao clicar no botão já marcado.
            botao.selectedProperty().addListener((o, a, marcado) -> {
                // A click on the already selected toggle makes ToggleGroup unselect it and leaves
                // getSelectedToggle null; this re-selects it. When another button is chosen the
                // group is not empty, so the old button is allowed to unselect.
                if (!marcado && grupo.getSelectedToggle() == null) botao.setSelected(true);
            });
            botoes.put(periodo, botao);
            segmentado.getChildren().add(botao);
        }
        // Model-to-view sync for changes made in code. setSelected does not fire onAction, so this
        // does not write back into the property or loop.
        vm.periodoProperty().addListener((o, a, n) -> botoes.get(n).setSelected(true));

        return segmentado;
    }

    /** KPIs do período escolhido + caixas abertos agora, num grid uniforme. */
    private Node construirIndicadores(CaixaViewModel vm) {
        var abertos = new KpiCard("cash", "Caixas abertos");
        var faturado = new KpiCard("chart", "Faturado");
        var sangrias = new KpiCard("download", "Sangrias");
        var turnos = new KpiCard("clock", "Turnos");

        // The array fixes the card order in the grid: the card at index i goes to column i %
        // colunas and row i / colunas.
        KpiCard[] kpis = {abertos, faturado, sangrias, turnos};
        Runnable atualizar = () -> {
            // The period label is lowercased and embedded in the subtitles of the Faturado and
            // Sangrias cards.
            String periodo = vm.periodoProperty().get().rotulo.toLowerCase();
            int total = vm.getCaixasAtivos().size();
            // The value is open registers over active registers. For example, 2 open with 5 active
            // gives "2 de 5".
            abertos.definir(vm.caixasAbertosProperty().get() + " de " + total, "Agora");
            faturado.definir(Formatacao.moeda(vm.faturadoPeriodoProperty().get()),
                    "Vendas do período (" + periodo + "), líquidas de troco");
            sangrias.definir(Formatacao.moeda(vm.sangriasPeriodoProperty().get()),
                    "Retiradas do período (" + periodo + ")");
            // Closed shifts are derived as total minus open. For example, 7 shifts with 2 open
            // give "7" and "2 em andamento · 5 fechados".
            long emAberto = vm.getTurnosPeriodo().stream().filter(TurnoCaixaResumo::aberto).count();
            int totalTurnos = vm.getTurnosPeriodo().size();
            turnos.definir(String.valueOf(totalTurnos),
                    emAberto + " em andamento · " + (totalTurnos - emAberto) + " fechados");
        };
        // Every source that atualizar reads has a listener here, so any one change recomputes all
        // four cards together.
        vm.caixasAbertosProperty().addListener((o, a, n) -> atualizar.run());
        vm.faturadoPeriodoProperty().addListener((o, a, n) -> atualizar.run());
        vm.sangriasPeriodoProperty().addListener((o, a, n) -> atualizar.run());
        vm.periodoProperty().addListener((o, a, n) -> atualizar.run());
        // The cast picks the ListChangeListener overload of addListener; otherwise the lambda
        // would be ambiguous with the InvalidationListener overload.
        vm.getTurnosPeriodo().addListener((ListChangeListener<Object>) c -> atualizar.run());
        vm.getCaixasAtivos().addListener((ListChangeListener<Object>) c -> atualizar.run());
        atualizar.run();

        // 4 colunas; 2 abaixo de LARGURA_EMPILHAR.
        var grade = new GridPane();
        grade.setHgap(20);
        grade.setVgap(20);

        Runnable montar = () -> {
            double largura = grade.getWidth();
            // Width 0, before the first layout, gives 4 columns, and so does exactly 900. For
            // example, 850 gives 2 and 1200 gives 4.
            int colunas = largura > 0 && largura < LARGURA_EMPILHAR ? 2 : 4;
            // Constraints and children are cleared before re-adding, so old column settings do not
            // linger and no node is added to the grid twice.
            grade.getColumnConstraints().clear();
            for (int i = 0; i < colunas; i++) {
                // Percent widths split evenly: 25% each with 4 columns and 50% with 2.
                var coluna = Componentes.colunaPercent(100.0 / colunas);
                coluna.setHgrow(Priority.ALWAYS); // percentuais não esticam sozinhos
                grade.getColumnConstraints().add(coluna);
            }
            grade.getChildren().clear();
            for (int i = 0; i < kpis.length; i++) {
                // A zero min width lets the cards shrink below their preferred width, so the
                // percent columns hold when space is tight.
                kpis[i].setMinWidth(0);
                kpis[i].setMaxWidth(Double.MAX_VALUE);
                // With 2 columns the four cards land at (0,0), (1,0), (0,1) and (1,1); with 4
                // columns they land in one row.
                grade.add(kpis[i], i % colunas, i / colunas);
            }
        };
        // Remonta só quando a largura cruza o breakpoint (ou na primeira largura).
        grade.widthProperty().addListener((o, antigo, novo) -> {
            // An old width of 0 does not count as narrow, and the antigo == 0 clause forces a
            // rebuild on the first real width. For example, 1000 to 950 skips, while 950 to 880
            // rebuilds.
            boolean eraEstreito = antigo.doubleValue() > 0 && antigo.doubleValue() < LARGURA_EMPILHAR;
            boolean agoraEstreito = novo.doubleValue() < LARGURA_EMPILHAR;
            if (eraEstreito != agoraEstreito || antigo.doubleValue() == 0) montar.run();
        });
        // The first build runs with width 0, which yields the 4-column layout until the grid is
        // laid out.
        montar.run();
        return grade;
    }

    /** Um cartão por caixa, com o turno mais recente dele no período. */
    private Node construirSecaoCaixas(CaixaViewModel vm) {
        var titulo = new javafx.scene.control.Label("Situação dos caixas");
        titulo.getStyleClass().add("section-title");
        var legenda = new javafx.scene.control.Label(
                "Cada caixa e o turno mais recente dele no período. Atualiza sozinho a cada 30 segundos.");
        legenda.getStyleClass().add("card-subtitle");
        legenda.setWrapText(true);

        var grade = new GridPane();
        grade.setHgap(20);
        grade.setVgap(20);

        // 3 colunas a partir de 1100 px (ou sem largura ainda), 2 a partir de 700, 1 abaixo.
        Runnable montar = () -> {
            double largura = grade.getWidth();
            // The thresholds are: 0 or at least 1100 gives 3 columns, 700 to 1099 gives 2, and
            // below 700 gives 1. For example, 850 gives 2.
            int colunas = largura <= 0 || largura >= 1100 ? 3
                    : largura >= 700 ? 2 : 1;
            grade.getColumnConstraints().clear();
            for (int i = 0; i < colunas; i++) {
                var col = Componentes.colunaPercent(100.0 / colunas);
                col.setHgrow(Priority.ALWAYS);
                grade.getColumnConstraints().add(col);
            }
            // Each rebuild throws away the old card nodes and builds new ones from the current
            // list, so the cards are never patched in place.
            grade.getChildren().clear();
            var cartoes = vm.getCartoes();
            for (int i = 0; i < cartoes.size(); i++) {
                var cartao = construirCartaoCaixa(cartoes.get(i));
                cartao.setMinWidth(0);
                cartao.setMaxWidth(Double.MAX_VALUE);
                // Top alignment keeps cards of different heights in the same row lined up at their
                // top edge.
                GridPane.setValignment(cartao, javafx.geometry.VPos.TOP);
                grade.add(cartao, i % colunas, i / colunas);
            }
        };
        // Remonta quando muda o número de colunas ou a lista de cartões.
        grade.widthProperty().addListener((o, a, n) -> {
            // The same column formula as montar is applied to the old and new widths, and only a
            // change in column count rebuilds. For example, 1200 to 1150 skips, while 1150 to 1050
            // rebuilds.
            int colunasAntes = a.doubleValue() <= 0 || a.doubleValue() >= 1100 ? 3
                    : a.doubleValue() >= 700 ? 2 : 1;
            int colunasAgora = n.doubleValue() <= 0 || n.doubleValue() >= 1100 ? 3
                    : n.doubleValue() >= 700 ? 2 : 1;
            if (colunasAntes != colunasAgora) montar.run();
        });
        // Any change to the card list, including a whole replacement, rebuilds the grid at the
        // current column count.
        vm.getCartoes().addListener((ListChangeListener<Object>) c -> montar.run());
        montar.run();

        // Estado vazio próprio, no formato de cartão.
        var vazio = new VBox(4);
        vazio.getStyleClass().add("cartao");
        vazio.setAlignment(Pos.CENTER);
        vazio.setPadding(new Insets(28, 24, 28, 24));
        var vazioTitulo = new javafx.scene.control.Label("Nenhum caixa cadastrado");
        vazioTitulo.getStyleClass().add("empty-title");
        var vazioTexto = new javafx.scene.control.Label("Cadastre o primeiro caixa em \"Caixas cadastrados\", abaixo.");
        vazioTexto.getStyleClass().add("empty-body");
        vazio.getChildren().addAll(vazioTitulo, vazioTexto);
        // The empty state and the grid use opposite conditions on the same list, and managed
        // follows visible. Exactly one of them takes space at a time.
        vazio.visibleProperty().bind(javafx.beans.binding.Bindings.isEmpty(vm.getCartoes()));
        vazio.managedProperty().bind(vazio.visibleProperty());
        grade.visibleProperty().bind(javafx.beans.binding.Bindings.isNotEmpty(vm.getCartoes()));
        grade.managedProperty().bind(grade.visibleProperty());

        var cabecalho = new VBox(2, titulo, legenda);
        return new VBox(16, cabecalho, grade, vazio);
    }

    /** Cartão de um caixa: situação, operador, horários e valores do turno. */
    private Card construirCartaoCaixa(CaixaViewModel.CartaoCaixa cartao) {
        var caixa = cartao.caixa();
        var turno = cartao.turno();
        // With no shift, aberto is false, so the chip reads "Fechado".
        boolean aberto = turno != null && turno.aberto();

        var nome = new javafx.scene.control.Label(caixa.nome);
        nome.getStyleClass().add("section-title");
        nome.setMinWidth(0);
        var detalhe = new javafx.scene.control.Label("Código " + caixa.codigo
                + " · Série " + caixa.serieFiscal + (caixa.ativo ? "" : " · Inativo"));
        detalhe.getStyleClass().add("card-subtitle");
        var textos = new VBox(2, nome, detalhe);
        HBox.setHgrow(textos, Priority.ALWAYS);

        var chip = new Chip(aberto ? "Aberto" : "Fechado", aberto ? "success" : "neutral");
        var topo = new HBox(8, textos, chip);
        topo.setAlignment(Pos.TOP_LEFT);

        var operador = new LinhaRotuloValor("Operador");
        // A null value is passed when there is no shift, and LinhaRotuloValor decides how to show
        // it. This row is the only one passing false as the second argument.
        operador.definirValor(turno == null ? null : turno.operadorNome, false);
        var abertura = new LinhaRotuloValor("Abertura do turno");
        abertura.definirValor(turno == null ? null : dataHora(turno.abertoEm, FORMATO_CARTAO), true);
        // Sem turno ou com turno ainda aberto não há fechamento.
        var fechamento = new LinhaRotuloValor("Fechamento do turno");
        fechamento.definirValor(
                turno == null || aberto ? null : dataHora(turno.fechadoEm, FORMATO_CARTAO), true);
        var faturado = new LinhaRotuloValor("Faturado no turno");
        faturado.definirValor(turno == null ? null : Formatacao.moeda(turno.totalGeral), true);
        var saldo = new LinhaRotuloValor("Saldo em gaveta");
        // The drawer balance is optional even when a shift exists: a null saldoDinheiro is shown
        // as no value instead of being formatted.
        saldo.definirValor(turno == null || turno.saldoDinheiro == null
                ? null : Formatacao.moeda(turno.saldoDinheiro), true);

        var linhas = new VBox(operador, abertura, fechamento, faturado, saldo);
        var corpo = new VBox(12, topo, linhas);
        // At most one hint is added. "Sem turno" appears when there is no shift; the danger
        // warning appears only when more than one open shift is counted. A single open or closed
        // shift adds nothing.
        if (turno == null) {
            var aviso = new javafx.scene.control.Label("Sem turno no período.");
            aviso.getStyleClass().add("hint");
            corpo.getChildren().add(aviso);
        } else if (cartao.turnosAbertosNoCaixa() > 1) {
            // Mais de um turno aberto no mesmo caixa é inconsistência: avisa o gerente.
            var aviso = new javafx.scene.control.Label(
                    "Atenção: " + cartao.turnosAbertosNoCaixa()
                            + " turnos abertos neste caixa — veja o histórico abaixo.");
            aviso.getStyleClass().add("hint-danger");
            aviso.setWrapText(true);
            corpo.getChildren().add(aviso);
        }

        // The built content goes into the Card's corpo, with 20 px padding around it.
        var card = Card.comPadding(20);
        card.corpo.getChildren().add(corpo);
        return card;
    }

    /** Tabela com todos os turnos do período, do mais recente ao mais antigo. */
    private Card construirCardHistorico(CaixaViewModel vm) {
        var card = Card.flush("Histórico de turnos",
                "Turnos abertos no período, do mais recente ao mais antigo.", 24);

        // The table is backed directly by the view model's list, so rows follow additions,
        // removals and replacements in that list.
        var tabela = new TableView<>(vm.getTurnosPeriodo());
        tabela.getStyleClass().add("tabela-caixas");
        tabela.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tabela.setFixedCellSize(LINHA_TABELA);
        tabela.setFocusTraversable(false);
        // The clear is deferred with runLater instead of being done inside a listener that fires
        // during a selection change. A click selects briefly and is then undone. The second
        // listener call, with null, schedules a clear that changes nothing, so it stops there.
        tabela.getSelectionModel().selectedItemProperty().addListener((o, a, n) ->
                Platform.runLater(() -> tabela.getSelectionModel().clearSelection()));

        var vazio = new VBox(4);
        vazio.setAlignment(Pos.CENTER);
        vazio.setPadding(new Insets(28, 24, 28, 24));
        var vazioTitulo = new javafx.scene.control.Label("Nenhum turno no período");
        vazioTitulo.getStyleClass().add("empty-title");
        var vazioTexto = new javafx.scene.control.Label(
                "Os turnos aparecem aqui quando um operador abre o PDV.");
        vazioTexto.getStyleClass().add("empty-body");
        vazioTexto.setWrapText(true);
        vazio.getChildren().addAll(vazioTitulo, vazioTexto);
        // TableView shows the placeholder only while the items list is empty.
        tabela.setPlaceholder(vazio);

        // Arguments are title, value extractor, extra style class, left padding, alignment, right
        // padding and width. The first column gets 24 px on the left, matching its col-inicio
        // class.
        var colCaixa = colunaTexto("Caixa", t -> t.caixaNome, null, 24, Pos.CENTER_LEFT, 10, 150);
        colCaixa.getStyleClass().add("col-inicio");
        var colOperador = colunaTexto("Operador", t -> t.operadorNome, null, 14, Pos.CENTER_LEFT, 10, 150);
        var colAbertura = colunaTexto("Abertura",
                t -> dataHora(t.abertoEm, FORMATO_TABELA), "tabela-mono", 14, Pos.CENTER_LEFT, 10, 135);
        var colFechamento = colunaTexto("Fechamento",
                t -> t.aberto() ? "—" : dataHora(t.fechadoEm, FORMATO_TABELA),
                "tabela-mono", 14, Pos.CENTER_LEFT, 10, 135);
        var colFaturado = colunaTexto("Faturado",
                t -> Formatacao.moeda(t.totalGeral), "tabela-mono", 10, Pos.CENTER_RIGHT, 10, 140);
        var colSangrias = colunaTexto("Sangrias",
                t -> Formatacao.moeda(t.totalSangria), "tabela-mono", 10, Pos.CENTER_RIGHT, 10, 130);

        var colStatus = new TableColumn<TurnoCaixaResumo, TurnoCaixaResumo>("Status");
        // The cell value is the whole row object, so the status cell can call aberto() itself.
        colStatus.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(d.getValue()));
        colStatus.setCellFactory(c -> new TableCell<>() {
            // Um chip por célula, reaproveitado entre atualizações.
            private final Chip chip = new Chip();
            {
                // The instance initializer runs once per cell, so padding and alignment are set
                // once and survive cell reuse.
                setStyle("-fx-padding: 0 24 0 14;");
                setAlignment(Pos.CENTER_LEFT);
            }

            @Override
            protected void updateItem(TurnoCaixaResumo turno, boolean vazio) {
                super.updateItem(turno, vazio);
                // TableView reuses cells for empty rows, so the graphic must be cleared or a stale
                // chip would remain.
                if (vazio || turno == null) {
                    setGraphic(null);
                } else {
                    chip.definir(turno.aberto() ? "Aberto" : "Fechado",
                            turno.aberto() ? "success" : "neutral");
                    // Double.NEGATIVE_INFINITY is Region.USE_PREF_SIZE, which keeps the chip at
                    // its own width instead of stretching across the cell.
                    chip.setMaxWidth(Double.NEGATIVE_INFINITY);
                    setGraphic(chip);
                }
            }
        });
        colStatus.setMinWidth(130);
        colStatus.setPrefWidth(140);

        tabela.getColumns().addAll(colCaixa, colOperador, colAbertura, colFechamento,
                colFaturado, colSangrias, colStatus);
        // Sorting is off on every column, so rows always appear in the order the view model's list
        // holds them.
        for (TableColumn<TurnoCaixaResumo, ?> coluna : tabela.getColumns()) coluna.setSortable(false);

        // Cabeçalho (42) + até 10 linhas visíveis; vazia, espaço para o placeholder.
        var altura = javafx.beans.binding.Bindings.createDoubleBinding(() -> 42.0
                + (vm.getTurnosPeriodo().isEmpty()
                        ? 150.0 : Math.min(vm.getTurnosPeriodo().size(), 10) * LINHA_TABELA),
                vm.getTurnosPeriodo());
        // The height is 42 px plus 52 px per row, capped at 10 rows. 3 shifts give 198, 15 give
        // 562 with the rest scrolling inside the table, and none give 192. Pref, min and max are
        // bound together so the parent cannot stretch or squash the table.
        tabela.prefHeightProperty().bind(altura);
        tabela.minHeightProperty().bind(altura);
        tabela.maxHeightProperty().bind(altura);

        // Abaixo desta largura a tabela rola na horizontal, e a barra soma 18 px à altura.
        double larguraMinima = 990;
        // With fitToWidth the ScrollPane still respects this min width. Below 990 px the table
        // keeps its width and the horizontal bar appears.
        tabela.setMinWidth(larguraMinima);
        var rolagem = new ScrollPane(tabela);
        // Above 990 px, fitToWidth makes the table fill the viewport width.
        rolagem.setFitToWidth(true);
        rolagem.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        // A vertical bar is never needed, because the height is already fixed to the table's
        // content.
        rolagem.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        rolagem.setStyle("-fx-background-color: transparent; -fx-background: transparent;"
                + " -fx-padding: 0; -fx-background-insets: 0;");
        // 18 px is added only while the viewport is positive and narrower than 990. For example,
        // 800 px with 3 rows gives 198 + 18 = 216. The binding depends on both altura and the
        // width, so either change recomputes it.
        rolagem.prefHeightProperty().bind(javafx.beans.binding.Bindings.createDoubleBinding(
                () -> altura.get() + (rolagem.getWidth() > 0
                        && rolagem.getWidth() < larguraMinima ? 18 : 0),
                altura, rolagem.widthProperty()));
        // Min and max follow pref, so the ScrollPane height is fixed exactly like the table's.
        rolagem.minHeightProperty().bind(rolagem.prefHeightProperty());
        rolagem.maxHeightProperty().bind(rolagem.prefHeightProperty());

        card.corpo.getChildren().add(rolagem);
        return card;
    }

    /** Coluna de texto do histórico, com alinhamento, paddings e largura dados. */
    private static TableColumn<TurnoCaixaResumo, String> colunaTexto(String titulo,
            java.util.function.Function<TurnoCaixaResumo, String> valor, String classeExtra,
            double padEsq, Pos alinhamento, double padDir, double largura) {
        var coluna = new TableColumn<TurnoCaixaResumo, String>(titulo);
        // The extractor runs per row, and its result is wrapped read-only because these cells
        // never edit.
        coluna.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(valor.apply(d.getValue())));
        coluna.setCellFactory(c -> new TableCell<>() {
            {
                // CSS padding order is top, right, bottom, left, so padDir is the right side and
                // padEsq the left. For example, 10 and 24 give "-fx-padding: 0 10.0 0 24.0;".
                setAlignment(alinhamento);
                setStyle("-fx-padding: 0 " + padDir + " 0 " + padEsq + ";");
            }

            @Override
            protected void updateItem(String item, boolean vazio) {
                super.updateItem(item, vazio);
                // Cells are reused across rows, so the class is removed first. Otherwise it would
                // pile up or remain on a row that is now empty. The callers pass only null or
                // "tabela-mono" as the extra class.
                getStyleClass().remove("tabela-mono");
                if (vazio || item == null) {
                    setText(null);
                } else {
                    setText(item);
                    if (classeExtra != null) getStyleClass().add(classeExtra);
                }
            }
        });
        // Min and pref are equal but max is left open, so CONSTRAINED_RESIZE_POLICY can widen the
        // column to fill the table.
        coluna.setMinWidth(largura);
        coluna.setPrefWidth(largura);
        return coluna;
    }

    /** Mostra o erro de validação como dica do campo. */
    private static void ligarErro(Campo campo, StringProperty erro) {
        Runnable atualizar = () -> {
            String texto = erro.get();
            // A null error becomes an empty hint; the flag is true only for non-blank text, e.g. "
            // " clears the hint state.
            campo.definirDica(texto == null ? "" : texto, texto != null && !texto.isBlank());
        };
        // The listener handles later changes, and the immediate run shows any error already
        // present.
        erro.addListener((o, a, n) -> atualizar.run());
        atualizar.run();
    }

    /** Fixa a altura do botão em 40 px. */
    private static void altura40(Botao botao) {
        // Min, pref and max are all 40, so no layout pane can grow or shrink the button
        // vertically.
        botao.setMinHeight(40);
        botao.setPrefHeight(40);
        botao.setMaxHeight(40);
    }

    // --- Cadastro de caixa -----------------------------------------------

    /** Tabela dos caixas cadastrados e formulário de cadastro de caixa novo. */
    private Card construirCardCadastro(CaixaViewModel vm) {
        var card = Card.flush("Caixas cadastrados",
                "Cada caixa precisa de uma série de NFC-e própria e exclusiva.", 24);

        var tabela = construirTabela(vm);
        // Only the table gets the loading/error wrapper, with vm::carregarCaixas as its action.
        // The form below stays available while the list loads or fails.
        card.corpo.getChildren().add(
                Componentes.envolverComEstados(tabela, vm.caixasCarregandoProperty(),
                        vm.caixasErroProperty(), vm::carregarCaixas, 200));

        var divisoria = new Region();
        divisoria.getStyleClass().add("linha-divisoria");
        // Min, pref and max are all 1 px, so the divider stays a one-pixel line in the VBox.
        divisoria.setPrefHeight(1); divisoria.setMinHeight(1); divisoria.setMaxHeight(1);

        card.corpo.getChildren().addAll(divisoria, construirNovoCaixa(vm));
        return card;
    }

    private TableView<Caixa> construirTabela(CaixaViewModel vm) {
        // The table is backed by getTodosCaixas, so inactive registers are listed too, and their
        // status chip reads "Inativo".
        var tabela = new TableView<>(vm.getTodosCaixas());
        tabela.getStyleClass().add("tabela-caixas");
        tabela.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tabela.setFixedCellSize(LINHA_TABELA);
        tabela.setFocusTraversable(false);
        // A tabela só exibe: qualquer seleção é desfeita logo em seguida.
        tabela.getSelectionModel().selectedItemProperty().addListener((o, a, n) ->
                Platform.runLater(() -> tabela.getSelectionModel().clearSelection()));

        var vazio = new VBox(4);
        vazio.setAlignment(Pos.CENTER);
        vazio.setPadding(new Insets(28, 24, 28, 24));
        var vazioTitulo = new javafx.scene.control.Label("Nenhum caixa cadastrado");
        vazioTitulo.getStyleClass().add("empty-title");
        var vazioTexto = new javafx.scene.control.Label("Cadastre o primeiro caixa abaixo para vincular este terminal.");
        vazioTexto.getStyleClass().add("empty-body");
        vazioTexto.setWrapText(true);
        vazio.getChildren().addAll(vazioTitulo, vazioTexto);
        tabela.setPlaceholder(vazio);

        var colCodigo = new TableColumn<Caixa, String>("Código");
        colCodigo.setCellValueFactory(d ->
                new ReadOnlyObjectWrapper<>(String.valueOf(d.getValue().codigo)));
        colCodigo.setCellFactory(c -> celulaTexto("tabela-mono", 24));
        // Code, series, status and actions have fixed widths; Nome has only a minimum, so the
        // constrained policy hands it the leftover width.
        travarLargura(colCodigo, 90);
        colCodigo.getStyleClass().add("col-inicio");

        var colNome = new TableColumn<Caixa, String>("Nome");
        colNome.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(d.getValue().nome));
        colNome.setCellFactory(c -> celulaTexto(null, 14));
        colNome.setMinWidth(140);

        var colSerie = new TableColumn<Caixa, String>("Série fiscal");
        colSerie.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(d.getValue().serieFiscal));
        colSerie.setCellFactory(c -> celulaTexto("tabela-mono", 14));
        travarLargura(colSerie, 140);

        var colStatus = new TableColumn<Caixa, Caixa>("Status");
        // The whole Caixa is the value, so the cell can read ativo directly.
        colStatus.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(d.getValue()));
        colStatus.setCellFactory(c -> new TableCell<>() {
            private final Chip chip = new Chip();
            @Override
            protected void updateItem(Caixa caixa, boolean vazio) {
                super.updateItem(caixa, vazio);
                if (vazio || caixa == null) {
                    setGraphic(null);
                } else {
                    chip.definir(caixa.ativo ? "Ativo" : "Inativo",
                            caixa.ativo ? "success" : "neutral");
                    chip.setMaxWidth(Double.NEGATIVE_INFINITY);
                    setGraphic(chip);
                    // Padding and alignment are set only on filled rows, inside updateItem.
                    setStyle("-fx-padding: 0 10 0 14;");
                    setAlignment(Pos.CENTER_LEFT);
                }
            }
        });
        travarLargura(colStatus, 140);

        // Editar, inativar/reativar e excluir; desabilitados para quem não pode
        // gerenciar caixas. Inativar e excluir pedem confirmação.
        var colAcoes = new TableColumn<Caixa, Caixa>("");
        colAcoes.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(d.getValue()));
        colAcoes.setCellFactory(c -> new TableCell<>() {
            @Override
            protected void updateItem(Caixa caixa, boolean vazio) {
                super.updateItem(caixa, vazio);
                if (vazio || caixa == null) {
                    setGraphic(null);
                    return;
                }
                // The buttons are recreated on every update, so their handlers capture the caixa
                // of the row currently shown, not one from an earlier use of the cell.
                var editar = BotaoIcone.compacto("pencil", "Editar " + caixa.nome, false);
                // The permission is asked again on each update, so each build of the row reflects
                // the current value.
                editar.setDisable(!vm.isPodeGerenciar());
                editar.setOnAction(e ->
                        EditarCaixaDialog.mostrar(caixa).ifPresent(r ->
                                vm.atualizarCaixa(caixa, r.nome(), r.serieFiscal())));

                // The icon and tooltip are chosen from ativo when the row renders: "ban" to
                // inactivate an active register, "check" to reactivate an inactive one.
                var inativarOuReativar = caixa.ativo
                        ? BotaoIcone.compacto("ban", "Inativar " + caixa.nome, false)
                        : BotaoIcone.compacto("check", "Reativar " + caixa.nome, false);
                inativarOuReativar.setDisable(!vm.isPodeGerenciar());
                inativarOuReativar.setOnAction(e -> {
                    // Reativar não pede confirmação; inativar pede.
                    if (!caixa.ativo) {
                        vm.reativarCaixa(caixa);
                    } else if (Dialogos.confirmar("Inativar caixa", "\"" + caixa.nome
                            + "\" deixa de aparecer nas opções pra abrir turno. Confirmar?", "Inativar")) {
                        vm.inativarCaixa(caixa);
                    }
                });

                var excluir = BotaoIcone.compacto("trash", "Excluir " + caixa.nome, true);
                excluir.setDisable(!vm.isPodeGerenciar());
                excluir.setOnAction(e -> {
                    // Deletion proceeds only when confirmar returns true; any other answer leaves
                    // the register untouched.
                    if (Dialogos.confirmar("Excluir caixa", "\"" + caixa.nome
                            + "\" será apagado de vez, junto com a série fiscal "
                            + caixa.serieFiscal + " (que volta a ficar livre). Só é"
                            + " possível se o caixa nunca foi usado nem tem impressora"
                            + " vinculada — se já tem histórico, use Inativar. Confirmar?",
                            "Excluir")) {
                        vm.excluirCaixa(caixa);
                    }
                });

                var caixaBotoes = new HBox(4, editar, inativarOuReativar, excluir);
                caixaBotoes.setAlignment(Pos.CENTER_RIGHT);
                setGraphic(caixaBotoes);
                // Both the HBox and the cell are right-aligned, so the buttons hug the right edge
                // of the column.
                setAlignment(Pos.CENTER_RIGHT);
            }
        });
        // The actions column is fixed-width and marked with col-fim as the last column.
        travarLargura(colAcoes, 136);
        colAcoes.setSortable(false);
        colAcoes.getStyleClass().add("col-fim");

        tabela.getColumns().addAll(colCodigo, colNome, colSerie, colStatus, colAcoes);
        for (TableColumn<Caixa, ?> coluna : tabela.getColumns()) {
            coluna.setSortable(false);
        }

        // Cabeçalho (42) + todas as linhas, com piso para o placeholder.
        var altura = javafx.beans.binding.Bindings.createDoubleBinding(() -> 42.0
                + Math.max(vm.getTodosCaixas().size() * LINHA_TABELA, 150.0), vm.getTodosCaixas());
        // Unlike the history table there is no row cap: every register is shown, with a floor of
        // 150 px for the placeholder. No rows give 192, 2 rows give 192 because 104 is below 150,
        // and 5 rows give 302.
        tabela.prefHeightProperty().bind(altura);
        tabela.minHeightProperty().bind(altura);
        tabela.maxHeightProperty().bind(altura);
        return tabela;
    }

    /** Trava a largura da coluna. */
    private static void travarLargura(TableColumn<?, ?> coluna, double largura) {
        // Setting min and max equal, together with setResizable(false), stops both manual drag and
        // the constrained policy from changing the width.
        coluna.setMinWidth(largura);
        coluna.setPrefWidth(largura);
        coluna.setMaxWidth(largura);
        coluna.setResizable(false);
    }

    /** Célula de texto com padding dos lados (Código/Nome/Série). */
    private static TableCell<Caixa, String> celulaTexto(String classeExtra, double padEsq) {
        // This follows the same reuse rules as colunaTexto, but the right padding is fixed at 10
        // and alignment is always left.
        return new TableCell<Caixa, String>() {
            {
                setAlignment(Pos.CENTER_LEFT);
                setStyle("-fx-padding: 0 10 0 " + padEsq + ";");
            }

            @Override
            protected void updateItem(String item, boolean vazio) {
                super.updateItem(item, vazio);
                // The style is removed on every update, so a reused cell never carries the
                // monospace class onto an empty row or a different column's data.
                getStyleClass().remove("tabela-mono");
                if (vazio || item == null) {
                    setText(null);
                } else {
                    setText(item);
                    if (classeExtra != null) getStyleClass().add(classeExtra);
                }
            }
        };
    }

    private Node construirNovoCaixa(CaixaViewModel vm) {
        var secao = new VBox(16);
        secao.setPadding(new Insets(24));

        var codigo = new TextField();
        codigo.setPromptText("ex.: 3");
        codigo.setAccessibleText("Código do novo caixa");
        // The binding is bidirectional: typing updates the view model, and any reset of the
        // property there also shows in the field.
        codigo.textProperty().bindBidirectional(vm.codigoNovoProperty());
        var campoCodigo = new Campo("Código", codigo);
        // Each field gets its own error property from the view model, shown as that field's hint.
        ligarErro(campoCodigo, vm.erroCadastroCodigoProperty());

        var nome = new TextField();
        nome.setPromptText("ex.: Caixa 3");
        nome.setAccessibleText("Nome do novo caixa");
        nome.textProperty().bindBidirectional(vm.nomeNovoProperty());
        var campoNome = new Campo("Nome", nome);
        ligarErro(campoNome, vm.erroCadastroNomeProperty());

        var serie = new TextField();
        serie.setPromptText("ex.: 5");
        serie.setAccessibleText("Série fiscal do novo caixa");
        serie.textProperty().bindBidirectional(vm.serieFiscalNovoProperty());
        var campoSerie = new Campo("Série fiscal", serie);
        ligarErro(campoSerie, vm.erroCadastroSerieProperty());

        // Resumo da cota de caixas do plano: some quando vazio e fica em
        // destaque quando o limite foi atingido.
        var planoAviso = new javafx.scene.control.Label();
        // The label text is the plan's summary and is visible only while non-empty; managed
        // follows visible, so an empty summary takes no space.
        planoAviso.textProperty().bind(vm.planoCaixas().resumoProperty());
        planoAviso.visibleProperty().bind(vm.planoCaixas().resumoProperty().isNotEmpty());
        planoAviso.managedProperty().bind(planoAviso.visibleProperty());
        planoAviso.setWrapText(true);
        planoAviso.getStyleClass().add("hint");
        vm.planoCaixas().noLimiteProperty().addListener((o, a, atingido) -> {
            // Both classes are removed before one is added, so exactly one of "hint" and
            // "hint-danger" is present after each change.
            planoAviso.getStyleClass().removeAll("hint", "hint-danger");
            planoAviso.getStyleClass().add(atingido ? "hint-danger" : "hint");
        });

        var cadastrar = new Botao("Cadastrar caixa", "plus", Botao.Variante.PRIMARIA);
        altura40(cadastrar);
        cadastrar.setMaxWidth(Double.MAX_VALUE);
        // Sem minWidth alto: senão a grade estoura o painel.
        cadastrar.setMinWidth(0);
        // The action passes no arguments. The field values reach the view model only through the
        // bidirectional bindings above.
        cadastrar.setOnAction(e -> vm.cadastrarCaixa());

        // Cadastrar caixa é só para GERENTE/ADMIN: para os demais, botão e campos
        // ficam desabilitados e a razão aparece abaixo.
        if (vm.isPodeGerenciar()) {
            // Bloqueia também enquanto salva ou quando o plano atingiu o limite de caixas.
            cadastrar.disableProperty().bind(
                    vm.salvandoCaixaProperty().or(vm.planoCaixas().noLimiteProperty()));
        } else {
            // The permission is fixed for the life of this view here, so a plain setDisable is
            // used instead of a binding.
            cadastrar.setDisable(true);
            codigo.setDisable(true); nome.setDisable(true); serie.setDisable(true);
        }

        var grade = new GridPane();
        grade.setHgap(16);
        grade.setVgap(16);
        // Botão alinhado pelo topo, com margem para ficar na altura dos campos
        // (abaixo dos rótulos).
        GridPane.setValignment(cadastrar, javafx.geometry.VPos.TOP);
        GridPane.setMargin(cadastrar, new Insets(21, 0, 0, 0));
        GridPane.setHalignment(cadastrar, javafx.geometry.HPos.LEFT);
        GridPane.setFillWidth(cadastrar, true);
        Runnable montar = () -> {
            // Width 0 counts as wide, so the first build uses the one-row layout until a real
            // width arrives.
            boolean estreito = grade.getWidth() > 0 && grade.getWidth() < LARGURA_EMPILHAR;
            grade.getChildren().clear();
            grade.getColumnConstraints().clear();
            if (estreito) {
                // Estreito: 2 x 2.
                grade.getColumnConstraints().addAll(
                        Componentes.colunaPercent(50), Componentes.colunaPercent(50));
                grade.add(campoCodigo, 0, 0);
                grade.add(campoNome, 1, 0);
                grade.add(campoSerie, 0, 1);
                grade.add(cadastrar, 1, 1);
            } else {
                // Largo: uma linha só; o Nome absorve o espaço que sobra.
                var c1 = new ColumnConstraints(140);
                var c2 = new ColumnConstraints();
                c2.setHgrow(Priority.ALWAYS);
                var c3 = new ColumnConstraints(160);
                var c4 = new ColumnConstraints(200);
                grade.getColumnConstraints().addAll(c1, c2, c3, c4);
                grade.add(campoCodigo, 0, 0);
                grade.add(campoNome, 1, 0);
                grade.add(campoSerie, 2, 0);
                grade.add(cadastrar, 3, 0);
            }
        };
        // Remonta só quando a largura cruza o breakpoint (ou na primeira largura).
        grade.widthProperty().addListener((o, antigo, novo) -> {
            // This uses the same breakpoint test as the indicators grid: it rebuilds on the first
            // real width or when crossing 900 px. For example, 1000 to 950 skips, while 950 to 880
            // rebuilds.
            boolean eraEstreito = antigo.doubleValue() > 0
                    && antigo.doubleValue() < LARGURA_EMPILHAR;
            boolean agoraEstreito = novo.doubleValue() < LARGURA_EMPILHAR;
            if (eraEstreito != agoraEstreito || antigo.doubleValue() == 0) montar.run();
        });
        montar.run();

        // From top to bottom: divider, plan summary, fields with button, then the help line about
        // the fiscal series.
        secao.getChildren().addAll(
                new DivisorSecao("Novo caixa"),
                planoAviso,
                grade,
                construirLinhaAjuda());

        // The same permission check as above adds the explanation only when the form is disabled.
        if (!vm.isPodeGerenciar()) {
            // Papel insuficiente: a razão do bloqueio aparece aqui.
            var aviso = new javafx.scene.control.Label("Cadastrar caixa exige papel GERENTE ou ADMIN.");
            aviso.getStyleClass().add("hint-danger");
            aviso.setWrapText(true);
            secao.getChildren().add(aviso);
        }
        return secao;
    }

    /** Ajuda sobre a série fiscal, com o caminho do documento em estilo de código. */
    private Node construirLinhaAjuda() {
        // The help is split into three Text nodes, so the document path can carry a different
        // style class while wrapping with the rest.
        var fluxo = new javafx.scene.text.TextFlow(
                textoAjuda("Cada caixa emite as NFC-e na própria série — não precisa cadastrá-la "
                        + "em outro lugar. Escolha uma série que este CNPJ ainda não usou: repetir "
                        + "uma com números já emitidos gera rejeição por duplicidade na SEFAZ "
                        + "— ver ", false),
                textoAjuda("docs/FISCAL.md", true),
                textoAjuda(".", false));
        // O texto ocupa o resto da linha ao lado do ícone.
        HBox.setHgrow(fluxo, Priority.ALWAYS);
        // The 14 px info icon sits top-left beside the text, so it stays on the first line when
        // the text wraps.
        Node icone = com.soldetia.desktop.view.ui.Icones.porNome("info", Cores.TEXT_FAINT(), 14);
        var linha = new HBox(8, icone, fluxo);
        linha.setAlignment(Pos.TOP_LEFT);
        return linha;
    }

    private static javafx.scene.text.Text textoAjuda(String conteudo, boolean codigo) {
        var texto = new javafx.scene.text.Text(conteudo);
        // The flag chooses the style class: "ajuda-codigo" for the path segment and "ajuda-texto"
        // for plain prose.
        texto.getStyleClass().add(codigo ? "ajuda-codigo" : "ajuda-texto");
        return texto;
    }

}
