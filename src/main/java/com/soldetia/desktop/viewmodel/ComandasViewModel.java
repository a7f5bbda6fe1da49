package com.soldetia.desktop.viewmodel;

import com.soldetia.desktop.AppContext;
import com.soldetia.desktop.model.Comanda;
import com.soldetia.desktop.model.ComandaOperacaoLinha;
import com.soldetia.desktop.model.ComandaOperacaoResumo;
import com.soldetia.desktop.model.Empresa;
import com.soldetia.desktop.model.Impressora;
import com.soldetia.desktop.model.PedidoItem;
import com.soldetia.desktop.model.SessaoInfo;
import com.soldetia.desktop.printing.DadosComandaParcial;
import com.soldetia.desktop.printing.DadosEmpresaCupom;
import com.soldetia.desktop.printing.FabricaImpressoraGateway;
import com.soldetia.desktop.printing.FormatacaoCupom;
import com.soldetia.desktop.printing.ItemCupom;
import com.soldetia.desktop.printing.RenderizadorComandaParcial;
import com.soldetia.desktop.printing.ResultadoEnvioImpressao;
import com.soldetia.desktop.printing.TaxaServicoCupom;
import com.soldetia.desktop.service.ComandasService;
import com.soldetia.desktop.service.EmpresaService;
import com.soldetia.desktop.service.ImpressorasService;
import com.soldetia.desktop.service.PosVendaFiscalService;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javafx.animation.Animation;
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

/**
 * Estado e regras da tela "Comandas": indicadores, listagem com filtros, busca, ordenacao e
 * paginacao aplicados localmente, mapa das comandas numeradas, detalhe da comanda selecionada,
 * impressao parcial e configuracao de comandas da empresa. O refresh automatico a cada 30s e
 * ligado e desligado pela propria tela, via {@link #aoMostrar(boolean)} e {@link #aoOcultar()}.
 *
 * Todos os metodos {@code public void} mutam JavaFX {@code Property} e devem ser chamados na
 * FX Thread; os retornos do servidor ({@code CompletableFuture}) sempre chegam via
 * {@code Platform.runLater}.
 */
public final class ComandasViewModel implements TelaCacheavel {

    public enum TipoFiltro { TODAS, SALAO, BALCAO }

    public enum Ordenacao { MAIS_ANTIGAS, MAIOR_VALOR, MAIS_RECENTES }

    /** Uma celula do mapa de comandas. {@code numero} e 1-based. */
    public record CelulaMapa(int numero, String estado, UUID comandaId) {
        public static final String LIVRE = "LIVRE";
        public static final String EM_USO = "EM_USO";
        public static final String PARADA = "PARADA";
        public static final String SELECIONADA = "SELECIONADA";
    }

    /** Linhas por pagina da listagem. */
    private static final int LINHAS_POR_PAGINA = 8;
    /** Auto-refresh a cada 30s enquanto a tela esta visivel. */
    private static final Duration INTERVALO_AUTO_ATUALIZACAO = Duration.seconds(30);
    /** Quantidade maxima (e padrao) de comandas numeradas. */
    private static final int QUANTIDADE_COMANDAS_MAXIMA = 207;

    private final ComandasService comandasService;
    private final EmpresaService empresaService;
    private final ImpressorasService impressorasService;
    private final boolean podeEditar;

    /** Incrementado a cada refresh; descarta respostas atrasadas de uma rodada anterior. */
    private int tokenAtualizacao = 0;
    private Timeline autoAtualizacao;
    /** Na primeira carga da listagem, a primeira comanda filtrada e selecionada automaticamente. */
    private boolean primeiraCarga = true;

    // Depois de um carregamento bem-sucedido, um refresh posterior nao volta a exibir
    // "Carregando…", evitando piscar a tela a cada auto-refresh.
    private boolean resumoOk = false;
    private boolean listaOk = false;
    private boolean configOk = false;

    // Snapshot da configuracao carregada (so as chaves que esta tela edita) — base para
    // detectar alteracoes nos campos.
    private UUID empresaId;
    private boolean habilitarNumeradasOriginal = true;
    private int quantidadeComandasOriginal = QUANTIDADE_COMANDAS_MAXIMA;
    private int minutosLimiteParadaOriginal = 60;

