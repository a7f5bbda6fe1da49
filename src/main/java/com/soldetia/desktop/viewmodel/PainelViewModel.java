/*
 * Builds the state behind the dashboard screen: greeting, session subtitle, period-based
 * indicators, hourly revenue chart, payment mix, top sellers, open comandas and an alerts list,
 * all as JavaFX properties and observable lists that a view binds to. The constructor and every
 * period change call atualizarTudo, which computes the current window and its comparison window
 * once, then starts six independent asynchronous loads through the services on ctx. Each load
 * raises its own loading flag and clears its error on the calling thread, then applies its result
 * inside Platform.runLater. A result is dropped there when a newer atualizarTudo has bumped the
 * shared token since the load started. Static helpers turn BigDecimal and ISO text into the
 * comma-decimal, arrow, minute and dd/MM strings the cards show.
 */
package com.soldetia.desktop.viewmodel;

import com.soldetia.desktop.AppContext;
import com.soldetia.desktop.model.AlertasPainel;
import com.soldetia.desktop.model.ComandasAgora;
import com.soldetia.desktop.model.ContaPagar;
import com.soldetia.desktop.model.Empresa;
import com.soldetia.desktop.model.Fornecedor;
import com.soldetia.desktop.model.NotaFiscal;
import com.soldetia.desktop.model.ProdutoMaisVendido;
import com.soldetia.desktop.model.SaldoEstoqueItem;
import com.soldetia.desktop.model.SessaoInfo;
import com.soldetia.desktop.model.TabelaIbptResumo;
import com.soldetia.desktop.model.TurnoCaixa;
import com.soldetia.desktop.view.ui.Formatacao;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * ViewModel da tela inicial (Painel): indicadores com comparativo contra o periodo anterior, faturamento por hora, formas de pagamento, mais vendidos, comandas abertas agora e alertas. Os resultados assincronos sao aplicados em Platform.runLater.
 */
public final class PainelViewModel {

    /** Periodo selecionavel no painel. "MES" corresponde ao mes-calendario corrente (do dia 1 ate hoje). */
    public enum PeriodoTipo { HOJE, DIAS_7, DIAS_30, MES }

    /** Acoes de navegacao disparadas pelo Painel. */
    public record Navegacao(Runnable aoAbrirRelatorios, Runnable aoAbrirFiscal, Runnable aoAbrirEstoque,
            Runnable aoAbrirContasPagar, Runnable aoAbrirEmpresa, Runnable aoAbrirComandas) {}

    /** Estado de um cartao de KPI com comparativo. {@code valor} e {@code "—"} quando indisponivel; {@code variacaoTom} e "success" ou "danger" conforme o sinal da variacao. */
    public record KpiEstado(String valor, String variacaoTexto, String variacaoTom, boolean variacaoPositiva,
            boolean temVariacao, String comparacaoTexto, boolean indisponivel, String legendaIndisponivel) {

        /**
         * Factory for a card with nothing to show: value "—", no variation or comparison text,
         * indisponivel true, and the given legend shown in their place. The four KPI properties
         * start from it with an empty legend, so the cards show "—" until the first response
         * arrives.
         */
        static KpiEstado indisponivel(String legenda) {
            return new KpiEstado("—", "", "", false, false, "", true, legenda);
        }
    }

    /** Uma barra pareada do grafico de faturamento por hora. */
    public record BucketGrafico(String rotulo, BigDecimal valorAtual, BigDecimal valorAnterior) {}

    /** Linha do mix de formas de pagamento. */
    public record FormaPagamentoLinha(String nome, BigDecimal percentual, BigDecimal valor) {}

    /** Linha do ranking de mais vendidos. */
    public record RankingLinha(int posicao, ProdutoMaisVendido produto) {}

    /** Um item do bloco de alertas. {@code rotuloLink} e o texto do link e {@code aoClicar} a acao; ambos podem ser null. */
    public record AlertaItem(String icone, String tom, String titulo, String detalhe, String rotuloLink,
            Runnable aoClicar) {}

    /**
     * Used only by formatarHora to show when the current shift was opened.
     */
    private static final DateTimeFormatter FORMATO_HORA = DateTimeFormatter.ofPattern("HH:mm");
    /**
     * Locale for weekday and month names and for upper-casing first letters in the subtitle and
     * the period labels.
     */
    private static final Locale PT_BR = new Locale("pt", "BR");

    /**
     * Source of the session, current shift, configured till and every report or registry service
     * queried here.
     */
    private final AppContext ctx;
    /**
     * Any Runnable in this record may be null; abrirRelatorios and abrirComandas check for that.
     * The alert items pass the others on unchecked, which AlertaItem allows.
     */
    private final Navegacao navegacao;

    // --- Cabecalho ---
    private final StringProperty saudacao = new SimpleStringProperty("");
    // Contexto da sessao (data por extenso, caixa, turno).
    private final StringProperty subtitulo = new SimpleStringProperty("");

    // --- Periodo (filtro dos blocos que dependem de periodo) ---
    private final ObjectProperty<PeriodoTipo> periodo = new SimpleObjectProperty<>(PeriodoTipo.HOJE);

    // --- Indicadores ---
    private final BooleanProperty kpisCarregando = new SimpleBooleanProperty(true);
    /**
     * For this and the other *Erro properties, null means no error. A load sets null when it
     * starts and sets a message only when its request fails.
     */
    private final StringProperty kpisErro = new SimpleStringProperty(null);
    /**
     * Not-yet-loaded state for the card, replaced by a built KpiEstado once the comparison report
     * arrives.
     */
    private final ObjectProperty<KpiEstado> kpiFaturamento = new SimpleObjectProperty<>(
            KpiEstado.indisponivel(""));
    private final ObjectProperty<KpiEstado> kpiVendas = new SimpleObjectProperty<>(KpiEstado.indisponivel(""));
    private final ObjectProperty<KpiEstado> kpiTicketMedio = new SimpleObjectProperty<>(KpiEstado.indisponivel(""));
    private final ObjectProperty<KpiEstado> kpiMargemBruta = new SimpleObjectProperty<>(KpiEstado.indisponivel(""));

    // --- Faturamento por hora ---
    private final BooleanProperty horaCarregando = new SimpleBooleanProperty(true);
    private final StringProperty horaErro = new SimpleStringProperty(null);
    // Subtitulo descritivo do card de hora.
    private final StringProperty horaSubtitulo = new SimpleStringProperty("");
    // Rotulos das duas series do grafico, conforme o periodo selecionado.
    private final StringProperty horaLegendaAtual = new SimpleStringProperty("Hoje");
    private final StringProperty horaLegendaAnterior = new SimpleStringProperty("");
    /**
     * Rebuilt in one setAll per successful load, so a bound chart gets one change event instead of
     * many.
     */
    private final ObservableList<BucketGrafico> horaBuckets = FXCollections.observableArrayList();
    private final StringProperty horaPicoTexto = new SimpleStringProperty("");
    private final StringProperty horaValeTexto = new SimpleStringProperty("");
    private final StringProperty horaAcumuladoTexto = new SimpleStringProperty("");

