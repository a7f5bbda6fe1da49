/*
 * Builds the dashboard screen as a vertical stack of four rows, each fed by the properties and
 * observable lists of the PainelViewModel it receives. Single texts are attached with property
 * bindings. Lists such as hourly buckets, payment methods, ranking and alerts are watched with
 * listeners that clear and rebuild their rows on every change. Each data section is wrapped by
 * Componentes.envolverComEstados with its own loading and error properties, and vm::atualizarTudo
 * as its action. The KPI grid and the bottom grid switch layout around a width of 1200 by
 * listening to their own width, and the bar chart also redraws on resize because its spacing
 * depends on width.
 */
package com.soldetia.desktop.view;

import com.soldetia.desktop.model.ProdutoMaisVendido;
import com.soldetia.desktop.view.ui.Botao;
import com.soldetia.desktop.view.ui.BotaoIcone;
import com.soldetia.desktop.view.ui.CabecalhoPagina;
import com.soldetia.desktop.view.ui.Card;
import com.soldetia.desktop.view.ui.Componentes;
import com.soldetia.desktop.view.ui.Cores;
import com.soldetia.desktop.view.ui.Formatacao;
import com.soldetia.desktop.view.ui.Icones;
import com.soldetia.desktop.view.ui.KpiCard;
import com.soldetia.desktop.viewmodel.PainelViewModel;

import java.util.stream.Stream;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

/**
 * Tela "Painel": KPIs do período, faturamento por hora, formas de pagamento,
 * produtos mais vendidos, alertas e comandas abertas no momento.
 */
public final class PainelView extends VBox {

    /**
     * View model read by every builder below; the bindings and listeners created here are never
     * removed, so they stay attached to its properties and lists.
     */
    private final PainelViewModel vm;

    /**
     * The view model must be non-null and set before the builders run, since each builder reads
     * from it at once.
     */
    public PainelView(PainelViewModel vm) {
        this.vm = vm;
        setSpacing(24);

        // Rows are added in display order (header, KPIs, chart with payments, bottom row),
        // separated by 24 pixels.
        getChildren().add(construirCabecalho());
        getChildren().add(construirGradeKpis());
        getChildren().add(construirLinhaGraficoFormas());
        getChildren().add(construirLinhaInferior());
    }

    // ---------- Cabeçalho da página ----------

    private Node construirCabecalho() {
        // Created with empty texts because both labels are bound to the view model right after, so
        // those initial strings never show.
        CabecalhoPagina cabecalho = new CabecalhoPagina("", "");
        cabecalho.tituloLabel.textProperty().bind(vm.saudacaoProperty());
        cabecalho.subtituloLabel.textProperty().bind(vm.subtituloProperty());
        // An empty subtitle hides the label, and binding managed to visible also takes it out of
        // layout so no blank line is reserved.
        cabecalho.subtituloLabel.visibleProperty().bind(vm.subtituloProperty().isNotEmpty());
        cabecalho.subtituloLabel.managedProperty().bind(cabecalho.subtituloLabel.visibleProperty());

        // Actions are added in order: the period selector first, then the refresh button, which
        // calls atualizarTudo.
        cabecalho.acao(construirSeletorPeriodo());
        BotaoIcone atualizar = new BotaoIcone("refresh", "Atualizar");
        atualizar.setOnAction(e -> vm.atualizarTudo());
        cabecalho.acao(atualizar);

        return cabecalho;
    }

    /**
     * Segmented control of four toggle buttons sharing one ToggleGroup, so at most one of them is
     * selected at a time.
     */
    private Node construirSeletorPeriodo() {
        HBox trilho = new HBox(2);
        trilho.getStyleClass().add("segmentado");
        ToggleGroup grupo = new ToggleGroup();

        java.util.List<ItemPeriodo> itens = java.util.List.of(
                new ItemPeriodo("Hoje", PainelViewModel.PeriodoTipo.HOJE),
                new ItemPeriodo("7 dias", PainelViewModel.PeriodoTipo.DIAS_7),
                new ItemPeriodo("30 dias", PainelViewModel.PeriodoTipo.DIAS_30),
                new ItemPeriodo("Mês", PainelViewModel.PeriodoTipo.MES)
        );
        for (ItemPeriodo item : itens) {
            ToggleButton botao = new ToggleButton(item.rotulo());
            botao.getStyleClass().add("segmento");
            botao.setToggleGroup(grupo);
            botao.setCursor(javafx.scene.Cursor.HAND);
            // The selection is read once from the current period here; after that the buttons
            // change only through clicks.
            botao.setSelected(item.tipo() == vm.periodoProperty().get());
            // The lambda captures its own item, so each button passes its own period type to
            // selecionarPeriodo.
            botao.setOnAction(e -> vm.selecionarPeriodo(item.tipo()));
            trilho.getChildren().add(botao);
        }
        return trilho;
    }

    // ---------- Grade de KPIs ----------