    // ── Indicadores ───────────────────────────────────────────────────────
    private final BooleanProperty resumoCarregando = new SimpleBooleanProperty(true);
    private final StringProperty resumoErro = new SimpleStringProperty(null);
    private final ObjectProperty<ComandaOperacaoResumo> resumo = new SimpleObjectProperty<>(null);

    // ── Listagem / paginacao ──────────────────────────────────────────────
    private final BooleanProperty listaCarregando = new SimpleBooleanProperty(true);
    private final StringProperty listaErro = new SimpleStringProperty(null);
    private final ObservableList<ComandaOperacaoLinha> todasAsLinhas = FXCollections.observableArrayList();
    private final ObservableList<ComandaOperacaoLinha> linhasFiltradas = FXCollections.observableArrayList();
    private final ObservableList<ComandaOperacaoLinha> linhasPagina = FXCollections.observableArrayList();
    private final IntegerProperty paginaAtual = new SimpleIntegerProperty(0);
    private final IntegerProperty totalPaginas = new SimpleIntegerProperty(1);

    // ── Mapa ──────────────────────────────────────────────────────────────
    private final ObservableList<CelulaMapa> celulasMapa = FXCollections.observableArrayList();

    // ── Filtros / ordenacao ───────────────────────────────────────────────
    private final ObjectProperty<TipoFiltro> tipoFiltro = new SimpleObjectProperty<>(TipoFiltro.TODAS);
    private final StringProperty busca = new SimpleStringProperty("");
    private final ObjectProperty<Ordenacao> ordenacao = new SimpleObjectProperty<>(Ordenacao.MAIS_ANTIGAS);
    private final BooleanProperty soParadas;

    // ── Selecao / detalhe da comanda ──────────────────────────────────────
    private final ObjectProperty<UUID> comandaSelecionadaId = new SimpleObjectProperty<>(null);
    private final BooleanProperty detalheCarregando = new SimpleBooleanProperty(false);
    private final StringProperty detalheErro = new SimpleStringProperty(null);
    private final ObjectProperty<Comanda> comandaDetalhe = new SimpleObjectProperty<>(null);
    /** Aviso exibido quando o refresh descobre que a comanda selecionada foi fechada no PDV
     *  (a selecao e o detalhe sao limpos). */
    private final StringProperty avisoComandaFechada = new SimpleStringProperty(null);
    /** Aviso da acao "Imprimir parcial"; so e escrito quando algo da errado. */
    private final StringProperty impressaoAviso = new SimpleStringProperty(null);

    // ── Configuracao ──────────────────────────────────────────────────────
    private final BooleanProperty comandasNumeradas = new SimpleBooleanProperty(true);
    private final IntegerProperty quantidadeComandasConfigurada = new SimpleIntegerProperty(0);
    private final BooleanProperty configCarregando = new SimpleBooleanProperty(true);
    private final StringProperty configErro = new SimpleStringProperty(null);
    private final BooleanProperty habilitarNumeradas = new SimpleBooleanProperty(true);
    private final ObjectProperty<Integer> campoQuantidadeComandas = new SimpleObjectProperty<>(QUANTIDADE_COMANDAS_MAXIMA);
    private final ObjectProperty<Integer> campoMinutosLimiteParada = new SimpleObjectProperty<>(60);
    private final BooleanProperty configAlterada = new SimpleBooleanProperty(false);
    private final BooleanProperty salvandoConfig = new SimpleBooleanProperty(false);
    private final StringProperty confirmacaoConfig = new SimpleStringProperty(null);
    /** Uso do plano na categoria "caixa". */
    private final PlanoUso planoComanda;

    public PlanoUso planoComanda() { return planoComanda; }

    public ComandasViewModel(AppContext ctx) {
        this(ctx, false);
    }