    // --- Formas de pagamento ---
    private final BooleanProperty formasCarregando = new SimpleBooleanProperty(true);
    private final StringProperty formasErro = new SimpleStringProperty(null);
    // Subtitulo descritivo do card de formas de pagamento ("Participacao no faturamento de <periodo>").
    private final StringProperty formasSubtitulo = new SimpleStringProperty("");
    private final ObservableList<FormaPagamentoLinha> formasPagamento = FXCollections.observableArrayList();

    // --- Mais vendidos ---
    private final BooleanProperty maisVendidosCarregando = new SimpleBooleanProperty(true);
    private final StringProperty maisVendidosErro = new SimpleStringProperty(null);
    // Subtitulo descritivo do card de mais vendidos ("Por faturamento <periodo>").
    private final StringProperty maisVendidosSubtitulo = new SimpleStringProperty("");
    private final ObservableList<RankingLinha> maisVendidosRanking = FXCollections.observableArrayList();

    // --- Alertas ---
    private final BooleanProperty atencaoCarregando = new SimpleBooleanProperty(true);
    private final StringProperty atencaoErro = new SimpleStringProperty(null);
    /**
     * Replaced as a whole after all alert queries settle, already sorted by severity.
     */
    private final ObservableList<AlertaItem> alertas = FXCollections.observableArrayList();

    // --- Comandas abertas agora (janela fixa, independe do filtro de periodo) ---
    private final BooleanProperty comandasAgoraCarregando = new SimpleBooleanProperty(true);
    private final StringProperty comandasAgoraErro = new SimpleStringProperty(null);
    /**
     * These texts start as "—" and keep their last values when a later load of comandas fails.
     */
    private final StringProperty comandasAbertasTexto = new SimpleStringProperty("—");
    private final StringProperty comandasAbertasLegenda = new SimpleStringProperty("");
    private final StringProperty comandasValorEmAbertoTexto = new SimpleStringProperty("—");
    private final StringProperty comandasTempoMedioTexto = new SimpleStringProperty("—");
    // Falso quando a empresa vende no modo BALCAO.
    private final BooleanProperty comandasUsaNumeradas = new SimpleBooleanProperty(true);

    // Token de carregamento; respostas de carregamentos anteriores (ex.: trocou o filtro antes de voltar) sao descartadas.
    private int tokenAtualizacao = 0;

    private volatile ComandasAgora ultimaComandasAgora;

    /**
     * Reads the session once for the greeting, so the greeting does not change for the lifetime of
     * this object. The subtitle is rebuilt on each shift change, and the first full load starts
     * here with the default period HOJE.
     */
    public PainelViewModel(AppContext ctx, Navegacao navegacao) {
        this.ctx = ctx;
        this.navegacao = navegacao;

        SessaoInfo sessao = ctx.auth.getSessaoAtual();
        // Takes the first whitespace-separated word of the trimmed name: "  Ana Maria Souza "
        // gives "Ana". A missing session, a null name or a blank name gives "".
        String primeiroNome = (sessao != null && sessao.nome != null) ? sessao.nome.strip().split("\\s+")[0] : "";
        // With an empty first name, the comma is left out. At 14h with the name above, this gives
        // "Boa tarde, Ana".
        saudacao.set(saudacaoPorHorario() + (primeiroNome.isBlank() ? "" : ", " + primeiroNome));

        // Recalcula o subtitulo quando o turno abre ou fecha.
        ctx.turnoAtual.addListener((obs, antigo, novo) -> atualizarSubtitulo());
        // The listener fires only on later changes, so the first subtitle has to be built
        // explicitly here.
        atualizarSubtitulo();

        // Starts all six loads. Their callbacks run later on the FX thread, after construction has
        // returned.
        atualizarTudo();
    }

    /**
     * Uses the local clock at call time: hours 0–11 give morning, 12–17 give afternoon, and 18–23
     * give evening.
     */
    private static String saudacaoPorHorario() {
        int hora = LocalDateTime.now().getHour();
        if (hora < 12) {
            return "Bom dia";
        }
        if (hora < 18) {
            return "Boa tarde";
        }
        return "Boa noite";
    }

    /**
     * Builds "Weekday, d de MMMM de yyyy · [till name ·] shift text" in two steps. First it sets
     * the text right away without the till name. Then, if the till's name can be found, it
     * replaces the text with one that includes the name.
     */
    private void atualizarSubtitulo() {
        LocalDate hoje = LocalDate.now();
        String diaSemana = hoje.getDayOfWeek().getDisplayName(TextStyle.FULL, PT_BR);
        String dataBruta = diaSemana + ", " + hoje.format(DateTimeFormatter.ofPattern("d 'de' MMMM 'de' yyyy", PT_BR));
        // Upper-cases only the first character of the whole string, that is, the weekday name. The
        // rest of the date keeps the casing the formatter produced.
        String data = dataBruta.substring(0, 1).toUpperCase(PT_BR) + dataBruta.substring(1);

        TurnoCaixa turno = ctx.turnoAtual.get();

        String caixaTrecho = "";
        // formatarHora returns "" for a missing or unparsable opening time, so only the prefix
        // text remains in that case.
        String turnoTrecho = turno == null ? "sem turno aberto" : "turno aberto às " + formatarHora(turno.abertoEm);

        if (turno != null) {
            // The name callback is posted through Platform.runLater, so it runs after the plain
            // set just below. The text with the name therefore replaces the text without it, not
            // the other way round.
            resolverNomeCaixa(turno.caixaId, nome -> {
                subtitulo.set(data + "  ·  " + nome + "  ·  " + turnoTrecho);
            });
            // Mostra o subtitulo sem o nome do caixa ate ele ser resolvido.
            subtitulo.set(data + "  ·  " + turnoTrecho);
        } else {
            // Sem turno aberto, usa o caixa configurado nesta maquina, se houver.
            UUID caixaId = ctx.lerEsteCaixa();
            // With no shift open and no till configured on this machine, the subtitle shows only
            // the date and "sem turno aberto".
            if (caixaId != null) {
                resolverNomeCaixa(caixaId, nome -> {
                    subtitulo.set(data + "  ·  " + nome + "  ·  " + turnoTrecho);
                });
            }
            // Always set now; a resolved till name, if any, overwrites it later.
            subtitulo.set(data + "  ·  " + turnoTrecho);
        }
    }

