/*
 * Checks the login view model. A wrong password shows the server's message and opens no session.
 * The right password opens an ADMIN session but fires only the expired-licence listener, never the
 * login-done one.
 */
package com.soldetia.desktop.viewmodel;

import com.soldetia.desktop.AppContext;
import com.soldetia.desktop.Fx;
import com.soldetia.desktop.Servidor;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class LoginViewModelTest {

    @Test
    void senhaErradaMostraAMensagemDoServidorECertaLevaATelaDeLicenca() {
        try (Servidor servidor = new Servidor()) {
            // contexto() gives an unauthenticated context, unlike entrarComoAdmin used by the
            // other tests.
            AppContext ctx = servidor.contexto();
            LoginViewModel vm = new LoginViewModel(ctx.auth);
            AtomicInteger licencaVencida = new AtomicInteger();
            AtomicInteger logado = new AtomicInteger();
            // Counters record how many times each listener fired.
            vm.addLicencaVencidaListener(licencaVencida::incrementAndGet);
            vm.addLoginRealizadoListener(logado::incrementAndGet);

            Fx.naFx(() -> {
                vm.emailProperty().set(Servidor.EMAIL);
                vm.senhaProperty().set("errada");
                vm.entrar();
            });
            Fx.esperar("o erro do login", () -> vm.erroProperty().get() != null);
            assertEquals("E-mail ou senha incorretos.", Fx.naFx(() -> vm.erroProperty().get()));
            // A failed login leaves no session behind.
            assertNull(ctx.auth.getSessaoAtual());

            Fx.naFx(() -> {
                vm.senhaProperty().set(Servidor.SENHA);
                vm.entrar();
            });
            Fx.esperar("a tela de licença", () -> licencaVencida.get() == 1);
            // The licence path replaces the login-done event, so the counter stays at zero.
            assertEquals(0, logado.get());
            assertEquals("ADMIN", ctx.auth.getSessaoAtual().papel);
            // The earlier error is cleared by the successful login.
            assertNull(Fx.naFx(() -> vm.erroProperty().get()));
        }
    }
}
