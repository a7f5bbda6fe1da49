/*
 * Takes the customer view model through registering, looking up limit and debt, removing and
 * reactivating. Removal has two outcomes that the test separates. A customer with credit in use is
 * only made inactive, while one with no history is deleted. consultar hides the previous result
 * before each lookup, so waiting for the result to show again waits for the new answer.
 */
package com.soldetia.desktop.viewmodel;

import com.soldetia.desktop.AppContext;
import com.soldetia.desktop.Fx;
import com.soldetia.desktop.Servidor;
import com.soldetia.desktop.view.ui.Formatacao;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ClientesViewModelTest {

    @Test
    void cadastraConsultaLimiteEDividaRemoveInativandoQuemTemFiadoEReativa() {
        try (Servidor servidor = new Servidor()) {
            AppContext ctx = servidor.entrarComoAdmin();
            ClientesViewModel vm = Fx.naFx(() -> new ClientesViewModel(ctx.clientes, ctx.auth));
            // Three registrations in a row, the last reusing code 10. Each one waits for the form
            // to be idle and its code empty, which the model leaves after a successful save, so
            // the third reaches the duplicate check.
            for (String[] novo : new String[][] {{"10", "Maria Souza", "500,00"}, {"11", "João Lima", ""}, {"10", "Outra", ""}}) {
                Fx.esperar("o formulário livre", () -> !vm.salvandoProperty().get() && vm.codigoCadastroProperty().get().isEmpty());
                Fx.naFx(() -> {
                    vm.codigoCadastroProperty().set(novo[0]);
                    vm.nomeCadastroProperty().set(novo[1]);
                    vm.limiteCadastroProperty().set(novo[2]);
                    vm.cadastrar();
                });
            }
            Fx.esperar("o código repetido recusado", () -> vm.erroCadastroProperty().get() != null);
            assertEquals("Já existe um cliente com o código 10.", Fx.naFx(() -> vm.erroCadastroProperty().get()));
            // Puts 120.00 of used credit straight on the first stored customer, under the bank
            // lock, so the lookup has a debt to show and removal has a reason to refuse deletion.
            synchronized (servidor.erp.banco) {
                servidor.erp.banco.clientes.get(0).saldoUtilizado = new BigDecimal("120.00");
            }

            consultar(vm, "10");
            assertEquals("Maria Souza", Fx.naFx(() -> vm.resultadoNomeProperty().get()));
            assertEquals(Formatacao.moeda(new BigDecimal("500")), Fx.naFx(() -> vm.limiteTextoProperty().get()));
            assertEquals(Formatacao.moeda(new BigDecimal("120")), Fx.naFx(() -> vm.utilizadoTextoProperty().get()));
            // Available is limit minus used: 500 - 120 = 380, each formatted by Formatacao.moeda.
            assertEquals(Formatacao.moeda(new BigDecimal("380")), Fx.naFx(() -> vm.disponivelTextoProperty().get()));
            // This customer has used credit, so remove inactivates rather than deletes and
            // explains why in the lookup notice.
            Fx.naFx(vm::remover);
            Fx.esperar("quem tem fiado inativado", () -> vm.clienteInativoProperty().get());
            assertTrue(Fx.naFx(() -> vm.avisoConsultaProperty().get()).contains("tem vendas ou fiado"));
            assertEquals(false, ctx.clientes.consultarPorCodigo(10).join().ativo);
            Fx.naFx(vm::reativar);
            Fx.esperar("o reativado", () -> !vm.clienteInativoProperty().get());
            assertTrue(ctx.clientes.consultarPorCodigo(10).join().ativo);

            // Without a limit of its own the client gets the server's default one.
            consultar(vm, "11");
            assertEquals(Formatacao.moeda(new BigDecimal("200")), Fx.naFx(() -> vm.limiteTextoProperty().get()));
            // With no sales or credit, remove deletes outright. The result hides, the current
            // customer is cleared, and only code 10 is still listed.
            Fx.naFx(vm::remover);
            Fx.esperar("o sem histórico apagado", () -> !vm.resultadoVisivelProperty().get());
            assertNull(Fx.naFx(vm::getClienteAtual));
            assertEquals(1, ctx.clientes.listar().join().size());
        }
    }

    private static void consultar(ClientesViewModel vm, String codigo) {
        Fx.naFx(() -> {
            // Hiding the result first makes the wait below observe this lookup instead of the one
            // already on screen.
            vm.resultadoVisivelProperty().set(false);
            vm.codigoBuscaProperty().set(codigo);
            vm.consultar();
        });
        Fx.esperar("a consulta de " + codigo, () -> vm.resultadoVisivelProperty().get());
    }
}