    private Node construirGradeKpis() {
        // Four cards, each created with an icon name and a title, then fed by its own KpiEstado
        // property through ligarKpi.
        KpiCard faturamento = new KpiCard("cash", "Faturamento");
        KpiCard vendas = new KpiCard("receipt", "Vendas");
        KpiCard ticket = new KpiCard("wallet", "Ticket médio");
        KpiCard margem = new KpiCard("percent", "Margem bruta");

        // Array order fixes grid positions: card i goes to column i % colunas and row i / colunas.
        KpiCard[] cartoes = {faturamento, vendas, ticket, margem};
        ligarKpi(faturamento, vm.kpiFaturamentoProperty());
        ligarKpi(vendas, vm.kpiVendasProperty());
        ligarKpi(ticket, vm.kpiTicketMedioProperty());
        ligarKpi(margem, vm.kpiMargemBrutaProperty());

        GridPane grade = new GridPane();
        grade.setHgap(20);
        grade.setVgap(20);

        // Abaixo de 1200px de largura da própria grade os cartões refluem de
        // 4 colunas para 2; as colunas em percentual com HGrow dividem a
        // largura realmente disponível.
        for (KpiCard c : cartoes) {
            c.setMaxWidth(Double.MAX_VALUE);
        }
        // Rebuilds column constraints and cell placement from the current width. A zero width, as
        // before the first layout pass, counts as wide and gives four columns of 25% each. With
        // two columns of 50%, the cards land as faturamento (0,0), vendas (1,0), ticket (0,1) and
        // margem (1,1).
        Runnable montarLayout = () -> {
            boolean duasColunas = grade.getWidth() > 0 && grade.getWidth() < 1200;
            int colunas = duasColunas ? 2 : 4;
            // Constraints are cleared first so each rebuild ends with exactly colunas entries
            // instead of piling them up.
            grade.getColumnConstraints().clear();
            for (int i = 0; i < colunas; i++) {
                ColumnConstraints coluna = new ColumnConstraints();
                coluna.setPercentWidth(100.0 / colunas);
                coluna.setHgrow(Priority.ALWAYS);
                grade.getColumnConstraints().add(coluna);
            }
            // Children are removed before re-adding because JavaFX rejects adding a node that is
            // already a child of the same parent.
            grade.getChildren().clear();
            for (int i = 0; i < cartoes.length; i++) {
                grade.add(cartoes[i], i % colunas, i / colunas);
            }
        };
        // Rebuilds only when the mode flips or on the first change away from zero width. Example:
        // 0 to 900 rebuilds into two columns; 1300 to 1100 rebuilds; 1100 to 1000 does nothing,
        // since both are two-column widths.
        grade.widthProperty().addListener((obs, antigo, novo) -> {
            boolean eraDuas = antigo.doubleValue() > 0 && antigo.doubleValue() < 1200;
            boolean agoraDuas = novo.doubleValue() < 1200;
            if (eraDuas != agoraDuas || antigo.doubleValue() == 0) {
                montarLayout.run();
            }
        });
        // First run happens before the grid has a width, so it starts with four columns until the
        // width listener fires.
        montarLayout.run();

        // The grid is placed inside the returned StackPane along with the KPI loading and error
        // states, with vm::atualizarTudo as the wrapper's action.
        StackPane pilha = Componentes.envolverComEstados(
                grade, vm.kpisCarregandoProperty(), vm.kpisErroProperty(), vm::atualizarTudo, 130);
        // NEVER keeps the KPI row at its preferred height instead of taking spare vertical space
        // in the parent VBox.
        VBox.setVgrow(pilha, Priority.NEVER);
        return pilha;
    }

    /**
     * Draws the state at once and again on every change. A null state leaves the card untouched.
     * An unavailable state shows a dash with legendaIndisponivel and passes null as pill.
     * Otherwise it shows the value and comparison text, with a pill only when temVariacao is true.
     */
    private void ligarKpi(KpiCard card, javafx.beans.property.ObjectProperty<PainelViewModel.KpiEstado> estadoProperty) {
        Runnable atualizar = () -> {
            PainelViewModel.KpiEstado estado = estadoProperty.get();
            if (estado == null) return;
            if (estado.indisponivel()) {
                card.definir("—", estado.legendaIndisponivel());
                card.definirPill(null);
            } else {
                card.definir(estado.valor(), estado.comparacaoTexto());
                if (estado.temVariacao()) {
                    // A new pill label is built on each update, styled kpi-pill plus success when
                    // variacaoPositiva is true and danger otherwise.
                    Label pill = new Label(estado.variacaoTexto());
                    pill.getStyleClass().addAll("kpi-pill",
                            estado.variacaoPositiva() ? "kpi-pill-success" : "kpi-pill-danger");
                    card.definirPill(pill);
                } else {
                    card.definirPill(null);
                }
            }
        };
        estadoProperty.addListener((o, a, n) -> atualizar.run());
        atualizar.run();
    }

    // ---------- Linha (gráfico + formas de pagamento) ----------

    private Node construirLinhaGraficoFormas() {
        // Two columns at 66.6% and 33.4%, summing to 100, give the chart about two thirds of the
        // row and the payment card one third.
        GridPane grade = new GridPane();
        grade.setHgap(20);

        ColumnConstraints col2fr = new ColumnConstraints();
        col2fr.setPercentWidth(66.6);
        col2fr.setHgrow(Priority.ALWAYS);
        ColumnConstraints col1fr = new ColumnConstraints();
        col1fr.setPercentWidth(33.4);
        col1fr.setHgrow(Priority.ALWAYS);
        grade.getColumnConstraints().addAll(col2fr, col1fr);

        Card grafico = construirCardFaturamentoPorHora();
        Card formas = construirCardFormasPagamento();
        // Unbounded max widths let both cards stretch across their columns instead of stopping at
        // their preferred width.
        grafico.setMaxWidth(Double.MAX_VALUE);
        formas.setMaxWidth(Double.MAX_VALUE);
        grade.addRow(0, grafico, formas);

        // The grid and both column constraints are handed to aplicarEmpilhamentoResponsivo
        // together, so it gets the very objects the grid uses.
        Componentes.aplicarEmpilhamentoResponsivo(grade, col2fr, col1fr);
        return grade;
    }

