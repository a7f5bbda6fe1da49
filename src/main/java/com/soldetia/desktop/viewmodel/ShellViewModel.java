/*
 * Drives top-level navigation for a logged-in session. Each navegar method first asks
 * podeSairDaPagina whether the current page may be left, then sets paginaAtiva to the page key and
 * currentViewModel to that page's view model. The Caixa, Comandas and Empresa view models are kept
 * in telasEmCache and reused; the other pages get a new instance on each visit. The PDV is handed
 * to abrirPdvListeners instead of becoming the current page. For gerente/admin sessions the three
 * cached screens are built a few seconds after construction, and sair logs out and then notifies
 * solicitouSairListeners.
 */
package com.soldetia.desktop.viewmodel;

import com.soldetia.desktop.AppContext;
import com.soldetia.desktop.diag.Diagnostico;
import com.soldetia.desktop.model.SessaoInfo;
import com.soldetia.desktop.model.TurnoCaixa;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.animation.PauseTransition;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.util.Duration;

/**
 * Root ViewModel. Owns the current page's ViewModel and the highlighted nav
 * item.
 */
public final class ShellViewModel {

    /**
     * Captured once in the constructor. It is never null once construction has succeeded.
     */
    public final SessaoInfo sessao;

    /**
     * Typed as Object, so the view decides what to show from the runtime type of the view model
     * placed here.
     */
    private final ObjectProperty<Object>  currentViewModel = new SimpleObjectProperty<>();
    /**
     * Holds one of the keys that navegar accepts. It is "painel" only until the constructor's
     * first navigation sets the real starting page.
     */
    private final StringProperty          paginaAtiva      = new SimpleStringProperty("painel");

    private final List<Runnable>             solicitouSairListeners = new ArrayList<>();
    /**
     * Receives each new PdvViewModel, because the PDV is shown outside the shell's
     * currentViewModel.
     */
    private final List<Consumer<PdvViewModel>> abrirPdvListeners = new ArrayList<>();

    private final AppContext ctx;

    public ShellViewModel(AppContext ctx) {
        this.ctx  = ctx;
        sessao    = ctx.auth.getSessaoAtual();
        // The license expiry is published before the session check. With no session it becomes
        // null, and the constructor then throws on the next lines.
        ctx.licencaExpiraEm.set(sessao == null ? null : sessao.licencaExpiraEm);
        if (sessao == null) {
            throw new IllegalStateException("ShellViewModel exige sessão ativa.");
        }
        // Gerente/admin starts on Painel; everyone else on Comandas, the shell page they are
        // offered when they leave the PDV (App takes them straight to the PDV).
        if (sessao.ehGerenteOuAdmin()) navegarPainel();
        else                           navegarComandas();
        // Warm up the pooled HTTP connections.
        ctx.api.aquecerConexoes(4);
        // In-app screen cache: build the manager's heavy screens in the background.
        precarregarTelas();
    }

    public ObjectProperty<Object>  currentViewModelProperty() { return currentViewModel; }
    public StringProperty          paginaAtivaProperty()      { return paginaAtiva; }
    /** Sourced from {@link AppContext}. */
    public ObjectProperty<TurnoCaixa> turnoAtualProperty() { return ctx.turnoAtual; }
    /**
     * Read straight from ctx.api, so every page observes the same online state.
     */
    public BooleanProperty         onlineProperty()           { return ctx.api.onlineProperty(); }

    public void addSolicitouSairListener(Runnable fn)                        { solicitouSairListeners.add(fn); }
    public void addAbrirPdvListener(Consumer<PdvViewModel> fn) { abrirPdvListeners.add(fn); }

    // ── In-app screen cache ───────────────────────────────────────────────────

    /** Telas pesadas mantidas vivas para troca instantânea. As demais são
     *  recriadas a cada navegação. */
    private final Map<String, Object> telasEmCache = new HashMap<>();

    /**
     * computeIfAbsent runs the supplier only when the key is absent. Later calls return the same
     * instance and ignore their supplier, so each key must always be used with one view model type
     * for the cast to hold.
     */
    private <T> T emCache(String chave, Supplier<T> criar) {
        return (T) telasEmCache.computeIfAbsent(chave, k -> criar.get());
    }

