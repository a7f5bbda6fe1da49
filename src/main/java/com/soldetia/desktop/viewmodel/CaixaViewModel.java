package com.soldetia.desktop.viewmodel;

import com.soldetia.desktop.AppContext;
import com.soldetia.desktop.model.Caixa;
import com.soldetia.desktop.model.CaixaInput;
import com.soldetia.desktop.model.HistoricoTurnosCaixa;
import com.soldetia.desktop.model.SobraCaixa;
import com.soldetia.desktop.model.TurnoCaixa;
import com.soldetia.desktop.model.TurnoCaixaResumo;
import com.soldetia.desktop.service.CaixasService;
import com.soldetia.desktop.service.FechamentoCaixaImpressaoService;
import com.soldetia.desktop.service.TurnosCaixaService;
import com.soldetia.desktop.view.ui.Formatacao;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.util.Duration;

/** ViewModel de Caixas & Turnos — seleção do caixa deste terminal, turno (abrir/fechar), gestão do cadastro e supervisão dos turnos. */
public final class CaixaViewModel implements TelaCacheavel {
    /** Intervalo da atualização automática da supervisão (turnos/totais) enquanto a tela está visível. */
    private static final Duration INTERVALO_AUTO_ATUALIZACAO = Duration.seconds(30);

    private final AppContext ctx;
    private final CaixasService caixas;
    private final TurnosCaixaService turnos;

    /** Período da supervisão — janela de consulta dos turnos. */
    public enum Periodo {
        /**
         * diasAtras is one less than the day count in the label because the current day is
         * included.
         */
        HOJE("Hoje", 0), SETE_DIAS("7 dias", 6), TRINTA_DIAS("30 dias", 29);
        public final String rotulo;
        final int diasAtras; // início da consulta = N dias atrás
        Periodo(String rotulo, int diasAtras) { this.rotulo = rotulo; this.diasAtras = diasAtras; }
    }

    /** Um cartão na aba Turnos = UM caixa do cadastro + o turno relevante dele: o que está aberto, senão o mais recente do período. {@code turnosAbertosNoCaixa} avisa estado anômalo (deveria ser ≤ 1). */
    public record CartaoCaixa(Caixa caixa, TurnoCaixaResumo turno, int turnosAbertosNoCaixa) { }

    private final ObservableList<Caixa> caixasAtivos = FXCollections.observableArrayList();
    private final ObservableList<Caixa> todosCaixas = FXCollections.observableArrayList();
    /** Caixa escolhido no ComboBox "Este terminal" (ainda não necessariamente salvo). */
    private final ObjectProperty<UUID> esteCaixaId = new SimpleObjectProperty<>(null);
    /** Caixa efetivamente salvo como deste terminal. */
    private final ObjectProperty<UUID> caixaSalvoId = new SimpleObjectProperty<>(null);
    /** Turnos abertos da loja (todos os caixas) — usados para marcar no ComboBox qual operador usa cada caixa. */
    private final ObservableList<TurnoCaixa> turnosAbertos = FXCollections.observableArrayList();
    /** Saldo em dinheiro deixado em cada caixa pelo último fechamento. */
    private final ObservableList<SobraCaixa> sobras = FXCollections.observableArrayList();
    private final BooleanProperty caixasCarregando = new SimpleBooleanProperty(true);
    private final StringProperty caixasErro = new SimpleStringProperty(null);
    /** Indica se a última carga de caixas deu certo (recargas não voltam a mostrar o carregando). */
    private boolean caixasOk = false;

    // Cadastro de novo caixa
    private final StringProperty codigoNovo = new SimpleStringProperty("");
    private final StringProperty nomeNovo = new SimpleStringProperty("");
    private final StringProperty serieFiscalNovo = new SimpleStringProperty("");
    private final BooleanProperty salvandoCaixa = new SimpleBooleanProperty(false);
    /** Uso do limite de caixas do plano. */
    private final PlanoUso planoCaixas;
    // Erros por campo do cadastro de caixa (exibidos inline)
    private final StringProperty erroCadastroCodigo = new SimpleStringProperty(null);
    private final StringProperty erroCadastroNome = new SimpleStringProperty(null);
    private final StringProperty erroCadastroSerie = new SimpleStringProperty(null);