    /**
     * Loads the full till list and passes the name of the till whose id matches to the callback,
     * on the FX thread. If the request fails or no till matches, the callback is not called and
     * the subtitle stays without a name.
     */
    private void resolverNomeCaixa(UUID caixaId, Consumer<String> aoResolver) {
        ctx.caixas.listar().whenComplete((lista, falha) -> Platform.runLater(() -> {
            if (falha != null) {
                return;
            }
            lista.stream().filter(c -> c.id.equals(caixaId)).findFirst().ifPresent(c -> aoResolver.accept(c.nome));
        }));
    }

    /**
     * Parses an ISO-8601 timestamp that carries an offset and prints its HH:mm in that offset's
     * own time, without converting to the system zone. For example, a value ending in
     * T08:05:00-03:00 gives "08:05".
     */
    private static String formatarHora(String iso) {
        if (iso == null || iso.isBlank()) {
            return "";
        }
        try {
            // Any parse error, such as a value without an offset, falls through to the empty
            // result below.
            return OffsetDateTime.parse(iso).format(FORMATO_HORA);
        } catch (Exception e) {
            return "";
        }
    }

    // --- Periodo ---

    public ObjectProperty<PeriodoTipo> periodoProperty() {
        return periodo;
    }

    /**
     * Selecting the period that is already active does nothing, which avoids a redundant reload of
     * every block. Otherwise the period is stored first so that periodoAtual and the labels read
     * the new value during atualizarTudo.
     */
    public void selecionarPeriodo(PeriodoTipo tipo) {
        if (periodo.get() == tipo) {
            return;
        }
        periodo.set(tipo);
        atualizarTudo();
    }

    /**
     * A closed interval from midnight of the first day to 23:59:59 of the last day.
     */
    private record Janela(LocalDateTime inicio, LocalDateTime fim) {}

    // Periodo atual e o equivalente anterior: HOJE e DIAS_7 comparam com a mesma janela 7 dias antes, DIAS_30 com 30 dias antes e MES com o mesmo trecho do mes anterior.
    private Janela periodoAtual() {
        // Today counts as one day of the window, which is why DIAS_7 subtracts 6 and DIAS_30
        // subtracts 29. If today is the 10th, DIAS_7 covers the 4th through the 10th and MES
        // covers the 1st through the 10th.
        LocalDate hoje = LocalDate.now();
        LocalDate inicio = switch (periodo.get()) {
            case HOJE -> hoje;
            case DIAS_7 -> hoje.minusDays(6);
            case DIAS_30 -> hoje.minusDays(29);
            case MES -> hoje.withDayOfMonth(1);
        };
        return new Janela(inicio.atStartOfDay(), hoje.atTime(LocalTime.of(23, 59, 59)));
    }

    /**
     * Shifts both ends by the same amount, so the previous window has the same length and time of
     * day. For HOJE, 7 days back lands on the same weekday. minusMonths clamps to the end of a
     * shorter month: a MES window ending on the 31st compares against one ending on the 30th of a
     * 30-day month, while day 1 stays day 1.
     */
    private Janela periodoAnterior(Janela atual) {
        return switch (periodo.get()) {
            case HOJE, DIAS_7 -> new Janela(atual.inicio().minusDays(7), atual.fim().minusDays(7));
            case DIAS_30 -> new Janela(atual.inicio().minusDays(30), atual.fim().minusDays(30));
            case MES -> new Janela(atual.inicio().minusMonths(1), atual.fim().minusMonths(1));
        };
    }

    // Rotulo do periodo anterior, em minusculas, para o fim de uma frase (ex.: "o mês anterior").
    private String rotuloPeriodoAnterior(Janela anterior) {
        return switch (periodo.get()) {
            // For HOJE, the label is the previous window's weekday name in pt-BR followed by "
            // passado".
            case HOJE -> anterior.inicio().getDayOfWeek().getDisplayName(TextStyle.FULL, PT_BR) + " passado";
            case DIAS_7 -> "os 7 dias anteriores";
            case DIAS_30 -> "os 30 dias anteriores";
            case MES -> "o mês anterior";
        };
    }

    // O mesmo rotulo acima com a primeira letra maiuscula (legenda da serie anterior no grafico).
    private String rotuloPeriodoAnteriorCapitalizado(Janela anterior) {
        // Safe to take substring(0, 1) here because all four branches of rotuloPeriodoAnterior
        // return non-empty text.
        String rotulo = rotuloPeriodoAnterior(anterior);
        return rotulo.substring(0, 1).toUpperCase(PT_BR) + rotulo.substring(1);
    }

    // Rotulo do periodo atual usado nos subtitulos dos cards.
    private String rotuloPeriodoAtual() {
        // Only HOJE is capitalized; the other labels start with a lowercase article so they can
        // sit in the middle of a sentence.
        return switch (periodo.get()) {
            case HOJE -> "Hoje";
            case DIAS_7 -> "os últimos 7 dias";
            case DIAS_30 -> "os últimos 30 dias";
            case MES -> "o mês";
        };
    }

    public StringProperty saudacaoProperty() {
        return saudacao;
    }

    public StringProperty subtituloProperty() {
        return subtitulo;
    }

    public BooleanProperty kpisCarregandoProperty() {
        return kpisCarregando;
    }

    public StringProperty kpisErroProperty() {
        return kpisErro;
    }

    public ObjectProperty<KpiEstado> kpiFaturamentoProperty() {
        return kpiFaturamento;
    }

    public ObjectProperty<KpiEstado> kpiVendasProperty() {
        return kpiVendas;
    }

    public ObjectProperty<KpiEstado> kpiTicketMedioProperty() {
        return kpiTicketMedio;
    }

    public ObjectProperty<KpiEstado> kpiMargemBrutaProperty() {
        return kpiMargemBruta;
    }

    public BooleanProperty horaCarregandoProperty() {
        return horaCarregando;
    }

    public StringProperty horaErroProperty() {
        return horaErro;
    }

    public StringProperty horaSubtituloProperty() {
        return horaSubtitulo;
    }

    public StringProperty horaLegendaAtualProperty() {
        return horaLegendaAtual;
    }

    public StringProperty horaLegendaAnteriorProperty() {
        return horaLegendaAnterior;
    }

    public ObservableList<BucketGrafico> getHoraBuckets() {
        return horaBuckets;
    }

    public StringProperty horaPicoTextoProperty() {
        return horaPicoTexto;
    }

    public StringProperty horaValeTextoProperty() {
        return horaValeTexto;
    }

    public StringProperty horaAcumuladoTextoProperty() {
        return horaAcumuladoTexto;
    }

    public BooleanProperty formasCarregandoProperty() {
        return formasCarregando;
    }

    public StringProperty formasErroProperty() {
        return formasErro;
    }