    /**
     * @param soParadasInicial valor inicial do filtro "so paradas".
     */
    public ComandasViewModel(AppContext ctx, boolean soParadasInicial) {
        this.comandasService = ctx.comandas;
        this.empresaService = ctx.empresa;
        this.planoComanda = new PlanoUso(ctx.plano, plano -> plano.caixas, "caixa", "caixas");
        this.impressorasService = ctx.impressoras;
        SessaoInfo sessao = ctx.auth.getSessaoAtual();
        // Without a session, editing stays off. podeEditar is fixed for the life of this view
        // model.
        this.podeEditar = sessao != null && sessao.ehGerenteOuAdmin();
        this.soParadas = new SimpleBooleanProperty(soParadasInicial);

        // Filtros/busca/ordenacao/pagina sao aplicados localmente sobre a lista ja carregada.
        tipoFiltro.addListener((o, a, v) -> { paginaAtual.set(0); recomputarFiltrados(); });
        busca.addListener((o, a, v) -> { paginaAtual.set(0); recomputarFiltrados(); });
        ordenacao.addListener((o, a, v) -> recomputarFiltrados());
        soParadas.addListener((o, a, v) -> { paginaAtual.set(0); recomputarFiltrados(); });
        paginaAtual.addListener((o, a, v) -> recomputarPagina());
        comandaSelecionadaId.addListener((o, a, v) -> recomputarMapa());

        // Edicoes nos campos de configuracao marcam a configuracao como alterada.
        habilitarNumeradas.addListener((o, a, v) -> marcarConfigAlterada());
        campoQuantidadeComandas.addListener((o, a, v) -> marcarConfigAlterada());
        campoMinutosLimiteParada.addListener((o, a, v) -> marcarConfigAlterada());

        // Carga inicial ja no construtor; o auto-refresh so e ligado em aoMostrar.
        atualizarTudo();
    }

    // ── Auto-refresh (ligado/desligado pela propria tela, nao ao construir) ─

    private void iniciarAutoAtualizacao() {
        // The Timeline is created once and reused. Play after stop restarts the cycle, so the next
        // tick comes a full 30s after the screen is shown.
        if (autoAtualizacao == null) {
            autoAtualizacao = new Timeline(
                    new KeyFrame(INTERVALO_AUTO_ATUALIZACAO, e -> atualizarTudo()));
            autoAtualizacao.setCycleCount(Animation.INDEFINITE);
        }
        autoAtualizacao.play();
    }

    private long ultimaAtualizacaoMs = 0;
    private static final long REFRESH_AO_MOSTRAR_MS = 15_000;

    /**
     * Chamado sempre que a tela e exibida: faz uma rodada imediata de atualizacao se a ultima
     * tiver mais de 15 s e liga o auto-refresh a cada 30 s.
     */
    @Override
    public void aoMostrar(boolean primeiraVez) {
        // The constructor already loaded, so showing the screen within 15s of construction or of
        // the last refresh does not load again.
        if (System.currentTimeMillis() - ultimaAtualizacaoMs > REFRESH_AO_MOSTRAR_MS) {
            atualizarTudo();
        }
        iniciarAutoAtualizacao();
    }

    /** Chamado ao trocar de tela: o auto-refresh nao roda em background. */
    @Override
    public void aoOcultar() {
        pararAtualizacaoAutomatica();
    }

    /** Para o {@code Timeline} de auto-refresh da tela — ver {@link #aoOcultar()}. */
    public void pararAtualizacaoAutomatica() {
        if (autoAtualizacao != null) {
            autoAtualizacao.stop();
        }
    }

    // ── Carregamento ──────────────────────────────────────────────────────

    /** Recarrega indicadores, listagem e configuracao da empresa. */
    public void atualizarTudo() {
        ultimaAtualizacaoMs = System.currentTimeMillis();
        // Every refresh gets a new token shared by all three loads. A response whose token is no
        // longer current belongs to an older round and is dropped before it touches any property,
        // so a slow reply cannot overwrite newer data.
        int meuToken = ++tokenAtualizacao;
        carregarResumo(meuToken);
        carregarListagem(meuToken);
        carregarConfig(meuToken);
    }

    private boolean tokenValido(int meuToken) {
        return meuToken == tokenAtualizacao;
    }

    private void carregarResumo(int meuToken) {
        // The loading flag is raised only until one load succeeds. A failure resets resumoOk, so
        // the refresh after an error shows "loading" again.
        if (!resumoOk) {
            resumoCarregando.set(true);
        }
        resumoErro.set(null);
        comandasService.resumoOperacao()
                .whenComplete((r, falha) -> Platform.runLater(() -> {
                    if (!tokenValido(meuToken)) return;
                    resumoCarregando.set(false);
                    if (falha != null) {
                        resumoOk = false;
                        resumoErro.set(Erros.mensagem(falha,
                                "Não foi possível carregar os indicadores."));
                        return;
                    }
                    resumoOk = true;
                    resumo.set(r);
                }));
    }

