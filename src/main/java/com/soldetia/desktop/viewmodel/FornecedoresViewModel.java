/*
 * Backs the supplier screen: a full list loaded from FornecedoresService, a filtered view of it,
 * and one form used both to create and to edit. The form is in edit mode whenever emEdicaoId is
 * not null, and the title and button-text bindings follow from that. Every service call finishes
 * in a Platform.runLater callback that writes to the properties. Each success reloads the whole
 * list through carregar instead of patching rows.
 */
package com.soldetia.desktop.viewmodel;

import com.soldetia.desktop.model.Fornecedor;
import com.soldetia.desktop.model.FornecedorAtualizarInput;
import com.soldetia.desktop.model.FornecedorInput;
import com.soldetia.desktop.model.SessaoInfo;
import com.soldetia.desktop.service.ApiException;
import com.soldetia.desktop.service.AuthService;
import com.soldetia.desktop.service.FornecedoresService;

import java.util.UUID;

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

/** ViewModel da tela Fornecedores: lista + formulario de cadastro/edicao. */
public final class FornecedoresViewModel {

    private final FornecedoresService fornecedores;
    /**
     * Computed once from the session at construction; a missing session means false. The view
     * reads it through isPodeEditar.
     */
    private final boolean podeEditar;

    private final ObservableList<Fornecedor> lista = FXCollections.observableArrayList();
    private final BooleanProperty mostrarInativos = new SimpleBooleanProperty(false);
    /**
     * Starts by showing only active suppliers. The listener in the constructor swaps the predicate
     * when mostrarInativos changes, and lista.setAll updates this view by itself.
     */
    private final FilteredList<Fornecedor> visiveis = new FilteredList<>(lista, f -> f.ativo);
    private final StringProperty avisoLista = new SimpleStringProperty(null);
    /**
     * Starts true because the constructor calls carregar at once.
     */
    private final BooleanProperty carregando = new SimpleBooleanProperty(true);
    private final StringProperty erro = new SimpleStringProperty(null);

    /**
     * Null means the form creates a new supplier. A non-null id means the next save updates that
     * supplier.
     */
    private final ObjectProperty<UUID> emEdicaoId = new SimpleObjectProperty<>(null);
    private final StringProperty codigo = new SimpleStringProperty("");
    private final StringProperty razaoSocial = new SimpleStringProperty("");
    private final StringProperty nomeFantasia = new SimpleStringProperty("");
    private final StringProperty documento = new SimpleStringProperty("");
    private final StringProperty telefone = new SimpleStringProperty("");
    private final StringProperty email = new SimpleStringProperty("");
    private final BooleanProperty salvando = new SimpleBooleanProperty(false);

    /**
     * The button text puts the saving state first: while saving it shows "Salvando…" in either
     * mode.
     */
    private final BooleanBinding estaEditando = emEdicaoId.isNotNull();
    private final StringBinding tituloForm = Bindings.createStringBinding(
            () -> estaEditando.get() ? "Editando fornecedor" : "Novo fornecedor", estaEditando);
    private final StringBinding textoBotaoSalvar = Bindings.createStringBinding(
            () -> salvando.get() ? "Salvando…"
                    : estaEditando.get() ? "Salvar alterações" : "Cadastrar fornecedor",
            salvando, estaEditando);

    public FornecedoresViewModel(FornecedoresService fornecedores, AuthService auth) {
        this.fornecedores = fornecedores;
        SessaoInfo sessao = auth.getSessaoAtual();
        this.podeEditar = sessao != null && sessao.ehGerenteOuAdmin();
        // The predicate keeps the boolean value at the time of the change, so with the box ticked
        // every supplier passes, and with it unticked only active ones pass.
        mostrarInativos.addListener((obs, antes, agora) ->
                visiveis.setPredicate(f -> agora || f.ativo));
        carregar();
    }

    // ---------- bindables ----------

    public ObservableList<Fornecedor> getLista() {
        return lista;
    }

    public FilteredList<Fornecedor> getVisiveis() {
        return visiveis;
    }

    public BooleanProperty mostrarInativosProperty() {
        return mostrarInativos;
    }

    public StringProperty avisoListaProperty() {
        return avisoLista;
    }

    public boolean isPodeEditar() {
        return podeEditar;
    }

    public BooleanProperty carregandoProperty() {
        return carregando;
    }

    public StringProperty erroProperty() {
        return erro;
    }

    public StringProperty codigoProperty() {
        return codigo;
    }

    public StringProperty razaoSocialProperty() {
        return razaoSocial;
    }

    public StringProperty nomeFantasiaProperty() {
        return nomeFantasia;
    }

    public StringProperty documentoProperty() {
        return documento;
    }

    public StringProperty telefoneProperty() {
        return telefone;
    }

    public StringProperty emailProperty() {
        return email;
    }

    public BooleanProperty salvandoProperty() {
        return salvando;
    }

    public BooleanBinding estaEditandoBinding() {
        return estaEditando;
    }

    public StringBinding tituloFormBinding() {
        return tituloForm;
    }

    public StringBinding textoBotaoSalvarBinding() {
        return textoBotaoSalvar;
    }

    // ---------- listagem ----------

    private void carregar() {
        // A failure keeps the previous list and shows the error. Only a successful load clears
        // erro.
        carregando.set(true);
        fornecedores.listar().whenComplete((dados, falha) -> Platform.runLater(() -> {
            carregando.set(false);
            if (falha != null) {
                erro.set(Erros.mensagem(falha, "Não foi possível carregar os fornecedores."));
                return;
            }
            lista.setAll(dados);
            erro.set(null);
        }));
    }

    // ---------- formulario ----------