    public StringProperty formasSubtituloProperty() {
        return formasSubtitulo;
    }

    public ObservableList<FormaPagamentoLinha> getFormasPagamento() {
        return formasPagamento;
    }

    public BooleanProperty maisVendidosCarregandoProperty() {
        return maisVendidosCarregando;
    }

    public StringProperty maisVendidosErroProperty() {
        return maisVendidosErro;
    }

    public StringProperty maisVendidosSubtituloProperty() {
        return maisVendidosSubtitulo;
    }

    public ObservableList<RankingLinha> getMaisVendidosRanking() {
        return maisVendidosRanking;
    }

    public BooleanProperty atencaoCarregandoProperty() {
        return atencaoCarregando;
    }

    public StringProperty atencaoErroProperty() {
        return atencaoErro;
    }

    public ObservableList<AlertaItem> getAlertas() {
        return alertas;
    }

    public BooleanProperty comandasAgoraCarregandoProperty() {
        return comandasAgoraCarregando;
    }

    public StringProperty comandasAgoraErroProperty() {
        return comandasAgoraErro;
    }

    public StringProperty comandasAbertasTextoProperty() {
        return comandasAbertasTexto;
    }

    public StringProperty comandasAbertasLegendaProperty() {
        return comandasAbertasLegenda;
    }

    public StringProperty comandasValorEmAbertoTextoProperty() {
        return comandasValorEmAbertoTexto;
    }

    public StringProperty comandasTempoMedioTextoProperty() {
        return comandasTempoMedioTexto;
    }

    public BooleanProperty comandasUsaNumeradasProperty() {
        return comandasUsaNumeradas;
    }

    /**
     * A null action means the host did not wire this navigation, and the click does nothing.
     */
    public void abrirRelatorios() {
        if (navegacao.aoAbrirRelatorios() != null) {
            navegacao.aoAbrirRelatorios().run();
        }
    }

    /**
     * Also passed as the click action of the stuck-comanda and kitchen-delay alerts.
     */
    public void abrirComandas() {
        if (navegacao.aoAbrirComandas() != null) {
            navegacao.aoAbrirComandas().run();
        }
    }

    // --- Carregamento ---

    public void atualizarTudo() {
        // Every load captures this value, and its callback applies results only while the value is
        // still the latest. For example, switching from HOJE to MES moves the token from 1 to 2,
        // so late HOJE responses still carrying 1 are dropped. This also applies to the comandas
        // and alert loads, which do not depend on the period.
        int meuToken = ++tokenAtualizacao;
        // The windows are computed once, so all loads of one refresh use the same bounds even if
        // the clock passes midnight in between.
        Janela atual = periodoAtual();
        Janela anterior = periodoAnterior(atual);
        carregarKpis(meuToken, atual, anterior);
        carregarFaturamentoPorHora(meuToken, atual, anterior);
        carregarFormasPagamento(meuToken, atual);
        carregarMaisVendidos(meuToken, atual);
        carregarComandasAgora(meuToken);
        carregarAtencao(meuToken);
    }

    /**
     * Called inside Platform.runLater, on the same thread that increments the token in
     * atualizarTudo when that runs on the FX thread.
     */
    private boolean tokenValido(int meuToken) {
        return meuToken == tokenAtualizacao;
    }

    /**
     * One request returns both windows' figures and the server-computed variations for all four
     * cards.
     */
    private void carregarKpis(int meuToken, Janela atual, Janela anterior) {
        kpisCarregando.set(true);
        kpisErro.set(null);
        ctx.relatorios.comparativo(atual.inicio(), atual.fim(), anterior.inicio(), anterior.fim())
                .whenComplete((r, falha) -> Platform.runLater(() -> {
                    // A stale response returns before touching the loading flag, because the newer
                    // load owns that flag.
                    if (!tokenValido(meuToken)) {
                        return;
                    }
                    // Cleared before the failure check, so both the error path and the data path
                    // end the spinner.
                    kpisCarregando.set(false);
                    if (falha != null) {
                        // Passes the failure together with a default text for this block to
                        // Erros.mensagem.
                        kpisErro.set(Erros.mensagem(falha, "Não foi possível carregar os indicadores."));
                        return;
                    }
                    // Derived from the same previous window sent in the request, so the label
                    // matches the figures.
                    String comparacao = rotuloPeriodoAnterior(anterior);
                    // A missing previous block becomes a null previous value, which makes the card
                    // show "Sem histórico para comparar" instead of a variation.
                    kpiFaturamento.set(montarKpiMonetario(r.atual.faturamento,
                            r.anterior != null ? r.anterior.faturamento : null,
                            r.variacaoFaturamentoPercentual, comparacao));
                    kpiVendas.set(montarKpiQuantidade(r.atual.quantidadeVendas,
                            r.anterior != null ? r.anterior.quantidadeVendas : null,
                            r.variacaoVendasPercentual, comparacao));
                    kpiTicketMedio.set(montarKpiMonetario(r.atual.ticketMedio,
                            r.anterior != null ? r.anterior.ticketMedio : null,
                            r.variacaoTicketMedioPercentual, comparacao));
                    // Only the current margin and its variation in percentage points are passed;
                    // montarKpiMargem rebuilds the previous margin from them.
                    kpiMargemBruta.set(montarKpiMargem(r.atual.margemBrutaPercentual,
                            r.variacaoMargemBrutaPontosPercentuais, comparacao));
                }));
    }

    // Cartao comparativo de valores em reais (faturamento e ticket medio).
    private KpiEstado montarKpiMonetario(BigDecimal valorAtual, BigDecimal valorAnterior, BigDecimal variacaoPercentual,
            String comparacao) {
        // The current value is shown even when there is nothing to compare it with.
        String valor = Formatacao.moeda(valorAtual);
        // Either piece missing disables the comparison but keeps the card available, unlike a
        // missing margin.
        if (variacaoPercentual == null || valorAnterior == null) {
            return new KpiEstado(valor, "", "", false, false, "Sem histórico para comparar", false, "");
        }
        // Zero counts as positive, so an unchanged figure gets the success tone and an upward
        // arrow.
        boolean positiva = variacaoPercentual.signum() >= 0;
        // Reads "vs <previous amount> no <weekday> passado" for HOJE and "vs <previous amount> em
        // <label>" for the other periods.
        String textoComparacao = "vs " + Formatacao.moeda(valorAnterior) + " "
                + comparacaoPreposicao() + " " + comparacao;
        return new KpiEstado(valor, formatarVariacaoPercentual(variacaoPercentual), positiva ? "success" : "danger",
                positiva, true, textoComparacao, false, "");
    }