    /**
     * Assembles the hourly chart card: subtitle, legend in the action slot, a 44-pixel Y axis
     * beside a 220-pixel bar area, a row of hour labels, and a footer with peak, weakest hour and
     * accumulated total.
     */
    private Card construirCardFaturamentoPorHora() {
        Card card = new Card("Faturamento por hora", "");
        javafx.scene.control.Label subtituloLabel = new javafx.scene.control.Label();
        subtituloLabel.getStyleClass().add("card-subtitle");
        subtituloLabel.textProperty().bind(vm.horaSubtituloProperty());
        card.definirTitulo("Faturamento por hora");

        HBox legenda = new HBox(16,
                construirLegendaPonto("grafico-legenda-ponto-atual", vm.horaLegendaAtualProperty()),
                construirLegendaPonto("grafico-legenda-ponto-anterior", vm.horaLegendaAnteriorProperty())
        );
        card.acao(legenda);

        VBox corpo = new VBox(4);
        corpo.getChildren().add(subtituloLabel);

        // Eixo Y à esquerda, área das barras à direita.
        HBox areaGrafico = new HBox(0);
        // The 44-pixel width is repeated on espacoEixoY below; both must match so the hour labels
        // sit under the bars and not under the axis.
        VBox eixoY = new VBox();
        eixoY.setPrefWidth(44);
        eixoY.setMinWidth(44);
        StackPane pilhaGrafico = new StackPane();
        // Height 220 matches the fixed heights redesenharGrafico gives the axis, the grid lines
        // and each column.
        pilhaGrafico.setPrefHeight(220);
        pilhaGrafico.setMinHeight(220);
        HBox.setHgrow(pilhaGrafico, Priority.ALWAYS);
        areaGrafico.getChildren().addAll(eixoY, pilhaGrafico);
        VBox.setMargin(areaGrafico, new Insets(12, 0, 0, 0));
        corpo.getChildren().add(areaGrafico);

        // Rótulos de hora abaixo das barras, recuados pela largura do eixo Y
        // para ficarem centralizados sob cada coluna do gráfico.
        Region espacoEixoY = new Region();
        espacoEixoY.setPrefWidth(44);
        espacoEixoY.setMinWidth(44);
        HBox rotulosHoras = new HBox(4);
        HBox.setHgrow(rotulosHoras, Priority.ALWAYS);
        HBox linhaRotulos = new HBox(espacoEixoY, rotulosHoras);
        corpo.getChildren().add(linhaRotulos);

        // Each redraw reads the current bucket list from the view model, so list changes and width
        // changes draw the same data.
        Runnable redesenhar = () -> redesenharGrafico(vm.getHoraBuckets(), eixoY, pilhaGrafico, rotulosHoras);
        // The cast picks the ListChangeListener overload of addListener, which would otherwise be
        // ambiguous with InvalidationListener for this lambda. Any change to the list redraws the
        // whole chart.
        vm.getHoraBuckets().addListener((javafx.collections.ListChangeListener<Object>) c -> redesenhar.run());
        // Redesenha ao redimensionar: o espaçamento entre as colunas depende
        // da largura real da área do gráfico.
        pilhaGrafico.widthProperty().addListener((o, a, n) -> redesenhar.run());
        // The first draw runs while the width is still zero, so column spacing falls back to 4
        // until the width listener fires.
        redesenhar.run();

        HBox rodape = new HBox(24,
                construirRodapeItem("Pico: ", vm.horaPicoTextoProperty()),
                construirRodapeItem("Horário mais fraco: ", vm.horaValeTextoProperty()),
                construirRodapeItem("Acumulado: ", vm.horaAcumuladoTextoProperty())
        );
        HBox rodapeContainer = new HBox(rodape);
        rodapeContainer.setPadding(new Insets(14, 0, 0, 0));
        rodapeContainer.getStyleClass().add("comandas-agora-linha");
        corpo.getChildren().add(rodapeContainer);

        // The whole body, including the footer, sits inside the wrapper driven by the hourly
        // loading and error properties.
        card.corpo.getChildren().add(Componentes.envolverComEstados(
                corpo, vm.horaCarregandoProperty(), vm.horaErroProperty(), vm::atualizarTudo, 300));
        return card;
    }

    /**
     * Fixed 10x10 square colored by the given style class. The label wraps within 90 pixels, so
     * long legend text grows downward instead of widening the action area.
     */
    private Node construirLegendaPonto(String classeCor, javafx.beans.property.StringProperty texto) {
        Region ponto = new Region();
        ponto.getStyleClass().add(classeCor);
        ponto.setPrefSize(10, 10);
        ponto.setMinSize(10, 10);
        ponto.setMaxSize(10, 10);
        javafx.scene.control.Label label = new javafx.scene.control.Label();
        label.getStyleClass().add("grafico-legenda-texto");
        label.textProperty().bind(texto);
        label.setWrapText(true);
        label.setMaxWidth(90);
        HBox linha = new HBox(6, ponto, label);
        linha.setAlignment(Pos.CENTER_LEFT);
        return linha;
    }

    /**
     * Static prefix next to a bound value label; the two style classes set the plain prefix apart
     * from the stronger value.
     */
    private Node construirRodapeItem(String prefixo, javafx.beans.property.StringProperty valorTexto) {
        javafx.scene.control.Label prefixoLabel = new javafx.scene.control.Label(prefixo);
        prefixoLabel.getStyleClass().add("card-rodape-texto");
        javafx.scene.control.Label valorLabel = new javafx.scene.control.Label();
        valorLabel.getStyleClass().add("card-rodape-forte-texto");
        valorLabel.textProperty().bind(valorTexto);
        return new HBox(prefixoLabel, valorLabel);
    }