    private void carregarListagem(int meuToken) {
        if (!listaOk) {
            listaCarregando.set(true);
        }
        listaErro.set(null);
        // The server is always asked for everything in its default order. Type, search, "only
        // stalled" and sort are applied locally by recomputarFiltrados.
        comandasService.listarOperacao("TODAS", null, "MAIS_ANTIGAS", false)
                .whenComplete((linhas, falha) -> Platform.runLater(() -> {
                    if (!tokenValido(meuToken)) return;
                    listaCarregando.set(false);
                    if (falha != null) {
                        listaOk = false;
                        listaErro.set(Erros.mensagem(falha,
                                "Não foi possível carregar as comandas."));
                        return;
                    }
                    listaOk = true;

                    // The selection is captured before todasAsLinhas is replaced. It is checked
                    // against the full server list, not the filtered one, so a comanda hidden only
                    // by a local filter is not reported as closed.
                    UUID selecionada = comandaSelecionadaId.get();
                    boolean aindaAberta = selecionada == null
                            || linhas.stream().anyMatch(l -> l.id.equals(selecionada));
                    todasAsLinhas.setAll(linhas);
                    // Filtering has to run before the auto-selection below, because selecionar
                    // finds the target page in linhasFiltradas. The map is painted from the new
                    // rows too, whichever of list and config answers first.
                    recomputarFiltrados();
                    recomputarMapa();
                    if (selecionada != null && !aindaAberta) {
                        avisoComandaFechada.set("Esta comanda foi fechada no PDV.");
                        comandaDetalhe.set(null);
                        // Clearing the id fires the comandaSelecionadaId listener, which repaints
                        // the map without the SELECIONADA cell.
                        comandaSelecionadaId.set(null);
                    } else if (primeiraCarga && selecionada == null && !linhasFiltradas.isEmpty()) {
                        selecionar(linhasFiltradas.get(0).id);
                    }
                    primeiraCarga = false;
                }));
    }

    private void carregarConfig(int meuToken) {
        if (!configOk) {
            configCarregando.set(true);
        }
        configErro.set(null);
        empresaService.obterSemLogo()
                .whenComplete((e, falha) -> Platform.runLater(() -> {
                    if (!tokenValido(meuToken)) return;
                    configCarregando.set(false);
                    if (falha != null) {
                        configOk = false;
                        configErro.set(Erros.mensagem(falha,
                                "Não foi possível carregar a configuração."));
                        return;
                    }
                    configOk = true;
                    // A successful call with no company marks the config as loaded but keeps the
                    // previous snapshot and fields.
                    if (e == null) return;
                    planoComanda.atualizar();
                    empresaId = e.id;
                    // Only the exact modoVenda "BALCAO_E_COMANDA" turns numbered comandas on; any
                    // other value, including null, turns them off.
                    habilitarNumeradasOriginal = "BALCAO_E_COMANDA".equals(e.modoVenda);
                    quantidadeComandasOriginal = e.quantidadeComandas == null
                            ? QUANTIDADE_COMANDAS_MAXIMA : e.quantidadeComandas;
                    minutosLimiteParadaOriginal = e.minutosLimiteParadaComanda;
                    // Nao sobrescreve uma edicao em andamento.
                    if (!configAlterada.get()) {
                        habilitarNumeradas.set(habilitarNumeradasOriginal);
                        campoQuantidadeComandas.set(quantidadeComandasOriginal);
                        campoMinutosLimiteParada.set(minutosLimiteParadaOriginal);
                    }
                    comandasNumeradas.set(habilitarNumeradasOriginal);
                    // With numbering off the map gets zero cells, whatever quantity is stored.
                    quantidadeComandasConfigurada.set(
                            habilitarNumeradasOriginal ? quantidadeComandasOriginal : 0);
                    recomputarMapa();
                }));
    }

    // ── Selecao / detalhe ─────────────────────────────────────────────────

    /** Seleciona (e carrega o detalhe de) uma comanda, indo para a pagina em que ela esta. */
    public void selecionar(UUID comandaId) {
        if (comandaId == null) return;
        // Acha a pagina em que a comanda esta na lista filtrada.
        for (int i = 0; i < linhasFiltradas.size(); i++) {
            if (linhasFiltradas.get(i).id.equals(comandaId)) {
                // Pages are zero-based. For example, filtered index 17 with 8 rows per page gives
                // page 17 / 8 = 2, the third page.
                int paginaAlvo = i / LINHAS_POR_PAGINA;
                // Changing paginaAtual fires its listener, which rebuilds linhasPagina.
                if (paginaAlvo != paginaAtual.get()) {
                    paginaAtual.set(paginaAlvo);
                }
                break;
            }
        }
        // Mesma comanda ja selecionada nao recarrega o detalhe.
        if (comandaId.equals(comandaSelecionadaId.get())) return;
        comandaSelecionadaId.set(comandaId);
        avisoComandaFechada.set(null);
        carregarDetalhe(comandaId);
    }