    // Cartao comparativo de quantidade de vendas.
    private KpiEstado montarKpiQuantidade(int quantidadeAtual, Integer quantidadeAnterior, BigDecimal variacaoPercentual,
            String comparacao) {
        String valor = String.valueOf(quantidadeAtual);
        // The previous count is an Integer so that a missing previous block can be told apart from
        // zero sales.
        if (variacaoPercentual == null || quantidadeAnterior == null) {
            return new KpiEstado(valor, "", "", false, false, "Sem histórico para comparar", false, "");
        }
        boolean positiva = variacaoPercentual.signum() >= 0;
        String textoComparacao = "vs " + quantidadeAnterior + " " + comparacaoPreposicao() + " " + comparacao;
        return new KpiEstado(valor, formatarVariacaoPercentual(variacaoPercentual), positiva ? "success" : "danger",
                positiva, true, textoComparacao, false, "");
    }

    // Cartao de margem bruta: a variacao e em pontos percentuais; sem margem informada o cartao fica indisponivel.
    private KpiEstado montarKpiMargem(BigDecimal margemAtual, BigDecimal variacaoPontosPercentuais, String comparacao) {
        // A null margin means the server could not compute it. The card becomes unavailable with a
        // prompt to register cost prices, instead of showing 0%.
        if (margemAtual == null) {
            return KpiEstado.indisponivel("Cadastre o preço de custo para ver a margem");
        }
        String valor = formatarPercentual(margemAtual);
        if (variacaoPontosPercentuais == null) {
            return new KpiEstado(valor, "", "", false, false, "Sem histórico para comparar", false, "");
        }
        boolean positiva = variacaoPontosPercentuais.signum() >= 0;
        // Rebuilds the previous margin as current minus variation: 42.5% now with +2.3 p.p. gives
        // 40.2%, shown as "vs 40,2%".
        BigDecimal margemAnterior = margemAtual.subtract(variacaoPontosPercentuais);
        String textoComparacao = "vs " + formatarPercentual(margemAnterior) + " " + comparacaoPreposicao()
                + " " + comparacao;
        // Uses the absolute value, with the arrow carrying the sign. A variation of -1.25 rounds
        // HALF_UP to "↘ 1,3 p.p.".
        String textoVariacao = (positiva ? "↗ " : "↘ ") + formatarNumeroComVirgula(variacaoPontosPercentuais.abs())
                + " p.p.";
        return new KpiEstado(valor, textoVariacao, positiva ? "success" : "danger", positiva, true, textoComparacao,
                false, "");
    }

    // Preposicao do texto de comparacao: "no" para HOJE, "em" nos demais periodos.
    private String comparacaoPreposicao() {
        // Joins the amount and the period label in the comparison and chart subtitle texts.
        return periodo.get() == PeriodoTipo.HOJE ? "no" : "em";
    }

    // Seta direcional + valor absoluto com uma casa decimal e virgula ("↗ 12,4%"); a seta carrega o sinal.
    private static String formatarVariacaoPercentual(BigDecimal variacao) {
        // A variation of 12.36 gives "↗ 12,4%". A variation of -0.04 keeps its downward arrow even
        // though it prints as "↘ 0,0%", because the sign is tested before rounding.
        boolean positiva = variacao.signum() >= 0;
        return (positiva ? "↗ " : "↘ ") + formatarNumeroComVirgula(variacao.abs()) + "%";
    }

    // Formata um percentual ja calculado (ex.: 42.5 -> "42,5%").
    private static String formatarPercentual(BigDecimal valor) {
        return formatarNumeroComVirgula(valor) + "%";
    }

    // Uma casa decimal, arredondada, com virgula como separador.
    private static String formatarNumeroComVirgula(BigDecimal valor) {
        // Rounds HALF_UP to one decimal, uses toPlainString so no exponent notation appears, and
        // swaps the decimal point for a comma. For example, 7 gives "7,0" and 42.55 gives "42,6".
        return valor.setScale(1, RoundingMode.HALF_UP).toPlainString().replace('.', ',');
    }

    /**
     * The legends and subtitle are set before the request, so they switch with the period right
     * away while the chart still shows old bars under a loading state.
     */
    private void carregarFaturamentoPorHora(int meuToken, Janela atual, Janela anterior) {
        horaCarregando.set(true);
        horaErro.set(null);
        // Legendas e subtitulo seguem o periodo selecionado.
        String rotuloAnterior = rotuloPeriodoAnterior(anterior);
        // The current-series legend is "Hoje" for HOJE and a capitalized label such as "Os últimos
        // 7 dias" otherwise.
        horaLegendaAtual.set(rotuloPeriodoAtual().equals("Hoje") ? "Hoje" : capitalizar(rotuloPeriodoAtual()));
        horaLegendaAnterior.set(rotuloPeriodoAnteriorCapitalizado(anterior));
        // Built from the capitalized current label, the preposition for the period and the
        // lowercase previous label.
        horaSubtitulo.set(capitalizar(rotuloPeriodoAtual()) + " comparado com " + comparacaoPreposicao() + " "
                + rotuloAnterior + ", em R$");
        ctx.relatorios.faturamentoPorHora(atual.inicio(), atual.fim(), anterior.inicio(), anterior.fim())
                .whenComplete((r, falha) -> Platform.runLater(() -> {
                    if (!tokenValido(meuToken)) {
                        return;
                    }
                    horaCarregando.set(false);
                    if (falha != null) {
                        horaErro.set(Erros.mensagem(falha, "Não foi possível carregar o faturamento por hora."));
                        return;
                    }
                    List<BucketGrafico> buckets;
                    buckets = r.buckets.stream()
                            .map(b -> new BucketGrafico(b.rotulo, b.valorAtual, b.valorAnterior))
                            .toList();
                    // The server's own bucket labels are kept as they are, and both series are
                    // copied unchanged into the chart rows.
                    horaBuckets.setAll(buckets);

                    // Pico e vale consideram so a serie do periodo atual; o vale ignora buckets sem faturamento.
                    BucketGrafico pico = buckets.stream()
                            .max(Comparator.comparing(BucketGrafico::valorAtual)).orElse(null);
                    // Zero and negative buckets are left out, so hours without sales are not
                    // reported as the low point. If every bucket is zero, vale is null and its
                    // text is empty, while pico still exists as long as there is at least one
                    // bucket. For ties, Stream.max and Stream.min keep the earliest bucket.
                    BucketGrafico vale = buckets.stream()
                            .filter(b -> b.valorAtual().signum() > 0)
                            .min(Comparator.comparing(BucketGrafico::valorAtual)).orElse(null);
                    // With no buckets at all, both peak and low texts are empty.
                    horaPicoTexto.set(pico == null ? "" : pico.rotulo() + " · " + Formatacao.moeda(pico.valorAtual()));
                    horaValeTexto.set(vale == null ? "" : vale.rotulo() + " · " + Formatacao.moeda(vale.valorAtual()));
                    // Shows the server-reported totals for both windows rather than sums of the
                    // buckets.
                    horaAcumuladoTexto.set(Formatacao.moeda(r.acumuladoAtual)
                            + " vs " + Formatacao.moeda(r.acumuladoAnterior));
                }));
    }

