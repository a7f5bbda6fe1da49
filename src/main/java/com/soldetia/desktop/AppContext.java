/*
 * Builds every service once over one shared ApiClient and ties per-tenant offline storage to the
 * login session. A listener on AuthService closes the local store and clears the cash turn when
 * the session ends. When a session with a valid license appears, it opens that tenant's
 * LocalStore, reloads the open turn and warms the company cache. The offline objects and the
 * save/read helpers depend on localStore being open: the helpers return early or yield null
 * without it. The register this computer uses is kept in java.util.prefs per tenant slug, apart
 * from the store.
 */
package com.soldetia.desktop;

import com.soldetia.desktop.model.Empresa;
import com.soldetia.desktop.model.SessaoInfo;
import com.soldetia.desktop.model.TurnoCaixa;
import com.soldetia.desktop.offline.CacheProdutos;
import com.soldetia.desktop.offline.LocalStore;
import com.soldetia.desktop.offline.Outbox;
import com.soldetia.desktop.offline.SincronizadorPdv;
import com.soldetia.desktop.service.ApiClient;
import com.soldetia.desktop.service.ApiException;
import com.soldetia.desktop.service.AuthService;
import com.soldetia.desktop.service.BrasilApiConsultaNcm;
import com.soldetia.desktop.service.CaixasService;
import com.soldetia.desktop.service.CatalogoExternoProdutos;
import com.soldetia.desktop.service.ClientesService;
import com.soldetia.desktop.service.ComandasService;
import com.soldetia.desktop.service.ConsultaNcm;
import com.soldetia.desktop.service.ContasPagarService;
import com.soldetia.desktop.service.EmpresaService;
import com.soldetia.desktop.service.EntradasMercadoriaService;
import com.soldetia.desktop.service.EstacaoProducaoService;
import com.soldetia.desktop.service.EstoqueService;
import com.soldetia.desktop.service.FiscalService;
import com.soldetia.desktop.service.FornecedoresService;
import com.soldetia.desktop.service.ImpressorasService;
import com.soldetia.desktop.service.MesasService;
import com.soldetia.desktop.service.OpenFoodFactsCatalogoExternoProdutos;
import com.soldetia.desktop.service.PerfisFiscaisService;
import com.soldetia.desktop.service.PlanoService;
import com.soldetia.desktop.service.ProdutosService;
import com.soldetia.desktop.service.RelatoriosService;
import com.soldetia.desktop.service.SecoesService;
import com.soldetia.desktop.service.TefService;
import com.soldetia.desktop.service.TurnosCaixaService;
import com.soldetia.desktop.service.UsuariosService;

import java.util.UUID;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/** Ponto único de acesso aos serviços compartilhados e à sessão atual do operador. */
public final class AppContext {

    /**
     * Shared by all services; its mapper also serializes the turn and company entries written to
     * the local store.
     */
    public final ApiClient api;
    public final AuthService auth;
    public final SecoesService secoes;
    public final FornecedoresService fornecedores;
    public final ClientesService clientes;
    public final UsuariosService usuarios;
    public final PerfisFiscaisService perfisFiscais;
    public final ProdutosService produtos;
    public final EstoqueService estoque;
    public final EntradasMercadoriaService entradasMercadoria;
    public final ContasPagarService contasPagar;
    public final CaixasService caixas;
    public final PlanoService plano;
    public final TurnosCaixaService turnosCaixa;
    public final ComandasService comandas;
    public final EmpresaService empresa;
    /** Data em que a licença desta instalação expira. */
    public final StringProperty licencaExpiraEm = new SimpleStringProperty(null);
    public final ImpressorasService impressoras;
    public final MesasService mesas;
    public final EstacaoProducaoService estacaoProducao;
    public final RelatoriosService relatorios;
    public final FiscalService fiscal;
    public final TefService tef;
    public final CatalogoExternoProdutos catalogoExterno;
    public final ConsultaNcm consultaNcm;

    /** Turno de caixa aberto; vale {@code null} sem sessão ou sem turno aberto. */
    public final ObjectProperty<TurnoCaixa> turnoAtual = new SimpleObjectProperty<>(null);

    /**
     * Banco local e, em sessão autenticada válida, motor de offline deste caixa.
     */
    private LocalStore localStore;
    /**
     * These three are null whenever no store is open, and are replaced together on each
     * abrirStoreOffline, so callers must check for null before use.
     */
    public CacheProdutos cacheProdutos;
    public Outbox outbox;
    public SincronizadorPdv sincronizadorPdv;