    private void carregarDetalhe(UUID comandaId) {
        detalheCarregando.set(true);
        detalheErro.set(null);
        comandasService.detalhe(comandaId)
                .whenComplete((c, falha) -> Platform.runLater(() -> {
                    // Resposta de uma comanda que nao e mais a selecionada e ignorada.
                    if (!comandaId.equals(comandaSelecionadaId.get())) return;
                    detalheCarregando.set(false);
                    if (falha != null) {
                        detalheErro.set(Erros.mensagem(falha,
                                "Não foi possível carregar os itens da comanda."));
                        return;
                    }
                    comandaDetalhe.set(c);
                }));
    }

    /** Recarrega o detalhe da comanda selecionada. */
    public void tentarDeNovoDetalhe() {
        UUID id = comandaSelecionadaId.get();
        if (id != null) {
            carregarDetalhe(id);
        }
    }

    /**
     * Imprime os itens nao cancelados da comanda selecionada numa impressora de cupom resolvida
     * por {@link PosVendaFiscalService#resolverImpressoraCupom}. Falhas apenas preenchem
     * {@link #impressaoAviso}. A busca dos dados da empresa so dispara depois que a lista de
     * impressoras resolver.
     */
    public void imprimirParcial() {
        // The detail is captured at click time, so a selection change during the lookups still
        // prints this comanda.
        Comanda c = comandaDetalhe.get();
        if (c == null) {
            return;
        }
        // Only failures write the warning. A successful print leaves it null.
        impressaoAviso.set(null);
        impressorasService.listar().whenComplete((lista, falhaImp) -> Platform.runLater(() -> {
            if (falhaImp != null) {
                impressaoAviso.set("Impressão não feita: não foi possível consultar as impressoras cadastradas.");
                return;
            }
            Impressora impressora = PosVendaFiscalService.resolverImpressoraCupom(lista, null);
            if (impressora == null) {
                impressaoAviso.set("Impressão não feita: nenhuma impressora de cupom cadastrada.");
                return;
            }
            // Os dados da empresa vem de uma segunda consulta; renderizacao e envio rodam numa
            // thread virtual.
            empresaService.obterSemLogo().whenComplete((empresa, falhaEmp) -> Platform.runLater(() -> {
                // A null company is treated like a failed lookup, since the header needs its data.
                if (falhaEmp != null || empresa == null) {
                    impressaoAviso.set("Impressão não feita: não foi possível consultar os dados da empresa.");
                    return;
                }
                DadosComandaParcial dados = montarDadosComandaParcial(c, impressora, empresa);
                // Rendering and sending run off the FX thread. Any warning goes back through
                // Platform.runLater because impressaoAviso is a JavaFX property.
                Thread.ofVirtual().start(() -> {
                    try {
                        ResultadoEnvioImpressao resultado = FabricaImpressoraGateway.criar(impressora)
                                .enviarBytes(RenderizadorComandaParcial.renderizar(dados));
                        if (!resultado.sucesso()) {
                            Platform.runLater(() -> impressaoAviso.set("Impressão não feita: " + resultado.motivoErro()));
                        }
                    } catch (Exception excecao) {
                        Platform.runLater(() -> impressaoAviso.set("Impressão não feita: " + excecao.getMessage()));
                    }
                });
            }));
        }));
    }

    private static DadosComandaParcial montarDadosComandaParcial(Comanda c, Impressora impressora, Empresa empresa) {
        java.util.List<ItemCupom> itens = new ArrayList<>();
        for (PedidoItem item : c.itens) {
            // Cancelled items are left off the partial print. The subtotal, discount and total are
            // still taken from the comanda as they are.
            if (item.canceladoEm != null) {
                continue;
            }
            itens.add(new ItemCupom(item.descricaoProduto, item.quantidade, item.valorUnitario, item.valorEfetivo, null));
        }
        // This gives "logradouro, numero - municipio/uf", or an empty line when the company has no
        // address.
        String enderecoLinha = empresa.endereco != null
                ? empresa.endereco.logradouro + ", " + empresa.endereco.numero + " - "
                        + empresa.endereco.municipio + "/" + empresa.endereco.uf
                : "";
        DadosEmpresaCupom dadosEmpresa = new DadosEmpresaCupom(
                empresa.razaoSocial, FormatacaoCupom.formatarCnpj(empresa.cnpj),
                enderecoLinha, empresa.nomeFantasia, empresa.inscricaoEstadual);
        return new DadosComandaParcial(dadosEmpresa, c.identificador(), itens, c.subtotal,
                c.valorDesconto, c.total, OffsetDateTime.now(), impressora.larguraColunas,
                TaxaServicoCupom.de(c));
    }

