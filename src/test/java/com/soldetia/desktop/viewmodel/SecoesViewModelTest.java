/*
 * Runs SecoesViewModel against an in-process Servidor as admin through a section's whole life:
 * creation, a rejected duplicate code, an edit, removal and reactivation. Saves are asynchronous,
 * so every step waits on its visible result before asserting.
 */
package com.soldetia.desktop.viewmodel;

import com.soldetia.desktop.AppContext;
import com.soldetia.desktop.Cadastros;
import com.soldetia.desktop.Fx;
import com.soldetia.desktop.Servidor;
import com.soldetia.desktop.model.Secao;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SecoesViewModelTest {

    @Test
    void cadastraEditaRemoveEInativaNo409AQueTemProdutoEReativa() {
        try (Servidor servidor = new Servidor()) {
            AppContext ctx = servidor.entrarComoAdmin();
            SecoesViewModel vm = Fx.naFx(() -> new SecoesViewModel(ctx.secoes, ctx.auth));
            for (String[] nova : new String[][] {{"be", "Bebidas"}, {"CI", "Cigarros"}, {"BE", "Outra"}}) {
                // The form fields are shared, so the next code is set only once the previous save
                // has finished.
                Fx.esperar("o formulário livre", () -> !vm.salvandoProperty().get());
                Fx.naFx(() -> {
                    vm.codigoProperty().set(nova[0]);
                    vm.descricaoProperty().set(nova[1]);
                    vm.salvar();
                });
            }
            Fx.esperar("as duas na lista", () -> vm.getLista().size() == 2);
            // "be" was stored first, so "BE" must clash: codes are expected to match regardless of
            // case.
            Fx.esperar("o código repetido recusado", () -> vm.erroProperty().get() != null);
            assertEquals("Já existe uma seção com o código BE.", Fx.naFx(() -> vm.erroProperty().get()));
            Secao bebidas = Fx.naFx(() -> vm.getLista().get(0));
            Secao cigarros = Fx.naFx(() -> vm.getLista().get(1));
            Fx.naFx(() -> {
                vm.iniciarEdicao(cigarros);
                vm.descricaoProperty().set("Cigarros e tabaco");
                vm.isentoDescontoProperty().set(true);
                vm.salvar();
            });
            Fx.esperar("a edição", () -> vm.getLista().get(1).isentoDesconto);
            // Read from the server rather than the view model, to prove the edit was persisted.
            assertEquals("Cigarros e tabaco", ctx.secoes.listar().join().get(1).descricao);

            // The product gives Bebidas history, so removing it later inactivates it instead of
            // deleting it.
            Cadastros.produto(ctx, "1", Cadastros.perfil(ctx, "Revenda").id, bebidas.id);
            Fx.naFx(() -> vm.remover(cigarros));
            Fx.esperar("a sem produto apagada", () -> vm.getLista().size() == 1);
            Fx.naFx(() -> vm.remover(bebidas));
            Fx.esperar("a com produto inativada", () -> !vm.getLista().get(0).ativa);
            assertTrue(Fx.naFx(() -> vm.avisoListaProperty().get()).contains("tem histórico, então foi inativada"));
            // The inactive section is still in getLista but is no longer visible.
            assertTrue(Fx.naFx(() -> vm.getVisiveis().isEmpty()));
            Fx.naFx(() -> vm.reativar(vm.getLista().get(0)));
            Fx.esperar("a reativada", () -> vm.getLista().get(0).ativa);
        }
    }
}
