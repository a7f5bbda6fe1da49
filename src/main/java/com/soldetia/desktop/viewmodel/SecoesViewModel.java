/*
 * Holds the list and form state of the seção administration screen and runs its commands through
 * SecoesService. Every service call completes asynchronously, and its result is applied inside
 * Platform.runLater, so all property and list changes happen on the JavaFX thread. Loading fills
 * lista, and visiveis filters it by the ativa flag unless mostrarInativos is on. The form switches
 * between create and edit mode through emEdicaoId. A successful salvar, inativar, remover or
 * reativar ends by reloading the whole list, and salvar first resets the form to create mode.
 */
package com.soldetia.desktop.viewmodel;

import com.soldetia.desktop.model.Secao;
import com.soldetia.desktop.model.SecaoAtualizarInput;
import com.soldetia.desktop.model.SecaoInput;
import com.soldetia.desktop.model.SessaoInfo;
import com.soldetia.desktop.service.ApiException;
import com.soldetia.desktop.service.AuthService;
import com.soldetia.desktop.service.SecoesService;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;

/** State and commands for the Seções admin CRUD screen. */
public final class SecoesViewModel {

    // ── Services ─────────────────────────────────────────────────────────────

    private final SecoesService secoes;

    /** Gates the screen's editing controls (create/edit/inactivate). */
    private final boolean podeEditar;

    // ── List state ────────────────────────────────────────────────────────────

    private final ObservableList<Secao> lista = FXCollections.observableArrayList();

    /** When false (default) only active seções are shown. */
    private final BooleanProperty mostrarInativos = new SimpleBooleanProperty(false);

    /** Visible subset of {@link #lista}, recomputed by the mostrarInativos filter. */
    private final FilteredList<Secao> visiveis = new FilteredList<>(lista, s -> s.ativa);

    /** One-time notice from the most recent delete attempt ("removida" / "tem histórico").
     *  Cleared at the start of each removal. */
    private final StringProperty avisoLista = new SimpleStringProperty(null);

    /**
     * Starts true because the constructor begins a load at once. A null erro means no error
     * message is shown.
     */
    private final BooleanProperty carregando = new SimpleBooleanProperty(true);
    private final StringProperty  erro       = new SimpleStringProperty(null);

    // ── Form state ────────────────────────────────────────────────────────────

    /** Non-null → edit mode (its id); null → create mode. */
    private final ObjectProperty<UUID> emEdicaoId = new SimpleObjectProperty<>(null);

    /**
     * Form fields bound two-way by the view. codigo is sent only when creating, because the update
     * input carries just descricao and isentoDesconto.
     */
    private final StringProperty  codigo        = new SimpleStringProperty("");
    private final StringProperty  descricao     = new SimpleStringProperty("");
    private final BooleanProperty isentoDesconto = new SimpleBooleanProperty(false);
    /**
     * True from the moment salvar issues its call until that call completes. It also drives the
     * save button text.
     */
    private final BooleanProperty salvando      = new SimpleBooleanProperty(false);

    // ── Derived bindings ────────────────────────────────────────────────────

    private final BooleanBinding estaEditando =
            emEdicaoId.isNotNull();

    /**
     * Follows estaEditando, so setting or clearing emEdicaoId changes the title without any extra
     * call.
     */
    private final StringBinding tituloForm =
            Bindings.createStringBinding(
                    () -> estaEditando.get() ? "Editar seção" : "Nova seção",
                    estaEditando);

    /**
     * While a save is running the text is "Salvando…" in either mode. Otherwise it is "Salvar" in
     * edit mode and "Cadastrar seção" in create mode.
     */
    private final StringBinding textoBotaoSalvar =
            Bindings.createStringBinding(
                    () -> salvando.get() ? "Salvando…"
                            : estaEditando.get() ? "Salvar" : "Cadastrar seção",
                    salvando, estaEditando);

    // ── Constructor ────────────────────────────────────────────────────────────

    public SecoesViewModel(SecoesService secoes, AuthService auth) {
        this.secoes   = secoes;
        // The permission is computed once, here. A missing session yields false, which leaves the
        // screen read-only, and it is not re-evaluated later.
        SessaoInfo sessao = auth.getSessaoAtual();
        this.podeEditar = sessao != null && sessao.ehGerenteOuAdmin();
        // Replaces the filter whenever the toggle changes. With agora true every row passes; with
        // false only rows whose ativa is set pass. The initial predicate on visiveis already
        // matches the false default.
        mostrarInativos.addListener((o, antes, agora) ->
                visiveis.setPredicate(s -> agora || s.ativa));
        // Fetching starts as soon as the view model exists, so the view sees carregando true until
        // the first result arrives.
        carregar();
    }

    // ── Getters for bindings ─────────────────────────────────────────────────

    public ObservableList<Secao> getLista()          { return lista; }
    /**
     * The view should show this filtered list rather than lista, or inactive rows appear
     * regardless of the toggle.
     */
    public FilteredList<Secao>   getVisiveis()       { return visiveis; }
    public BooleanProperty       mostrarInativosProperty() { return mostrarInativos; }
    public StringProperty        avisoListaProperty() { return avisoLista; }
    /** True when the screen's editing controls should be enabled (not fully read-only). */
    public boolean               isPodeEditar()      { return podeEditar; }
    public BooleanProperty       carregandoProperty() { return carregando; }
    public StringProperty        erroProperty()       { return erro; }

    public StringProperty  codigoProperty()         { return codigo; }
    public StringProperty  descricaoProperty()      { return descricao; }
    public BooleanProperty isentoDescontoProperty() { return isentoDesconto; }
    public BooleanProperty salvandoProperty()        { return salvando; }