    // Aba Turnos (supervisão)
    private final ObjectProperty<Periodo> periodo = new SimpleObjectProperty<>(Periodo.HOJE);
    private final ObservableList<TurnoCaixaResumo> turnosPeriodo = FXCollections.observableArrayList();
    private final ObservableList<CartaoCaixa> cartoes = FXCollections.observableArrayList();
    private final ObjectProperty<BigDecimal> faturadoPeriodo = new SimpleObjectProperty<>(BigDecimal.ZERO);
    private final ObjectProperty<BigDecimal> sangriasPeriodo = new SimpleObjectProperty<>(BigDecimal.ZERO);
    private final BooleanProperty supervisaoCarregando = new SimpleBooleanProperty(true);
    private final StringProperty supervisaoErro = new SimpleStringProperty(null);
    private boolean supervisaoOk = false;
    private int tokenSupervisao = 0; // descarta respostas de consultas antigas (troca de período rápida)
    private Timeline autoAtualizacao;
    /** Momento da última consulta da supervisão, em ms. */
    private long ultimaSupervisaoMs = 0L;

    public CaixaViewModel(AppContext ctx) {
        this.ctx = ctx;
        this.caixas = ctx.caixas;
        this.planoCaixas = new PlanoUso(ctx.plano, p -> p.caixas, "caixa", "caixas");
        this.turnos = ctx.turnosCaixa;

        // Papel da sessão: define quem pode GERENCIAR o cadastro de caixas.
        var sessao = ctx.auth.getSessaoAtual();
        // The role and name are read once, here. Without a session the screen cannot manage caixas
        // and shows "—" as the operator.
        this.podeGerenciar = sessao != null && sessao.ehGerenteOuAdmin();
        this.operadorLogadoNome = sessao != null ? sessao.nome : "—";

        // Pré-seleção: caixa salvo neste terminal.
        esteCaixaId.set(ctx.lerEsteCaixa());
        // At start the selection and the saved caixa are the same, so they compare equal.
        caixaSalvoId.set(esteCaixaId.get());

        // Supervision is not loaded here; it loads when the screen is shown or prepared in the
        // background.
        carregarCaixas();
        carregarTurnosAbertos();
        carregarSobras();
        // Cartões são recalculados sempre que mudam os turnos do período.
        turnosPeriodo.addListener((javafx.collections.ListChangeListener<Object>) c -> recomputarCartoes());
        // Changing the period reloads at once, and the token in carregarSupervisao discards the
        // answer for the previous period.
        periodo.addListener((obs, a, n) -> carregarSupervisao());
    }

    // Acessores

    public ObservableList<Caixa> getCaixasAtivos() { return caixasAtivos; }
    public ObservableList<Caixa> getTodosCaixas() { return todosCaixas; }

    /** Caixa selecionado no ComboBox de "Este terminal" (two-way binding). */
    public ObjectProperty<UUID> esteCaixaIdProperty() { return esteCaixaId; }

    /** Caixa atualmente salvo deste terminal — a tela compara com {@link #esteCaixaIdProperty()} p/ mostrar avisos. */
    public ObjectProperty<UUID> caixaSalvoIdProperty() { return caixaSalvoId; }
    /** Se o papel da sessão pode gerenciar (cadastrar) caixas. */
    private final boolean podeGerenciar;
    /** Nome do operador logado neste terminal. */
    private final String operadorLogadoNome;

    public boolean isPodeGerenciar() { return podeGerenciar; }
    public String getOperadorLogadoNome() { return operadorLogadoNome; }

    public ObservableList<TurnoCaixa> getTurnosAbertos() { return turnosAbertos; }
    public BooleanProperty caixasCarregandoProperty() { return caixasCarregando; }
    public StringProperty caixasErroProperty() { return caixasErro; }