    /**
     * Desenha o gráfico de barras agrupadas (atual x anterior) com eixo Y,
     * linhas de grade e rótulos de hora, a partir da lista de
     * {@link PainelViewModel.BucketGrafico} e da largura disponível da área.
     * Roda de novo sempre que os buckets mudam ou a área é redimensionada.
     */
    private void redesenharGrafico(java.util.List<PainelViewModel.BucketGrafico> buckets,
                                   VBox eixoY, StackPane pilhaGrafico, HBox rotulosHoras) {
        // Width is read at call time; it is zero before the first layout, and that only changes
        // the spacing fallback below.
        double largura = pilhaGrafico.getWidth();
        // All three containers are emptied first, so each call fully replaces the previous
        // drawing.
        eixoY.getChildren().clear();
        pilhaGrafico.getChildren().clear();
        rotulosHoras.getChildren().clear();
        // An empty list shows only the message; the Y axis and the hour labels stay empty.
        if (buckets.isEmpty()) {
            javafx.scene.control.Label vazio = new javafx.scene.control.Label("Nenhuma venda no período");
            vazio.getStyleClass().add("empty-body");
            pilhaGrafico.getChildren().add(vazio);
            return;
        }

        // The scale must cover both series, with a null previous value counted as zero. Example:
        // current 800 and previous 1234 give maiorValor 1234.
        java.math.BigDecimal maiorValor = buckets.stream()
                .flatMap(b -> Stream.of(b.valorAtual(), b.valorAnterior() == null ? java.math.BigDecimal.ZERO : b.valorAnterior()))
                .max(java.math.BigDecimal::compareTo)
                .orElse(java.math.BigDecimal.ZERO);
        // With maiorValor 1234, arredondarEscala gives a scale of 1500.
        java.math.BigDecimal maxEscala = arredondarEscala(maiorValor);

        final double alturaUtil = 204; // 220 menos 16 reservados ao rótulo de pico acima da barra

        // Eixo Y: seis rótulos, do máximo da escala até zero.
        for (int i = 0; i <= 5; i++) {
            // Each label is maxEscala × (5 − i) / 5, rounded half up to whole units. With
            // maxEscala 1500 the labels read 1500, 1200, 900, 600, 300, 0 from top to bottom. A
            // zero scale makes every label zero without dividing.
            java.math.BigDecimal valorLinha = maxEscala.signum() == 0
                    ? java.math.BigDecimal.ZERO
                    : maxEscala.multiply(java.math.BigDecimal.valueOf(5 - i))
                            .divide(java.math.BigDecimal.valueOf(5), 0, java.math.RoundingMode.HALF_UP);
            javafx.scene.control.Label rotulo = new javafx.scene.control.Label(formatarEixo(valorLinha));
            rotulo.getStyleClass().add("grafico-eixo-label");
            rotulo.setMaxWidth(Double.MAX_VALUE);
            rotulo.setAlignment(Pos.CENTER_RIGHT);
            rotulo.setPadding(new Insets(0, 8, 0, 0));
            // Equal vertical growth spreads the six labels evenly over the 220-pixel height set
            // just below.
            VBox.setVgrow(rotulo, Priority.ALWAYS);
            eixoY.getChildren().add(rotulo);
        }
        eixoY.setPrefHeight(220);

        // Grade horizontal de seis linhas; a última marca o zero.
        VBox grade = new VBox();
        // Same 220 height and six equally grown lines as the axis, so each line matches an axis
        // label; only the last line, at zero, gets the zero style.
        grade.setPrefHeight(220);
        for (int i = 0; i <= 5; i++) {
            Region linha = new Region();
            linha.getStyleClass().add(i == 5 ? "grafico-linha-zero" : "grafico-linha-grade");
            VBox.setVgrow(linha, Priority.ALWAYS);
            grade.getChildren().add(linha);
        }

        // Largest current value only, used to choose which columns show the peak label; the
        // previous series plays no part here.
        java.math.BigDecimal maiorAtual = buckets.stream()
                .map(PainelViewModel.BucketGrafico::valorAtual)
                .max(java.math.BigDecimal::compareTo)
                .orElse(java.math.BigDecimal.ZERO);

        // Spacing is width / (bucket count × 12), at least 2, and 4 before layout. Example: 600
        // pixels and 12 buckets give 600 / 144 ≈ 4.17; 100 pixels give 0.69, which is raised to 2.
        HBox colunas = new HBox(largura > 0 ? Math.max(2, largura / (buckets.size() * 12.0)) : 4);
        colunas.setAlignment(Pos.BOTTOM_CENTER);
        for (PainelViewModel.BucketGrafico bucket : buckets) {
            StackPane coluna = new StackPane();
            coluna.setPrefHeight(220);
            // Columns grow equally, so each bucket gets the same share of the width left after
            // spacing.
            HBox.setHgrow(coluna, Priority.ALWAYS);

            Region barraAnterior = new Region();
            barraAnterior.getStyleClass().add("grafico-barra-anterior");
            barraAnterior.setPrefWidth(10);
            barraAnterior.setMaxWidth(10);
            // Height is the value's share of the scale times alturaUtil. Example: previous 600 on
            // a 1500 scale gives 0.4 × 204 = 81.6 pixels. A null previous value or a zero scale
            // gives height zero.
            double alturaAnterior = bucket.valorAnterior() == null || maxEscala.signum() == 0
                    ? 0
                    : bucket.valorAnterior().divide(maxEscala, 6, java.math.RoundingMode.HALF_UP).doubleValue() * alturaUtil;
            // Math.max stops a negative value from producing a negative preferred height.
            barraAnterior.setPrefHeight(Math.max(0, alturaAnterior));

            Region barraAtual = new Region();
            barraAtual.getStyleClass().add("grafico-barra-atual");
            barraAtual.setPrefWidth(14);
            barraAtual.setMaxWidth(14);
            // Same formula for the current bar, which is 14 pixels wide against 10 for the
            // previous one.
            double alturaAtual = maxEscala.signum() == 0
                    ? 0
                    : bucket.valorAtual().divide(maxEscala, 6, java.math.RoundingMode.HALF_UP).doubleValue() * alturaUtil;
            barraAtual.setPrefHeight(Math.max(0, alturaAtual));

            // Par de barras alinhado pela base da coluna.
            HBox parDeBarras = new HBox(2, barraAnterior, barraAtual);
            parDeBarras.setAlignment(Pos.BOTTOM_CENTER);
            StackPane.setAlignment(parDeBarras, Pos.BOTTOM_CENTER);
            coluna.getChildren().add(parDeBarras);

            // Rótulo com o valor acima da maior barra atual, visível sem hover
            if (bucket.valorAtual().signum() > 0 && bucket.valorAtual().compareTo(maiorAtual) == 0) {
                javafx.scene.control.Label rotuloPico = new javafx.scene.control.Label(Formatacao.moeda(bucket.valorAtual()));
                rotuloPico.getStyleClass().add("grafico-valor-pico");
                // The label sits at the top of the column, in the room left above the bars, which
                // are scaled to at most alturaUtil.
                StackPane.setAlignment(rotuloPico, Pos.TOP_CENTER);
                coluna.getChildren().add(rotuloPico);
            }

            // The tooltip joins the bucket label and the current value, adding the previous value
            // only when it is not null.
            Tooltip tooltip = new Tooltip(bucket.rotulo()
                    + " — hoje " + Formatacao.moeda(bucket.valorAtual())
                    + (bucket.valorAnterior() != null ? " · antes " + Formatacao.moeda(bucket.valorAnterior()) : ""));
            // Zero delay shows the tooltip as soon as the pointer enters the column.
            tooltip.setShowDelay(Duration.ZERO);
            tooltip.getStyleClass().add("grafico-tooltip");
            Tooltip.install(coluna, tooltip);

            colunas.getChildren().add(coluna);
        }
        // The grid is added first, so the bar columns are painted over the grid lines in the
        // StackPane.
        pilhaGrafico.getChildren().addAll(grade, colunas);

        // Rótulos de hora no mesmo espaçamento das barras (mesma
        // largura por coluna, mesmo cálculo de espaçamento). Cada rótulo
        // ocupa a largura total da sua coluna e centraliza o texto
        // embaixo da barra correspondente.
        rotulosHoras.setSpacing(largura > 0 ? Math.max(2, largura / (buckets.size() * 12.0)) : 4);
        // One hour label per bucket, in the same order and with the same growth and spacing as the
        // bar columns, so label i sits under column i.
        for (PainelViewModel.BucketGrafico bucket : buckets) {
            javafx.scene.control.Label rotulo = new javafx.scene.control.Label(bucket.rotulo());
            rotulo.getStyleClass().add("grafico-hora-label");
            rotulo.setMaxWidth(Double.MAX_VALUE);
            rotulo.setAlignment(Pos.CENTER);
            HBox.setHgrow(rotulo, Priority.ALWAYS);
            rotulosHoras.getChildren().add(rotulo);
        }
    }