    /** Para gerente/admin, constrói em segundo plano (ordem fixa, espaçada no tempo)
     *  as telas mantidas em cache. */
    private void precarregarTelas() {
        // Only gerente/admin sessions preload, since only they start on Painel and use these
        // screens from there.
        if (!sessao.ehGerenteOuAdmin()) return;
        ArrayList<Runnable> passos = new ArrayList<>();
        passos.add(() -> preparar(emCache("caixa",    () -> new CaixaViewModel(ctx))));
        passos.add(() -> preparar(emCache("comandas", () -> new ComandasViewModel(ctx, false))));
        passos.add(() -> preparar(emCache("empresa",  () -> new EmpresaViewModel(ctx))));
        // All timers start together with growing delays: step 0 (caixa) at 2000 ms, step 1
        // (comandas) at 2900 ms, step 2 (empresa) at 3800 ms. If the user opens one of these
        // screens first, emCache returns that existing instance and the step only prepares it.
        for (int i = 0; i < passos.size(); i++) {
            PauseTransition atraso = new PauseTransition(
                    Duration.millis(2000 + 900L * i));
            // Copied into a local variable so the onFinished lambda captures this step's Runnable
            // rather than the loop index.
            Runnable passo = passos.get(i);
            atraso.setOnFinished(e -> passo.run());
            atraso.play();
        }
    }

    /**
     * Only view models implementing TelaCacheavel get prepararEmSegundoPlano; any other object
     * passes through untouched.
     */
    private static void preparar(Object vm) {
        if (vm instanceof TelaCacheavel t) t.prepararEmSegundoPlano();
    }

    /** License expiry shared through {@link AppContext}. */
    public StringProperty licencaExpiraEmProperty() { return ctx.licencaExpiraEm; }

    // ── Saída com alterações pendentes ────────────────────────────────────────

    private Supplier<Boolean> confirmadorSaida = () -> true;

    /** Instalado pela view para confirmar uma saída com dados não salvos. */
    public void definirConfirmadorSaida(Supplier<Boolean> confirmador) {
        // A null confirmador restores the default, which always allows leaving without asking.
        this.confirmadorSaida = confirmador != null ? confirmador : () -> true;
    }

    /** Pede confirmação antes de sair de uma página com alterações não salvas;
     *  se confirmada, descarta as alterações. */
    private boolean podeSairDaPagina() {
        // The question is asked only when the current view model implements AlteracoesNaoSalvas
        // and reports pending changes. On confirmation the changes are discarded first, so a
        // cached screen reused later does not keep them.
        if (currentViewModel.get() instanceof AlteracoesNaoSalvas pendente
                && pendente.temAlteracoesNaoSalvas()) {
            boolean sair = confirmadorSaida.get();
            if (sair) pendente.descartarAlteracoes();
            return sair;
        }
        return true;
    }

    // ── Navegação entre telas ─────────────────────────────────────────────────

    public void navegarPainel() {
        // A new PainelViewModel is built on every visit and given callbacks to other pages. The
        // last callback opens Comandas with the Paradas filter on.
        if (!podeSairDaPagina()) return;
        paginaAtiva.set("painel");
        currentViewModel.set(new PainelViewModel(ctx, new PainelViewModel.Navegacao(
                this::navegarRelatorios, this::navegarFiscal, this::navegarEstoque,
                this::navegarContasPagar, this::navegarEmpresa,
                () -> navegarComandas(true))));
    }

    /**
     * Neither paginaAtiva nor currentViewModel changes. A fresh PdvViewModel is built on each call
     * and handed to every registered listener.
     */
    public void navegarPdv() {
        if (!podeSairDaPagina()) return;
        PdvViewModel pdvVm = new PdvViewModel(ctx);
        abrirPdvListeners.forEach(l -> l.accept(pdvVm));
    }

    public void navegarCaixa() {
        if (!podeSairDaPagina()) return;
        paginaAtiva.set("caixa");
        // Reuses the instance created by preload or by an earlier visit, so the screen keeps its
        // state between visits.
        currentViewModel.set(emCache("caixa", () -> new CaixaViewModel(ctx)));
    }

    /**
     * Plain entries such as the menu or navegar("comandas") open Comandas with the Paradas filter
     * off.
     */
    public void navegarComandas() { navegarComandas(false); }

    /** Comandas screen; {@code soParadasInicial} pre-selects the "Paradas" filter
     *  (used from the Painel). Other entries keep it off. */
    public void navegarComandas(boolean soParadasInicial) {
        if (!podeSairDaPagina()) return;
        paginaAtiva.set("comandas");
        // The constructor argument matters only when the instance is first created. After that the
        // supplier is ignored, which is why the next line applies the requested filter on every
        // visit.
        ComandasViewModel vm = emCache("comandas", () -> new ComandasViewModel(ctx, soParadasInicial));
        // For example, a visit from the Painel sets the filter to true, and a later menu visit
        // resets it to false on the same cached instance.
        vm.soParadasProperty().set(soParadasInicial);
        currentViewModel.set(vm);
    }

    public void navegarProdutos() {
        if (!podeSairDaPagina()) return;
        paginaAtiva.set("produtos");
        // A new instance is created on every visit, so nothing on this screen survives leaving it.
        currentViewModel.set(new ProdutosViewModel(ctx.produtos, ctx.perfisFiscais, ctx.secoes, ctx.auth, ctx.catalogoExterno, ctx.consultaNcm));
    }

