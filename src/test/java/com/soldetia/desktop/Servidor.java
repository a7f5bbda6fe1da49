/*
 * Test fixture that starts the stub ERP server in-process with a seeded admin on a fresh tenant,
 * and hands out AppContexts that are already logged in with their authenticated session started.
 * It is used in try-with-resources so that close stops the server.
 */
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

    public final ServidorErp erp;

    public Servidor() {
        // ApiClient hands its online flag to the FX thread, so the toolkit must be up first.
        Fx.iniciar();
        try {
            // A tenant of its own, so each test opens its own offline store.
            erp = ServidorErp.iniciar(0, "teste-" + java.util.UUID.randomUUID(), EMAIL, SENHA, Duration.ofHours(1));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public AppContext contexto() {
        // A new context that isn't logged in, pointed at the stub server.
        return new AppContext(erp.url());
    }

    /** Loga com a conta dada e abre a sessão autenticada do tenant. */
    public AppContext entrar(String email, String senha) {
        AppContext ctx = contexto();
        // Blocks until login completes, then takes the tenant slug from the session it created.
        ctx.auth.entrar(email, senha).join();
        ctx.iniciarSessaoAutenticada(ctx.auth.getSessaoAtual().tenantSlug);
        return ctx;
    }

    public AppContext entrarComoAdmin() {
        return entrar(EMAIL, SENHA);
    }

    /** Cria uma conta OPERADOR direto no banco do servidor e entra com ela. */
    public AppContext entrarComoOperador() {
        com.soldetia.stubs.Banco.Conta operador = new com.soldetia.stubs.Banco.Conta();
        operador.username = "operador@teste.com";
        operador.nome = "Olga Operadora";
        operador.papel = "OPERADOR";
        operador.senha = "op1234";
        // Locked because the server's threads read the same bank.
        synchronized (erp.banco) {
            erp.banco.contas.add(operador);
        }
        AppContext ctx = entrar(operador.username, operador.senha);
        // The login reloads the open turno; wait for that answer so it can't land after a turno
        // the test opens.
        ctx.turnosCaixa.turnoAberto().join();
        // An empty FX task flushes anything the turno reply queued on the FX thread.
        Fx.naFx(() -> null);
        return ctx;
    }

    @Override
    public void close() {
        erp.parar();
    }
}