    /**
     * Adds 10% and then rounds up to a multiple of half the order of magnitude. Example: 1234
     * becomes 1357.4, magnitude 1000, step 500, ceil(2.71) = 3, result 1500. A zero or negative
     * maximum returns 100 so the axis still has a range.
     */
    private static java.math.BigDecimal arredondarEscala(java.math.BigDecimal maior) {
        if (maior.signum() <= 0) return java.math.BigDecimal.valueOf(100);
        double valor = maior.doubleValue() * 1.1; // ~10% de folga acima da maior barra
        double magnitude = Math.pow(10, Math.floor(Math.log10(valor)));
        double passo = magnitude / 2; // meia ordem de grandeza
        double arredondado = Math.ceil(valor / passo) * passo;
        // setScale(0) rounds away the fraction left by double arithmetic, so axis values are whole
        // numbers.
        return java.math.BigDecimal.valueOf(arredondado).setScale(0, java.math.RoundingMode.HALF_UP);
    }

    /**
     * stripTrailingZeros with toPlainString prints 1500 as "1500" rather than "1.5E+3" and drops
     * trailing fraction zeros.
     */
    private static String formatarEixo(java.math.BigDecimal valor) {
        // Sem símbolo de moeda no eixo, só o número.
        return valor.stripTrailingZeros().toPlainString();
    }

    /**
     * Rows are rebuilt from vm.getFormasPagamento on each change. The empty message and the list
     * swap both visible and managed flags, so only one of them takes space.
     */
    private Card construirCardFormasPagamento() {
        Card card = new Card("Formas de pagamento", "");
        javafx.scene.control.Label subtituloLabel = new javafx.scene.control.Label();
        subtituloLabel.getStyleClass().add("card-subtitle");
        subtituloLabel.textProperty().bind(vm.formasSubtituloProperty());

        VBox lista = new VBox(16);
        javafx.scene.control.Label vazio = new javafx.scene.control.Label("Nenhum recebimento no período");
        vazio.getStyleClass().add("empty-body");

        Runnable redesenhar = () -> {
            lista.getChildren().clear();
            // The largest percentage sets the full-width bar; ONE is only the fallback for an
            // empty list, where no rows are built.
            java.math.BigDecimal maiorPercentual = vm.getFormasPagamento().stream()
                    .map(PainelViewModel.FormaPagamentoLinha::percentual)
                    .max(java.math.BigDecimal::compareTo)
                    .orElse(java.math.BigDecimal.ONE);
            for (PainelViewModel.FormaPagamentoLinha linha : vm.getFormasPagamento()) {
                lista.getChildren().add(construirLinhaFormaPagamento(linha, maiorPercentual));
            }
            boolean semDados = vm.getFormasPagamento().isEmpty();
            vazio.setVisible(semDados);
            vazio.setManaged(semDados);
            lista.setVisible(!semDados);
            lista.setManaged(!semDados);
        };
        // Same overload cast as the chart; any change rebuilds every row and reapplies the
        // empty-state flags.
        vm.getFormasPagamento().addListener((javafx.collections.ListChangeListener<Object>) c -> redesenhar.run());
        redesenhar.run();

        VBox corpo = new VBox(16, subtituloLabel, lista, vazio);
        card.corpo.getChildren().add(Componentes.envolverComEstados(
                corpo, vm.formasCarregandoProperty(), vm.formasErroProperty(), vm::atualizarTudo, 300));
        return card;
    }

    /**
     * Top line holds the name, a spacer pushing the percent and the currency value to the right,
     * then those two; below it sits an 8-pixel track with the bar.
     */
    private Node construirLinhaFormaPagamento(PainelViewModel.FormaPagamentoLinha linha, java.math.BigDecimal maiorPercentual) {
        javafx.scene.control.Label nome = new javafx.scene.control.Label(linha.nome());
        nome.getStyleClass().add("forma-pagamento-nome");
        Region espaco = new Region();
        HBox.setHgrow(espaco, Priority.ALWAYS);
        // Percentual sem casas decimais (65%, não 65.0%).
        javafx.scene.control.Label pct = new javafx.scene.control.Label(formatarPercentualInteiro(linha.percentual()) + "%  ·  ");
        pct.getStyleClass().add("forma-pagamento-pct");
        javafx.scene.control.Label valor = new javafx.scene.control.Label(Formatacao.moeda(linha.valor()));
        valor.getStyleClass().add("forma-pagamento-valor");
        HBox topo = new HBox(nome, espaco, pct, valor);
        topo.setAlignment(Pos.CENTER_LEFT);

        Region trilho = new Region();
        trilho.getStyleClass().add("forma-pagamento-trilho");
        trilho.setPrefHeight(8);
        trilho.setMinHeight(8);
        Region barra = new Region();
        barra.getStyleClass().add("forma-pagamento-barra");
        barra.setPrefHeight(8);
        barra.setMinHeight(8);
        // NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so the bar is capped at its bound preferred
        // width and the StackPane cannot stretch it over the whole track.
        barra.setMaxWidth(Double.NEGATIVE_INFINITY);
        StackPane pilhaBarra = new StackPane(trilho, barra);
        StackPane.setAlignment(barra, Pos.CENTER_LEFT);
        // Trilho preenche a largura da pilha; a barra é proporcional ao
        // percentual desta forma relativo à forma dominante, que ocupa o
        // trilho inteiro.
        trilho.prefWidthProperty().bind(pilhaBarra.widthProperty());
        // Example: 30% against a top of 60% gives 0.5, so the bar fills half the track, while the
        // top method gets 1.0. A zero top percentage gives an empty bar.
        double proporcao = maiorPercentual.signum() == 0
                ? 0
                : linha.percentual().divide(maiorPercentual, 6, java.math.RoundingMode.HALF_UP).doubleValue();
        // The factor is fixed for each row, so resizing rescales the bar without rebuilding the
        // row.
        barra.prefWidthProperty().bind(pilhaBarra.widthProperty().multiply(proporcao));

        return new VBox(8, topo, pilhaBarra);
    }

