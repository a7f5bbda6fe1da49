/*
 * Follows a new user's first access end to end: an admin creates the account and the creation
 * listener hands over the provisional password, logging in with it routes to password change, the
 * change is validated and confirmed, and afterwards only the new password is accepted. Each login
 * builds its own LoginViewModel on a fresh context, so no session carries over between attempts.
 */
package com.soldetia.desktop.viewmodel;

import com.soldetia.desktop.AppContext;
import com.soldetia.desktop.Fx;
import com.soldetia.desktop.Servidor;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class TrocarSenhaViewModelTest {

    /** Loga pelo LoginViewModel e devolve o listener que disparou. */
    private static String entrar(AppContext ctx, String email, String senha) {
        LoginViewModel login = new LoginViewModel(ctx.auth);
        AtomicReference<String> destino = new AtomicReference<>();
        login.addPrecisaTrocarSenhaListener(() -> destino.set("trocar senha"));
        login.addLicencaVencidaListener(() -> destino.set("licença"));
        Fx.naFx(() -> {
            login.emailProperty().set(email);
            login.senhaProperty().set(senha);
            login.entrar();
        });
        // Either a routing listener fires or an error appears; the listener tag wins, so a failed
        // login returns the error message instead.
        Fx.esperar("o login", () -> destino.get() != null || login.erroProperty().get() != null);
        return destino.get() != null ? destino.get() : login.erroProperty().get();
    }

    private static String confirmar(TrocarSenhaViewModel vm, String nova, String confirmacao) {
        return Fx.naFx(() -> {
            vm.senhaNovaProperty().set(nova);
            vm.senhaConfirmacaoProperty().set(confirmacao);
            // Validation messages are read right after confirmar; success is observed separately
            // through the trocada listener.
            vm.confirmar();
            return vm.erroProperty().get();
        });
    }

    @Test
    void usuarioCriadoTrocaASenhaProvisoriaNoPrimeiroAcessoEEntraDepoisComANova() {
        try (Servidor servidor = new Servidor()) {
            AppContext admin = Fx.naFx(() -> servidor.entrarComoAdmin());
            UsuariosViewModel usuarios = new UsuariosViewModel(admin.usuarios, admin.auth, admin.plano);
            AtomicReference<String> provisoria = new AtomicReference<>();
            // The provisional password arrives through this listener after the asynchronous
            // create.
            usuarios.addUsuarioCriadoListener(saida -> provisoria.set(saida.senhaProvisoria));
            Fx.naFx(() -> {
                usuarios.usernameProperty().set("novo@teste.com");
                usuarios.nomeProperty().set("Novo Operador");
                usuarios.cadastrar();
            });
            Fx.esperar("a senha provisória", () -> provisoria.get() != null);

            // A fresh context, not the admin one, holds the new user's login.
            AppContext ctx = servidor.contexto();
            assertEquals("trocar senha", entrar(ctx, "novo@teste.com", provisoria.get()));
            TrocarSenhaViewModel vm = new TrocarSenhaViewModel(ctx);
            AtomicInteger trocada = new AtomicInteger();
            vm.addTrocadaListener(trocada::incrementAndGet);
            // "abc" fails the 4-character minimum; the next pair has 4 characters, so it reaches
            // the mismatch check instead.
            assertEquals("A senha precisa ter pelo menos 4 caracteres.", confirmar(vm, "abc", "abc"));
            assertEquals("As senhas não coincidem.", confirmar(vm, "abcd", "abce"));
            confirmar(vm, "nova1234", "nova1234");
            Fx.esperar("a troca", () -> trocada.get() == 1);
            // App routes on to the licence screen, which is never valid on the stand-in.
            assertFalse(ctx.auth.getSessaoAtual().licencaValida);

            // After the change the provisional password is refused like any wrong password.
            assertEquals("E-mail ou senha incorretos.", entrar(servidor.contexto(), "novo@teste.com", provisoria.get()));
            assertEquals("licença", entrar(servidor.contexto(), "novo@teste.com", "nova1234"));
        }
    }
}