    public void navegarClientes() {
        if (!podeSairDaPagina()) return;
        paginaAtiva.set("clientes");
        currentViewModel.set(new ClientesViewModel(ctx.clientes, ctx.auth));
    }

    public void navegarEstoque() {
        if (!podeSairDaPagina()) return;
        paginaAtiva.set("estoque");
        currentViewModel.set(new EstoqueViewModel(ctx.estoque));
    }

    public void navegarSecoes() {
        if (!podeSairDaPagina()) return;
        paginaAtiva.set("secoes");
        currentViewModel.set(new SecoesViewModel(ctx.secoes, ctx.auth));
    }

    public void navegarFornecedores() {
        if (!podeSairDaPagina()) return;
        paginaAtiva.set("fornecedores");
        currentViewModel.set(new FornecedoresViewModel(ctx.fornecedores, ctx.auth));
    }

    public void navegarEmpresa() {
        if (!podeSairDaPagina()) return;
        paginaAtiva.set("empresa");
        currentViewModel.set(emCache("empresa", () -> new EmpresaViewModel(ctx)));
    }

    public void navegarEntradaMercadoria() {
        if (!podeSairDaPagina()) return;
        paginaAtiva.set("entrada-mercadoria");
        currentViewModel.set(new EntradaMercadoriaViewModel(
                ctx.entradasMercadoria, ctx.produtos, ctx.fornecedores, ctx.auth,
                ctx.perfisFiscais, ctx.secoes));
    }

    public void navegarContasPagar() {
        if (!podeSairDaPagina()) return;
        paginaAtiva.set("contas-pagar");
        currentViewModel.set(new ContasPagarViewModel(ctx.contasPagar, ctx.fornecedores, ctx.auth));
    }

    public void navegarPerfisFiscais() {
        if (!podeSairDaPagina()) return;
        paginaAtiva.set("perfis-fiscais");
        currentViewModel.set(new PerfisFiscaisViewModel(
                ctx.perfisFiscais, ctx.empresa, ctx.auth));
    }

    public void navegarFiscal() {
        if (!podeSairDaPagina()) return;
        paginaAtiva.set("fiscal");
        currentViewModel.set(new FiscalViewModel(ctx));
    }

    public void navegarMesas() {
        if (!podeSairDaPagina()) return;
        paginaAtiva.set("mesas");
        currentViewModel.set(new MesasViewModel(ctx));
    }

    public void navegarImpressoras() {
        if (!podeSairDaPagina()) return;
        paginaAtiva.set("impressoras");
        currentViewModel.set(new ImpressorasViewModel(ctx));
    }

    public void navegarRelatorios() {
        if (!podeSairDaPagina()) return;
        paginaAtiva.set("relatorios");
        currentViewModel.set(new RelatoriosViewModel(ctx));
    }

    public void navegarUsuarios() {
        if (!podeSairDaPagina()) return;
        paginaAtiva.set("usuarios");
        currentViewModel.set(new UsuariosViewModel(ctx.usuarios, ctx.auth, ctx.plano));
    }

    /** Navigates by string id; unknown ids are ignored. */
    public void navegar(String chave) {
        // Diagnostico.iniciar runs for every key, including ones that match no page. chave must
        // not be null, because a switch on a null String throws NullPointerException.
        Diagnostico.iniciar(chave);
        // Keys must match the strings stored in paginaAtiva. An unmatched key falls through and
        // changes nothing.
        switch (chave) {
            case "painel" -> navegarPainel();
            case "caixa"  -> navegarCaixa();
            case "pdv"    -> navegarPdv();
            case "comandas" -> navegarComandas();
            case "mesas" -> navegarMesas();
            case "produtos" -> navegarProdutos();
            case "clientes" -> navegarClientes();
            case "estoque"  -> navegarEstoque();
            case "secoes"   -> navegarSecoes();
            case "fornecedores" -> navegarFornecedores();
            case "empresa"  -> navegarEmpresa();
            case "entrada-mercadoria" -> navegarEntradaMercadoria();
            case "contas-pagar" -> navegarContasPagar();
            case "perfis-fiscais" -> navegarPerfisFiscais();
            case "fiscal"   -> navegarFiscal();
            case "impressoras" -> navegarImpressoras();
            case "relatorios" -> navegarRelatorios();
            case "usuarios"   -> navegarUsuarios();
        }
    }

    /** Ends the session (logout) and fires {@link #solicitouSairListeners}. */
    public void sair() {
        // Declining the unsaved-changes question cancels the logout entirely.
        if (!podeSairDaPagina()) return;
        ctx.auth.sair();
        // Listeners run only after ctx.auth.sair() has returned.
        solicitouSairListeners.forEach(Runnable::run);
    }
}