    /**
     * The URL goes only into ApiClient; the catalogue and NCM lookups are built without it.
     */
    public AppContext(String baseUrl) {
        this.api = new ApiClient(baseUrl);
        this.auth = new AuthService(api);
        this.secoes = new SecoesService(api);
        this.fornecedores = new FornecedoresService(api);
        this.clientes = new ClientesService(api);
        this.usuarios = new UsuariosService(api);
        this.perfisFiscais = new PerfisFiscaisService(api);
        this.produtos = new ProdutosService(api);
        this.estoque = new EstoqueService(api);
        this.entradasMercadoria = new EntradasMercadoriaService(api);
        this.contasPagar = new ContasPagarService(api);
        this.caixas = new CaixasService(api);
        this.plano = new PlanoService(api);
        this.turnosCaixa = new TurnosCaixaService(api);
        this.comandas = new ComandasService(api);
        // Receives a supplier instead of the store itself, so each call sees whatever localStore
        // holds at that moment; the store is opened, replaced and closed long after construction.
        this.empresa = new EmpresaService(api, () -> localStore);
        this.impressoras = new ImpressorasService(api);
        this.mesas = new MesasService(api);
        // The supplier checks for a session at call time, not once here.
        this.estacaoProducao = new EstacaoProducaoService(api, impressoras, () -> auth.getSessaoAtual() != null);
        this.relatorios = new RelatoriosService(api);
        this.fiscal = new FiscalService(api);
        this.tef = new TefService(api);
        this.catalogoExterno = new OpenFoodFactsCatalogoExternoProdutos();
        this.consultaNcm = new BrasilApiConsultaNcm();
        // Runs on every session change; a null session tears down the offline store and clears the
        // turn before returning.
        this.auth.addSessaoAlteradaListener(() -> {
            SessaoInfo sessao = auth.getSessaoAtual();
            if (sessao == null) {
                fecharStoreOffline();
                turnoAtual.set(null);
                return;
            }
            // With an invalid license nothing here opens or closes the store, so whatever store
            // was open before stays as it is.
            if (sessao.licencaValida) {
                iniciarSessaoAutenticada(sessao.tenantSlug);
            }
        });
    }

    /** Abre o banco local do tenant, recarrega o turno e aquece o cache da empresa. */
    public void iniciarSessaoAutenticada(String tenantSlug) {
        // The store is opened first so that the callbacks of the two asynchronous calls below find
        // the new tenant's store to write into.
        abrirStoreOffline(tenantSlug);
        recarregarTurno();
        aquecerCacheEmpresa();
    }

    /** Guarda a empresa no cache local assim que ela é obtida do servidor. */
    private void aquecerCacheEmpresa() {
        // On failure nothing is written, so the cache keeps whatever entry it already had.
        empresa.obter().whenComplete((e, falha) -> {
            if (falha == null) salvarEmpresaCache(e);
        });
    }

    /**
     * Consulta o turno aberto no servidor; em falha de conexão, usa o turno guardado localmente.
     */
    public void recarregarTurno() {
        // The property is set on the JavaFX application thread. A successful null result also
        // reaches salvarTurnoAtual, which deletes the stored turn.
        turnosCaixa.turnoAberto().whenComplete((t, falha) -> Platform.runLater(() -> {
            if (falha == null) {
                turnoAtual.set(t);
                salvarTurnoAtual(t);
                return;
            }
            // After unwrapping, an ApiException means the server answered with an error, so there
            // is no usable turn. Any other cause, such as an I/O error, falls back to the locally
            // stored copy.
            if (!(ApiException.causaReal(falha) instanceof ApiException)) {
                // Conexão ou timeout não podem tratar o caixa como fechado no modo offline.
                turnoAtual.set(lerTurnoAtual());
            } else {
                turnoAtual.set(null);
            }
        }));
    }

    private void abrirStoreOffline(String tenantSlug) {
        // Closing first stops the previous tenant's synchronizer and store before a new tenant's
        // store replaces them.
        fecharStoreOffline();
        try {
            this.localStore = LocalStore.abrir(tenantSlug);
        } catch (Exception e) {
            // On failure every offline field stays null (fecharStoreOffline already cleared them),
            // and the helpers below become no-ops.
            System.err.println("Não foi possível abrir o banco local offline: " + e.getMessage());
            return;
        }
        // The cache and the outbox share the same store and mapper; the synchronizer gets the
        // whole context plus this outbox.
        this.cacheProdutos = new CacheProdutos(localStore, api.mapper());
        this.outbox = new Outbox(localStore, api.mapper());
        this.sincronizadorPdv = new SincronizadorPdv(this, outbox);
    }

