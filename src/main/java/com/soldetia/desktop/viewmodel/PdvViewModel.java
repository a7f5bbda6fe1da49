package com.soldetia.desktop.viewmodel;

import com.soldetia.desktop.AppContext;
import com.soldetia.desktop.Versao;
import com.soldetia.desktop.model.Comanda;
import com.soldetia.desktop.model.ComandaRequests;
import com.soldetia.desktop.model.Empresa;
import com.soldetia.desktop.model.PedidoItem;
import com.soldetia.desktop.model.PerfilFiscal;
import com.soldetia.desktop.model.Produto;
import com.soldetia.desktop.model.ProdutoInput;
import com.soldetia.desktop.model.Secao;
import com.soldetia.desktop.model.SessaoInfo;
import com.soldetia.desktop.model.TransacaoTef;
import com.soldetia.desktop.model.TurnoCaixa;
import com.soldetia.desktop.offline.OperacaoPendente;
import com.soldetia.desktop.offline.Outbox;
import com.soldetia.desktop.printing.TaxaServicoCupom;
import com.soldetia.desktop.service.ApiException;
import com.soldetia.desktop.service.ComandasService;
import com.soldetia.desktop.service.PosVendaFiscalService;
import com.soldetia.desktop.service.ProdutoExterno;
import com.soldetia.desktop.service.ProdutosService;
import com.soldetia.desktop.service.TefService;
import com.soldetia.desktop.view.ui.Formatacao;
import com.soldetia.desktop.viewmodel.pdv.CodigoBarras;
import com.soldetia.desktop.viewmodel.pdv.Instrucao;
import com.soldetia.desktop.viewmodel.pdv.ParserPdvRapido;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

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

/**
 * ViewModel do Frente de Caixa: venda aberta (mesa, comanda ou balcão), lançamento de itens pelo campo
 * de comando ({@link ParserPdvRapido}), pagamentos acumulados por forma, desconto, cancelamentos,
 * sangria/reforço de caixa e recebimento de fiado.
 *
 * <p>Sem conexão, abrir comanda/balcão, lançar item por código e registrar pagamento vão para a
 * {@link Outbox} sobre uma comanda local; as demais operações exigem conexão.
 *
 * <p>Cartão e PIX podem ser cobrados na maquininha integrada (TEF) quando ela está habilitada.
 */
public final class PdvViewModel {

    private static final DateTimeFormatter FORMATO_HORA = DateTimeFormatter.ofPattern("HH:mm");

    /** As formas de pagamento aceitas. */
    public static final List<String> FORMAS =
            List.of("DINHEIRO", "CARTAO_CREDITO", "CARTAO_DEBITO", "PIX", "CHEQUE", "FIADO");

    /** Versão do sistema, lida uma vez de {@link Versao}. */
    private static final String VERSAO_SISTEMA = Versao.atual();

    /**
     * Um pagamento já lançado na venda (antes do fechamento). {@link #parcelas}/{@link #bandeira}/
     * {@link #transacaoTefId} só vêm preenchidos nas linhas cobradas na maquininha (TEF); nas linhas
     * manuais ficam null.
     */
    public record ItemPagamentoLocal(String forma, BigDecimal valor, Integer parcelas, String bandeira,
                                     UUID transacaoTefId) {

        /** Linha manual — sem dados de maquininha. */
        public ItemPagamentoLocal(String forma, BigDecimal valor) {
            this(forma, valor, null, null, null);
        }

        /** Linha sem transação de maquininha. */
        public ItemPagamentoLocal(String forma, BigDecimal valor, Integer parcelas, String bandeira) {
            this(forma, valor, parcelas, bandeira, null);
        }

        /** Linha nascida de uma cobrança aprovada na maquininha. */
        public static ItemPagamentoLocal daMaquininha(TransacaoTef t) {
            // The line takes its forma from the transaction, so aplicarCobrancaAprovada puts it in
            // place of that forma's line.
            return new ItemPagamentoLocal(t.formaPagamento, t.valor, t.parcelas, t.bandeira, t.transacaoId);
        }

        /** true quando este pagamento passou pela maquininha. */
        public boolean viaTef() {
            // Only the transaction id decides. Parcelas or bandeira alone do not make a line TEF.
            return transacaoTefId != null;
        }
    }

    /** Formas que podem ser cobradas na maquininha integrada. */
    private static final java.util.Set<String> FORMAS_TEF =
            java.util.Set.of("CARTAO_CREDITO", "CARTAO_DEBITO", "PIX");

    /** Valor mínimo aceito pela cobrança integrada. */
    private static final BigDecimal VALOR_MINIMO_TEF = new BigDecimal("1.00");

    private final AppContext ctx;
    private final ComandasService comandas;
    private final ProdutosService produtos;
    private final SessaoInfo sessao;

    private final ObjectProperty<Empresa> empresaAtual = new SimpleObjectProperty<>(null);
    private final ObjectProperty<Comanda> comandaAtual = new SimpleObjectProperty<>(null);

    /** Cabeçalho da venda atual: nenhuma / "Venda balcão" / "Mesa N" / "Comanda N". */
    private final StringProperty vendaTitulo = new SimpleStringProperty("Nenhuma venda aberta");
    /** Subtítulo do cabeçalho ("venda avulsa" / "comanda N" / "sem comanda física"). */
    private final StringProperty vendaSubtitulo = new SimpleStringProperty("");

    // ── sidebar / rodapé ──
    private final StringProperty turnoTexto = new SimpleStringProperty("Caixa fechado");
    /** "Operador: <nome>" do operador logado. */
    private final StringProperty operadorTexto = new SimpleStringProperty("");
    /** Código do caixa do turno aberto, com 2 dígitos. */
    private final StringProperty caixaTexto = new SimpleStringProperty("");

    // ── grid de itens (atalhos atuam aqui) ──
    private final ObservableList<PedidoItem> itensAtivos = FXCollections.observableArrayList();
    /** Índice do item marcado no grid (-1 = nenhum). Não é persistido. */
    private final IntegerProperty indiceMarcado = new SimpleIntegerProperty(-1);
    private final StringProperty ultimoLancamentoTexto = new SimpleStringProperty("Nenhum item lançado ainda");
    /** Código do último item lançado por código (base do "repetir último"). */
    private String ultimoCodigoLancado;
    /** Valor da última venda diversa (repetida pelo "repetir último"). */
    private BigDecimal ultimoValorDiverso;

    // ── busca de produto por nome ──
    /** Resultado da última pesquisa de produto por nome. */
    private final ObservableList<Produto> resultadoBusca = FXCollections.observableArrayList();
    private final BooleanProperty buscandoProduto = new SimpleBooleanProperty(false);

    private final StringProperty totalTexto = new SimpleStringProperty(Formatacao.moeda(BigDecimal.ZERO));
    private final StringProperty subtotalTexto = new SimpleStringProperty(Formatacao.moeda(BigDecimal.ZERO));
    private final StringProperty qtdItensTexto = new SimpleStringProperty("0 itens");
    /** Desconto aplicado na venda (visível só quando há desconto). */
    private final BooleanProperty descontoVisivel = new SimpleBooleanProperty(false);
    private final StringProperty descontoRotulo = new SimpleStringProperty("Desconto");
    private final StringProperty descontoValorTexto = new SimpleStringProperty("");
    /** Taxa de serviço destacada (visível quando a comanda tem taxa). */
    private final BooleanProperty taxaServicoVisivel = new SimpleBooleanProperty(false);
    private final StringProperty taxaServicoRotulo = new SimpleStringProperty("Taxa de serviço");
    private final StringProperty taxaServicoValorTexto = new SimpleStringProperty("");

    // ── pagamentos acumulados (várias formas numa venda só) ──
    private final ObservableList<ItemPagamentoLocal> pagamentosPendentes = FXCollections.observableArrayList();

    private final StringProperty faltaTexto = new SimpleStringProperty(Formatacao.moeda(BigDecimal.ZERO));
    private final BooleanProperty faltaZerada = new SimpleBooleanProperty(true);

    /** Troco do rodapé — visível só quando maior que zero. */
    private final StringProperty trocoTexto = new SimpleStringProperty(Formatacao.moeda(BigDecimal.ZERO));
    private final BooleanProperty trocoVisivel = new SimpleBooleanProperty(false);
    /** Troco calculado na última atualização do saldo. */
    private BigDecimal trocoAtual = BigDecimal.ZERO;

    /**
     * FORMAS.get(0) is DINHEIRO; limparVenda restores it for each new sale.
     */
    private final StringProperty formaPagamentoSelecionada = new SimpleStringProperty(FORMAS.get(0));

    /** Emitir NFC-e ao fechar a venda. */
    private final BooleanProperty emitirNotaFiscal = new SimpleBooleanProperty(true);
    /** Imprimir o cupom ao fechar a venda. */
    private final BooleanProperty imprimirCupom = new SimpleBooleanProperty(true);
    /** CPF/CNPJ do destinatário da nota (opcional; zerado a cada venda). */
    private final StringProperty cpfCnpjDestinatario = new SimpleStringProperty("");
    /** Aviso sobre a emissão fiscal da última venda; null = nada a informar. */
    private final StringProperty avisoNotaFiscal = new SimpleStringProperty(null);
    /** true enquanto a NFC-e da venda fechada está sendo emitida. */
    private final BooleanProperty emitindoNotaFiscal = new SimpleBooleanProperty(false);
    /** Aviso sobre a impressão do cupom; null = nada a informar. */
    private final StringProperty avisoImpressao = new SimpleStringProperty(null);

    /** Código lido que não foi encontrado na API; null = nada a avisar. */
    private final StringProperty codigoNaoEncontrado = new SimpleStringProperty(null);
    /** Incrementado a cada código encontrado; a tela observa para dar retorno visual. */
    private final IntegerProperty codigoEncontradoPulso = new SimpleIntegerProperty(0);
    private final StringProperty erro = new SimpleStringProperty(null);
    private final BooleanProperty processando = new SimpleBooleanProperty(false);