    public void iniciarEdicao(Fornecedor f) {
        // Nullable optional fields become empty strings so the text fields never hold null. The
        // numeric code is turned into text, but the update path never sends it back.
        emEdicaoId.set(f.id);
        codigo.set(String.valueOf(f.codigo));
        razaoSocial.set(f.razaoSocial);
        nomeFantasia.set(f.nomeFantasia != null ? f.nomeFantasia : "");
        documento.set(f.documento != null ? f.documento : "");
        telefone.set(f.telefone != null ? f.telefone : "");
        email.set(f.email != null ? f.email : "");
        erro.set(null);
    }

    /**
     * Resets the form to create mode and clears every field and the error. aoSalvar also uses it
     * after each successful save.
     */
    public void cancelarEdicao() {
        emEdicaoId.set(null);
        codigo.set("");
        razaoSocial.set("");
        nomeFantasia.set("");
        documento.set("");
        telefone.set("");
        email.set("");
        erro.set(null);
    }

    /**
     * Trims text and turns blank input into null, for example "  abc " gives "abc" and "   " gives
     * null, so the optional fields are sent as absent rather than blank.
     */
    private static String ouNulo(String s) {
        return s == null || s.isBlank() ? null : s.trim();
    }

    public void salvar() {
        // The required-name check runs before any request, for both creating and editing.
        if (razaoSocial.get() == null || razaoSocial.get().isBlank()) {
            erro.set("Informe a razão social do fornecedor.");
            return;
        }

        if (estaEditando.get()) {
            salvando.set(true);
            erro.set(null);
            // The update input has no code field, so the code cannot be changed by editing. The
            // company name is sent without trimming, while the optional fields go through ouNulo.
            fornecedores.atualizar(emEdicaoId.get(), new FornecedorAtualizarInput(
                    razaoSocial.get(), ouNulo(nomeFantasia.get()), ouNulo(documento.get()),
                    ouNulo(telefone.get()), ouNulo(email.get())))
                    .whenComplete(this::aoSalvar);
            return;
        }

        int codigoNumerico;
        try {
            // Surrounding spaces are allowed (" 42 " gives 42). Non-numeric text, a null value, or
            // a number beyond int range such as "99999999999" all end in the same error message.
            codigoNumerico = Integer.parseInt(codigo.get().trim());
        } catch (NumberFormatException | NullPointerException ex) {
            erro.set("O código do fornecedor precisa ser um número.");
            return;
        }
        salvando.set(true);
        erro.set(null);
        fornecedores.criar(new FornecedorInput(codigoNumerico, razaoSocial.get(),
                ouNulo(nomeFantasia.get()), ouNulo(documento.get()),
                ouNulo(telefone.get()), ouNulo(email.get())))
                .whenComplete(this::aoSalvar);
    }

    /**
     * Shared completion for create and update; the returned supplier is not used. On failure the
     * form keeps its contents so the user can correct them and save again.
     */
    private void aoSalvar(Fornecedor resultado, Throwable falha) {
        Platform.runLater(() -> {
            salvando.set(false);
            if (falha != null) {
                erro.set(Erros.mensagem(falha, "Não foi possível salvar o fornecedor."));
                return;
            }
            cancelarEdicao();
            carregar();
        });
    }

    // ---------- acoes na lista ----------

    public void inativar(Fornecedor f) {
        // On success the list is reloaded so the supplier leaves the active-only view.
        fornecedores.inativar(f.id).whenComplete((r, falha) -> Platform.runLater(() -> {
            if (falha != null) {
                erro.set(Erros.mensagem(falha, "Não foi possível inativar o fornecedor."));
                return;
            }
            carregar();
        }));
    }

    /**
     * Remove o fornecedor. Se a exclusao devolve 409 (tem historico), nao da pra
     * apagar, entao inativa.
     */
    public void remover(Fornecedor f) {
        avisoLista.set(null);
        erro.set(null);
        // avisoLista and erro are cleared before the request, so only this removal's outcome is
        // shown.
        fornecedores.excluir(f.id).whenComplete((r, falha) -> Platform.runLater(() -> {
            if (falha == null) {
                avisoLista.set("“" + f.razaoSocial + "” foi removido.");
                carregar();
                return;
            }
            Throwable causa = ApiException.causaReal(falha);
            // HTTP 409 from the delete is handled as "has history": the supplier is inactivated
            // instead. Any other failure, or a non-ApiException cause, falls through to the
            // generic error below.
            if (causa instanceof ApiException api && api.statusCode == 409) {
                fornecedores.inativar(f.id).whenComplete((r2, falha2) -> Platform.runLater(() -> {
                    if (falha2 != null) {
                        erro.set(Erros.mensagem(falha2, "Não foi possível remover o fornecedor."));
                        return;
                    }
                    // The notice explains why the row vanished and tells the user to tick "Mostrar
                    // inativos" to see it again.
                    avisoLista.set("“" + f.razaoSocial + "” tem histórico, então foi inativado"
                            + " (não dá para apagar o histórico). Para reativar, marque"
                            + " “Mostrar inativos”.");
                    carregar();
                }));
                return;
            }
            erro.set(Erros.mensagem(falha, "Não foi possível remover o fornecedor."));
        }));
    }

    /**
     * On success the list is reloaded so the supplier's active state in the list is refreshed.
     */
    public void reativar(Fornecedor f) {
        fornecedores.reativar(f.id).whenComplete((r, falha) -> Platform.runLater(() -> {
            if (falha != null) {
                erro.set(Erros.mensagem(falha, "Não foi possível reativar o fornecedor."));
                return;
            }
            carregar();
        }));
    }
}
