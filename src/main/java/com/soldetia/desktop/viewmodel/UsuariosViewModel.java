/*
 * Holds the state of the user-management screen: a list of accounts loaded from the users service,
 * the form fields for a new account, a saving flag and an error message. The constructor reads the
 * current session once to fix the permissions and the logged-in id, then starts the first load.
 * Each service call finishes asynchronously, and its handler is posted to the JavaFX thread with
 * Platform.runLater before it touches any bound property. Create, delete and deactivate each
 * reload the list on success, and every successful load refreshes the plan usage.
 */
package com.soldetia.desktop.viewmodel;

import com.soldetia.desktop.model.SessaoInfo;
import com.soldetia.desktop.model.Usuario;
import com.soldetia.desktop.model.UsuarioCriadoOutput;
import com.soldetia.desktop.model.UsuarioInput;
import com.soldetia.desktop.service.AuthService;
import com.soldetia.desktop.service.PlanoService;
import com.soldetia.desktop.service.UsuariosService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/** ViewModel da gestão de usuários. */
public final class UsuariosViewModel {

    private final UsuariosService usuarios;
    /** Uso do plano em usuários. */
    private final PlanoUso planoUsuarios;

    /**
     * Fixed at construction from the session; with no session this and ehAdmin stay false.
     */
    private final boolean podeGerenciar;  // gerente ou administrador
    private final boolean ehAdmin;        // apenas administrador atribui o papel ADMIN
    /**
     * Null when there is no session or the session has no user id; UUID.fromString throws on a
     * malformed id, so construction would fail.
     */
    private final UUID usuarioIdAtual;    // id da conta logada

    private final ObservableList<Usuario> lista = FXCollections.observableArrayList();

    /** Campos do formulário de cadastro. */
    private final StringProperty username = new SimpleStringProperty("");
    private final StringProperty nome = new SimpleStringProperty("");
    /**
     * Sent as-is on create and not reset after success, so the next entry keeps the last chosen
     * role.
     */
    private final StringProperty papel = new SimpleStringProperty("OPERADOR");

    private final BooleanProperty salvando = new SimpleBooleanProperty(false);
    /**
     * Null means no error; failure handlers set it, and a successful load clears it.
     */
    private final StringProperty erro = new SimpleStringProperty(null);

    /** Notificados ao cadastrar um usuário. */
    private final List<Consumer<UsuarioCriadoOutput>> usuarioCriadoListeners = new ArrayList<>();

    public UsuariosViewModel(UsuariosService usuarios, AuthService auth, PlanoService plano) {
        this.usuarios = usuarios;
        this.planoUsuarios = new PlanoUso(plano, p -> p.usuarios, "usuário", "usuários");
        SessaoInfo sessao = auth.getSessaoAtual();
        this.podeGerenciar = sessao != null && sessao.ehGerenteOuAdmin();
        this.ehAdmin = sessao != null && sessao.ehAdmin();
        this.usuarioIdAtual = sessao != null && sessao.usuarioId != null
                ? UUID.fromString(sessao.usuarioId) : null;
        // The first load starts here, and the list stays empty until its result reaches the FX
        // thread.
        carregar();
    }

    public ObservableList<Usuario> getLista() {
        return lista;
    }

    public boolean isPodeGerenciar() {
        return podeGerenciar;
    }

    /** Uso do plano em usuários. */
    public PlanoUso planoUsuarios() {
        return planoUsuarios;
    }

    /** Papéis que o usuário logado pode atribuir (só ADMIN atribui ADMIN). */
    public List<String> papeisDisponiveis() {
        return ehAdmin ? List.of("OPERADOR", "GERENTE", "ADMIN") : List.of("OPERADOR", "GERENTE");
    }

    public StringProperty usernameProperty() {
        return username;
    }

    public StringProperty nomeProperty() {
        return nome;
    }

    public StringProperty papelProperty() {
        return papel;
    }

    public BooleanProperty salvandoProperty() {
        return salvando;
    }

    public StringProperty erroProperty() {
        return erro;
    }

    public void addUsuarioCriadoListener(Consumer<UsuarioCriadoOutput> listener) {
        usuarioCriadoListeners.add(listener);
    }

    /** Carrega a lista de usuários. */
    private void carregar() {
        // Wrapping the handler in runLater matters because whenComplete may run on the service's
        // thread, while the list and properties are bound to controls.
        usuarios.listar().whenComplete((dados, falha) -> Platform.runLater(() -> {
            if (falha != null) {
                erro.set(Erros.mensagem(falha, "Não foi possível carregar os usuários."));
                return;
            }
            // setAll replaces the contents in a single change, and plan usage is refreshed only
            // after a successful load.
            lista.setAll(dados);
            erro.set(null);
            planoUsuarios.atualizar();
        }));
    }

    /** Cadastra um novo usuário. */
    public void cadastrar() {
        // A value of only spaces counts as blank; valid values are trimmed before sending, so "
        // ana " becomes "ana".
        if (username.get() == null || username.get().isBlank()
                || nome.get() == null || nome.get().isBlank()) {
            erro.set("Informe usuário e nome.");
            return;
        }
        // Raised before the call and lowered first in the handler, on success or failure, so the
        // view can block repeated submits.
        salvando.set(true);
        erro.set(null);
        usuarios.criar(new UsuarioInput(username.get().trim(), nome.get().trim(), papel.get()))
                .whenComplete((resultado, falha) -> Platform.runLater(() -> {
                    salvando.set(false);
                    if (falha != null) {
                        erro.set(Erros.mensagem(falha, "Não foi possível cadastrar o usuário."));
                        return;
                    }
                    // Only the username and name are cleared; listeners receive the created output
                    // once the reload has started, not once it has finished.
                    username.set("");
                    nome.set("");
                    carregar();
                    usuarioCriadoListeners.forEach(l -> l.accept(resultado));
                }));
    }

    /** True quando o usuário informado é a própria conta logada. */
    public boolean ehUsuarioAtual(Usuario usuario) {
        // Returns false when there is no session id, so no row then counts as the logged-in
        // account.
        return usuarioIdAtual != null && usuarioIdAtual.equals(usuario.id);
    }

    /** Exclui o usuário. */
    public void excluir(Usuario usuario) {
        // On success the list is reloaded from the service rather than edited locally; on failure
        // it stays unchanged.
        usuarios.excluir(usuario.id).whenComplete((resultado, falha) -> Platform.runLater(() -> {
            if (falha != null) {
                erro.set(Erros.mensagem(falha, "Não foi possível excluir o usuário."));
                return;
            }
            carregar();
        }));
    }

    /** Inativa o usuário. */
    public void inativar(Usuario usuario) {
        usuarios.inativar(usuario.id).whenComplete((resultado, falha) -> Platform.runLater(() -> {
            if (falha != null) {
                erro.set(Erros.mensagem(falha, "Não foi possível inativar o usuário."));
                return;
            }
            carregar();
        }));
    }
}