    // ── modo offline ──
    /** Espelho do status de conexão da API. */
    private final BooleanProperty offline = new SimpleBooleanProperty(false);
    /** Operações na fila offline aguardando sincronização. */
    private final IntegerProperty pendentesSincronizacao = new SimpleIntegerProperty(0);
    /** Mensagem de erro do último ciclo de sincronização, ou null. */
    private final StringProperty erroSincronizacao = new SimpleStringProperty(null);
    /** Aviso do pós-venda (nota/cupom) de um pagamento sincronizado do outbox, ou null. */
    private final StringProperty avisoPosVendaSincronizada = new SimpleStringProperty(null);

    /** Maquininha integrada configurada e disponível. */
    private final BooleanProperty tefHabilitado = new SimpleBooleanProperty(false);

    // ── leitor de código de barras (debounce de leitura dupla) ──
    /** Mesmo código lido de novo em menos de 600 ms é tratado como leitura dupla e ignorado. */
    private static final long JANELA_DEBOUNCE_CODIGO_MS = 600L;
    /**
     * Shared by scanned codes and "repetir último", since both call lancarPorCodigo.
     */
    private String ultimoCodigoEscaneado;
    private long ultimoCodigoEscaneadoEm;

    /**
     * Every asynchronous result in this class is applied through Platform.runLater, because these
     * properties feed JavaFX views and must change on the FX thread.
     */
    public PdvViewModel(AppContext ctx) {
        this.ctx = ctx;
        this.comandas = ctx.comandas;
        this.produtos = ctx.produtos;
        this.sessao = ctx.auth.getSessaoAtual();
        operadorTexto.set(sessao != null ? "Operador: " + sessao.nome : "");
        resolverCaixaTexto();

        // offline is bound, so it follows the API status only; setting it directly would throw.
        this.offline.bind(ctx.api.onlineProperty().not());
        // Without the synchronizer, both properties keep their defaults (0 and null).
        if (ctx.sincronizadorPdv != null) {
            pendentesSincronizacao.bind(ctx.sincronizadorPdv.pendentesProperty());
            erroSincronizacao.bind(ctx.sincronizadorPdv.erroProperty());
            avisoPosVendaSincronizada.bind(ctx.sincronizadorPdv.avisoPosVendaProperty());
        }

        // Abrir/fechar o turno atualiza o rótulo do caixa e o código do caixa.
        ctx.turnoAtual.addListener((obs, antigo, novo) -> {
            atualizarTurnoTexto();
            resolverCaixaTexto();
        });
        atualizarTurnoTexto();
        // Dados da empresa: usa o cache local e depois atualiza com a API.
        Empresa cache = ctx.lerEmpresaCache();
        if (cache != null) empresaAtual.set(cache);
        // The cache is shown first so the screen has company data before the request returns. On
        // failure, the cached copy (or null) stays.
        ctx.empresa.obter().whenComplete((e, falha) -> Platform.runLater(() -> {
            if (falha != null) return; // sem resposta: fica o cache (se houver)
            ctx.salvarEmpresaCache(e);
            empresaAtual.set(e);
        }));
        atualizarStatusTef();
    }

    /** Consulta se a maquininha integrada está habilitada; falha ou ausência = sem TEF. */
    private void atualizarStatusTef() {
        // Without a TEF service, tefHabilitado stays false and usaTef always returns false.
        if (ctx.tef == null) return;
        ctx.tef.status().whenComplete((s, falha) -> Platform.runLater(
                () -> tefHabilitado.set(falha == null && s != null && s.habilitado)));
    }

    public ObjectProperty<Empresa> empresaAtualProperty() { return empresaAtual; }
    public ObjectProperty<Comanda> comandaAtualProperty() { return comandaAtual; }
    public ObjectProperty<TurnoCaixa> turnoProperty() { return ctx.turnoAtual; }
    public StringProperty vendaTituloProperty() { return vendaTitulo; }
    public StringProperty vendaSubtituloProperty() { return vendaSubtitulo; }
    public StringProperty turnoTextoProperty() { return turnoTexto; }
    public StringProperty operadorTextoProperty() { return operadorTexto; }
    public StringProperty caixaTextoProperty() { return caixaTexto; }
    public ObservableList<PedidoItem> getItensAtivos() { return itensAtivos; }
    public IntegerProperty indiceMarcadoProperty() { return indiceMarcado; }
    public StringProperty ultimoLancamentoTextoProperty() { return ultimoLancamentoTexto; }
    public ObservableList<Produto> getResultadoBusca() { return resultadoBusca; }
    public BooleanProperty buscandoProdutoProperty() { return buscandoProduto; }
    public StringProperty totalTextoProperty() { return totalTexto; }
    public StringProperty subtotalTextoProperty() { return subtotalTexto; }
    public StringProperty qtdItensTextoProperty() { return qtdItensTexto; }
    public BooleanProperty descontoVisivelProperty() { return descontoVisivel; }
    public BooleanProperty taxaServicoVisivelProperty() { return taxaServicoVisivel; }
    public StringProperty taxaServicoRotuloProperty() { return taxaServicoRotulo; }
    public StringProperty taxaServicoValorTextoProperty() { return taxaServicoValorTexto; }
    public StringProperty descontoRotuloProperty() { return descontoRotulo; }
    public StringProperty descontoValorTextoProperty() { return descontoValorTexto; }
    public ObservableList<ItemPagamentoLocal> getPagamentosPendentes() { return pagamentosPendentes; }
    public StringProperty faltaTextoProperty() { return faltaTexto; }
    public BooleanProperty faltaZeradaProperty() { return faltaZerada; }
    public StringProperty trocoTextoProperty() { return trocoTexto; }
    public BooleanProperty trocoVisivelProperty() { return trocoVisivel; }
    public BigDecimal getTrocoAtual() { return trocoAtual; }
    public StringProperty formaPagamentoSelecionadaProperty() { return formaPagamentoSelecionada; }
    public BooleanProperty emitirNotaFiscalProperty() { return emitirNotaFiscal; }
    public BooleanProperty imprimirCupomProperty() { return imprimirCupom; }
    public StringProperty cpfCnpjDestinatarioProperty() { return cpfCnpjDestinatario; }
    public StringProperty avisoNotaFiscalProperty() { return avisoNotaFiscal; }
    public BooleanProperty emitindoNotaFiscalProperty() { return emitindoNotaFiscal; }
    public StringProperty avisoImpressaoProperty() { return avisoImpressao; }
    public StringProperty codigoNaoEncontradoProperty() { return codigoNaoEncontrado; }
    public IntegerProperty codigoEncontradoPulsoProperty() { return codigoEncontradoPulso; }
    public StringProperty erroProperty() { return erro; }
    public BooleanProperty processandoProperty() { return processando; }

    public boolean isPodeGerenciar() { return sessao != null && sessao.ehGerenteOuAdmin(); }
    public String getNomeOperadorLogado() { return sessao != null ? sessao.nome : ""; }

    public boolean isComandaAtiva() { return comandaAtual.get() != null; }

    /** Mensagem quando não há venda aberta para lançar (dados da loja ainda carregando ou falta abrir comanda). */
    private String mensagemSemVendaParaLancar() {
        return empresaAtual.get() == null ? "Carregando os dados da loja — tente de novo em instantes."
                : "Aperte F6 (comanda) antes de lançar.";
    }

    public boolean isTurnoAberto() { return ctx.turnoAtual.get() != null; }

    /** Modo "BALCAO": venda direta sem mesa/comanda. Nos demais modos abre-se comanda. */
    public boolean isComandasHabilitadas() {
        Empresa e = empresaAtual.get();
        // While company data is still loading (null), comanda mode is assumed. So the balcão
        // auto-open in executarComando and lancarProdutoEscolhido does not happen yet.
        return e == null || !"BALCAO".equals(e.modoVenda);
    }

    // ── modo offline ──

    public BooleanProperty offlineProperty() { return offline; }

    public IntegerProperty pendentesSincronizacaoProperty() { return pendentesSincronizacao; }

    public StringProperty erroSincronizacaoProperty() { return erroSincronizacao; }

    public StringProperty avisoPosVendaSincronizadaProperty() { return avisoPosVendaSincronizada; }

    private boolean isOffline() { return !ctx.api.isOnline(); }

    /** Sem a Outbox e o SincronizadorPdv só dá pra vender online. */
    private boolean podeVenderOffline() { return ctx.outbox != null && ctx.sincronizadorPdv != null; }

    /**
     * Falha sem resposta da API (erro de conexão) — cai no caminho offline. Uma resposta da API
     * ({@link ApiException}) segue como erro normal.
     */
    private static boolean falhaDeRede(Throwable t) {
        // After unwrapping, anything that is not an ApiException counts as a network failure. So
        // any other exception, not only a connection error, takes the offline path.
        return !(ApiException.causaReal(t) instanceof ApiException);
    }

    /** Rótulo do turno no rodapé ("Caixa aberto HH:mm" / "Caixa fechado"). */
    private void atualizarTurnoTexto() {
        TurnoCaixa t = ctx.turnoAtual.get();
        if (t != null) {
            String desde = formatarHora(t.abertoEm);
            // strip drops the trailing space when the opening time is missing or invalid, leaving
            // "Caixa aberto".
            turnoTexto.set(("Caixa aberto " + desde).strip());
        } else {
            turnoTexto.set("Caixa fechado");
        }
    }

    /**
     * Resolve o código do caixa do turno aberto: o turno traz só o {@code caixaId}, o código vem da
     * lista de caixas. Sem turno, zera.
     */
    private void resolverCaixaTexto() {
        TurnoCaixa turno = ctx.turnoAtual.get();
        if (turno == null) {
            caixaTexto.set("");
            return;
        }
        ctx.caixas.listar().whenComplete((lista, falha) -> Platform.runLater(() -> {
            if (falha != null) return; // sem a lista, fica sem o código (não é fatal)
            // "%02d" pads to two digits: 3 gives "03", while 123 stays "123".
            lista.stream()
                    .filter(c -> c.id.equals(turno.caixaId))
                    .findFirst()
                    .ifPresent(c -> caixaTexto.set(String.format("%02d", c.codigo)));
        }));
    }

    /** Hora (HH:mm) de um instante ISO-8601 com offset; vazio se ausente ou inválido. */
    private static String formatarHora(String iso) {
        if (iso == null || iso.isBlank()) return "";
        try {
            return OffsetDateTime.parse(iso).format(FORMATO_HORA);
        } catch (Exception e) {
            return "";
        }
    }