    // ---------- Linha inferior (mais vendidos / atenção / comandas) ----------

    private Node construirLinhaInferior() {
        // Starts as three side-by-side columns and stacks into one column below 1200 pixels by
        // changing the cards' grid indices.
        GridPane grade = new GridPane();
        grade.setHgap(20);
        // Colunas com pesos 1.25 / 1.5 / 0.85 via percentWidth.
        double totalFr = 1.25 + 1.5 + 0.85;
        // With totalFr 3.6 the columns get about 34.72%, 41.67% and 23.61%.
        ColumnConstraints col1 = Componentes.colunaPercent(1.25 / totalFr * 100);
        ColumnConstraints col2 = Componentes.colunaPercent(1.5 / totalFr * 100);
        ColumnConstraints col3 = Componentes.colunaPercent(0.85 / totalFr * 100);
        grade.getColumnConstraints().addAll(col1, col2, col3);

        Card maisVendidos = construirCardMaisVendidos();
        Card atencao = construirCardAtencao();
        Card comandasAgora = construirCardComandasAgora();
        // Each card is cast to Region to lift its maximum width so it fills its cell.
        for (Node n : new Node[]{maisVendidos, atencao, comandasAgora}) {
            ((Region) n).setMaxWidth(Double.MAX_VALUE);
        }
        // addRow puts the cards in columns 0, 1 and 2 of row 0, the wide layout.
        grade.addRow(0, maisVendidos, atencao, comandasAgora);

        // Abaixo de 1200px os três cards empilham em uma única coluna,
        // na mesma ordem.
        grade.widthProperty().addListener((obs, antigo, novo) -> {
            // Same transition test as the KPI grid: it reacts when the width crosses 1200 or on
            // the first change from zero. maisVendidos never moves, because it is at column 0, row
            // 0 in both layouts.
            boolean eraEmpilhado = antigo.doubleValue() > 0 && antigo.doubleValue() < 1200;
            boolean agoraEmpilhado = novo.doubleValue() < 1200;
            if (eraEmpilhado != agoraEmpilhado || antigo.doubleValue() == 0) {
                if (agoraEmpilhado) {
                    // setAll swaps in a single 100% column; the three original constraint objects
                    // are kept and restored when the width grows again.
                    grade.getColumnConstraints().setAll(Componentes.colunaPercent(100));
                    GridPane.setColumnIndex(atencao, 0);
                    GridPane.setRowIndex(atencao, 1);
                    GridPane.setColumnIndex(comandasAgora, 0);
                    GridPane.setRowIndex(comandasAgora, 2);
                } else {
                    grade.getColumnConstraints().setAll(col1, col2, col3);
                    GridPane.setColumnIndex(atencao, 1);
                    GridPane.setRowIndex(atencao, 0);
                    GridPane.setColumnIndex(comandasAgora, 2);
                    GridPane.setRowIndex(comandasAgora, 0);
                }
                // A row gap matters only when stacked; side by side there is one row.
                grade.setVgap(agoraEmpilhado ? 20 : 0);
            }
        });
        return grade;
    }

    /**
     * Ranked product list with a link in the action slot that calls vm.abrirRelatorios on click.
     * Rows are rebuilt from getMaisVendidosRanking on every change, with the same empty-state swap
     * as the other lists.
     */
    private Card construirCardMaisVendidos() {
        Card card = new Card("Mais vendidos", "");
        javafx.scene.control.Label subtituloLabel = new javafx.scene.control.Label();
        subtituloLabel.getStyleClass().add("card-subtitle");
        subtituloLabel.textProperty().bind(vm.maisVendidosSubtituloProperty());
        card.definirTitulo("Mais vendidos");

        javafx.scene.control.Label verRelatorio = new javafx.scene.control.Label("Ver relatório");
        verRelatorio.getStyleClass().add("card-rodape-link");
        verRelatorio.setOnMouseClicked(e -> vm.abrirRelatorios());
        card.acao(verRelatorio);

        javafx.scene.control.Label vazio = new javafx.scene.control.Label("Nenhuma venda no período");
        vazio.getStyleClass().add("empty-body");
        VBox lista = new VBox();

        Runnable redesenhar = () -> {
            lista.getChildren().clear();
            javafx.collections.ObservableList<PainelViewModel.RankingLinha> itens = vm.getMaisVendidosRanking();
            // The largest total value in the ranking scales each row's bar; ONE is used only when
            // the list is empty and nothing is drawn.
            java.math.BigDecimal maior = itens.stream()
                    .map(l -> l.produto().valorTotal)
                    .max(java.math.BigDecimal::compareTo)
                    .orElse(java.math.BigDecimal.ONE);
            for (PainelViewModel.RankingLinha linha : itens) {
                lista.getChildren().add(construirLinhaRanking(linha, maior));
            }
            boolean semDados = itens.isEmpty();
            vazio.setVisible(semDados);
            vazio.setManaged(semDados);
            lista.setVisible(!semDados);
            lista.setManaged(!semDados);
        };
        vm.getMaisVendidosRanking().addListener((javafx.collections.ListChangeListener<Object>) c -> redesenhar.run());
        redesenhar.run();

        VBox corpo = new VBox(4, subtituloLabel, lista, vazio);
        card.corpo.getChildren().add(Componentes.envolverComEstados(
                corpo, vm.maisVendidosCarregandoProperty(), vm.maisVendidosErroProperty(), vm::atualizarTudo, 300));
        return card;
    }

