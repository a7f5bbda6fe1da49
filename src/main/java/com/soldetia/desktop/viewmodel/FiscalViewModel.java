/*
 * Backs the fiscal-notes screen by keeping JavaFX properties that the view binds to, and by
 * turning each user action into an asynchronous call to FiscalService or ComandasService. Every
 * callback goes back through Platform.runLater, so results reach the properties, the list and the
 * caches on the JavaFX Application Thread. Searches fill the notas list. Emit, consult, reprocess
 * and cancel each write their result into the shared "selected note" properties through
 * mostrarNota. Emit, reprocess and cancel then trigger buscar again. Only emit and the list
 * selection change notaIdTexto.
 */
package com.soldetia.desktop.viewmodel;

import com.soldetia.desktop.AppContext;
import com.soldetia.desktop.model.Comanda;
import com.soldetia.desktop.model.NotaFiscal;
import com.soldetia.desktop.model.SessaoInfo;
import com.soldetia.desktop.service.ComandasService;
import com.soldetia.desktop.service.FiscalService;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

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
 * ViewModel da tela Notas Fiscais: busca da lista, emissao pela comanda e
 * consulta / reprocessamento / cancelamento pelo id da nota.
 */
public final class FiscalViewModel {

    /** Status conhecidos da nota fiscal. */
    public static final List<String> STATUS =
            List.of("PENDENTE", "AUTORIZADA", "ERRO", "CANCELADA", "CONTINGENCIA");

    /**
     * Maps each known status to a colour tone for the view. Any status not listed here falls back
     * to "neutral" in tomStatus.
     */
    private static final Map<String, String> TOM_STATUS_NOTA = Map.of(
            "AUTORIZADA", "success",
            "PENDENTE", "warning",
            "ERRO", "danger",
            "CANCELADA", "neutral",
            "CONTINGENCIA", "warning");

    private final FiscalService fiscal;
    private final ComandasService comandas;
    /**
     * Read from the session once, in the constructor. A role change later in the same session does
     * not update it, and a missing session means false.
     */
    private final boolean podeCancelar;

    // Cache comanda_id -> Comanda (id -> identificador para a coluna).
    private final Map<UUID, Comanda> comandasCache = new HashMap<>();
    /**
     * Holds the ids whose fetch is still in flight, so that repeated calls for the same comanda
     * start only one request. Neither this set nor the cache is synchronized: they are changed
     * inside runLater callbacks, so numeroComanda must also run on the FX thread.
     */
    private final Set<UUID> comandasEmBusca = new HashSet<>();

    // --- Busca da lista ---
    private final ObjectProperty<String> statusFiltro = new SimpleObjectProperty<>(null);
    private final StringProperty textoFiltro = new SimpleStringProperty("");
    private final BooleanProperty filtrarPorPeriodo = new SimpleBooleanProperty(false);
    private final ObjectProperty<LocalDate> dataInicio = new SimpleObjectProperty<>(LocalDate.now());
    private final ObjectProperty<LocalDate> dataFim = new SimpleObjectProperty<>(LocalDate.now());
    private final ObservableList<NotaFiscal> notas = FXCollections.observableArrayList();
    private final BooleanProperty carregando = new SimpleBooleanProperty(false);
    private final StringProperty erro = new SimpleStringProperty(null);
    /**
     * The same default text is restored by buscar whenever a search returns an empty list.
     */
    private final StringProperty subtitulo = new SimpleStringProperty(
            "Todas as notas — use os filtros acima pra encontrar sem abrir o banco.");

    // --- Painel emitir por comanda ---
    private final BooleanProperty emitindo = new SimpleBooleanProperty(false);

    // --- Acoes por nota_id + nota selecionada ---
    private final StringProperty notaIdTexto = new SimpleStringProperty("");
    /**
     * These four properties describe the note shown in the action panel. They are written only
     * through mostrarNota, so status, tone, key and reason always change together.
     */
    private final StringProperty statusSelecionado = new SimpleStringProperty(null);
    private final StringProperty tomSelecionado = new SimpleStringProperty("neutral");
    private final StringProperty chaveSelecionada = new SimpleStringProperty("—");
    private final StringProperty motivoSelecionado = new SimpleStringProperty("—");

    /**
     * Shared busy flag for consultar, reprocessarPorId and cancelarPorId. Emitting uses the
     * separate emitindo flag.
     */
    private final BooleanProperty processandoAcao = new SimpleBooleanProperty(false);
    private final StringProperty erroAcao = new SimpleStringProperty(null);

    /**
     * The first search starts right away, with no status, empty text and no period, so the list
     * loads as soon as the screen is built.
     */
    public FiscalViewModel(AppContext ctx) {
        this.fiscal = ctx.fiscal;
        this.comandas = ctx.comandas;
        SessaoInfo sessao = ctx.auth.getSessaoAtual();
        this.podeCancelar = sessao != null && sessao.ehGerenteOuAdmin();
        this.buscar();
    }