    // ── abrir comanda / mesa (F6) ──
    /**
     * Abre uma mesa na API e assume a comanda ligada a ela. Exige conexão.
     */
    public void abrirMesa(int numeroMesa, Runnable aoConcluir) {
        erro.set(null);
        if (ctx.turnoAtual.get() == null) {
            erro.set("Abra o turno de caixa antes de iniciar uma venda.");
            return;
        }
        if (isOffline()) {
            erro.set("Abrir mesa exige conexão — use o número da comanda física, ou tente quando a internet voltar.");
            return;
        }
        processando.set(true);
        // thenCompose chains opening the table and loading its comanda. A failure in either step
        // reaches the same handler.
        ctx.mesas.abrir(numeroMesa)
                .thenCompose(abertura -> comandas.obterPorId(abertura.comandaId))
                .whenComplete((comanda, falha) -> Platform.runLater(() -> {
                    processando.set(false);
                    if (falha != null) {
                        erro.set(Erros.mensagem(falha, "Não foi possível abrir a mesa " + numeroMesa + "."));
                        return;
                    }
                    assumirComanda(comanda);
                    if (aoConcluir != null) aoConcluir.run();
                }));
    }

    public void abrirComanda(int numero, Runnable aoConcluir) {
        erro.set(null);
        if (ctx.turnoAtual.get() == null) {
            erro.set("Abra o turno de caixa antes de iniciar uma venda.");
            return;
        }
        if (isOffline()) {
            abrirComandaOffline(numero, aoConcluir);
            return;
        }
        processando.set(true);
        // Número de uma comanda já aberta: assume a existente em vez de abrir outra.
        comandas.listarAbertas().whenComplete((abertas, falhaListar) -> {
            // Se a listagem falhar, segue abrindo.
            Comanda existente = falhaListar == null
                    ? abertas.stream()
                    .filter(c -> c.numero != null && c.numero == numero)
                    .findFirst()
                    .orElse(null)
                    : null;
            // This callback may run outside the FX thread, so state changes below go through
            // Platform.runLater. c.numero is unboxed only after its null check, so comandas
            // without a number never match.
            if (existente != null) {
                Platform.runLater(() -> {
                    processando.set(false);
                    assumirComanda(existente);
                    if (aoConcluir != null) aoConcluir.run();
                });
                return;
            }
            ComandaRequests.AbrirComandaInput dados = new ComandaRequests.AbrirComandaInput(numero);
            comandas.abrir(dados).whenComplete((nova, falha) -> Platform.runLater(() -> {
                processando.set(false);
                if (falha != null) {
                    // If opening fails for lack of network, the comanda is opened locally, as if
                    // the app had been offline from the start.
                    if (falhaDeRede(falha)) {
                        abrirComandaOffline(numero, aoConcluir);
                        return;
                    }
                    erro.set(Erros.mensagem(falha, "Não foi possível abrir a comanda."));
                    return;
                }
                assumirComanda(nova);
                if (aoConcluir != null) aoConcluir.run();
            }));
        });
    }

    /**
     * Offline: monta a comanda local e enfileira ABRIR_COMANDA na outbox com o mesmo id. Recusa um
     * número que já tem abertura pendente na fila.
     */
    private void abrirComandaOffline(int numero, Runnable aoConcluir) {
        if (!podeVenderOffline()) {
            erro.set("Sem conexão e sem armazenamento local disponível nesta sessão — não é possível vender offline.");
            return;
        }
        // Only openings still waiting in the queue are checked. This keeps two local comandas from
        // sharing a number until the first one syncs.
        if (numeroJaAbertoOffline(numero)) {
            erro.set("Comanda " + numero + " já foi aberta offline e ainda não sincronizou.");
            return;
        }
        ComandaRequests.AbrirComandaInput dados = new ComandaRequests.AbrirComandaInput(numero);
        // The id is generated here so the local comanda and every later queued operation (items,
        // payment) refer to the same comanda before the API knows it.
        dados.comandaId = UUID.randomUUID();
        Comanda local = comandaLocalNova(dados.comandaId, numero, null);
        enfileirarEAssumir(OperacaoPendente.Tipo.ABRIR_COMANDA, dados.comandaId, dados, local, aoConcluir);
    }

    // ── venda de balcão (avulsa) ──

    /**
     * Trava contra aberturas repetidas de balcão enquanto a primeira está em andamento; as ações pedidas
     * nesse meio tempo esperam em {@link #aguardandoAberturaBalcao}.
     */
    private boolean abrindoBalcao;
    private final List<Runnable> aguardandoAberturaBalcao = new ArrayList<>();

    /**
     * Abre uma comanda avulsa (balcão, sem mesa). Offline: comanda local + ABRIR_BALCAO na outbox.
     */
    public void abrirBalcao(Runnable aoConcluir) {
        erro.set(null);
        if (ctx.turnoAtual.get() == null) {
            erro.set("Abra o turno de caixa antes de iniciar uma venda.");
            return;
        }
        // Only the online path sets the flag. The offline path finishes synchronously on this
        // thread, so no second call can arrive in between.
        if (abrindoBalcao) {
            if (aoConcluir != null) aguardandoAberturaBalcao.add(aoConcluir);
            return;
        }
        if (isOffline()) {
            abrirBalcaoOffline(aoConcluir);
            return;
        }
        abrindoBalcao = true;
        processando.set(true);
        comandas.abrirBalcao().whenComplete((nova, falha) -> Platform.runLater(() -> {
            processando.set(false);
            // Cleared before the continuations run. Otherwise a continuation that calls
            // abrirBalcao again would be queued and never run.
            abrindoBalcao = false;
            // A ação desta chamada e as que esperaram rodam depois que a comanda foi assumida.
            ArrayList<Runnable> continuacoes = new ArrayList<>();
            if (aoConcluir != null) continuacoes.add(aoConcluir);
            continuacoes.addAll(aguardandoAberturaBalcao);
            aguardandoAberturaBalcao.clear();
            if (falha != null) {
                if (falhaDeRede(falha)) {
                    // The waiting actions are passed along so they still run after the offline
                    // balcão is assumed. An empty list becomes null, so no callback runs.
                    abrirBalcaoOffline(continuacoes.isEmpty() ? null : () -> continuacoes.forEach(Runnable::run));
                    return;
                }
                // On an API error, this call's action and the waiting ones are dropped without
                // running.
                erro.set(Erros.mensagem(falha, "Não foi possível abrir a venda de balcão."));
                return;
            }
            assumirComanda(nova);
            continuacoes.forEach(Runnable::run);
        }));
    }

    private void abrirBalcaoOffline(Runnable aoConcluir) {
        if (!podeVenderOffline()) {
            erro.set("Sem conexão e sem armazenamento local disponível nesta sessão — não é possível vender offline.");
            return;
        }
        UUID id = UUID.randomUUID();
        ComandaRequests.AbrirBalcaoInput dados = new ComandaRequests.AbrirBalcaoInput(id);
        Comanda local = comandaLocalNova(id, null, null);
        enfileirarEAssumir(OperacaoPendente.Tipo.ABRIR_BALCAO, id, dados, local, aoConcluir);
    }