    /**
     * Row layout: a 24-pixel position badge, the description above the quantity, the total value
     * on the right, and a 4-pixel bar underneath.
     */
    private Node construirLinhaRanking(PainelViewModel.RankingLinha linha, java.math.BigDecimal maiorValor) {
        ProdutoMaisVendido p = linha.produto();
        javafx.scene.control.Label selo = new javafx.scene.control.Label(String.valueOf(linha.posicao()));
        selo.getStyleClass().add("ranking-selo");
        selo.setPrefSize(24, 24);
        selo.setMinSize(24, 24);
        selo.setMaxSize(24, 24);

        javafx.scene.control.Label descricao = new javafx.scene.control.Label(p.descricaoProduto);
        descricao.getStyleClass().add("ranking-descricao");
        descricao.setMaxWidth(Double.MAX_VALUE);
        javafx.scene.control.Label quantidade = new javafx.scene.control.Label(numeroPlano(p.quantidadeTotal) + " un");
        quantidade.getStyleClass().add("ranking-quantidade");
        VBox textos = new VBox(2, descricao, quantidade);
        HBox.setHgrow(textos, Priority.ALWAYS);

        javafx.scene.control.Label valor = new javafx.scene.control.Label(Formatacao.moeda(p.valorTotal));
        valor.getStyleClass().add("ranking-valor");

        HBox linha1 = new HBox(12, selo, textos, valor);
        linha1.setAlignment(Pos.CENTER_LEFT);

        // A barra é proporcional ao valor faturado do produto, relativo ao
        // maior valor do ranking, e não à quantidade vendida.
        Region trilho = new Region();
        trilho.getStyleClass().add("ranking-trilho");
        trilho.setPrefHeight(4);
        trilho.setMinHeight(4);
        Region barra = new Region();
        barra.getStyleClass().add("ranking-barra");
        barra.setPrefHeight(4);
        barra.setMinHeight(4);
        // USE_PREF_SIZE cap, as in the payment rows, so the bar keeps its bound width.
        barra.setMaxWidth(Double.NEGATIVE_INFINITY);
        // Division to four decimals, half up. Example: 450 against a top of 900 gives 0.5000, and
        // the product with the largest total gets 1.0000. A zero top gives zero.
        java.math.BigDecimal proporcao = maiorValor.signum() == 0
                ? java.math.BigDecimal.ZERO
                : p.valorTotal.divide(maiorValor, 4, java.math.RoundingMode.HALF_UP);
        // Trilho e barra usam a largura da pilha, de modo que a barra fica
        // limitada à mesma largura do trilho.
        StackPane pilhaBarra = new StackPane(trilho, barra);
        StackPane.setAlignment(barra, Pos.CENTER_LEFT);
        trilho.prefWidthProperty().bind(pilhaBarra.widthProperty());
        barra.prefWidthProperty().bind(pilhaBarra.widthProperty().multiply(proporcao.doubleValue()));

        VBox linhaCompleta = new VBox(8, linha1, pilhaBarra);
        linhaCompleta.getStyleClass().add("ranking-linha");
        linhaCompleta.setPadding(new Insets(14, 0, 14, 0));
        return linhaCompleta;
    }

    /**
     * Prints quantities without trailing zeros: 3.000 gives "3", 2.50 gives "2.5", and 100 stays
     * "100" thanks to toPlainString.
     */
    private static String numeroPlano(java.math.BigDecimal valor) {
        return valor.stripTrailingZeros().toPlainString();
    }