    /** Nome do operador que está em turno aberto no caixa, ou null se livre (marca os caixas em uso no ComboBox). */
    public String operadorUsandoCaixa(UUID caixaId) {
        // caixaId must be non-null. With several open turns on one caixa, the first one's operator
        // is returned.
        for (TurnoCaixa t : turnosAbertos) {
            if (caixaId.equals(t.caixaId)) return t.operadorNome;
        }
        return null;
    }
    public StringProperty codigoNovoProperty() { return codigoNovo; }
    public StringProperty nomeNovoProperty() { return nomeNovo; }
    public StringProperty serieFiscalNovoProperty() { return serieFiscalNovo; }
    public BooleanProperty salvandoCaixaProperty() { return salvandoCaixa; }
    public PlanoUso planoCaixas() { return planoCaixas; }
    public StringProperty erroCadastroCodigoProperty() { return erroCadastroCodigo; }
    public StringProperty erroCadastroNomeProperty() { return erroCadastroNome; }
    public StringProperty erroCadastroSerieProperty() { return erroCadastroSerie; }
    public ObjectProperty<TurnoCaixa> turnoAtualProperty() { return ctx.turnoAtual; }

    // Aba Turnos

    /** Período da supervisão (Hoje / 7 dias / 30 dias). */
    public ObjectProperty<Periodo> periodoProperty() { return periodo; }
    public ObservableList<CartaoCaixa> getCartoes() { return cartoes; }
    public ObservableList<TurnoCaixaResumo> getTurnosPeriodo() { return turnosPeriodo; }
    public ObjectProperty<BigDecimal> faturadoPeriodoProperty() { return faturadoPeriodo; }
    public ObjectProperty<BigDecimal> sangriasPeriodoProperty() { return sangriasPeriodo; }
    public IntegerProperty caixasAbertosProperty() { return caixasAbertos; }
    public BooleanProperty supervisaoCarregandoProperty() { return supervisaoCarregando; }
    public StringProperty supervisaoErroProperty() { return supervisaoErro; }
    public StringProperty erroProperty() { return erro; }
    public BooleanProperty processandoProperty() { return processando; }

    /** Quantidade de caixas com turno aberto no período (supervisão). */
    private final IntegerProperty caixasAbertos = new SimpleIntegerProperty(0);

    // --- Feedback global ---
    private final StringProperty erro = new SimpleStringProperty(null);
    private final BooleanProperty processando = new SimpleBooleanProperty(false);

    // CARGA DE DADOS

    public void carregarCaixas() {
        // The loading indicator shows only while no load has succeeded. A reload after a success
        // keeps the current lists on screen.
        if (!caixasOk) caixasCarregando.set(true);
        caixasErro.set(null);
        caixas.listarTodos().whenComplete((dados, e) -> Platform.runLater(() -> {
            caixasCarregando.set(false);
            if (e != null) {
                caixasOk = false;
                caixasErro.set(Erros.mensagem(e, "Não foi possível carregar os caixas."));
                return;
            }
            caixasOk = true;
            caixasAtivos.setAll(dados.stream().filter(c -> c.ativo).toList());
            todosCaixas.setAll(dados);
            // Cards depend on both the cadastro and the period's turns, so they are rebuilt after
            // either list changes.
            recomputarCartoes();
            planoCaixas.atualizar();
        }));
    }

    private void carregarTurnosAbertos() {
        turnos.abertos().whenComplete((dados, e) -> Platform.runLater(() -> {
            // A failed load is ignored and the previous list stays.
            if (e == null) turnosAbertos.setAll(dados);
        }));
    }

    private void carregarSobras() {
        turnos.sobraUltimoFechamento().whenComplete((dados, e) -> Platform.runLater(() -> {
            if (e == null) sobras.setAll(dados);
        }));
    }

    public ObservableList<SobraCaixa> getSobras() { return sobras; }

    /** Saldo em dinheiro deixado no caixa pelo último fechamento, ou null se não houver. */
    public BigDecimal sobraDoCaixa(UUID caixaId) {
        // caixaId must be non-null; the first matching entry wins.
        for (SobraCaixa s : sobras) {
            if (caixaId.equals(s.caixaId)) return s.saldoDinheiro;
        }
        return null;
    }

    // SUPERVISÃO

