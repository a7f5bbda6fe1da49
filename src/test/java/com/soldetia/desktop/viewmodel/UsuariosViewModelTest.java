/*
 * Exercises UsuariosViewModel's plan limit and the two ways of taking a user out: inactivating
 * frees a slot under the plan, while deleting is refused once the user has history and succeeds
 * otherwise. The helpers fill the form and wait only until saving stops, so the error property
 * then tells whether a registration was rejected.
 */
package com.soldetia.desktop.viewmodel;

import com.soldetia.desktop.AppContext;
import com.soldetia.desktop.Fx;
import com.soldetia.desktop.Servidor;
import com.soldetia.desktop.model.TurnoCaixa;
import com.soldetia.desktop.model.Usuario;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UsuariosViewModelTest {

    private static void cadastrar(UsuariosViewModel vm, String login) {
        Fx.naFx(() -> {
            vm.usernameProperty().set(login);
            vm.nomeProperty().set("Nome " + login);
            vm.cadastrar();
        });
        Fx.esperar("o cadastro", () -> !vm.salvandoProperty().get());
    }

    private static Usuario usuario(UsuariosViewModel vm, String login) {
        // orElseThrow fails the test if the login is not in the list.
        return Fx.naFx(() -> vm.getLista().stream().filter(u -> u.username.equals(login)).findFirst().orElseThrow());
    }

    @Test
    void cadastraAteOLimiteDoPlanoInativaLiberaVagaEExcluiSoQuemNaoTemHistorico() {
        try (Servidor servidor = new Servidor()) {
            AppContext ctx = Fx.naFx(() -> servidor.entrarComoAdmin());
            UsuariosViewModel vm = new UsuariosViewModel(ctx.usuarios, ctx.auth, ctx.plano);
            // Four new users plus the logged-in admin make 5, the plan's limit.
            for (String login : List.of("a@t.com", "b@t.com", "c@t.com", "d@t.com")) cadastrar(vm, login);
            Fx.esperar("5 usuários e o limite", () -> vm.getLista().size() == 5 && vm.planoUsuarios().noLimiteProperty().get());
            assertTrue(vm.planoUsuarios().resumoProperty().get().startsWith("Plano Essencial · 5 de 5 usuários. Limite"));
            cadastrar(vm, "e@t.com");
            assertTrue(vm.erroProperty().get().startsWith("O plano permite 5 usuários ativos"));

            Usuario d = usuario(vm, "d@t.com");
            Fx.naFx(() -> vm.inativar(d));
            Fx.esperar("a vaga liberada", () -> vm.getLista().size() == 4 && !vm.planoUsuarios().noLimiteProperty().get());
            cadastrar(vm, "d@t.com");
            assertEquals("Já existe um usuário com o login d@t.com.", vm.erroProperty().get());

            Usuario comTurno = usuario(vm, "a@t.com");
            TurnoCaixa turno = new TurnoCaixa();
            turno.usuarioId = comTurno.id;
            servidor.erp.banco.turnos.add(turno);
            Fx.naFx(() -> vm.excluir(comTurno));
            Fx.esperar("a recusa", () -> vm.erroProperty().get() != null && vm.erroProperty().get().contains("histórico"));
            Usuario b = usuario(vm, "b@t.com");
            Fx.naFx(() -> vm.excluir(b));
            Fx.esperar("a exclusão", () -> vm.getLista().size() == 3);
            assertFalse(Fx.naFx(() -> vm.getLista().stream().anyMatch(u -> u.username.equals("b@t.com"))));
        }
    }
}