    // ── Filtros / ordenacao / paginacao ───────────────────────────────────

    private void recomputarFiltrados() {
        TipoFiltro tipo = tipoFiltro.get();
        // The term is trimmed and lowercased; a null search behaves like an empty one. Numbers
        // match by substring, so "1" matches comandas 1, 10 and 21.
        String termo = busca.get() == null ? "" : busca.get().trim().toLowerCase();
        boolean paradas = soParadas.get();

        List<ComandaOperacaoLinha> filtradas = todasAsLinhas.stream()
                .filter(l -> switch (tipo) {
                    case TODAS -> true;
                    case SALAO -> l.mesa != null;
                    case BALCAO -> l.balcao();
                })
                .filter(l -> !paradas || l.estaParada)
                .filter(l -> termo.isEmpty() || bateBusca(l, termo))
                .sorted(comparador(ordenacao.get()))
                .toList();

        linhasFiltradas.setAll(filtradas);

        // Page count is never below 1. For example, 17 rows give ceil(17 / 8) = 3 pages, and 0
        // rows give 1 page.
        int totalPag = Math.max(1, (int) Math.ceil(filtradas.size() / (double) LINHAS_POR_PAGINA));
        totalPaginas.set(totalPag);
        // When the list shrinks below the current page, the page is clamped to the last one and
        // its listener rebuilds the page. Otherwise the page is rebuilt directly, so it is always
        // rebuilt exactly once here.
        if (paginaAtual.get() >= totalPag) {
            // Mudar a pagina dispara o listener de paginaAtual, que recomputa a pagina.
            paginaAtual.set(Math.max(0, totalPag - 1));
        } else {
            recomputarPagina();
        }
    }

    private void recomputarPagina() {
        int inicio = paginaAtual.get() * LINHAS_POR_PAGINA;
        int fim = Math.min(inicio + LINHAS_POR_PAGINA, linhasFiltradas.size());
        // The inicio < fim guard covers an empty filtered list, where page 0 has no rows.
        linhasPagina.setAll(inicio < fim ? linhasFiltradas.subList(inicio, fim) : List.of());
    }

    private static boolean bateBusca(ComandaOperacaoLinha l, String termo) {
        if (l.numero != null && String.valueOf(l.numero).contains(termo)) return true;
        if (l.mesa != null && String.valueOf(l.mesa).contains(termo)) return true;
        return l.identificador != null && l.identificador.toLowerCase().contains(termo);
    }

    /** Ordena por abertura (ascendente ou descendente) ou por valor total decrescente. */
    private static java.util.Comparator<ComandaOperacaoLinha> comparador(Ordenacao ord) {
        return switch (ord) {
            // abertaEm is compared as text. A null opening time sorts first here and last in
            // MAIS_RECENTES.
            case MAIS_ANTIGAS -> Comparator.<ComandaOperacaoLinha, String>comparing(
                    l -> l.abertaEm == null ? "" : l.abertaEm);
            case MAIOR_VALOR -> Comparator.comparing(
                    (ComandaOperacaoLinha l) -> l.valorTotal).reversed();
            case MAIS_RECENTES -> Comparator.<ComandaOperacaoLinha, String>comparing(
                    l -> l.abertaEm == null ? "" : l.abertaEm).reversed();
        };
    }

    public void proximaPagina() {
        // Bounds are checked against totalPaginas, so the last page (totalPaginas - 1) cannot be
        // passed.
        if (paginaAtual.get() < totalPaginas.get() - 1) {
            paginaAtual.set(paginaAtual.get() + 1);
        }
    }

    public void paginaAnterior() {
        if (paginaAtual.get() > 0) {
            paginaAtual.set(paginaAtual.get() - 1);
        }
    }