    // Primeira letra maiuscula, resto intacto ("os 7 dias anteriores" -> "Os 7 dias anteriores").
    private static String capitalizar(String texto) {
        // Returns null or blank input unchanged, so this is safe for values where substring(0, 1)
        // would fail.
        if (texto == null || texto.isBlank()) {
            return texto;
        }
        return texto.substring(0, 1).toUpperCase(PT_BR) + texto.substring(1);
    }

    /**
     * Takes the per-method totals from the sales report of the current window only; this block has
     * no comparison.
     */
    private void carregarFormasPagamento(int meuToken, Janela atual) {
        formasCarregando.set(true);
        formasErro.set(null);
        formasSubtitulo.set("Participação no faturamento de " + rotuloPeriodoAtual());
        ctx.relatorios.vendas(atual.inicio(), atual.fim()).whenComplete((r, falha) -> Platform.runLater(() -> {
            if (!tokenValido(meuToken)) {
                return;
            }
            formasCarregando.set(false);
            if (falha != null) {
                formasErro.set(Erros.mensagem(falha, "Não foi possível carregar as formas de pagamento."));
                return;
            }
            // The total adds up every entry, including zero and negative ones, while the loop
            // below makes rows only for positive entries.
            BigDecimal total = r.totalPorFormaPagamento.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
            List<FormaPagamentoLinha> linhas = new ArrayList<>();
            for (Map.Entry<String, BigDecimal> entrada : r.totalPorFormaPagamento.entrySet()) {
                if (entrada.getValue().signum() <= 0) {
                    continue;
                }
                // The zero-total guard avoids an ArithmeticException from divide. Dividing at
                // scale 4 and then multiplying by 100 gives percentages with two decimals:
                // DINHEIRO 300 and PIX 100 give 75.0000 and 25.0000, and a third of the total
                // gives 33.3300.
                BigDecimal percentual = total.signum() == 0
                        ? BigDecimal.ZERO
                        : entrada.getValue().divide(total, 4, RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(100));
                linhas.add(new FormaPagamentoLinha(rotuloForma(entrada.getKey()), percentual, entrada.getValue()));
            }
            // Sorted by amount, largest first, so the order does not depend on the order of the
            // map's entries.
            linhas.sort((a, b) -> b.valor().compareTo(a.valor()));
            formasPagamento.setAll(linhas);
        }));
    }

    /**
     * Known method codes get display names; any other code is shown as it arrives.
     */
    private static String rotuloForma(String forma) {
        return switch (forma) {
            case "DINHEIRO" -> "Dinheiro";
            case "PIX" -> "PIX";
            case "CARTAO_DEBITO" -> "Cartão de débito";
            case "CARTAO_CREDITO" -> "Cartão de crédito";
            case "FIADO" -> "Fiado";
            case "CHEQUE" -> "Cheque";
            default -> forma;
        };
    }

    private void carregarMaisVendidos(int meuToken, Janela atual) {
        maisVendidosCarregando.set(true);
        maisVendidosErro.set(null);
        maisVendidosSubtitulo.set("Por faturamento " + rotuloPeriodoAtual());
        // The server is asked for at most five products, and ranks 1 to n follow the order of the
        // returned list.
        ctx.relatorios.produtosMaisVendidos(atual.inicio(), atual.fim(), 5)
                .whenComplete((r, falha) -> Platform.runLater(() -> {
                    if (!tokenValido(meuToken)) {
                        return;
                    }
                    maisVendidosCarregando.set(false);
                    if (falha != null) {
                        maisVendidosErro.set(Erros.mensagem(falha, "Não foi possível carregar os mais vendidos."));
                        return;
                    }
                    List<RankingLinha> lista = new ArrayList<>();
                    int posicao = 1;
                    for (ProdutoMaisVendido produto : r.produtos) {
                        lista.add(new RankingLinha(posicao++, produto));
                    }
                    maisVendidosRanking.setAll(lista);
                }));
    }

    /**
     * Two requests that settle independently: the company's sales mode only toggles
     * comandasUsaNumeradas, and the comandas report fills the texts.
     */
    private void carregarComandasAgora(int meuToken) {
        comandasAgoraCarregando.set(true);
        comandasAgoraErro.set(null);

        // Modo de venda da empresa; uma falha aqui so mantem o valor anterior.
        ctx.empresa.obterSemLogo().whenComplete((empresa, falhaEmpresa) -> Platform.runLater(() -> {
            if (!tokenValido(meuToken)) {
                return;
            }
            // A failed or empty company response keeps the previous flag, which starts as true.
            if (falhaEmpresa == null && empresa != null) {
                // Any mode other than "BALCAO", including a null mode, counts as using numbered
                // comandas.
                comandasUsaNumeradas.set(!"BALCAO".equals(empresa.modoVenda));
            }
        }));

        ctx.relatorios.comandasAgora().whenComplete((r, falha) -> Platform.runLater(() -> {
            if (!tokenValido(meuToken)) {
                return;
            }
            comandasAgoraCarregando.set(false);
            if (falha != null) {
                comandasAgoraErro.set(Erros.mensagem(falha, "Não foi possível carregar as comandas agora."));
                // On failure the texts keep whatever the last successful load set.
                ultimaComandasAgora = null;
                return;
            }
            ultimaComandasAgora = r;
            comandasAbertasTexto.set(String.valueOf(r.abertasTotal));
            // For example, 3 in the dining room and 1 at the counter give "3 no salão · 1 no
            // balcão".
            comandasAbertasLegenda.set(r.abertasSalao + " no salão · " + r.abertasBalcao + " no balcão");
            comandasValorEmAbertoTexto.set(Formatacao.moeda(r.valorEmAberto));
            // A null average, such as when there are no open comandas, shows "—" instead of "0
            // min".
            comandasTempoMedioTexto.set(r.tempoMedioAbertaMinutos == null
                    ? "—"
                    : formatarMinutos(r.tempoMedioAbertaMinutos));
        }));
    }

    // Minutos arredondados; a partir de 60 mostra horas e minutos ("1h 05min").
    private static String formatarMinutos(BigDecimal minutos) {
        // Rounds HALF_UP to whole minutes before choosing the format. 12.4 gives "12 min", 59.5
        // rounds to 60 and gives "1h 00min", and 64.6 gives "1h 05min".
        long total = minutos.setScale(0, RoundingMode.HALF_UP).longValueExact();
        if (total < 60) {
            return total + " min";
        }
        long horas = total / 60;
        long resto = total % 60;
        // Minutes are zero-padded to two digits after the hours.
        return horas + "h " + String.format("%02d", resto) + "min";
    }

