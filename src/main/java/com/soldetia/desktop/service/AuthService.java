package com.soldetia.desktop.service;

import com.soldetia.desktop.model.SessaoInfo;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import javafx.application.Platform;

/**
 * Sessão do usuário: login, reautenticação quando o token vence, primeira senha e saída. O
 * {@link ApiClient} lê o token daqui e, num 401, pede a senha de novo por {@link #renovarSessao()}.
 */
public final class AuthService {

    private final ApiClient api;
    private volatile SessaoInfo sessaoAtual;
    /** Login usado no último {@link #entrar}; a sessão não traz o e-mail. */
    private volatile String loginAtual;
    private Function<AuthService, CompletableFuture<Boolean>> pedidoDeSenha;
    /** Pedido de senha em andamento: 401 simultâneos esperam o mesmo. */
    private CompletableFuture<Boolean> renovacaoEmCurso;
    private final List<Runnable> sessaoAlteradaListeners = new CopyOnWriteArrayList<>();

    public AuthService(ApiClient api) {
        this.api = api;
        api.ligarSessao(() -> {
            SessaoInfo sessao = sessaoAtual;
            return sessao == null ? null : sessao.accessToken;
        }, this::renovarSessao);
    }

    public SessaoInfo getSessaoAtual() {
        return sessaoAtual;
    }

    public void setPedidoDeSenha(Function<AuthService, CompletableFuture<Boolean>> pedido) {
        this.pedidoDeSenha = pedido;
    }

    public void addSessaoAlteradaListener(Runnable listener) {
        sessaoAlteradaListeners.add(listener);
    }

    /** Autentica, guarda a sessão e avisa os ouvintes antes de completar. */
    public CompletableFuture<SessaoInfo> entrar(String email, String senha) {
        return login(email, senha).thenApply(sessao -> {
            loginAtual = email;
            sessaoAtual = sessao;
            sessaoAlteradaListeners.forEach(Runnable::run);
            return sessao;
        });
    }

    /** Renova o token da sessão atual no lugar, sem trocar a sessão (a venda em curso segue). */
    public CompletableFuture<SessaoInfo> reautenticar(String senha) {
        SessaoInfo sessao = sessaoAtual;
        String login = loginAtual;
        if (sessao == null || login == null) {
            return CompletableFuture.failedFuture(
                    new IllegalStateException("A sessão foi encerrada. Saia e entre de novo."));
        }
        return login(login, senha).thenApply(nova -> {
            sessao.accessToken = nova.accessToken;
            return sessao;
        });
    }

    public CompletableFuture<Void> definirPrimeiraSenha(String novaSenha) {
        return api.post("/auth/primeira-senha", Map.of("nova_senha", novaSenha), new TypeReference<Void>() { })
                .thenRun(() -> {
                    SessaoInfo sessao = sessaoAtual;
                    if (sessao != null) sessao.precisaTrocarSenha = false;
                });
    }

    /** Encerra a sessão; os ouvintes rodam na thread do JavaFX. */
    public void sair() {
        sessaoAtual = null;
        loginAtual = null;
        if (Platform.isFxApplicationThread()) sessaoAlteradaListeners.forEach(Runnable::run);
        else Platform.runLater(() -> sessaoAlteradaListeners.forEach(Runnable::run));
    }

    private CompletableFuture<SessaoInfo> login(String email, String senha) {
        return api.postSemRenovar("/auth/login", Map.of("email", email, "senha", senha),
                new TypeReference<SessaoInfo>() { });
    }

    /** Chamado pelo ApiClient num 401: pede a senha uma vez, mesmo com várias chamadas recusadas. */
    private synchronized CompletableFuture<Boolean> renovarSessao() {
        if (renovacaoEmCurso == null || renovacaoEmCurso.isDone()) {
            renovacaoEmCurso = pedidoDeSenha == null
                    ? CompletableFuture.completedFuture(false)
                    : pedidoDeSenha.apply(this);
        }
        return renovacaoEmCurso;
    }
}
