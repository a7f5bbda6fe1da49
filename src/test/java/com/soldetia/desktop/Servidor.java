package com.soldetia.desktop;

import com.soldetia.stubs.ServidorErp;

import java.time.Duration;

/**
 * O servidor substituto em processo, com o ADMIN semeado, e um AppContext já logado e atrás da
 * tela de licença (como o App faz depois de uma licença válida).
 */
public final class Servidor implements AutoCloseable {

    public static final String EMAIL = "admin@teste.com";
    public static final String SENHA = "senha123";

    static {
        // Fx's static block starts the JavaFX toolkit, which the AppContext logged in here needs
        // (it reports online/offline through Platform.runLater) even in a test that runs alone.
        try {
            Class.forName(Fx.class.getName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public final ServidorErp erp;

    public Servidor() {
        try {
            // A tenant of its own, so each test opens its own offline store.
            erp = ServidorErp.iniciar(0, "teste-" + java.util.UUID.randomUUID(), EMAIL, SENHA, Duration.ofHours(1));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public AppContext contexto() {
        return new AppContext(erp.url());
    }

    /** Loga com a conta dada e abre a sessão autenticada do tenant. */
    public AppContext entrar(String email, String senha) {
        AppContext ctx = contexto();
        ctx.auth.entrar(email, senha).join();
        ctx.iniciarSessaoAutenticada(ctx.auth.getSessaoAtual().tenantSlug);
        return ctx;
    }

    public AppContext entrarComoAdmin() {
        return entrar(EMAIL, SENHA);
    }

    @Override
    public void close() {
        erp.parar();
    }
}