    /**
     * Issues its own comandas and company requests, separate from carregarComandasAgora, so this
     * block does not depend on when or whether that load finishes.
     */
    private void carregarAtencao(int meuToken) {
        atencaoCarregando.set(true);
        atencaoErro.set(null);

        // Todas as consultas sao disparadas juntas; cada secao e montada com o que chegou.
        CompletableFuture<ComandasAgora> comandasParadasFuture = ctx.relatorios.comandasAgora();
        CompletableFuture<Empresa> empresaAtencaoFuture = ctx.empresa.obterSemLogo();
        CompletableFuture<List<NotaFiscal>> fiscalFuture = ctx.fiscal.buscar("ERRO", null, null, null);
        CompletableFuture<List<SaldoEstoqueItem>> estoqueFuture = ctx.estoque.posicaoConsolidada();
        CompletableFuture<List<ContaPagar>> contasFuture = ctx.contasPagar.listar(true);
        CompletableFuture<TabelaIbptResumo> ibptFuture = ctx.empresa.obterResumoTabelaIbpt();
        CompletableFuture<List<Fornecedor>> fornecedoresFuture = ctx.fornecedores.listar();
        // Alertas calculados no servidor (certificado vencendo, notas em contingencia, pedidos atrasados na cozinha).
        CompletableFuture<AlertasPainel> alertasServidorFuture = ctx.relatorios.alertasPainel();

        // allOf completes exceptionally if any future fails. handle turns that into a normal
        // completion, so thenRun runs once all eight have settled either way. Each join below then
        // returns its own value or throws for its own failure, which the surrounding try catches.
        CompletableFuture.allOf(comandasParadasFuture, empresaAtencaoFuture, fiscalFuture, estoqueFuture,
                contasFuture, ibptFuture, fornecedoresFuture, alertasServidorFuture)
                .handle((v, ignorado) -> null)
                .thenRun(() -> Platform.runLater(() -> {
                    if (!tokenValido(meuToken)) {
                        return;
                    }
                    // Every future has settled at this point, so the joins below do not block.
                    atencaoCarregando.set(false);

                    // Uma consulta que falha so deixa a sua secao de fora; se todas falharem, o bloco mostra o erro.
                    List<AlertaItem> itens = new ArrayList<>();
                    // Set to true by any section whose queries succeeded, even when that section
                    // adds no alert.
                    boolean algumSucesso = false;

                    try {
                        // This section needs both the comandas and the company request. If either
                        // one fails, the whole section is skipped and does not count as a success.
                        ComandasAgora comandasAgora = comandasParadasFuture.join();
                        Empresa empresaAtencao = empresaAtencaoFuture.join();
                        boolean usaNumeradas = empresaAtencao != null && !"BALCAO".equals(empresaAtencao.modoVenda);
                        algumSucesso = true;
                        // A null company or "BALCAO" mode suppresses the stuck-comanda alert even
                        // when the server reports stuck comandas.
                        if (usaNumeradas && comandasAgora.comandasParadas > 0) {
                            itens.add(new AlertaItem("clock", "warning",
                                    Formatacao.plural(comandasAgora.comandasParadas, "comanda parada",
                                            "comandas paradas")
                                    + " há mais de " + comandasAgora.minutosLimiteParada + " min",
                                    "Somam " + Formatacao.moeda(comandasAgora.valorParado) + " em aberto",
                                    "Comandas", this::abrirComandas));
                        }
                    } catch (Exception ignorado) {
                    }

                    try {
                        List<NotaFiscal> notasErro = fiscalFuture.join();
                        algumSucesso = true;
                        if (!notasErro.isEmpty()) {
                            // Keeps at most two distinct reasons, in list order, joined with " e
                            // ". Reasons A, A, B, C give "A e B", and a null reason reads as
                            // "erro".
                            String motivos = notasErro.stream()
                                    .map(n -> n.motivoErro != null ? n.motivoErro : "erro")
                                    .distinct().limit(2).reduce((a, b) -> a + " e " + b).orElse("");
                            itens.add(new AlertaItem("file", "danger",
                                    Formatacao.plural(notasErro.size(), "nota fiscal com erro de emissão",
                                            "notas fiscais com erro de emissão"),
                                    motivos.isBlank() ? "Verifique a tela Fiscal" : motivos,
                                    "Fiscal", navegacao.aoAbrirFiscal()));
                        }
                    } catch (Exception ignorado) {
                    }

                    try {
                        List<SaldoEstoqueItem> estoque = estoqueFuture.join();
                        algumSucesso = true;
                        // Keeps every item below zero in the server's order; the first one is
                        // named in the detail as an example.
                        List<SaldoEstoqueItem> negativos = estoque.stream()
                                .filter(i -> i.quantidade.signum() < 0)
                                .toList();
                        if (!negativos.isEmpty()) {
                            SaldoEstoqueItem exemplo = negativos.get(0);
                            itens.add(new AlertaItem("layers", "danger",
                                    Formatacao.plural(negativos.size(), "produto com estoque negativo",
                                            "produtos com estoque negativo"),
                                    "Ex.: " + exemplo.descricaoProduto + " ("
                                            + numeroComSinal(exemplo.quantidade) + ")",
                                    "Estoque", navegacao.aoAbrirEstoque()));
                        }
                    } catch (Exception ignorado) {
                    }

                    try {
                        List<ContaPagar> contas = contasFuture.join();
                        algumSucesso = true;
                        if (!contas.isEmpty()) {
                            // Generic detail used when there are several open bills, or when
                            // suppliers could not be loaded for a single bill.
                            String detalhe = "Revise a tela Contas a pagar";
                            // Detalhe especifico so quando ha exatamente uma conta.
                            if (contas.size() == 1) {
                                try {
                                    // Suppliers are read only for a single open bill. A failure
                                    // here keeps the generic text, and the bills section still
                                    // counts as a success.
                                    List<Fornecedor> fornecedores = fornecedoresFuture.join();
                                    detalhe = detalheContaUnica(contas.get(0), fornecedores);
                                } catch (Exception ignorado) {
                                    // Sem fornecedores, o alerta fica com o texto generico.
                                }
                            }
                            itens.add(new AlertaItem("wallet", "warning",
                                    Formatacao.plural(contas.size(), "conta a pagar em aberto",
                                            "contas a pagar em aberto"),
                                    detalhe, "Contas", navegacao.aoAbrirContasPagar()));
                        }
                    } catch (Exception ignorado) {
                    }

                    try {
                        TabelaIbptResumo ibpt = ibptFuture.join();
                        algumSucesso = true;
                        // A null summary is read as "table not imported" and gives a neutral
                        // alert. A failed request gives no IBPT alert at all.
                        if (ibpt == null) {
                            itens.add(new AlertaItem("tag", "neutral",
                                    "Tabela IBPT não importada",
                                    "O cupom sai sem a linha de tributos",
                                    "Empresa", navegacao.aoAbrirEmpresa()));
                        }
                    } catch (Exception ignorado) {
                    }

                    try {
                        AlertasPainel servidor = alertasServidorFuture.join();
                        algumSucesso = true;
                        // Tolerates a null response or a null list. Items whose type
                        // alertaDoServidor does not map to an alert come back null and are
                        // skipped.
                        if (servidor != null && servidor.alertas != null) {
                            for (AlertasPainel.Alerta a : servidor.alertas) {
                                AlertaItem item = alertaDoServidor(a);
                                if (item != null) {
                                    itens.add(item);
                                }
                            }
                        }
                    } catch (Exception ignorado) {
                    }

                    // Ordenacao estavel: perigos primeiro, depois avisos, depois os demais; mesma severidade mantem a ordem.
                    itens.sort(Comparator.comparingInt(a -> prioridadeTom(a.tom())));
                    // Applied even when every section failed, which clears alerts left over from
                    // an earlier load.
                    alertas.setAll(itens);
                    // The error is shown only when no section succeeded. An empty list with
                    // successes means there is simply nothing to flag.
                    if (!algumSucesso) {
                        atencaoErro.set("Não foi possível carregar os alertas.");
                    }
                }));
    }