    public BooleanBinding  estaEditandoBinding()    { return estaEditando; }
    public StringBinding   tituloFormBinding()      { return tituloForm; }
    public StringBinding   textoBotaoSalvarBinding() { return textoBotaoSalvar; }

    // ── Commands ────────────────────────────────────────────────────────────────

    private void carregar() {
        // Set again here because every successful command reloads through this method, not just
        // the first load.
        carregando.set(true);
        // The completion may run off the JavaFX thread, so the property and list updates are
        // posted to it with runLater.
        secoes.listar().whenComplete((dados, falha) -> Platform.runLater(() -> {
            carregando.set(false);
            // On failure the previous contents of lista are kept, and only the error text changes.
            if (falha != null) {
                erro.set(Erros.mensagem(falha, "Não foi possível carregar as seções."));
                return;
            }
            // setAll replaces every row. visiveis follows automatically, and erro is cleared only
            // after a successful load.
            lista.setAll(dados);
            erro.set(null);
        }));
    }

    /** Begins editing {@code secao}: pre-fill the form from the selected row. */
    public void iniciarEdicao(Secao secao) {
        // Setting the id first switches estaEditando, the title and the button text to edit mode
        // before the fields are filled.
        emEdicaoId.set(secao.id);
        codigo.set(secao.codigo);              // immutable; shown read-only
        descricao.set(secao.descricao);
        isentoDesconto.set(secao.isentoDesconto);
        erro.set(null);
    }

    /** Returns the form to create mode. */
    public void cancelarEdicao() {
        emEdicaoId.set(null);
        codigo.set("");
        descricao.set("");
        isentoDesconto.set(false);
        erro.set(null);
    }

    /** Creates a new seção, or updates the existing one when in edit mode. */
    public void salvar() {
        // The busy flag and the cleared error are set before the call starts, so the button shows
        // "Salvando…" at once.
        salvando.set(true);
        erro.set(null);

        // The mode is read once, when the call starts. Edit mode sends the id plus descricao and
        // isentoDesconto, while create mode sends codigo, descricao and isentoDesconto.
        CompletableFuture<Secao> chamada = estaEditando.get()
                ? secoes.atualizar(emEdicaoId.get(),
                        new SecaoAtualizarInput(descricao.get(), isentoDesconto.get()))
                : secoes.criar(
                        new SecaoInput(codigo.get(), descricao.get(), isentoDesconto.get()));

        // On failure the form keeps its contents and its mode, so the user can correct the data
        // and retry.
        chamada.whenComplete((resultado, falha) -> Platform.runLater(() -> {
            salvando.set(false);
            if (falha != null) {
                erro.set(Erros.mensagem(falha, "Não foi possível salvar a seção."));
                return;
            }
            // After save → return to create mode and reload the list.
            cancelarEdicao();
            // Runs only after cancelarEdicao has emptied the form, so the reloaded list appears
            // with the form back in create mode.
            carregar();
        }));
    }

    /** Inativa {@code secao}. */
    public void inativar(Secao secao) {
        // There is no busy flag here and erro is not cleared first. A success only triggers a
        // reload.
        secoes.inativar(secao.id).whenComplete((resultado, falha) -> Platform.runLater(() -> {
            if (falha != null) {
                erro.set(Erros.mensagem(falha, "Não foi possível inativar a seção."));
                return;
            }
            carregar();
        }));
    }

    /** Deletes {@code secao}. If it has history the backend refuses the delete
     *  (409); we then fall back to inativar and say so. */
    public void remover(Secao secao) {
        // Both messages are cleared before the call, so a notice from an earlier removal does not
        // linger during this one.
        avisoLista.set(null);
        erro.set(null);
        secoes.excluir(secao.id).whenComplete((resultado, falha) -> Platform.runLater(() -> {
            // A direct delete succeeded, so a confirmation naming the descricao is shown and the
            // list is reloaded.
            if (falha == null) {
                avisoLista.set("“" + secao.descricao + "” foi removida.");
                carregar();
                return;
            }
            // The status check uses the result of ApiException.causaReal, not the raw failure
            // passed to whenComplete.
            Throwable causa = ApiException.causaReal(falha);
            // Only an ApiException with status 409 leads to the inativar fallback. Any other
            // status, or a failure of another type, falls through to the generic error below.
            if (causa instanceof ApiException api && api.statusCode == 409) {
                secoes.inativar(secao.id).whenComplete((r2, falha2) ->
                        Platform.runLater(() -> {
                            if (falha2 != null) {
                                erro.set(Erros.mensagem(falha2, "Não foi possível remover a seção."));
                                return;
                            }
                            // The notice explains that the seção was inactivated and how to show
                            // it again through the inactive toggle.
                            avisoLista.set("“" + secao.descricao + "” tem histórico, então "
                                    + "foi inativada (não dá para apagar o histórico). "
                                    + "Para reativar, marque “Mostrar inativas”.");
                            carregar();
                        }));
                return;
            }
            erro.set(Erros.mensagem(falha, "Não foi possível remover a seção."));
        }));
    }

    /** Reativa {@code secao}. */
    public void reativar(Secao secao) {
        // Same pattern as inativar: an error message on failure, a reload on success.
        secoes.reativar(secao.id).whenComplete((resultado, falha) -> Platform.runLater(() -> {
            if (falha != null) {
                erro.set(Erros.mensagem(falha, "Não foi possível reativar a seção."));
                return;
            }
            carregar();
        }));
    }
}
