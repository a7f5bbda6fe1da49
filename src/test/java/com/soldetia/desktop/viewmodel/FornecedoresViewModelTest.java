/*
 * Covers the supplier view model. Two saves succeed and a third with a repeated code is refused
 * with a message. An edit keeps the document, and removal deletes a supplier without history but
 * only inactivates one marked as having history, which can then be reactivated.
 */
package com.soldetia.desktop.viewmodel;

import com.soldetia.desktop.AppContext;
import com.soldetia.desktop.Fx;
import com.soldetia.desktop.Servidor;
import com.soldetia.desktop.model.Fornecedor;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FornecedoresViewModelTest {

    @Test
    void cadastraEditaRemoveEInativaNo409OQueTemHistoricoEReativa() {
        try (Servidor servidor = new Servidor()) {
            AppContext ctx = servidor.entrarComoAdmin();
            FornecedoresViewModel vm = Fx.naFx(() -> new FornecedoresViewModel(ctx.fornecedores, ctx.auth));
            // The third entry repeats code 1 and must be refused.
            for (String[] novo : new String[][] {{"1", "Distribuidora Central Ltda"}, {"2", "Atacado do Bairro"}, {"1", "Outro"}}) {
                // All three saves reuse the same form properties, so each starts only after the
                // previous save has finished.
                Fx.esperar("o formulário livre", () -> !vm.salvandoProperty().get());
                Fx.naFx(() -> {
                    vm.codigoProperty().set(novo[0]);
                    vm.razaoSocialProperty().set(novo[1]);
                    vm.documentoProperty().set("11222333000181");
                    vm.salvar();
                });
            }
            Fx.esperar("os dois na lista", () -> vm.getLista().size() == 2);
            Fx.esperar("o código repetido recusado", () -> vm.erroProperty().get() != null);
            assertEquals("Já existe um fornecedor com o código 1.", Fx.naFx(() -> vm.erroProperty().get()));
            Fornecedor central = Fx.naFx(() -> vm.getLista().get(0));
            Fornecedor atacado = Fx.naFx(() -> vm.getLista().get(1));
            Fx.naFx(() -> {
                vm.iniciarEdicao(central);
                vm.telefoneProperty().set("1133334444");
                vm.salvar();
            });
            // Only the phone was changed; the next assert shows the document set at creation
            // survives the edit.
            Fx.esperar("a edição", () -> "1133334444".equals(vm.getLista().get(0).telefone));
            assertEquals("11222333000181", ctx.fornecedores.listar().join().get(0).documento);

            // The store is shared with the server's threads, so it is changed under its lock; this
            // marks the supplier as having history without any real movement.
            synchronized (servidor.erp.banco) {
                servidor.erp.banco.comHistorico.add(central.id);
            }
            Fx.naFx(() -> vm.remover(atacado));
            // Atacado is not in the history set, so it is deleted outright.
            Fx.esperar("o sem histórico apagado", () -> vm.getLista().size() == 1);
            Fx.naFx(() -> vm.remover(central));
            // Central stays in the list but inactive, and a list warning explains why.
            Fx.esperar("o com histórico inativado", () -> !vm.getLista().get(0).ativo);
            assertTrue(Fx.naFx(() -> vm.avisoListaProperty().get()).contains("tem histórico, então foi inativado"));
            Fx.naFx(() -> vm.reativar(vm.getLista().get(0)));
            Fx.esperar("o reativado", () -> vm.getLista().get(0).ativo);
        }
    }
}