    // --- Bindables: busca ---
    public ObjectProperty<String> statusFiltroProperty() {
        return statusFiltro;
    }

    public StringProperty textoFiltroProperty() {
        return textoFiltro;
    }

    public BooleanProperty filtrarPorPeriodoProperty() {
        return filtrarPorPeriodo;
    }

    public ObjectProperty<LocalDate> dataInicioProperty() {
        return dataInicio;
    }

    public ObjectProperty<LocalDate> dataFimProperty() {
        return dataFim;
    }

    public ObservableList<NotaFiscal> getNotas() {
        return notas;
    }

    public BooleanProperty carregandoProperty() {
        return carregando;
    }

    public StringProperty erroProperty() {
        return erro;
    }

    public StringProperty subtituloProperty() {
        return subtitulo;
    }

    public boolean isPodeCancelar() {
        return podeCancelar;
    }

    // --- Bindables: painel comanda + acoes ---
    public BooleanProperty emitindoProperty() {
        return emitindo;
    }

    public StringProperty notaIdTextoProperty() {
        return notaIdTexto;
    }

    public StringProperty statusSelecionadoProperty() {
        return statusSelecionado;
    }

    public StringProperty tomSelecionadoProperty() {
        return tomSelecionado;
    }

    public StringProperty chaveSelecionadaProperty() {
        return chaveSelecionada;
    }

    public StringProperty motivoSelecionadoProperty() {
        return motivoSelecionado;
    }

    public BooleanProperty processandoAcaoProperty() {
        return processandoAcao;
    }

    public StringProperty erroAcaoProperty() {
        return erroAcao;
    }

    /** Rotulo legivel do status. */
    public static String rotuloStatus(String status) {
        // A null status shows a dash, and unknown values are returned as they are, so a new
        // backend status still shows up as raw text.
        if (status == null) {
            return "—";
        }
        return switch (status) {
            case "PENDENTE" -> "Pendente";
            case "AUTORIZADA" -> "Autorizada";
            case "ERRO" -> "Erro";
            case "CANCELADA" -> "Cancelada";
            case "CONTINGENCIA" -> "Em contingência";
            default -> status;
        };
    }

    /** Tom de cor do status da nota. */
    public static String tomStatus(String status) {
        // Unknown statuses get "neutral"; for example "AUTORIZADA" gives "success" and "XYZ" gives
        // "neutral".
        return TOM_STATUS_NOTA.getOrDefault(status, "neutral");
    }

    // ----- busca da lista -----

    public void buscar() {
        // Clears any earlier error and sets the loading flag before the asynchronous call, so the
        // view reflects a fresh request.
        erro.set(null);
        carregando.set(true);
        LocalDateTime inicio = null;
        LocalDateTime fim = null;
        // The period is applied only when the checkbox is on and both dates are set. If either
        // date is null the search runs with no date limits at all.
        if (filtrarPorPeriodo.get() && dataInicio.get() != null && dataFim.get() != null) {
            inicio = dataInicio.get().atStartOfDay();
            fim = dataFim.get().atTime(LocalTime.of(23, 59, 59));
        }
        // Nulls passed for inicio and fim mean no period. The start date begins at midnight and
        // the end date runs to 23:59:59, so picking the same day for both covers that whole day.
        fiscal.buscar(statusFiltro.get(), textoFiltro.get(), inicio, fim)
                .whenComplete((lista, falha) -> Platform.runLater(() -> {
                    carregando.set(false);
                    if (falha != null) {
                        erro.set(Erros.mensagem(falha, "Não foi possível buscar as notas fiscais."));
                        return;
                    }
                    notas.setAll(lista);
                    // A non-empty result replaces the default text with a count, for example three
                    // notes give "3 nota(s) encontrada(s)".
                    subtitulo.set(lista.isEmpty()
                            ? "Todas as notas — use os filtros acima pra encontrar sem abrir o banco."
                            : lista.size() + " nota(s) encontrada(s)");
                }));
    }

    /**
     * Puts every filter back to its initial value (no status, empty text, period off, both dates
     * today) and searches again.
     */
    public void limparFiltros() {
        statusFiltro.set(null);
        textoFiltro.set("");
        filtrarPorPeriodo.set(false);
        dataInicio.set(LocalDate.now());
        dataFim.set(LocalDate.now());
        buscar();
    }

    /** Resolve o identificador da comanda pra coluna, com cache e fetch único. */
    public String numeroComanda(UUID comandaId, Runnable aoResolver) {
        // A cache hit returns the identifier at once, without a request.
        Comanda emCache = comandasCache.get(comandaId);
        if (emCache != null) {
            return emCache.identificador();
        }
        // add returns false when a fetch for this id is already running. In that case no new
        // request starts, and this caller's aoResolver is never run; only the first caller is
        // notified.
        if (comandasEmBusca.add(comandaId)) {
            comandas.obterPorId(comandaId).whenComplete((comanda, falha) -> Platform.runLater(() -> {
                // The id leaves the in-flight set on success and on failure alike. After a failure
                // nothing is cached, so the next call tries again.
                comandasEmBusca.remove(comandaId);
                if (falha == null) {
                    comandasCache.put(comandaId, comanda);
                    if (aoResolver != null) {
                        aoResolver.run();
                    }
                }
            }));
        }
        // The dash is shown while the fetch runs. aoResolver lets the caller redraw, and the next
        // call then finds the value in the cache.
        return "—";
    }

