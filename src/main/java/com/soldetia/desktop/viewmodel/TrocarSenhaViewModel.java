/*
 * Validates a new password typed twice and submits it through ctx.auth.definirPrimeiraSenha for
 * the current session's user. confirmar clears erro, checks the length and that both entries
 * match, and only then starts the asynchronous call. Its completion runs on the JavaFX thread,
 * clearing salvando and then either setting erro or running every trocadaListener.
 */
package com.soldetia.desktop.viewmodel;

import com.soldetia.desktop.AppContext;
import com.soldetia.desktop.model.SessaoInfo;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Define a primeira senha do usuário da sessão atual.
 */
public final class TrocarSenhaViewModel {

    private final AppContext ctx;

    private final StringProperty  nome             = new SimpleStringProperty("");
    private final StringProperty  senhaNova        = new SimpleStringProperty("");
    private final StringProperty  senhaConfirmacao = new SimpleStringProperty("");
    private final StringProperty  erro             = new SimpleStringProperty(null);
    private final BooleanProperty salvando         = new SimpleBooleanProperty(false);

    private final List<Runnable> trocadaListeners = new ArrayList<>();

    public TrocarSenhaViewModel(AppContext ctx) {
        this.ctx = ctx;
        SessaoInfo sessao = ctx.auth.getSessaoAtual();
        // With no session, nome stays empty.
        if (sessao != null) nome.set(sessao.nome);
    }

    public StringProperty  nomeProperty()             { return nome; }
    public StringProperty  senhaNovaProperty()        { return senhaNova; }
    public StringProperty  senhaConfirmacaoProperty() { return senhaConfirmacao; }
    public StringProperty  erroProperty()             { return erro; }
    public BooleanProperty salvandoProperty()         { return salvando; }

    public void addTrocadaListener(Runnable fn) { trocadaListeners.add(fn); }

    public void confirmar() {
        erro.set(null);
        // A null entry is treated as empty, so it fails the length check instead of throwing.
        String nova = senhaNova.get() == null ? "" : senhaNova.get();
        String conf = senhaConfirmacao.get() == null ? "" : senhaConfirmacao.get();
        // For example, "abc" is rejected here, while "abcd" with a confirmation of "abcd" passes
        // both checks.
        if (nova.length() < 4) {
            erro.set("A senha precisa ter pelo menos 4 caracteres.");
            return;
        }
        if (!nova.equals(conf)) {
            erro.set("As senhas não coincidem.");
            return;
        }
        // Set only after local validation passes, so a rejected entry never shows the saving
        // state.
        salvando.set(true);
        ctx.auth.definirPrimeiraSenha(nova).whenComplete((resultado, falha) ->
                Platform.runLater(() -> {
                    salvando.set(false);
                    // On failure the typed passwords are kept and no listener is notified.
                    if (falha != null) {
                        erro.set(Erros.mensagem(falha, "Não foi possível trocar a senha."));
                        return;
                    }
                    trocadaListeners.forEach(Runnable::run);
                }));
    }
}