    /** Recarrega a supervisão se a última consulta tiver mais de 15 s e liga a atualização automática. */
    public void iniciarSupervisao() {
        // The reload is skipped if a query started in the last 15 s, so switching screens quickly
        // does not repeat it.
        if (System.currentTimeMillis() - ultimaSupervisaoMs > 15000L) carregarSupervisao();
        // The Timeline is built once and reused; play resumes it after aoOcultar has stopped it.
        if (autoAtualizacao == null) {
            autoAtualizacao = new Timeline(new KeyFrame(INTERVALO_AUTO_ATUALIZACAO, e -> carregarSupervisao()));
            autoAtualizacao.setCycleCount(Timeline.INDEFINITE);
        }
        autoAtualizacao.play();
    }

    public void pararAtualizacaoAutomatica() {
        if (autoAtualizacao != null) autoAtualizacao.stop();
    }

    @Override
    public void aoMostrar(boolean primeiraVez) {
        // Staleness is measured before iniciarSupervisao, because that call may reload the
        // supervision and reset ultimaSupervisaoMs. Checked afterwards, it would never be true and
        // the caixas would never reload.
        boolean velho = System.currentTimeMillis() - ultimaSupervisaoMs > 15000L;
        iniciarSupervisao();
        if (velho) carregarCaixas();
    }

    @Override
    public void prepararEmSegundoPlano() { carregarSupervisao(); }

    @Override
    public void aoOcultar() { pararAtualizacaoAutomatica(); }

    /** Consulta o histórico de turnos do período selecionado (de N dias atrás até amanhã). */
    public void carregarSupervisao() {
        // The time is stamped when the request starts, not when it answers. A slow or failed query
        // still counts as recent for the 15-second checks.
        ultimaSupervisaoMs = System.currentTimeMillis();
        // Each request takes a new token, and only the response carrying the latest one is
        // applied. A slower answer for an earlier period therefore cannot overwrite a newer one.
        int meuToken = ++tokenSupervisao;
        // This follows the same rule as the caixas load: the indicator shows only until a load
        // succeeds.
        if (!supervisaoOk) supervisaoCarregando.set(true);
        supervisaoErro.set(null);
        ZoneId zona = ZoneId.systemDefault();
        // The start is local midnight diasAtras days ago, in the system zone. Example: SETE_DIAS
        // has diasAtras 6, which gives today plus the six days before it, seven calendar days;
        // HOJE starts at today's midnight.
        OffsetDateTime inicio = LocalDate.now(zona).minusDays(periodo.get().diasAtras).atStartOfDay(zona)
                .toOffsetDateTime();
        // The end is one day past the current instant, so turns stamped up to 24 hours ahead of
        // this clock still fall inside the window.
        OffsetDateTime fim = OffsetDateTime.now(zona).plusDays(1);
        turnos.historico(inicio, fim).whenComplete((historico, e) -> Platform.runLater(() -> {
            // A response from an older request is dropped entirely, including the loading flag.
            // The newest request clears that flag when it answers.
            if (meuToken != tokenSupervisao) return;
            supervisaoCarregando.set(false);
            if (e != null) {
                supervisaoOk = false;
                supervisaoErro.set(Erros.mensagem(e, "Não foi possível carregar os turnos dos caixas."));
                return;
            }
            supervisaoOk = true;
            aplicarHistorico(historico);
        }));
    }

    private void aplicarHistorico(HistoricoTurnosCaixa historico) {
        // A null turn list is treated as empty, and a null faturado as zero.
        List<TurnoCaixaResumo> lista = historico.turnos == null ? new ArrayList<>() : historico.turnos;
        BigDecimal sangrias = BigDecimal.ZERO;
        for (TurnoCaixaResumo t : lista) {
            // Sangrias are summed here from the turns, skipping nulls. The faturado total comes
            // from the server already summed.
            if (t.totalSangria != null) sangrias = sangrias.add(t.totalSangria);
        }
        faturadoPeriodo.set(historico.totalFaturado == null ? BigDecimal.ZERO : historico.totalFaturado);
        sangriasPeriodo.set(sangrias);
        // The totals are set before this setAll, whose listener rebuilds the cards.
        turnosPeriodo.setAll(lista);
    }