    // ----- emitir / consultar / reprocessar por comanda ou nota -----

    public void emitir(UUID comandaId, String cpf, Runnable aoConcluir) {
        // A blank or whitespace-only CPF is sent as null rather than as an empty string.
        erroAcao.set(null);
        emitindo.set(true);
        fiscal.emitir(comandaId, (cpf == null || cpf.isBlank()) ? null : cpf, null)
                .whenComplete((saida, falha) -> Platform.runLater(() -> {
                    emitindo.set(false);
                    if (falha != null) {
                        erroAcao.set(Erros.mensagem(falha, "Não foi possível emitir a nota fiscal."));
                        return;
                    }
                    // Puts the new note's id in the id field, so the consult, reprocess and cancel
                    // actions can act on it next.
                    notaIdTexto.set(saida.notaFiscalId.toString());
                    mostrarNota(saida.status, saida.chaveAcesso, saida.motivoErro);
                    // buscar is asynchronous, so aoConcluir runs once the refresh has started, not
                    // after the list has reloaded.
                    buscar();
                    if (aoConcluir != null) {
                        aoConcluir.run();
                    }
                }));
    }

    /**
     * Only updates the selected-note panel. The list is not reloaded, so its row may still show
     * the old status until the next search.
     */
    public void consultar(UUID notaId, Runnable aoConcluir) {
        erroAcao.set(null);
        processandoAcao.set(true);
        fiscal.consultar(notaId)
                .whenComplete((nota, falha) -> Platform.runLater(() -> {
                    processandoAcao.set(false);
                    if (falha != null) {
                        erroAcao.set(Erros.mensagem(falha, "Não foi possível consultar a nota."));
                        return;
                    }
                    mostrarNota(nota.status, nota.chaveAcesso, nota.motivoErro);
                    if (aoConcluir != null) {
                        aoConcluir.run();
                    }
                }));
    }

    /**
     * On success, shows the new status and reason, then refreshes the list, because the note's
     * status in the table may have changed.
     */
    public void reprocessarPorId(UUID notaId, Runnable aoConcluir) {
        erroAcao.set(null);
        processandoAcao.set(true);
        fiscal.reprocessar(notaId, null)
                .whenComplete((saida, falha) -> Platform.runLater(() -> {
                    processandoAcao.set(false);
                    if (falha != null) {
                        erroAcao.set(Erros.mensagem(falha, "Não foi possível reprocessar a nota."));
                        return;
                    }
                    mostrarNota(saida.status, saida.chaveAcesso, saida.motivoErro);
                    buscar();
                    if (aoConcluir != null) {
                        aoConcluir.run();
                    }
                }));
    }

    /** Cancelar por id de nota. So gerente/admin. */
    public void cancelarPorId(UUID notaId, Runnable aoConcluir) {
        erroAcao.set(null);
        // The permission check happens here, before any request, using the role captured at
        // construction. Clearing erroAcao first keeps an old message from lingering next to this
        // one.
        if (!podeCancelar) {
            erroAcao.set("Cancelar nota fiscal exige papel GERENTE ou ADMIN.");
            return;
        }
        processandoAcao.set(true);
        fiscal.cancelar(notaId)
                .whenComplete((saida, falha) -> Platform.runLater(() -> {
                    processandoAcao.set(false);
                    if (falha != null) {
                        erroAcao.set(Erros.mensagem(falha, "Não foi possível cancelar a nota."));
                        return;
                    }
                    // The cancel result supplies only a status, so the key and reason fields go
                    // back to the dash.
                    mostrarNota(saida.status, null, null);
                    buscar();
                    if (aoConcluir != null) {
                        aoConcluir.run();
                    }
                }));
    }

    /** Seleciona uma nota da lista pra preencher o painel de acoes. */
    public void selecionarNota(NotaFiscal nota) {
        erroAcao.set(null);
        // Fills the action panel straight from the row's data with no request. The note must not
        // be null.
        notaIdTexto.set(nota.notaFiscalId.toString());
        mostrarNota(nota.status, nota.chaveAcesso, nota.motivoErro);
    }

    /**
     * A null or blank key or reason is shown as a dash, so the labels are never empty.
     */
    private void mostrarNota(String status, String chave, String motivo) {
        statusSelecionado.set(status);
        tomSelecionado.set(tomStatus(status));
        chaveSelecionada.set(chave == null || chave.isBlank() ? "—" : chave);
        motivoSelecionado.set(motivo == null || motivo.isBlank() ? "—" : motivo);
    }
}