    /**
     * Converte um alerta calculado no servidor em item do painel; tipos desconhecidos sao ignorados.
     */
    private AlertaItem alertaDoServidor(AlertasPainel.Alerta a) {
        // A missing tone falls back to "warning" and a missing count to 0. The fallback count
        // matters for the certificate case, where 0 or less is read as already expired.
        String tom = a.tom != null ? a.tom : "warning";
        int quantidade = a.quantidade != null ? a.quantidade : 0;
        // A null type is mapped to "" and so ends up in the default branch below.
        return switch (a.tipo == null ? "" : a.tipo) {
            // A positive count is the number of days left, such as "vence em 3 dias". This alert
            // has no link or action.
            case "certificado_vencendo" -> new AlertaItem("alert", tom,
                    quantidade <= 0 ? "Certificado digital vencido"
                            : "Certificado digital vence em " + Formatacao.plural(quantidade, "dia", "dias"),
                    "Válido até " + formatarDataHora(a.venceEm, "dd/MM") + " · sem ele a nota fiscal para",
                    null, null);
            // The deadline is shown with date and time, in the system zone.
            case "contingencia_pendente" -> new AlertaItem("file", tom,
                    Formatacao.plural(quantidade, "nota em contingência", "notas em contingência"),
                    "Precisa ser autorizada até " + formatarDataHora(a.venceEm, "dd/MM HH:mm")
                            + " · o envio é automático",
                    "Fiscal", navegacao.aoAbrirFiscal());
            // The detail names the most delayed item when the server sends one, and adds the limit
            // in minutes when it is positive. An item named X with a 15-minute limit gives "Mais
            // atrasado: X · 15 min além do prazo".
            case "producao_atrasada" -> new AlertaItem("clock", tom,
                    Formatacao.plural(quantidade, "pedido atrasado na cozinha",
                            "pedidos atrasados na cozinha"),
                    (a.exemplo != null && a.exemplo.nome != null ? "Mais atrasado: " + a.exemplo.nome
                            : "Passou do tempo de preparo")
                            + (a.minutosLimite != null && a.minutosLimite > 0
                                    ? " · " + a.minutosLimite + " min além do prazo" : ""),
                    "Comandas", this::abrirComandas);
            default -> null; // Tipo desconhecido: ignorado.
        };
    }

    /**
     * Text that ends neither in "Z" nor in a ±hh:mm offset is treated as UTC by adding "Z", then
     * converted to the system zone before formatting. For example, a value ending in T02:30:00
     * with no offset shows 23:30 of the day before on a machine at UTC-3. Missing input gives "—",
     * and unparsable input is returned as it came.
     */
    private static String formatarDataHora(String iso, String padrao) {
        if (iso == null || iso.isBlank()) {
            return "—";
        }
        try {
            String normalizado = iso.endsWith("Z") || iso.matches(".*[+-]\\d{2}:\\d{2}$")
                    ? iso : iso + "Z";
            return OffsetDateTime.parse(normalizado)
                    .atZoneSameInstant(ZoneId.systemDefault())
                    .format(DateTimeFormatter.ofPattern(padrao));
        } catch (Exception falha) {
            return iso;
        }
    }

    /**
     * Matches the bill's supplier by id and prefers a non-blank trade name over the legal name. A
     * missing match, or a null supplier id on the bill, gives "Fornecedor".
     */
    private String detalheContaUnica(ContaPagar conta, List<Fornecedor> fornecedores) {
        String fornecedorNome = fornecedores.stream()
                .filter(f -> f.id.equals(conta.fornecedorId))
                .findFirst()
                .map(f -> f.nomeFantasia != null && !f.nomeFantasia.isBlank() ? f.nomeFantasia : f.razaoSocial)
                .orElse("Fornecedor");
        return fornecedorNome + " · " + Formatacao.moeda(conta.saldoDevedor) + " · "
                + formatarDataVencimento(conta.dataVencimento);
    }

    /**
     * Reads only the first 10 characters as yyyy-MM-dd, so a full date-time string also works.
     * Shorter or invalid text makes substring or parse throw, and the raw text is returned
     * instead.
     */
    private static String formatarDataVencimento(String iso) {
        if (iso == null || iso.isBlank()) {
            return "sem vencimento";
        }
        try {
            return LocalDate.parse(iso.substring(0, 10)).format(DateTimeFormatter.ofPattern("dd/MM"));
        } catch (Exception e) {
            return iso;
        }
    }

    /**
     * Removes trailing zeros without switching to exponent notation, and adds "+" only for
     * positive values. For example, -3.500 gives "-3.5", 100 gives "100" and 0 gives "0".
     */
    private static String numeroComSinal(BigDecimal valor) {
        String numero = valor.stripTrailingZeros().toPlainString();
        return valor.signum() > 0 ? "+" + numero : numero;
    }

    /**
     * Sort key for the alert list: danger first, then warning, then every other tone, such as
     * neutral.
     */
    private static int prioridadeTom(String tom) {
        return switch (tom) {
            case "danger" -> 0;
            case "warning" -> 1;
            default -> 2;
        };
    }
}
