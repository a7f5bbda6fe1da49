/*
 * Drives the login screen. The view binds email, password, error text and the busy flag, then
 * calls entrar, which asks AuthService to sign in. Back on the JavaFX thread, entrar either sets
 * an error message or runs one group of registered listeners. A required password change is
 * checked before license validity, so a session needing both notifies only the password-change
 * listeners.
 */
package com.soldetia.desktop.viewmodel;

import com.soldetia.desktop.model.SessaoInfo;
import com.soldetia.desktop.service.AuthService;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * ViewModel do login. Não navega: erros ficam na própria tela; sucesso,
 * licença vencida e troca de senha obrigatória são avisados aos ouvintes.
 */
public final class LoginViewModel {

    private final AuthService auth;
    private final StringProperty email = new SimpleStringProperty("");
    private final StringProperty senha = new SimpleStringProperty("");
    private final StringProperty erro = new SimpleStringProperty(null);
    private final BooleanProperty entrando = new SimpleBooleanProperty(false);
    /**
     * Recomputed whenever entrando changes, so the button reads "Entrando…" while a sign-in
     * request is pending.
     */
    private final StringBinding textoBotao = Bindings.createStringBinding(
            () -> entrando.get() ? "Entrando…" : "Entrar", entrando);

    /**
     * Listeners in each list run in the order they were added, and nothing removes them.
     */
    private final List<Runnable> loginRealizadoListeners = new ArrayList<>();
    private final List<Runnable> licencaVencidaListeners = new ArrayList<>();
    private final List<Runnable> precisaTrocarSenhaListeners = new ArrayList<>();

    public LoginViewModel(AuthService auth) {
        this.auth = auth;
    }

    public StringProperty emailProperty() { return email; }
    public StringProperty senhaProperty() { return senha; }
    public StringProperty erroProperty() { return erro; }
    public BooleanProperty entrandoProperty() { return entrando; }
    public StringBinding textoBotaoBinding() { return textoBotao; }

    public void addLoginRealizadoListener(Runnable listener) { loginRealizadoListeners.add(listener); }
    public void addLicencaVencidaListener(Runnable listener) { licencaVencidaListeners.add(listener); }
    public void addPrecisaTrocarSenhaListener(Runnable listener) { precisaTrocarSenhaListeners.add(listener); }

    public void entrar() {
        erro.set(null);
        entrando.set(true);
        // Results are handled inside Platform.runLater because the future may complete off the FX
        // thread, and these properties feed bound controls.
        auth.entrar(email.get(), senha.get()).whenComplete((resultado, falha) -> Platform.runLater(() -> {
            entrando.set(false);
            if (falha != null) {
                erro.set(Erros.mensagem(falha, "Não foi possível conectar ao servidor. Verifique sua conexão."));
                return;
            }
            // The session is read from the service rather than from the returned result. A null
            // session skips both checks and counts as a successful login.
            SessaoInfo sessao = auth.getSessaoAtual();
            if (sessao != null && sessao.precisaTrocarSenha) {
                precisaTrocarSenhaListeners.forEach(Runnable::run);
                return;
            }
            if (sessao != null && !sessao.licencaValida) {
                licencaVencidaListeners.forEach(Runnable::run);
                return;
            }
            loginRealizadoListeners.forEach(Runnable::run);
        }));
    }
}