    /** Limpa busca, tipo e somente-paradas. */
    public void limparFiltros() {
        // The sort order is not reset. Each of the three sets can trigger its own recompute.
        tipoFiltro.set(TipoFiltro.TODAS);
        busca.set("");
        soParadas.set(false);
    }

    /** Liga o filtro "so paradas". */
    public void filtrarSoParadas() {
        soParadas.set(true);
    }

    // ── Mapa ──────────────────────────────────────────────────────────────

    /**
     * Pinta as celulas 1..N do mapa a partir de {@link #todasAsLinhas}, onde N e a quantidade de
     * comandas configurada (0 com a numeracao desligada).
     */
    private void recomputarMapa() {
        int total = quantidadeComandasConfigurada.get();
        UUID selecionada = comandaSelecionadaId.get();

        // Indexa numero -> linha uma vez em vez de varrer a lista inteira a cada celula.
        HashMap<Integer, ComandaOperacaoLinha> porNumero = new HashMap<>();
        for (ComandaOperacaoLinha l : todasAsLinhas) {
            if (l.numero != null) {
                // When two rows share a number, the later one in todasAsLinhas wins the cell.
                porNumero.put(l.numero, l);
            }
        }

        ArrayList<CelulaMapa> celulas = new ArrayList<>(total);
        for (int n = 1; n <= total; n++) {
            ComandaOperacaoLinha linha = porNumero.get(n);
            UUID id = linha == null ? null : linha.id;
            String estado;
            if (linha == null) {
                estado = CelulaMapa.LIVRE;
            } else if (id.equals(selecionada)) {
                estado = CelulaMapa.SELECIONADA;
            } else if (linha.estaParada) {
                estado = CelulaMapa.PARADA;
            } else {
                estado = CelulaMapa.EM_USO;
            }
            celulas.add(new CelulaMapa(n, estado, id));
        }
        // Record equality lets an unchanged map skip setAll. That avoids list change events, and a
        // UI redraw, on every refresh.
        if (!celulas.equals(celulasMapa)) {
            celulasMapa.setAll(celulas);
        }
    }

    // ── Configuracao ──────────────────────────────────────────────────────

    private void marcarConfigAlterada() {
        // Objects.equals is needed because the numeric fields are nullable Integer when the user
        // clears them. An Integer is compared with the boxed original.
        boolean mudou = habilitarNumeradas.get() != habilitarNumeradasOriginal
                || !Objects.equals(campoQuantidadeComandas.get(), quantidadeComandasOriginal)
                || !Objects.equals(campoMinutosLimiteParada.get(), minutosLimiteParadaOriginal);
        configAlterada.set(mudou);
        // Qualquer nova edicao apaga um "Configuracao salva." anterior.
        confirmacaoConfig.set(null);
    }

    /**
     * Grava o {@code modoVenda}, a quantidade de comandas e o limite de parada em minutos da
     * empresa, depois de validar os campos.
     */
    public void salvarConfiguracao() {
        // Non-managers, and saves attempted before any company has loaded, return silently with no
        // error shown.
        if (!podeEditar || empresaId == null) {
            return;
        }
        configErro.set(null);
        confirmacaoConfig.set(null);

        boolean habilitado = habilitarNumeradas.get();
        // With numbering off, the quantity is sent as null, and the stored original quantity is
        // kept for when numbering is turned back on.
        Integer quantidade = habilitado ? campoQuantidadeComandas.get() : null;
        if (habilitado && (quantidade == null || quantidade < 1 || quantidade > QUANTIDADE_COMANDAS_MAXIMA)) {
            configErro.set("Informe a quantidade de comandas da loja (1 a " + QUANTIDADE_COMANDAS_MAXIMA + ").");
            return;
        }
        Integer minutos = campoMinutosLimiteParada.get();
        // The stall limit must be between 1 minute and 1440 minutes (one day).
        if (minutos == null || minutos < 1 || minutos > 1440) {
            configErro.set("Informe um limite de parada entre 1 e 1440 minutos.");
            return;
        }

        salvandoConfig.set(true);
        String modoVenda = habilitado ? "BALCAO_E_COMANDA" : "BALCAO";
        empresaService.atualizarModoVenda(empresaId, modoVenda, quantidade, minutos)
                .whenComplete((e, falha) -> Platform.runLater(() -> {
                    salvandoConfig.set(false);
                    if (falha != null) {
                        configErro.set(Erros.mensagem(falha, "Não foi possível salvar a configuração."));
                        return;
                    }
                    habilitarNumeradasOriginal = habilitado;
                    if (quantidade != null) {
                        quantidadeComandasOriginal = quantidade;
                    }
                    minutosLimiteParadaOriginal = minutos;
                    configAlterada.set(false);
                    comandasNumeradas.set(habilitado);
                    // The map size follows the saved state, not the edit fields.
                    quantidadeComandasConfigurada.set(habilitado ? quantidadeComandasOriginal : 0);
                    recomputarMapa();
                    confirmacaoConfig.set("Configuração salva.");
                }));
    }