    /**
     * Rounds half up to an integer: 65.4 gives "65" and 65.5 gives "66".
     */
    private static String formatarPercentualInteiro(java.math.BigDecimal valor) {
        return valor.setScale(0, java.math.RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * Alert list whose empty state is a check icon with a message. The visible and managed flags
     * swap so only the list or the empty state is laid out.
     */
    private Card construirCardAtencao() {
        Card card = new Card("Precisa de atenção", "O que vale resolver hoje");

        StackPane vazioIconeCirculo = new StackPane(Icones.porNome("check", Cores.OK(), 18));
        vazioIconeCirculo.getStyleClass().add("tabela-vazia-icone");
        vazioIconeCirculo.setPrefSize(40, 40);
        vazioIconeCirculo.setMinSize(40, 40);
        vazioIconeCirculo.setMaxSize(40, 40);
        vazioIconeCirculo.setAlignment(Pos.CENTER);
        javafx.scene.control.Label vazioTitulo = new javafx.scene.control.Label("Tudo em dia por aqui");
        vazioTitulo.getStyleClass().add("empty-title");
        VBox vazio = new VBox(8, vazioIconeCirculo, vazioTitulo);
        vazio.setAlignment(Pos.CENTER);
        vazio.setPadding(new Insets(24, 0, 24, 0));

        VBox lista = new VBox();

        Runnable redesenhar = () -> {
            lista.getChildren().clear();
            for (PainelViewModel.AlertaItem alerta : vm.getAlertas()) {
                lista.getChildren().add(construirLinhaAlerta(alerta));
            }
            boolean semAlertas = vm.getAlertas().isEmpty();
            vazio.setVisible(semAlertas);
            vazio.setManaged(semAlertas);
            lista.setVisible(!semAlertas);
            lista.setManaged(!semAlertas);
        };
        vm.getAlertas().addListener((javafx.collections.ListChangeListener<Object>) c -> redesenhar.run());
        redesenhar.run();

        VBox corpo = new VBox(lista, vazio);
        card.corpo.getChildren().add(Componentes.envolverComEstados(
                corpo, vm.atencaoCarregandoProperty(), vm.atencaoErroProperty(), vm::atualizarTudo, 300));
        return card;
    }

    /**
     * Icon tinted by tone inside a 32-pixel box that also gets a tone-specific style class, then
     * the wrapped title and detail. A link is added only when rotuloLink is not null, and it
     * becomes clickable with a hand cursor only when aoClicar is also not null.
     */
    private Node construirLinhaAlerta(PainelViewModel.AlertaItem alerta) {
        StackPane iconeCaixa = new StackPane(Icones.porNome(alerta.icone(), corTom(alerta.tom()), 16));
        iconeCaixa.getStyleClass().addAll("alerta-icone", "alerta-icone-" + alerta.tom());
        iconeCaixa.setPrefSize(32, 32);
        iconeCaixa.setMinSize(32, 32);
        iconeCaixa.setMaxSize(32, 32);
        iconeCaixa.setAlignment(Pos.CENTER);

        javafx.scene.control.Label titulo = new javafx.scene.control.Label(alerta.titulo());
        titulo.getStyleClass().add("alerta-titulo");
        titulo.setWrapText(true);
        javafx.scene.control.Label detalhe = new javafx.scene.control.Label(alerta.detalhe());
        detalhe.getStyleClass().add("alerta-detalhe");
        detalhe.setWrapText(true);
        VBox textos = new VBox(2, titulo, detalhe);
        HBox.setHgrow(textos, Priority.ALWAYS);

        HBox linha = new HBox(12, iconeCaixa, textos);
        if (alerta.rotuloLink() != null) {
            javafx.scene.control.Label linkLabel = new javafx.scene.control.Label(alerta.rotuloLink());
            linkLabel.getStyleClass().add("alerta-link");
            javafx.scene.Node chevron = Icones.porNome("chevron-right", Cores.PRIMARY(), 14);
            HBox link = new HBox(4, linkLabel, chevron);
            link.setAlignment(Pos.CENTER_RIGHT);
            if (alerta.aoClicar() != null) {
                link.setOnMouseClicked(e -> alerta.aoClicar().run());
                link.setCursor(javafx.scene.Cursor.HAND);
            }
            linha.getChildren().add(link);
        }
        linha.setAlignment(Pos.CENTER_LEFT);
        linha.getStyleClass().add("alerta-linha");
        linha.setPadding(new Insets(12, 0, 12, 0));
        return linha;
    }

    /**
     * Maps "danger" and "warning" to their colors and any other tone to the muted text color. tom
     * must not be null, since a switch on a null String throws NullPointerException.
     */
    private static javafx.scene.paint.Color corTom(String tom) {
        return switch (tom) {
            case "danger" -> Cores.DANGER();
            case "warning" -> Cores.WARNING();
            default -> Cores.TEXT_MUTED();
        };
    }

    /**
     * Three indicators, each in a block with a caption above it: open count with a legend, open
     * value, and average open time. Only the first two blocks get the separator line style.
     */
    private Card construirCardComandasAgora() {
        Card card = new Card("Comandas agora", "");

        Node linhaAbertas = construirIndicadorComandas(vm.comandasAbertasTextoProperty(), vm.comandasAbertasLegendaProperty());
        Node linhaValor = construirIndicadorComandas(vm.comandasValorEmAbertoTextoProperty(), null);
        Node linhaTempo = construirIndicadorComandas(vm.comandasTempoMedioTextoProperty(), null);

        javafx.scene.control.Label rotuloAbertas = new javafx.scene.control.Label("Abertas");
        rotuloAbertas.getStyleClass().add("comandas-agora-rotulo");
        javafx.scene.control.Label rotuloValor = new javafx.scene.control.Label("Valor em aberto");
        rotuloValor.getStyleClass().add("comandas-agora-rotulo");
        javafx.scene.control.Label rotuloTempo = new javafx.scene.control.Label("Tempo médio aberta");
        rotuloTempo.getStyleClass().add("comandas-agora-rotulo");

        VBox blocoAbertas = new VBox(4, rotuloAbertas, linhaAbertas);
        blocoAbertas.getStyleClass().add("comandas-agora-linha");
        blocoAbertas.setPadding(new Insets(12, 0, 12, 0));
        VBox blocoValor = new VBox(4, rotuloValor, linhaValor);
        blocoValor.getStyleClass().add("comandas-agora-linha");
        blocoValor.setPadding(new Insets(12, 0, 12, 0));
        VBox blocoTempo = new VBox(4, rotuloTempo, linhaTempo);
        blocoTempo.setPadding(new Insets(12, 0, 12, 0));

        VBox corpo = new VBox(blocoAbertas, blocoValor, blocoTempo);
        // All three blocks live inside the wrapper driven by the comandas loading and error
        // properties.
        StackPane estados = Componentes.envolverComEstados(
                corpo, vm.comandasAgoraCarregandoProperty(), vm.comandasAgoraErroProperty(), vm::atualizarTudo, 220);

        // Aviso exibido no lugar dos indicadores quando a loja não usa comandas numeradas.
        javafx.scene.control.Label aviso = new javafx.scene.control.Label("Esta loja trabalha só com balcão direto — sem comanda pra acompanhar aqui.");
        // Starts hidden and unmanaged; atualizarVisibilidade below decides whether it or the
        // indicators are shown.
        aviso.getStyleClass().add("hint");
        aviso.setWrapText(true);
        aviso.setPadding(new Insets(12, 0, 12, 0));
        aviso.setVisible(false);
        aviso.setManaged(false);

        card.corpo.getChildren().addAll(estados, aviso);

        // The footer button calls vm.abrirComandas; it is hidden together with the indicators when
        // numbered comandas are off.
        Botao gerenciar = new Botao("Gerenciar comandas", "chevron-right", Botao.Variante.SECUNDARIA, Botao.Tamanho.PEQUENO);
        gerenciar.setOnAction(e -> vm.abrirComandas());
        card.rodape(null, gerenciar);

        // When comandasUsaNumeradasProperty is false, the state wrapper, and with it every
        // indicator, is hidden and unmanaged, the notice takes its place and the footer is hidden;
        // true reverses all of this. It runs once now and again on every change.
        Runnable atualizarVisibilidade = () -> {
            boolean usa = vm.comandasUsaNumeradasProperty().get();
            blocoAbertas.setVisible(usa);
            blocoAbertas.setManaged(usa);
            estados.setVisible(usa);
            estados.setManaged(usa);
            aviso.setVisible(!usa);
            aviso.setManaged(!usa);
            card.definirRodapeVisivel(usa);
        };
        vm.comandasUsaNumeradasProperty().addListener((o, a, n) -> atualizarVisibilidade.run());
        atualizarVisibilidade.run();

        return card;
    }

    /**
     * Returns the bound value label alone when no legend property is given, otherwise a VBox with
     * the value above the bound legend.
     */
    private Node construirIndicadorComandas(javafx.beans.property.StringProperty valorTexto,
                                            javafx.beans.property.StringProperty legendaTexto) {
        javafx.scene.control.Label valor = new javafx.scene.control.Label();
        valor.getStyleClass().add("comandas-agora-valor");
        valor.textProperty().bind(valorTexto);
        if (legendaTexto == null) return valor;
        javafx.scene.control.Label legenda = new javafx.scene.control.Label();
        legenda.getStyleClass().add("comandas-agora-legenda");
        legenda.textProperty().bind(legendaTexto);
        return new VBox(2, valor, legenda);
    }
}