    /** Verifica se a fila offline já tem uma abertura pendente da comanda com este número. */
    private boolean numeroJaAbertoOffline(int numero) {
        if (ctx.outbox == null) return false;
        for (Outbox.Entrada entrada : ctx.outbox.listarComChave()) {
            if (entrada.operacao().tipo != OperacaoPendente.Tipo.ABRIR_COMANDA) continue;
            // Entries whose payload does not parse as AbrirComandaInput are skipped, not counted
            // as matches.
            try {
                ComandaRequests.AbrirComandaInput dados = ctx.api.mapper()
                        .readValue(entrada.operacao().payloadJson, ComandaRequests.AbrirComandaInput.class);
                if (dados.numeroComanda == numero) return true;
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    /** Comanda local (aberta, vazia) com o id que será usado na sincronização. */
    private Comanda comandaLocalNova(UUID id, Integer numero, Integer mesa) {
        Comanda c = new Comanda();
        c.id = id;
        c.numero = numero;
        c.mesa = mesa;
        c.clienteId = null;
        c.status = "ABERTA";
        c.abertaEm = Instant.now().toString();
        c.fechadaEm = null;
        c.valorDesconto = BigDecimal.ZERO;
        c.descontoPercentual = null;
        c.itens = new ArrayList<>();
        c.subtotal = BigDecimal.ZERO;
        c.total = BigDecimal.ZERO;
        return c;
    }

    /** Persiste a operação na outbox, avisa o sincronizador e assume a comanda local na tela. */
    private void enfileirarEAssumir(OperacaoPendente.Tipo tipo, UUID comandaId, Object payload,
                                    Comanda local, Runnable aoConcluir) {
        // The operation is written to the outbox before the comanda is shown. If serialization or
        // enqueueing fails, the screen keeps its previous state and aoConcluir does not run.
        try {
            String json = ctx.api.mapper().writeValueAsString(payload);
            ctx.outbox.enfileirar(new OperacaoPendente(tipo, comandaId, json));
            ctx.sincronizadorPdv.notificarNovaOperacao();
        } catch (Exception e) {
            erro.set("Falha ao gravar operação offline: " + e.getMessage());
            return;
        }
        assumirComanda(local);
        if (aoConcluir != null) aoConcluir.run();
    }

    private void assumirComanda(Comanda c) {
        // Pagamentos manuais de outra tentativa são descartados; cobranças já aprovadas na maquininha
        // são recuperadas da API.
        pagamentosPendentes.clear();
        comandaAtual.set(c);
        atualizarDeComanda(c);
        atualizarCabecalhoVenda();
        // Must run after the clear above, because it adds lines to pagamentosPendentes. Its answer
        // arrives asynchronously.
        recuperarCobrancasTef(c);
    }

    /** Preenche o cabeçalho a partir da comanda atual (balcão, mesa ou comanda). */
    private void atualizarCabecalhoVenda() {
        Comanda c = comandaAtual.get();
        if (c == null) {
            vendaTitulo.set("Nenhuma venda aberta");
            vendaSubtitulo.set("");
            return;
        }
        // Checked first because a balcão comanda may have neither mesa nor numero (see
        // comandaLocalNova(id, null, null)).
        if (c.balcao()) {
            vendaTitulo.set("Venda balcão");
            vendaSubtitulo.set("venda avulsa");
        } else if (c.mesa != null) {
            vendaTitulo.set("Mesa " + c.mesa);
            vendaSubtitulo.set(c.numero != null ? "comanda " + c.numero : "sem comanda física");
        } else {
            vendaTitulo.set("Comanda " + c.numero);
            vendaSubtitulo.set("");
        }
    }

    // ── campo de comando: ParserPdvRapido → API ──

    /**
     * Executa o comando digitado no campo de comando. O campo é limpo antes da execução. Sem venda
     * aberta no modo balcão, abre a venda avulsa e executa a instrução em seguida.
     */
    public void executarComando(String textoDigitado, Runnable aoLimparCampo) {
        Instrucao instrucao = ParserPdvRapido.interpretar(textoDigitado);
        // The field is cleared even when the text does not parse and the instruction is null.
        if (aoLimparCampo != null) aoLimparCampo.run();
        if (instrucao == null) return;

        if (comandaAtual.get() == null) {
            if (!isComandasHabilitadas()) {
                // The instruction runs as the continuation of the opening, after the new comanda
                // is assumed.
                abrirBalcao(() -> executarInstrucao(instrucao));
            } else {
                erro.set(mensagemSemVendaParaLancar());
            }
            return;
        }
        executarInstrucao(instrucao);
    }

    /** Despacha uma instrução já interpretada contra a comanda atual. */
    private void executarInstrucao(Instrucao i) {
        // This pattern switch has no default, so it must cover every Instrucao variant. A new
        // variant needs a case here to compile.
        switch (i) {
            case Instrucao.LancarPorCodigo p -> lancarPorCodigo(p.codigo(), p.quantidade());
            case Instrucao.RepetirUltimo __ -> repetirUltimo();
            case Instrucao.CorrigirQuantidadeMarcado q -> corrigirQuantidadeMarcado(q.quantidade());
            case Instrucao.BuscarPorNome b -> { /* sem ação aqui */ }
            case Instrucao.LancarDiversa d -> lancarVendaDiversa(d.quantidade(), d.valor());
        }
    }

    private void lancarPorCodigo(String codigo, BigDecimal quantidade) {
        erro.set(null);
        // Leitura dupla: o mesmo código dentro da janela é ignorado.
        long agora = System.currentTimeMillis();
        // Example: the same code read at 1000 ms and at 1450 ms drops the second read. The
        // timestamp moves only on accepted reads, so a third read at 1650 ms (650 ms after the
        // first) goes through. "Repetir último" also passes here, so repeating the same code
        // inside the window is dropped too.
        if (codigo.equals(ultimoCodigoEscaneado) && agora - ultimoCodigoEscaneadoEm < JANELA_DEBOUNCE_CODIGO_MS) {
            return;
        }
        // The code is recorded before validation and lookup. A rejected or not-found read still
        // opens the window.
        ultimoCodigoEscaneado = codigo;
        ultimoCodigoEscaneadoEm = agora;
        // Dígito verificador: leitura corrompida é barrada antes de ir à rede.
        if (com.soldetia.desktop.viewmodel.pdv.CodigoBarras.pareceInvalido(codigo)) {
            erro.set("Código de barras “" + codigo + "” parece inválido (dígito verificador não bate) — confira a leitura.");
            return;
        }
        if (isOffline()) {
            lancarPorCodigoOffline(codigo, quantidade);
            return;
        }
        produtos.consultarPorCodigo(codigo).whenComplete((produto, falha) -> Platform.runLater(() -> {
            if (falha != null) {
                // Queda de rede: continua pelo cache local.
                if (falhaDeRede(falha)) {
                    lancarPorCodigoOffline(codigo, quantidade);
                    return;
                }
                // Any API answer that is not a network failure lands here, not only "not found".
                // The screen observes this property to warn about the code.
                codigoNaoEncontrado.set(codigo);
                return;
            }
            if (ctx.cacheProdutos != null) ctx.cacheProdutos.salvar(produto);
            codigoEncontradoPulso.set(codigoEncontradoPulso.get() + 1);
            lancarProduto(produto, quantidade);
        }));
    }

    /** Offline: resolve o código no cache de produtos e lança. */
    private void lancarPorCodigoOffline(String codigo, BigDecimal quantidade) {
        if (ctx.cacheProdutos == null) {
            erro.set("Sem conexão e sem produtos em cache local nesta sessão.");
            return;
        }
        Produto produto = ctx.cacheProdutos.porCodigo(codigo);
        if (produto == null) {
            erro.set("Produto “" + codigo + "” não está no cache local (offline) — consulte online pelo menos uma vez antes.");
            return;
        }
        codigoEncontradoPulso.set(codigoEncontradoPulso.get() + 1);
        lancarProdutoOffline(produto, quantidade);
    }

    /** Lança um produto na comanda atual pela API; queda de rede cai no lançamento offline. */
    private void lancarProduto(Produto produto, BigDecimal quantidade) {
        ComandaRequests.ItemInput dados = new ComandaRequests.ItemInput(
                produto.id, produto.descricao, quantidade, produto.precoVenda);
        comandas.adicionarItem(comandaAtual.get().id, dados).whenComplete((c, falha) -> Platform.runLater(() -> {
            if (falha != null) {
                if (falhaDeRede(falha)) {
                    // The comanda already exists in the API here. Only this item goes to the
                    // outbox, queued under the same comanda id.
                    lancarProdutoOffline(produto, quantidade);
                    return;
                }
                erro.set(Erros.mensagem(falha, "Não foi possível lançar o item."));
                return;
            }
            if (ctx.cacheProdutos != null) ctx.cacheProdutos.salvar(produto);
            ultimoCodigoLancado = produto.codigo;
            // With the diverse value cleared, "repetir último" repeats by code.
            ultimoValorDiverso = null; // "repetir último" passa a ser por código
            comandaAtual.set(c);
            atualizarDeComanda(c);
            marcarUltimoItem(); // o item recém-lançado fica marcado
            atualizarUltimoLancamentoTexto(c);
        }));
    }

    /** Offline: enfileira o item, recalcula os totais locais e guarda o produto no cache. */
    private void lancarProdutoOffline(Produto produto, BigDecimal quantidade) {
        if (!podeVenderOffline()) {
            erro.set("Sem conexão e sem armazenamento local disponível nesta sessão.");
            return;
        }
        Comanda c = comandaAtual.get();
        if (c == null) return;
        PedidoItem item = new PedidoItem();
        item.id = UUID.randomUUID();
        item.produtoId = produto.id;
        item.descricaoProduto = produto.descricao;
        item.quantidade = quantidade;
        item.valorUnitario = produto.precoVenda;
        // Example: 2 × 3.50 = 7.00. The scale of the result is the sum of both scales.
        item.valorEfetivo = quantidade.multiply(produto.precoVenda);
        item.origem = "OFFLINE";
        item.canceladoEm = null;
        c.itens.add(item);
        recomputarTotaisLocal(c);
        ComandaRequests.ItemInput dados = new ComandaRequests.ItemInput(
                produto.id, produto.descricao, quantidade, produto.precoVenda);
        try {
            String json = ctx.api.mapper().writeValueAsString(dados);
            ctx.outbox.enfileirar(new OperacaoPendente(OperacaoPendente.Tipo.ADICIONAR_ITEM, c.id, json));
            ctx.sincronizadorPdv.notificarNovaOperacao();
        } catch (Exception e) {
            erro.set("Falha ao gravar item offline: " + e.getMessage());
            return;
        }
        ctx.cacheProdutos.salvar(produto);
        ultimoCodigoLancado = produto.codigo;
        ultimoValorDiverso = null;
        // Setting the same Comanda instance does not notify JavaFX listeners. atualizarDeComanda
        // below refreshes the screen.
        comandaAtual.set(c);
        atualizarDeComanda(c);
        marcarUltimoItem();
        atualizarUltimoLancamentoTexto(c);
    }

    /** Totais locais: subtotal = soma dos itens ativos; total = subtotal - desconto. */
    private void recomputarTotaisLocal(Comanda c) {
        // Only active items count; cancelled ones stay in c.itens. Example: active items of 7.00
        // and 3.00, one cancelled item of 5.00 and a desconto of 1.00 give subtotal 10.00 and
        // total 9.00. No service fee is added here.
        BigDecimal subtotal = c.itens.stream()
                .filter(PedidoItem::ativo)
                .map(i -> i.valorEfetivo)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        c.subtotal = subtotal;
        BigDecimal desconto = c.valorDesconto == null ? BigDecimal.ZERO : c.valorDesconto;
        c.total = subtotal.subtract(desconto);
    }

    /** Monta "nome — qtd × unitário = total" do último item ativo. */
    private void atualizarUltimoLancamentoTexto(Comanda c) {
        // reduce((a, b) -> b) keeps the last active item. With no active item, the text keeps its
        // previous value.
        PedidoItem ultimo = c.itens.stream().filter(PedidoItem::ativo).reduce((a, b) -> b).orElse(null);
        if (ultimo != null) {
            ultimoLancamentoTexto.set(ultimo.descricaoProduto + " — "
                    + numero(ultimo.quantidade) + " × " + Formatacao.moeda(ultimo.valorUnitario)
                    + " = " + Formatacao.moeda(ultimo.valorEfetivo));
        }
    }

    /** Lança uma venda diversa (item sem produto). Exige conexão. */
    private void lancarVendaDiversa(BigDecimal quantidade, BigDecimal valor) {
        erro.set(null);
        if (isOffline()) {
            erro.set("Venda diversa exige conexão — está sem conexão agora.");
            return;
        }
        comandas.adicionarItem(comandaAtual.get().id, ComandaRequests.ItemInput.diversa(quantidade, valor))
                .whenComplete((c, falha) -> Platform.runLater(() -> {
                    if (falha != null) {
                        erro.set(Erros.mensagem(falha, "Não foi possível lançar a venda diversa."));
                        return;
                    }
                    ultimoCodigoLancado = null;
                    ultimoValorDiverso = valor;
                    comandaAtual.set(c);
                    atualizarDeComanda(c);
                    marcarUltimoItem();
                    atualizarUltimoLancamentoTexto(c);
                }));
    }

    /** Repete o último lançamento com quantidade 1: a última venda diversa ou o último código. */
    private void repetirUltimo() {
        // A venda diversa takes precedence over a code. Both paths relaunch with quantity 1,
        // whatever the original quantity was.
        if (ultimoValorDiverso != null) {
            lancarVendaDiversa(BigDecimal.ONE, ultimoValorDiverso);
            return;
        }
        if (ultimoCodigoLancado == null) {
            erro.set("Lance um item primeiro.");
            return;
        }
        lancarPorCodigo(ultimoCodigoLancado, BigDecimal.ONE);
    }

    /**
     * Corrige a quantidade do item marcado: cancela o item e relança o mesmo produto/descrição/preço
     * com a nova quantidade. Exige conexão.
     */
    private void corrigirQuantidadeMarcado(BigDecimal quantidade) {
        if (isOffline()) {
            erro.set("Corrigir quantidade exige conexão — tente de novo quando a internet voltar.");
            return;
        }
        int i = indiceMarcado.get();
        if (i < 0 || i >= itensAtivos.size()) {
            erro.set("Use ↑↓ pra marcar um item da lista antes de corrigir.");
            return;
        }
        if (sessao == null) {
            erro.set("Corrigir quantidade exige um usuário autenticado.");
            return;
        }
        // Captured before the asynchronous calls, so moving the mark afterwards does not change
        // which item is corrected.
        PedidoItem item = itensAtivos.get(i);
        // Two separate API calls. If relaunching fails, the item stays cancelled and the screen
        // shows the comanda returned by the cancellation.
        comandas.cancelarItem(item.id, null, "Correção de quantidade")
                .whenComplete((c1, falha1) -> Platform.runLater(() -> {
                    if (falha1 != null) {
                        erro.set(Erros.mensagem(falha1, "Não foi possível corrigir a quantidade.")
                                + " (mesma permissão de cancelar item)");
                        return;
                    }
                    // Relaunches with the item's original unit price and description, not the
                    // product's current price.
                    ComandaRequests.ItemInput dados = item.vendaDiversa
                            ? ComandaRequests.ItemInput.diversa(quantidade, item.valorUnitario)
                            : new ComandaRequests.ItemInput(item.produtoId, item.descricaoProduto,
                            quantidade, item.valorUnitario);
                    comandas.adicionarItem(comandaAtual.get().id, dados)
                            .whenComplete((c2, falha2) -> Platform.runLater(() -> {
                                if (falha2 != null) {
                                    erro.set("Item cancelado, mas não foi possível relançar com a nova quantidade: "
                                            + Erros.mensagem(falha2, ""));
                                    comandaAtual.set(c1);
                                    atualizarDeComanda(c1);
                                    return;
                                }
                                comandaAtual.set(c2);
                                atualizarDeComanda(c2);
                            }));
                }));
    }

    // ── busca de produto por nome ──
    /**
     * Pesquisa produtos por nome na API (ou no cache local, offline). Texto com menos de 2 caracteres
     * limpa o resultado.
     */
    public void buscarProdutoModal(String texto) {
        String bruto = texto == null ? "" : texto.strip();
        // Fewer than 2 characters after strip clears the results and sends no request.
        if (bruto.length() < 2) { limparResultadoBusca(); return; }
        // Cleared before the request so old results are not shown while searching. On failure the
        // list stays empty.
        resultadoBusca.clear();
        if (isOffline()) {
            buscandoProduto.set(false);
            if (ctx.cacheProdutos != null) {
                // The offline search runs synchronously against the cache, with the same limit of
                // 15 as the API call. Without a cache the result stays empty.
                resultadoBusca.setAll(ctx.cacheProdutos.buscarPorNome(bruto, 15));
            }
            return;
        }
        buscandoProduto.set(true);
        produtos.buscar(bruto, 15).whenComplete((lista, falha) -> Platform.runLater(() -> {
            buscandoProduto.set(false);
            if (falha != null) {
                return;
            }
            // Alimenta o cache com os produtos encontrados.
            if (ctx.cacheProdutos != null) ctx.cacheProdutos.salvarTodos(lista);
            resultadoBusca.setAll(lista);
        }));
    }

    public void limparResultadoBusca() {
        buscandoProduto.set(false);
        resultadoBusca.clear();
    }

    /** Lança o produto escolhido na busca, com quantidade 1. */
    public void lancarProdutoEscolhido(Produto produto) {
        erro.set(null);
        if (comandaAtual.get() == null) {
            // Modo balcão sem venda aberta: abre a avulsa e lança em seguida.
            if (!isComandasHabilitadas()) {
                abrirBalcao(() -> lancarProdutoEscolhido(produto));
            } else {
                erro.set(mensagemSemVendaParaLancar());
            }
            return;
        }
        if (isOffline()) lancarProdutoOffline(produto, BigDecimal.ONE);
        else lancarProduto(produto, BigDecimal.ONE);
    }

    /** Código de um item da comanda ("DIV" para venda diversa). */
    public String codigoDoItem(PedidoItem item) {
        return item.vendaDiversa ? "DIV" : codigoDoProduto(item.produtoId);
    }

    /** Código do produto pelo id, a partir do cache de produtos; "—" se não estiver lá. */
    public String codigoDoProduto(UUID produtoId) {
        // Only the local cache is consulted, so products never loaded in this session show "—".
        if (ctx.cacheProdutos != null && produtoId != null) {
            Produto produto = ctx.cacheProdutos.porId(produtoId);
            return produto != null ? produto.codigo : "—";
        }
        return "—";
    }

    /** Saldo de estoque do produto; null offline ou em caso de falha. */
    public void consultarSaldoEstoque(String codigoProduto, java.util.function.Consumer<BigDecimal> aoConcluir) {
        // Offline, it answers synchronously with null. Online, it answers later on the FX thread.
        if (isOffline()) {
            aoConcluir.accept(null);
            return;
        }
        ctx.estoque.saldo(codigoProduto, 1)
                .whenComplete((saida, falha) -> Platform.runLater(() ->
                        aoConcluir.accept(falha == null ? saida.saldoAtual : null)));
    }

    // ── cadastro rápido de produto (só os ativos entram nas listas) ──

    public java.util.concurrent.CompletableFuture<java.util.List<com.soldetia.desktop.model.PerfilFiscal>> listarPerfisFiscaisAtivos() {
        return ctx.perfisFiscais.listar().thenApply(lista ->
                lista.stream().filter(p -> p.ativo).toList());
    }

    public java.util.concurrent.CompletableFuture<java.util.List<com.soldetia.desktop.model.Secao>> listarSecoesAtivas() {
        return ctx.secoes.listar().thenApply(lista ->
                lista.stream().filter(s -> s.ativa).toList());
    }

    /** Cadastra um produto e devolve o produto criado. */
    public java.util.concurrent.CompletableFuture<Produto> cadastrarProdutoRapido(ProdutoInput dados) {
        return ctx.produtos.criar(dados);
    }

    /** Consulta o código de barras no catálogo externo; vazio = código desconhecido. */
    public java.util.concurrent.CompletableFuture<java.util.Optional<ProdutoExterno>> buscarProdutoExterno(String codigoBarras) {
        return ctx.catalogoExterno.buscarPorCodigoBarras(codigoBarras);
    }

    // ── operação do grid (atalhos atuam sobre o item marcado) ──
    /** Move a marca no grid, limitada ao primeiro e ao último item (sem volta). */
    public void mover(int direcao) {
        if (itensAtivos.isEmpty()) return;
        // Math.clamp throws when max is below min, so the empty check above is required; with no
        // items the upper bound would be -1. From -1 (nothing marked), both directions land on 0.
        int novo = Math.clamp(indiceMarcado.get() + direcao, 0, itensAtivos.size() - 1);
        indiceMarcado.set(novo);
    }

    /**
     * Verifica se o item marcado pode ser cancelado. Devolve null se pode, ou a mensagem com o motivo.
     */
    public String validarCancelamentoMarcado() {
        if (isOffline()) {
            return "Cancelar item exige conexão — tente de novo quando a internet voltar.";
        }
        int i = indiceMarcado.get();
        if (i < 0 || i >= itensAtivos.size()) {
            return "Use ↑↓ pra marcar o item antes de cancelar.";
        }
        if (sessao == null) {
            return "Cancelar item exige um usuário autenticado.";
        }
        return null;
    }

    /** Item marcado, ou null se nenhum. */
    public PedidoItem itemMarcado() {
        int i = indiceMarcado.get();
        return (i < 0 || i >= itensAtivos.size()) ? null : itensAtivos.get(i);
    }

    /** Cancela o item marcado. */
    public void confirmarCancelarMarcado() {
        confirmarCancelarMarcado(null);
    }

    /** Cancela o item marcado com senha de autorização. */
    public void confirmarCancelarMarcado(String senhaAutorizacao) {
        confirmarCancelarMarcado(senhaAutorizacao, null);
    }

    /** Cancela o item marcado com senha de autorização e motivo. */
    public void confirmarCancelarMarcado(String senhaAutorizacao, String motivo) {
        // Repeats none of the checks in validarCancelamentoMarcado. It only guards the index and
        // returns silently.
        int i = indiceMarcado.get();
        if (i < 0 || i >= itensAtivos.size()) {
            return;
        }
        PedidoItem item = itensAtivos.get(i);
        comandas.cancelarItem(item.id, senhaAutorizacao, motivo)
                .whenComplete((c, falha) -> Platform.runLater(() -> {
                    if (falha != null) {
                        erro.set(Erros.mensagem(falha, "Não foi possível cancelar o item."));
                        return;
                    }
                    comandaAtual.set(c);
                    atualizarDeComanda(c);
                }));
    }

    // ── desconto de comanda ──
    /** Subtotal da comanda sobre o qual o desconto se aplica. */
    public BigDecimal subtotalElegivelDesconto() {
        Comanda c = comandaAtual.get();
        return c == null ? BigDecimal.ZERO : c.subtotal;
    }

    /** Desconto já aplicado na comanda. */
    public BigDecimal descontoAtual() {
        Comanda c = comandaAtual.get();
        return c == null ? BigDecimal.ZERO : c.valorDesconto;
    }

    /** Aplica desconto por percentual ou valor fixo. */
    public void aplicarDesconto(BigDecimal percentual, BigDecimal valorFixo, Runnable aoConcluir) {
        aplicarDesconto(percentual, valorFixo, null, aoConcluir);
    }

    /** Aplica desconto com senha de autorização (para quem não é gerente/admin). */
    public void aplicarDesconto(BigDecimal percentual, BigDecimal valorFixo, String senhaAutorizacao,
                                Runnable aoConcluir) {
        aplicarDesconto(percentual, valorFixo, senhaAutorizacao, null, aoConcluir);
    }

    /** Aplica desconto com senha de autorização e motivo. Exige conexão. */
    public void aplicarDesconto(BigDecimal percentual, BigDecimal valorFixo, String senhaAutorizacao,
                                String motivo, Runnable aoConcluir) {
        erro.set(null);
        if (isOffline()) {
            erro.set("Aplicar desconto exige conexão — tente de novo quando a internet voltar.");
            return;
        }
        if (comandaAtual.get() == null) {
            erro.set(isComandasHabilitadas()
                    ? "Aperte F6 (comanda) antes de aplicar desconto."
                    : "Lance um item antes de aplicar desconto.");
            return;
        }
        // Sem papel de gerente/admin, só segue com senha de autorização.
        if (!isPodeGerenciar() && (senhaAutorizacao == null || senhaAutorizacao.isBlank())) {
            erro.set("Aplicar desconto exige papel GERENTE ou ADMIN.");
            return;
        }
        ComandaRequests.DescontoInput dados = new ComandaRequests.DescontoInput();
        dados.percentual = percentual;
        dados.valorFixo = valorFixo;
        dados.senhaAutorizacao = senhaAutorizacao;
        // A blank motivo is sent as null; any other is stripped.
        dados.motivo = (motivo == null || motivo.isBlank()) ? null : motivo.strip();
        comandas.aplicarDesconto(comandaAtual.get().id, dados).whenComplete((c, falha) -> Platform.runLater(() -> {
            if (falha != null) {
                erro.set(Erros.mensagem(falha, "Não foi possível aplicar o desconto."));
                return;
            }
            comandaAtual.set(c);
            atualizarDeComanda(c);
            if (aoConcluir != null) aoConcluir.run();
        }));
    }

    /** Remove o desconto da comanda. */
    public void removerDesconto(Runnable aoConcluir) {
        removerDesconto(null, aoConcluir);
    }

    /** Remove o desconto da comanda, com motivo opcional. Exige conexão. */
    public void removerDesconto(String motivo, Runnable aoConcluir) {
        if (comandaAtual.get() == null) return;
        if (isOffline()) {
            erro.set("Remover desconto exige conexão — tente de novo quando a internet voltar.");
            return;
        }
        comandas.removerDesconto(comandaAtual.get().id, motivo).whenComplete((c, falha) -> Platform.runLater(() -> {
            if (falha != null) {
                erro.set(Erros.mensagem(falha, "Não foi possível remover o desconto."));
                return;
            }
            comandaAtual.set(c);
            atualizarDeComanda(c);
            if (aoConcluir != null) aoConcluir.run();
        }));
    }

    // ── pagamento: uma forma por vez, valores acumulados ──
    public void selecionarForma(String forma) {
        formaPagamentoSelecionada.set(forma);
    }

    private BigDecimal totalPago() {
        return pagamentosPendentes.stream().map(ItemPagamentoLocal::valor).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /** Saldo restante (a receber - acumulado). Negativo = excesso (vira troco). */
    private BigDecimal saldoRestante() {
        Comanda c = comandaAtual.get();
        // A negative result means more was received than is owed.
        return c == null ? BigDecimal.ZERO : c.aReceber().subtract(totalPago());
    }

    /**
     * Lança o valor na forma selecionada. Campo vazio paga o que falta. Retorna false quando houve erro
     * (mensagem já em {@code erro}).
     */
    private boolean adicionarPagamentoInterno(String valorDigitadoTexto) {
        String forma = formaPagamentoSelecionada.get();
        // Forma já cobrada na maquininha não se edita manualmente: é preciso estornar antes.
        ItemPagamentoLocal linhaTef = linhaDaForma(forma);
        // definirPagamento rebuilds the line without transacaoTefId. Editing a TEF line here would
        // drop its link to the approved charge.
        if (linhaTef != null && linhaTef.viaTef()) {
            erro.set(rotuloFormaSemTroco(forma)
                    + " já foi cobrado na maquininha — para mudar o valor, estorne essa cobrança primeiro.");
            return false;
        }
        BigDecimal valor = valorPretendido(forma, valorDigitadoTexto);
        if (valor == null) return false; // erro de formato ou valor acima do permitido (já avisado)
        // Zero returns true with no change, because the forma already adds up to what is owed.
        if (valor.signum() == 0) return true; // nada a lançar: a comanda já está quitada
        definirPagamento(forma, valor);
        atualizarFalta();
        return true;
    }

    /**
     * Valor que a forma passa a ter após este lançamento (substitui o valor anterior dela). Vazio, zero
     * ou negativo = o que falta. {@code null} no erro (mensagem já em {@code erro}); 0 = nada a lançar.
     */
    private BigDecimal valorPretendido(String forma, String valorDigitadoTexto) {
        BigDecimal valorExistente = valorAtualDaForma(forma);
        BigDecimal totalComanda = comandaAtual.get() != null ? comandaAtual.get().aReceber() : BigDecimal.ZERO;
        // Example: a receber 100.00, with DINHEIRO 30.00 and CARTAO_DEBITO 50.00 already lançados.
        // For CARTAO_DEBITO this gives 100 - (80 - 50) = 70.00. The forma's own line is left out
        // because the new value replaces it rather than adding to it.
        BigDecimal faltaSemEstaForma = totalComanda.subtract(totalPago().subtract(valorExistente));
        BigDecimal valor;
        if (valorDigitadoTexto == null || valorDigitadoTexto.isBlank()) {
            // A blank field with nothing missing returns zero. Callers treat zero as "nothing to
            // lançar", not as an error.
            if (faltaSemEstaForma.signum() <= 0) return BigDecimal.ZERO;
            valor = faltaSemEstaForma;
        } else {
            try {
                valor = Formatacao.lerDecimalOpcional(valorDigitadoTexto, "Valor");
            } catch (Formatacao.ValorInvalidoException e) {
                erro.set(e.getMessage());
                return null;
            }
            // A typed zero or negative counts as a blank field. It means "pay what is missing",
            // never a refund or the removal of the line.
            if (valor == null || valor.signum() <= 0) {
                if (faltaSemEstaForma.signum() <= 0) return BigDecimal.ZERO;
                valor = faltaSemEstaForma;
            }
        }
        // Só dinheiro pode passar do que falta (gera troco).
        if (!"DINHEIRO".equals(forma) && valor.compareTo(faltaSemEstaForma) > 0) {
            erro.set(rotuloFormaSemTroco(forma) + " não pode passar de "
                    + Formatacao.moeda(faltaSemEstaForma.max(BigDecimal.ZERO))
                    + " (o que ainda falta) — só dinheiro pode dar troco.");
            return null;
        }
        return valor;
    }

    /** A linha acumulada de uma forma, ou null. */
    private ItemPagamentoLocal linhaDaForma(String forma) {
        for (ItemPagamentoLocal p : pagamentosPendentes) {
            if (p.forma().equals(forma)) return p;
        }
        return null;
    }

    public BooleanProperty tefHabilitadoProperty() {
        return tefHabilitado;
    }

    /** Forma cobrada na maquininha integrada: cartão/PIX, com TEF habilitado, online e com comanda aberta. */
    public boolean usaTef(String forma) {
        // Offline or without a comanda, card and PIX are lançados manually like the other formas.
        return tefHabilitado.get() && FORMAS_TEF.contains(forma) && !isOffline() && comandaAtual.get() != null;
    }

    /** A linha já cobrada na maquininha para uma forma, ou null. */
    public ItemPagamentoLocal linhaTefDaForma(String forma) {
        ItemPagamentoLocal linha = linhaDaForma(forma);
        return linha != null && linha.viaTef() ? linha : null;
    }

    /**
     * Valor a cobrar na maquininha, validado sem disparar a cobrança. Recusa valor abaixo de
     * {@link #VALOR_MINIMO_TEF}. {@code null} no erro ou quando não há nada a cobrar.
     */
    public BigDecimal valorParaMaquininha(String forma, String valorDigitadoTexto) {
        erro.set(null);
        if (comandaAtual.get() == null) {
            erro.set("Abra uma comanda antes de receber.");
            return null;
        }
        BigDecimal valor = valorPretendido(forma, valorDigitadoTexto);
        // Zero means nothing is missing for this forma, so there is nothing to charge.
        if (valor == null || valor.signum() == 0) return null;
        // Example: 0.50 on PIX is refused and 1.00 is accepted.
        if (valor.compareTo(VALOR_MINIMO_TEF) < 0) {
            erro.set("A maquininha integrada só cobra a partir de " + Formatacao.moeda(VALOR_MINIMO_TEF)
                    + ". Para " + Formatacao.moeda(valor)
                    + ", passe na maquininha sem integração e lance em Dinheiro/Outros.");
            return null;
        }
        return valor;
    }

    /**
     * Inicia a cobrança na maquininha para a comanda atual. A chave de idempotência vem do chamador,
     * que a reutiliza nas retentativas da mesma cobrança.
     */
    public java.util.concurrent.CompletableFuture<TransacaoTef> iniciarCobrancaTef(
            String forma, BigDecimal valor, Integer parcelas, String chaveIdempotencia) {
        UUID caixaId = ctx.turnoAtual.get() != null ? ctx.turnoAtual.get().caixaId : null;
        // Requires an open comanda, since comandaAtual.get().id is read without a check. caixaId
        // is null when no turno is open.
        return ctx.tef.iniciarCobranca(
                new TefService.CobrancaInput(
                        comandaAtual.get().id, forma, valor, parcelas, caixaId),
                chaveIdempotencia);
    }

    /** Consulta o estado de uma cobrança na maquininha. */
    public java.util.concurrent.CompletableFuture<TransacaoTef> consultarCobrancaTef(UUID transacaoId) {
        return ctx.tef.consultar(transacaoId);
    }

    /** Cancela uma cobrança na maquininha. */
    public java.util.concurrent.CompletableFuture<TransacaoTef> cancelarCobrancaTef(UUID transacaoId) {
        return ctx.tef.cancelar(transacaoId);
    }

    /**
     * Registra uma cobrança aprovada como pagamento da comanda atual, substituindo a linha da mesma
     * forma. Ignorada se a cobrança for de outra comanda.
     */
    public void aplicarCobrancaAprovada(TransacaoTef t) {
        // Drops a TEF result that arrives after the operator moved to another comanda.
        if (comandaAtual.get() == null || !comandaAtual.get().id.equals(t.comandaId)) return;
        ItemPagamentoLocal linha = ItemPagamentoLocal.daMaquininha(t);
        for (int i = 0; i < pagamentosPendentes.size(); i++) {
            // Replaces any line of the same forma, manual or TEF, so there is at most one line per
            // forma.
            if (pagamentosPendentes.get(i).forma().equals(t.formaPagamento)) {
                pagamentosPendentes.set(i, linha);
                atualizarFalta();
                return;
            }
        }
        pagamentosPendentes.add(linha);
        atualizarFalta();
    }

    /** Remove o pagamento ligado a uma transação da maquininha. */
    public void removerPagamentoTef(UUID transacaoId) {
        // Manual lines have a null transacaoTefId and never match. transacaoId must not be null,
        // since equals is called on it.
        pagamentosPendentes.removeIf(p -> transacaoId.equals(p.transacaoTefId()));
        atualizarFalta();
    }

    /** true quando a venda tem algum pagamento cobrado na maquininha. */
    private boolean temCobrancaTefNaVenda() {
        return pagamentosPendentes.stream().anyMatch(ItemPagamentoLocal::viaTef);
    }

    /**
     * Recupera da API as cobranças aprovadas e ainda não usadas em pagamento da comanda, e as lança
     * como pagamentos.
     */
    private void recuperarCobrancasTef(Comanda c) {
        if (!tefHabilitado.get() || isOffline() || c == null) return;
        ctx.tef.listarDaComanda(c.id).whenComplete((lista, falha) -> Platform.runLater(() -> {
            // The answer is asynchronous. If the operator switched or left the comanda meanwhile,
            // the list is dropped so the charges do not land on another sale.
            if (falha != null || lista == null || comandaAtual.get() == null
                    || !comandaAtual.get().id.equals(c.id)) {
                return;
            }
            for (TransacaoTef t : lista) {
                // Charges already consumed by a registered payment are skipped so they are not
                // counted twice.
                if (t.aprovada && !t.usadaEmPagamento) aplicarCobrancaAprovada(t);
            }
        }));
    }

    /** Valor já lançado na forma, ou zero. */
    private BigDecimal valorAtualDaForma(String forma) {
        for (ItemPagamentoLocal p : pagamentosPendentes) {
            if (p.forma().equals(forma)) return p.valor();
        }
        return BigDecimal.ZERO;
    }

    /** Define o valor da forma, substituindo o lançamento anterior dela. */
    private void definirPagamento(String forma, BigDecimal valor) {
        // Replacing in place keeps one line per forma, in its original position in the list.
        for (int i = 0; i < pagamentosPendentes.size(); i++) {
            if (pagamentosPendentes.get(i).forma().equals(forma)) {
                pagamentosPendentes.set(i, new ItemPagamentoLocal(forma, valor));
                return;
            }
        }
        pagamentosPendentes.add(new ItemPagamentoLocal(forma, valor));
    }

    /** Lança um pagamento manual na forma selecionada. Vazio = o que falta. */
    public void adicionarPagamentoManual(String valorDigitadoTexto) {
        erro.set(null);
        if (comandaAtual.get() == null) {
            erro.set("Abra uma comanda antes de receber.");
            return;
        }
        adicionarPagamentoInterno(valorDigitadoTexto);
    }

    /** Fecha a venda quando nada mais falta receber. */
    public void fecharVenda(Runnable aoFechar) {
        erro.set(null);
        if (comandaAtual.get() == null) {
            erro.set("Abra uma comanda antes de receber.");
            return;
        }
        BigDecimal saldo = saldoRestante();
        // A zero or negative balance is accepted. A negative one is the troco already shown.
        if (saldo.signum() > 0) {
            erro.set("Ainda falta receber " + Formatacao.moeda(saldo) + ".");
            return;
        }
        finalizarVenda(aoFechar);
    }

    /**
     * Registra os pagamentos acumulados na API e dispara o pós-venda fiscal (NFC-e/cupom). Offline, ou
     * em queda de rede, o pagamento vai para a outbox.
     */
    private void finalizarVenda(Runnable aoFechar) {
        Comanda c = comandaAtual.get();
        // The warnings tell of the sale being closed only; the last sale's go away.
        avisoNotaFiscal.set(null);
        avisoImpressao.set(null);
        // The payload is built once, so the online call and the offline fallback send the same
        // lines, including TEF parcelas, bandeira and transaction id.
        List<ComandaRequests.ItemPagamentoInput> lista = new ArrayList<>();
        for (ItemPagamentoLocal p : pagamentosPendentes) {
            ComandaRequests.ItemPagamentoInput item = new ComandaRequests.ItemPagamentoInput(p.forma(), p.valor());
            item.parcelas = p.parcelas();
            item.bandeira = p.bandeira();
            item.transacaoTefId = p.transacaoTefId();
            lista.add(item);
        }
        UUID turnoCaixaId = ctx.turnoAtual.get() != null ? ctx.turnoAtual.get().turnoId : null;
        ComandaRequests.PagamentoInput dados = new ComandaRequests.PagamentoInput(lista, turnoCaixaId);
        if (isOffline()) {
            finalizarVendaOffline(c, dados, aoFechar);
            return;
        }
        processando.set(true);
        comandas.registrarPagamento(c.id, dados).whenComplete((saida, falha) -> Platform.runLater(() -> {
            processando.set(false);
            if (falha != null) {
                if (falhaDeRede(falha)) {
                    finalizarVendaOffline(c, dados, aoFechar);
                    return;
                }
                erro.set(Erros.mensagem(falha, "Pagamento não registrado."));
                return;
            }
            // The troco handed to the fiscal step comes from the API response, not from trocoAtual
            // computed on screen.
            BigDecimal troco = (saida != null && saida.troco != null) ? saida.troco : BigDecimal.ZERO;
            UUID caixaId = ctx.turnoAtual.get() != null ? ctx.turnoAtual.get().caixaId : null;
            // Read before limparVenda, which resets cpfCnpjDestinatario and emitirNotaFiscal for
            // the next sale.
            String cpf = (cpfCnpjDestinatario.get() == null || cpfCnpjDestinatario.get().isBlank())
                    ? null : cpfCnpjDestinatario.get().trim();
            // Raised before processar and lowered only by the callback passed to it.
            if (emitirNotaFiscal.get()) emitindoNotaFiscal.set(true);
            PosVendaFiscalService.processar(ctx, c, lista, troco,
                    emitirNotaFiscal.get(), imprimirCupom.get(), cpf, caixaId,
                    sessao != null ? sessao.nome : null,
                    avisoNotaFiscal::set, avisoImpressao::set,
                    () -> emitindoNotaFiscal.set(false));
            if (aoFechar != null) aoFechar.run();
            // Runs after processar has received c and lista. Clearing pagamentosPendentes does not
            // touch lista, which is a separate list.
            limparVenda();
        }));
    }

    /** Offline: enfileira o pagamento com as opções fiscais da venda. */
    private void finalizarVendaOffline(Comanda c, ComandaRequests.PagamentoInput dados, Runnable aoFechar) {
        if (!podeVenderOffline()) {
            erro.set("Sem conexão e sem armazenamento local disponível nesta sessão — pagamento não pode ser registrado offline.");
            return;
        }
        try {
            String json = ctx.api.mapper().writeValueAsString(dados);
            OperacaoPendente operacao = new OperacaoPendente(OperacaoPendente.Tipo.REGISTRAR_PAGAMENTO, c.id, json);
            // Guarda as opções fiscais escolhidas para o pós-venda na sincronização.
            operacao.emitirNotaFiscal = emitirNotaFiscal.get();
            operacao.imprimirCupom = imprimirCupom.get();
            operacao.cpfCnpjDestinatario = cpfCnpjDestinatario.get();
            operacao.caixaId = ctx.turnoAtual.get() != null ? ctx.turnoAtual.get().caixaId : null;
            ctx.outbox.enfileirar(operacao);
            ctx.sincronizadorPdv.notificarNovaOperacao();
        } catch (Exception e) {
            erro.set("Falha ao gravar pagamento offline: " + e.getMessage());
            return;
        }
        if (aoFechar != null) aoFechar.run();
        limparVenda();
    }

    /** Zera a venda da tela (comanda, itens, totais, pagamentos e opções da nota). */
    private void limparVenda() {
        pagamentosPendentes.clear();
        comandaAtual.set(null);
        recalcularTotais(BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, null, 0);
        itensAtivos.clear();
        ultimoCodigoLancado = null;
        ultimoValorDiverso = null;
        ultimoLancamentoTexto.set("Nenhum item lançado ainda");
        indiceMarcado.set(-1);
        formaPagamentoSelecionada.set(FORMAS.get(0));
        emitirNotaFiscal.set(true);
        cpfCnpjDestinatario.set("");
        atualizarCabecalhoVenda();
        atualizarFalta();
    }

    /** Sai da venda atual na tela, sem alterar a comanda na API. */
    public void sairDaVendaAtual() {
        // Only the screen is cleared; the comanda stays as it is in the API.
        if (comandaAtual.get() == null) return;
        limparVenda();
    }

    /** Cancela a comanda atual com senha de autorização. */
    public void cancelarComandaAtual(String senhaAutorizacao, Runnable aoConcluir) {
        cancelarComandaAtual(senhaAutorizacao, null, aoConcluir);
    }

    /** Cancela a comanda atual com senha de autorização e motivo. Exige conexão. */
    public void cancelarComandaAtual(String senhaAutorizacao, String motivo, Runnable aoConcluir) {
        erro.set(null);
        if (comandaAtual.get() == null) return;
        if (isOffline()) {
            erro.set("Cancelar comanda exige conexão — tente de novo quando a internet voltar.");
            return;
        }
        // Com cobrança aprovada na maquininha, é preciso estornar antes de cancelar a venda.
        if (temCobrancaTefNaVenda()) {
            erro.set("Esta venda tem cobrança aprovada na maquininha. Estorne na tela de Pagamento " +
                    "(Enter na forma) antes de cancelar a venda.");
            return;
        }
        comandas.cancelar(comandaAtual.get().id, senhaAutorizacao, motivo).whenComplete((c, falha) -> Platform.runLater(() -> {
            if (falha != null) {
                erro.set(Erros.mensagem(falha, "Não foi possível cancelar a comanda."));
                return;
            }
            limparVenda();
            if (aoConcluir != null) aoConcluir.run();
        }));
    }

    // ── caixa (sangria/reforço) ──
    /** Saldo em dinheiro do turno aberto; null sem turno, offline ou em caso de falha. */
    public void consultarSaldoDinheiro(Consumer<BigDecimal> aoConcluir) {
        // Without a turno, or offline, the callback runs immediately with null on the caller's
        // thread.
        if (ctx.turnoAtual.get() == null || isOffline()) {
            aoConcluir.accept(null);
            return;
        }
        ctx.turnosCaixa.saldoDinheiro(ctx.turnoAtual.get().turnoId)
                .whenComplete((saldo, falha) -> Platform.runLater(() ->
                        aoConcluir.accept(falha == null ? saldo : null)));
    }

    /** Registra um reforço de caixa no turno aberto. */
    public void registrarReforcoCaixa(BigDecimal valor, String senhaAutorizacao, Runnable aoConcluir) {
        erro.set(null);
        if (ctx.turnoAtual.get() == null) {
            erro.set("Abra o turno de caixa antes de registrar um reforço.");
            return;
        }
        ctx.turnosCaixa.reforco(ctx.turnoAtual.get().turnoId, valor, null, senhaAutorizacao)
                .whenComplete((resultado, falha) -> Platform.runLater(() -> {
                    if (falha != null) {
                        erro.set(Erros.mensagem(falha, "Não foi possível registrar o reforço de caixa."));
                        return;
                    }
                    if (aoConcluir != null) aoConcluir.run();
                }));
    }

    /** Registra uma sangria no turno aberto; erros vão para {@code aoErro}. */
    public void registrarSangria(BigDecimal valor, String motivo, String senhaAutorizacao,
                                 Runnable aoConcluir, Consumer<String> aoErro) {
        // Errors go to aoErro, not to the erro property as in registrarReforcoCaixa.
        if (ctx.turnoAtual.get() == null) {
            aoErro.accept("Abra o turno de caixa antes de registrar uma sangria.");
            return;
        }
        ctx.turnosCaixa.sangria(ctx.turnoAtual.get().turnoId, valor, motivo, senhaAutorizacao)
                .whenComplete((resultado, falha) -> Platform.runLater(() -> {
                    if (falha != null) {
                        aoErro.accept(Erros.mensagem(falha, "Não foi possível registrar a sangria."));
                        return;
                    }
                    if (aoConcluir != null) aoConcluir.run();
                }));
    }

    /**
     * Recebe {@code valor} da dívida de fiado de um cliente, localizado pelo código. O valor não pode
     * passar da dívida atual.
     */
    public void receberFiado(int codigoCliente, BigDecimal valor, Consumer<String> aoSucesso,
                             Consumer<String> aoErro) {
        // This callback may run outside the FX thread, so every branch below goes through
        // Platform.runLater before calling aoErro or aoSucesso.
        ctx.clientes.consultarPorCodigo(codigoCliente).whenComplete((cliente, falhaBusca) -> {
            if (falhaBusca != null) {
                Platform.runLater(() -> {
                    // Sem resposta da API ou 404: tratado como cliente não encontrado.
                    boolean naoEncontrado = !(com.soldetia.desktop.service.ApiException.causaReal(falhaBusca)
                            instanceof com.soldetia.desktop.service.ApiException api) || api.statusCode == 404;
                    aoErro.accept(naoEncontrado
                            ? "Nenhum cliente cadastrado com o código " + codigoCliente + "."
                            : Erros.mensagem(falhaBusca, "Não foi possível consultar o cliente."));
                });
                return;
            }
            Platform.runLater(() -> {
                BigDecimal divida = cliente.saldoUtilizado == null ? BigDecimal.ZERO : cliente.saldoUtilizado;
                if (divida.signum() <= 0) {
                    aoErro.accept("Este cliente não tem saldo devedor.");
                    return;
                }
                // Checked against the debt read above. Example: with a dívida of 120.00, receiving
                // 150.00 is refused and 120.00 clears it.
                if (valor.compareTo(divida) > 0) {
                    aoErro.accept("Valor maior que a dívida do cliente (" + Formatacao.moeda(divida) + ").");
                    return;
                }
                ctx.clientes.pagarDivida(cliente.id, valor).whenComplete((resultado, falha) -> Platform.runLater(() -> {
                    if (falha != null) {
                        aoErro.accept(Erros.mensagem(falha, "Não foi possível registrar o recebimento."));
                        return;
                    }
                    String restante = resultado != null && resultado.saldoUtilizado != null
                            ? " Dívida restante: " + Formatacao.moeda(resultado.saldoUtilizado) + "."
                            : "";
                    aoSucesso.accept("Recebimento de " + Formatacao.moeda(valor) + " de " + cliente.nome
                            + " registrado." + restante);
                }));
            });
        });
    }

    // ── internals ──
    /**
     * Atualiza a tela a partir da comanda (itens ativos, totais, taxa de serviço e saldo).
     */
    private void atualizarDeComanda(Comanda c) {
        List<PedidoItem> ativos = c.itens.stream().filter(PedidoItem::ativo).toList();
        // Order matters. recalcularTotais writes totalTexto from c.total, and atualizarTaxaServico
        // then overwrites it with aReceber when the comanda has a service fee.
        recalcularTotais(c.subtotal, c.valorDesconto, c.total, c.descontoPercentual, ativos.size());
        atualizarTaxaServico(c);
        itensAtivos.setAll(ativos);
        if (itensAtivos.isEmpty()) {
            indiceMarcado.set(-1);
        } else {
            // Keeps the mark inside the grid after items are cancelled. Example: mark 4 with 3
            // items left becomes 2; mark -1 with items present becomes 0.
            indiceMarcado.set(Math.clamp(indiceMarcado.get(), 0, itensAtivos.size() - 1));
        }
        // Reads comandaAtual, so callers set the property to c before calling this method.
        atualizarFalta();
    }

    /** Marca o último item do grid. */
    private void marcarUltimoItem() {
        if (!itensAtivos.isEmpty()) indiceMarcado.set(itensAtivos.size() - 1);
    }

    /** Atualiza os textos de total, subtotal, quantidade de itens e desconto. */
    private void recalcularTotais(BigDecimal subtotal, BigDecimal desconto, BigDecimal total,
                                  BigDecimal descontoPercentual, int qtdItens) {
        totalTexto.set(Formatacao.moeda(total));
        qtdItensTexto.set(qtdItens + " itens");
        subtotalTexto.set(Formatacao.moeda(subtotal));
        boolean temDesconto = desconto != null && desconto.signum() > 0;
        descontoVisivel.set(temDesconto);
        // Without a discount only the visibility changes. The old label and value stay in the
        // properties, hidden.
        if (temDesconto) {
            // HALF_UP to a whole percent: 12.5 shows "(13%)", 12.4 shows "(12%)".
            String pct = descontoPercentual != null
                    ? " (" + descontoPercentual.setScale(0, RoundingMode.HALF_UP) + "%)"
                    : "";
            descontoRotulo.set("Desconto" + pct);
            descontoValorTexto.set("-" + Formatacao.moeda(desconto));
        }
    }

    /** Mostra a taxa de serviço da comanda, se houver; o total passa a incluí-la. */
    private void atualizarTaxaServico(Comanda c) {
        com.soldetia.desktop.printing.TaxaServicoCupom taxa =
                com.soldetia.desktop.printing.TaxaServicoCupom.de(c);
        taxaServicoVisivel.set(taxa != null);
        if (taxa != null) {
            taxaServicoRotulo.set(taxa.rotulo());
            taxaServicoValorTexto.set("+" + Formatacao.moeda(taxa.valor()));
            // With a fee, the total shown is aReceber instead of c.total.
            totalTexto.set(Formatacao.moeda(c.aReceber()));
        }
    }

    /**
     * Atualiza "falta receber" e troco: saldo negativo vira troco e a falta fica zerada.
     */
    private void atualizarFalta() {
        Comanda c = comandaAtual.get();
        BigDecimal total = c != null ? c.aReceber() : BigDecimal.ZERO;
        BigDecimal saldo = total.subtract(totalPago());
        boolean zerado = saldo.signum() <= 0;
        faltaTexto.set(Formatacao.moeda(zerado ? BigDecimal.ZERO : saldo));
        faltaZerada.set(zerado);
        // Example: a receber 85.00 with 100.00 lançado gives saldo -15.00. Falta shows 0.00 and
        // troco shows 15.00.
        BigDecimal troco = saldo.signum() < 0 ? saldo.negate() : BigDecimal.ZERO;
        trocoVisivel.set(troco.signum() > 0);
        trocoTexto.set(Formatacao.moeda(troco));
        // getTrocoAtual returns this value, which is refreshed only here.
        trocoAtual = troco;
    }

    private static String rotuloFormaSemTroco(String forma) {
        return switch (forma) {
            case "CARTAO_DEBITO" -> "Cartão de débito";
            case "CARTAO_CREDITO" -> "Cartão de crédito";
            case "PIX" -> "PIX";
            case "CHEQUE" -> "Cheque";
            case "FIADO" -> "Fiado";
            default -> forma;
        };
    }

    /**
     * Example: 2.000 gives "2" and 1.500 gives "1.5". toPlainString turns the stripped 1E+1 of 10
     * back into "10".
     */
    private static String numero(BigDecimal valor) {
        return valor.stripTrailingZeros().toPlainString();
    }
}