    // ── CSV ───────────────────────────────────────────────────────────────

    /** CSV da visao filtrada (nao so da pagina atual). */
    public String gerarCsv() {
        // Semicolon-separated, one line per filtered row across all pages. Counter comandas show
        // "Balcao" in the first column.
        StringBuilder sb = new StringBuilder(
                "Comanda;Mesa;Aberta as;Tempo aberta (min);Itens;Valor;Parada;Identificador\n");
        for (ComandaOperacaoLinha l : linhasFiltradas) {
            sb.append(l.balcao() ? "Balcao" : l.identificador()).append(';')
                    .append(l.mesa == null ? "" : l.mesa).append(';')
                    .append(l.abertaEm == null ? "" : l.abertaEm).append(';')
                    .append(l.tempoAbertaMinutos).append(';')
                    .append(l.quantidadeItens).append(';')
                    .append(l.valorTotal).append(';')
                    .append(l.estaParada ? "sim" : "nao").append(';')
                    .append(l.identificador).append('\n');
        }
        return sb.toString();
    }

    // ── Acessores ─────────────────────────────────────────────────────────

    public boolean isPodeEditar() { return podeEditar; }

    public BooleanProperty resumoCarregandoProperty() { return resumoCarregando; }
    public StringProperty resumoErroProperty() { return resumoErro; }
    public ObjectProperty<ComandaOperacaoResumo> resumoProperty() { return resumo; }

    public BooleanProperty listaCarregandoProperty() { return listaCarregando; }
    public StringProperty listaErroProperty() { return listaErro; }
    public ObservableList<ComandaOperacaoLinha> getLinhasPagina() { return linhasPagina; }
    public ObservableList<ComandaOperacaoLinha> getTodasAsLinhas() { return todasAsLinhas; }
    /** Lista completa, filtrada e ordenada. */
    public ObservableList<ComandaOperacaoLinha> getLinhasFiltradas() { return linhasFiltradas; }
    public IntegerProperty paginaAtualProperty() { return paginaAtual; }
    public IntegerProperty totalPaginasProperty() { return totalPaginas; }

    public ObservableList<CelulaMapa> getCelulasMapa() { return celulasMapa; }

    public ObjectProperty<TipoFiltro> tipoFiltroProperty() { return tipoFiltro; }
    public StringProperty buscaProperty() { return busca; }
    public ObjectProperty<Ordenacao> ordenacaoProperty() { return ordenacao; }
    public BooleanProperty soParadasProperty() { return soParadas; }

    public ObjectProperty<UUID> comandaSelecionadaIdProperty() { return comandaSelecionadaId; }
    public BooleanProperty detalheCarregandoProperty() { return detalheCarregando; }
    public StringProperty detalheErroProperty() { return detalheErro; }
    public ObjectProperty<Comanda> comandaDetalheProperty() { return comandaDetalhe; }
    public StringProperty avisoComandaFechadaProperty() { return avisoComandaFechada; }
    public StringProperty impressaoAvisoProperty() { return impressaoAviso; }

    public BooleanProperty comandasNumeradasProperty() { return comandasNumeradas; }
    public BooleanProperty configCarregandoProperty() { return configCarregando; }
    public StringProperty configErroProperty() { return configErro; }
    public BooleanProperty habilitarNumeradasProperty() { return habilitarNumeradas; }
    public ObjectProperty<Integer> campoQuantidadeComandasProperty() { return campoQuantidadeComandas; }
    public ObjectProperty<Integer> campoMinutosLimiteParadaProperty() { return campoMinutosLimiteParada; }
    public BooleanProperty configAlteradaProperty() { return configAlterada; }
    public BooleanProperty salvandoConfigProperty() { return salvandoConfig; }
    public StringProperty confirmacaoConfigProperty() { return confirmacaoConfig; }
}