    private void fecharStoreOffline() {
        // The synchronizer is stopped before the store it works on is closed.
        if (sincronizadorPdv != null) sincronizadorPdv.encerrar();
        if (localStore != null) localStore.close();
        localStore = null;
        cacheProdutos = null;
        outbox = null;
        sincronizadorPdv = null;
    }

    /** Guarda o turno atual para o aplicativo continuar usando enquanto o servidor não responde. */
    public void salvarTurnoAtual(TurnoCaixa turno) {
        // Without an open store the turn is simply not persisted.
        if (localStore == null) return;
        try {
            // Deleting on null makes lerTurnoAtual return null later instead of a stale turn.
            if (turno == null) localStore.delete(CHAVE_TURNO_ATUAL);
            else localStore.put(CHAVE_TURNO_ATUAL, api.mapper().writeValueAsBytes(turno));
        } catch (Exception ignorado) {
            // A gravação local de turno é auxiliar; falhas são ignoradas.
        }
    }

    public TurnoCaixa lerTurnoAtual() {
        if (localStore == null) return null;
        // Returns null when there is no store, no entry, or bytes that no longer deserialize into
        // TurnoCaixa.
        byte[] bruto = localStore.get(CHAVE_TURNO_ATUAL);
        if (bruto == null) return null;
        try {
            return api.mapper().readValue(bruto, TurnoCaixa.class);
        } catch (Exception e) {
            return null;
        }
    }

    public void salvarEmpresaCache(Empresa empresa) {
        // A null company never overwrites an existing cache entry.
        if (localStore == null || empresa == null) return;
        try {
            localStore.put(CHAVE_EMPRESA_CACHE, api.mapper().writeValueAsBytes(empresa));
        } catch (Exception ignorado) {
            // Cache auxiliar; falhas na gravação são ignoradas.
        }
    }

    /**
     * Same fallback as lerTurnoAtual: null for no store, no entry or unreadable bytes.
     */
    public Empresa lerEmpresaCache() {
        if (localStore == null) return null;
        byte[] bruto = localStore.get(CHAVE_EMPRESA_CACHE);
        if (bruto == null) return null;
        try {
            return api.mapper().readValue(bruto, Empresa.class);
        } catch (Exception e) {
            return null;
        }
    }

    /* ---- Preferência local deste caixa ---- */

    private static final Preferences PREFS = Preferences.userNodeForPackage(AppContext.class);
    /**
     * These are keys inside LocalStore, which is opened per tenant, so they need no tenant prefix.
     */
    private static final String CHAVE_TURNO_ATUAL = "turno/atual";
    private static final String CHAVE_EMPRESA_CACHE = "empresa/cache";
    /**
     * The tenant slug is appended to this prefix; tenant "loja" gives the preference key
     * "este_caixa_loja".
     */
    private static final String PREF_ESTE_CAIXA = "este_caixa_";

    /**
     * Guarda nas preferências locais qual cadastro de caixa este computador usa, por tenant.
     * Com {@code null}, remove a preferência. Sem sessão, não faz nada.
     */
    public void salvarEsteCaixa(java.util.UUID caixaId) {
        SessaoInfo sessao = auth.getSessaoAtual();
        if (sessao == null) return;
        if (caixaId == null) PREFS.remove(PREF_ESTE_CAIXA + sessao.tenantSlug);
        else PREFS.put(PREF_ESTE_CAIXA + sessao.tenantSlug, caixaId.toString());
    }

    /**
     * Devolve o cadastro de caixa deste computador para o tenant logado, ou {@code null} quando não
     * há sessão, preferência gravada ou o valor gravado não é um UUID válido.
     */
    public java.util.UUID lerEsteCaixa() {
        SessaoInfo sessao = auth.getSessaoAtual();
        if (sessao == null) return null;
        // The lookup uses the same prefix-plus-slug key that salvarEsteCaixa writes, so another
        // tenant's value is never read.
        String valor = PREFS.get(PREF_ESTE_CAIXA + sessao.tenantSlug, null);
        if (valor == null) return null;
        try {
            return java.util.UUID.fromString(valor);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