    /** Monta um cartão por caixa ativo (ou inativo com turno aberto) e um cartão extra por turno aberto de caixa fora do cadastro. */
    private void recomputarCartoes() {
        List<CartaoCaixa> resultado = new ArrayList<>();
        HashSet<UUID> idsListados = new HashSet<>();
        for (Caixa caixa : todosCaixas) {
            // The id is recorded before the inactive check below. An inactive caixa without open
            // turns is hidden, but its turns never produce a "Caixa desconhecido" card.
            idsListados.add(caixa.id);
            List<TurnoCaixaResumo> doCaixa = turnosPeriodo.stream().filter(t -> caixa.id.equals(t.caixaId)).toList();
            int abertosNoCaixa = (int) doCaixa.stream().filter(TurnoCaixaResumo::aberto).count();
            // An open turn wins; if there are several, the first in list order is taken. Otherwise
            // the latest by abertoEm is taken. abertoEm is compared as text, and a null value
            // counts as empty text, below any other value.
            TurnoCaixaResumo escolhido = doCaixa.stream().filter(TurnoCaixaResumo::aberto)
                    .findFirst()
                    .orElseGet(() -> doCaixa.stream()
                            .max(Comparator.comparing(t -> t.abertoEm == null ? "" : t.abertoEm)).orElse(null));
            // Inactive caixas only get a card while they have an open turn in the period.
            if (!caixa.ativo && abertosNoCaixa <= 0) continue;
            resultado.add(new CartaoCaixa(caixa, escolhido, abertosNoCaixa));
        }
        for (TurnoCaixaResumo turno : turnosPeriodo) {
            // Each open turn whose caixaId is not in the cadastro gets its own placeholder card,
            // marked inactive and with código 0 when none is given. Two such turns for the same id
            // give two cards.
            if (turno.aberto() && !idsListados.contains(turno.caixaId)) {
                Caixa desconhecido = new Caixa();
                desconhecido.id = turno.caixaId;
                desconhecido.codigo = turno.caixaCodigo == null ? 0 : turno.caixaCodigo;
                desconhecido.nome = turno.caixaNome == null ? "Caixa desconhecido" : turno.caixaNome;
                desconhecido.serieFiscal = "?";
                desconhecido.ativo = false;
                resultado.add(new CartaoCaixa(desconhecido, turno, 1));
            }
        }
        // This counts cards, not turns, so a caixa with two open turns still adds one.
        caixasAbertos.set((int) resultado.stream().filter(c -> c.turno() != null && c.turno().aberto()).count());
        cartoes.setAll(resultado);
    }

    // CONFIGURAÇÃO DESTE TERMINAL

    /**
     * Salva o caixa escolhido como "deste terminal". Erro em {@link #erroProperty()}.
     * Se já existe turno aberto neste terminal e o usuário troca o caixa, rejeita (precisa
     * fechar o turno primeiro).
     */
    public void salvarEsteCaixa() {
        erro.set(null);
        if (esteCaixaId.get() == null) {
            erro.set("Escolha qual caixa esta instalação representa.");
            return;
        }
        // Bloqueia troca de caixa com turno aberto.
        if (ctx.turnoAtual.get() != null && !Objects.equals(esteCaixaId.get(), caixaSalvoId.get())) {
            erro.set("Feche o turno antes de trocar o caixa deste terminal.");
            // Resetting the property also resets the two-way bound ComboBox.
            esteCaixaId.set(caixaSalvoId.get()); // desfaz seleção na UI
            return;
        }
        ctx.salvarEsteCaixa(esteCaixaId.get());
        caixaSalvoId.set(esteCaixaId.get()); // promove escolha a "salvo"
    }

    // ABERTURA/FECHAMENTO DE TURNO (terminal operador)

    /**
     * Verifica precondições para abrir turno: nenhum turno aberto neste terminal e caixa deste
     * terminal escolhido. Retorna o caixaId ou null com erro em {@link #erroProperty()}.
     */
    public UUID validarAbrirTurno() {
        erro.set(null);
        if (ctx.turnoAtual.get() != null) {
            erro.set("Já existe um turno aberto neste terminal.");
            return null;
        }
        if (caixaSalvoId.get() == null) {
            erro.set("Escolha e salve qual caixa esta instalação representa antes de abrir o turno.");
            return null;
        }
        return caixaSalvoId.get();
    }

    /**
     * Abre turno deste terminal e guarda-o no {@link AppContext} em caso de sucesso.
     * {@code creditoCaixa} é o dinheiro já no caixa ao abrir (null vale zero).
     */
    public void abrirTurno(BigDecimal creditoCaixa) {
        // The busy flag is checked before validation, so a second click during the request does
        // nothing, not even show an error.
        if (processando.get()) return;
        UUID caixaId = validarAbrirTurno();
        if (caixaId == null) return;

        processando.set(true);
        // A null credit is sent as zero.
        turnos.abrir(caixaId, creditoCaixa != null ? creditoCaixa : BigDecimal.ZERO)
                .whenComplete((turno, e) -> Platform.runLater(() -> {
                    processando.set(false);
                    if (e != null) {
                        erro.set(Erros.mensagem(e, "Não foi possível abrir o turno."));
                        return;
                    }
                    ctx.turnoAtual.set(turno);
                    // The turn is kept both in memory and through the context's saved copy. Both
                    // are set together here and cleared together on close.
                    ctx.salvarTurnoAtual(turno);
                }));
    }

    /**
     * Fecha o turno atual sem retirar o saldo em dinheiro.
     * Em sucesso limpa {@code turnoAtual} e chama {@code aoConcluir}. Erro em {@link #erroProperty()}.
     */
    public void fecharTurno(Runnable aoConcluir) { fecharTurno(false, aoConcluir); }

    /**
     * {@code retirarSaldoDinheiro} indica se o saldo em dinheiro é retirado no fechamento.
     * Em sucesso limpa {@code turnoAtual}, imprime o fechamento e chama {@code aoConcluir}.
     */
    public void fecharTurno(boolean retirarSaldoDinheiro, Runnable aoConcluir) {
        erro.set(null);
        TurnoCaixa turno = ctx.turnoAtual.get();
        // This returns silently, with no error, when there is no open turn or another request is
        // running.
        if (turno == null || processando.get()) return;

        processando.set(true);
        turnos.fechar(turno.turnoId, retirarSaldoDinheiro)
                .whenComplete((fechamento, e) -> Platform.runLater(() -> {
                    processando.set(false);
                    if (e != null) {
                        erro.set(Erros.mensagem(e, "Não foi possível fechar o turno."));
                        return;
                    }
                    // The turn is cleared before printing. From here on, printing reads the turno
                    // captured above, because ctx.turnoAtual is null.
                    ctx.turnoAtual.set(null);
                    ctx.salvarTurnoAtual(null);
                    FechamentoCaixaImpressaoService.imprimir(ctx, fechamento, turno.caixaId, turno.operadorNome,
                            turno.abertoEm, turno.creditoCaixa, erro::set);
                    // This runs only after a successful close, after the print call.
                    if (aoConcluir != null) aoConcluir.run();
                }));
    }

    // CADASTRO DE CAIXAS (papel gerente/admin)

    public void cadastrarCaixa() {
        erro.set(null);
        erroCadastroCodigo.set(null);
        erroCadastroNome.set(null);
        erroCadastroSerie.set(null);
        if (!podeGerenciar) {
            erro.set("Cadastrar caixa exige papel GERENTE ou ADMIN.");
            return;
        }
        // Validação inline por campo.
        int codigoNumerico = 0;
        boolean valido = true;
        try {
            codigoNumerico = Formatacao.lerInteiro(codigoNovo.get(), "Código");
        } catch (Formatacao.ValorInvalidoException e) {
            erroCadastroCodigo.set(e.getMessage());
            valido = false;
        }
        if (nomeNovo.get() == null || nomeNovo.get().isBlank()) {
            erroCadastroNome.set("Informe o nome do caixa.");
            valido = false;
        }
        if (serieFiscalNovo.get() == null || serieFiscalNovo.get().isBlank()) {
            erroCadastroSerie.set("Informe a série fiscal do caixa.");
            valido = false;
        }
        if (!valido) return;
        salvandoCaixa.set(true);
        // Values are trimmed only for sending; the blank checks above already reject
        // whitespace-only input.
        caixas.criar(new CaixaInput(codigoNumerico, nomeNovo.get().trim(), serieFiscalNovo.get().trim()))
                .whenComplete((r, e) -> Platform.runLater(() -> {
                    salvandoCaixa.set(false);
                    if (e != null) {
                        // Distribui o erro servidor no campo correspondente pelo conteúdo.
                        String msg = Erros.mensagem(e, "Não foi possível cadastrar o caixa.");
                        String msgLower = msg.toLowerCase();
                        // The server message is routed by its text. A message mentioning "série
                        // fiscal" goes to the série field even if it also mentions "código";
                        // anything else goes to the global error.
                        if (msgLower.contains("série fiscal")) erroCadastroSerie.set(msg);
                        else if (msgLower.contains("código")) erroCadastroCodigo.set(msg);
                        else erro.set(msg);
                        return;
                    }
                    // The form is cleared only on success, so a failed attempt keeps what was
                    // typed.
                    codigoNovo.set("");
                    nomeNovo.set("");
                    serieFiscalNovo.set("");
                    carregarCaixas();
                }));
    }

    /** Edita o NOME e a SÉRIE FISCAL de um caixa existente (não mexe em código nem flag ativo). */
    public void atualizarCaixa(Caixa caixa, String nome, String serieFiscal) {
        erro.set(null);
        if (!podeGerenciar) {
            erro.set("Editar caixa exige papel GERENTE ou ADMIN.");
            return;
        }
        // nome and serieFiscal must be non-null. They are trimmed here but not checked for blank.
        caixas.atualizar(caixa.id, nome.trim(), serieFiscal.trim())
                .whenComplete((r, e) -> Platform.runLater(() -> {
                    if (e != null) {
                        erro.set(Erros.mensagem(e, "Não foi possível atualizar o caixa."));
                        return;
                    }
                    carregarCaixas();
                }));
    }

    /** Motivo para NÃO inativar o caixa (é o deste terminal, ou está em turno aberto) — null se pode. Usado também por {@link #inativarCaixa}. */
    public String motivoQueImpedeInativar(Caixa caixa) {
        // This compares with the saved caixa, not the one merely selected in the ComboBox.
        if (caixa.id.equals(caixaSalvoId.get())) {
            return "\"" + caixa.nome + "\" é o caixa deste terminal — escolha outro em \"Este terminal\" antes de inativar.";
        }
        // This uses the cached open turns; inativarCaixa refreshes them before calling here.
        String operador = operadorUsandoCaixa(caixa.id);
        if (operador != null) {
            return "\"" + caixa.nome + "\" está com turno aberto (" + operador + ") — feche o turno antes de inativar.";
        }
        return null;
    }

    /** Reativa um caixa inativo. */
    public void reativarCaixa(Caixa caixa) {
        erro.set(null);
        caixas.reativar(caixa.id).whenComplete((r, e) -> Platform.runLater(() -> {
            if (e != null) {
                erro.set(Erros.mensagem(e, "Não foi possível reativar o caixa."));
                return;
            }
            carregarCaixas();
        }));
    }

    /** Exclui um caixa. */
    public void excluirCaixa(Caixa caixa) {
        erro.set(null);
        caixas.excluir(caixa.id).whenComplete((r, e) -> Platform.runLater(() -> {
            if (e != null) {
                erro.set(Erros.mensagem(e, "Não foi possível excluir o caixa."));
                return;
            }
            carregarCaixas();
        }));
    }

    /** Inativa um caixa. Recusa o caixa deste terminal ou um com turno aberto (mesma regra da tela). */
    public void inativarCaixa(Caixa caixa) {
        erro.set(null);
        // Atualiza os turnos abertos antes de validar.
        turnos.abertos().whenComplete((dados, e) -> Platform.runLater(() -> {
            // If the refresh fails, validation still runs against the previously loaded open
            // turns.
            if (e == null) turnosAbertos.setAll(dados);
            String motivo = motivoQueImpedeInativar(caixa);
            if (motivo != null) {
                erro.set(motivo);
                return;
            }
            caixas.inativar(caixa.id).whenComplete((r, e2) -> Platform.runLater(() -> {
                if (e2 != null) {
                    erro.set(Erros.mensagem(e2, "Não foi possível inativar o caixa."));
                    return;
                }
                carregarCaixas();
            }));
        }));
    }
}
