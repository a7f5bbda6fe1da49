/*
 * Checks the payable-accounts view model's input rules and its partial payment flow against a test
 * server. One supplier is registered first and picked once the model has listed it. The test then
 * registers an account after two refused values and pays it in parts through the pagar helper.
 * Finally it turns off the open-only filter to see the paid account again.
 */
package com.soldetia.desktop.viewmodel;

import com.soldetia.desktop.AppContext;
import com.soldetia.desktop.Fx;
import com.soldetia.desktop.Servidor;
import com.soldetia.desktop.model.ContaPagar;
import com.soldetia.desktop.model.FornecedorInput;

import java.math.BigDecimal;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ContasPagarViewModelTest {

    @Test
    void valorVazioOuNaoNumericoRecusadoPagaEmPartesEOFiltroEmAbertoTiraAPaga() {
        try (Servidor servidor = new Servidor()) {
            AppContext ctx = servidor.entrarComoAdmin();
            ctx.fornecedores.criar(new FornecedorInput(1, "Imobiliária Centro", null, null, null, null)).join();
            ContasPagarViewModel vm = Fx.naFx(() -> new ContasPagarViewModel(ctx.contasPagar, ctx.fornecedores, ctx.auth));
            Fx.esperar("o fornecedor", () -> vm.getFornecedoresAtivos().size() == 1);
            Fx.naFx(() -> {
                vm.fornecedorIdProperty().set(vm.getFornecedoresAtivos().get(0).id);
                vm.descricaoProperty().set("Aluguel do depósito");
                // Value checks run before any server call, so their errors can be asserted inside
                // this same FX block: "abc" is not a number and a blank is treated as missing.
                vm.valorProperty().set("abc");
                vm.cadastrar(null);
                assertEquals("Valor não é um número válido: “abc”.", vm.erroProperty().get());
                vm.valorProperty().set(" ");
                vm.cadastrar(null);
                assertEquals("Informe o valor da conta.", vm.erroProperty().get());
                // Brazilian format: "1.200,00" is 1200, which the later payments of 500 and 700
                // settle exactly.
                vm.valorProperty().set("1.200,00");
                vm.aVistaProperty().set(false);
                vm.vencimentoProperty().set(LocalDate.of(2027, 1, 10));
                vm.cadastrar(null);
            });
            Fx.esperar("a conta na lista", () -> vm.getContas().size() == 1);
            // The chosen date is sent as midnight UTC.
            assertEquals("2027-01-10T00:00:00Z", Fx.naFx(() -> vm.getContas().get(0).dataVencimento));

            pagar(vm, "");
            assertEquals("Informe o valor do pagamento.", Fx.naFx(() -> vm.erroProperty().get()));
            // 500 of 1200 leaves 700 and status PARCIAL; 800 then exceeds that balance and is
            // refused; 700 settles it.
            pagar(vm, "500,00");
            Fx.esperar("a conta parcial", () -> "PARCIAL".equals(vm.getContas().get(0).status));
            pagar(vm, "800,00");
            Fx.esperar("o pagamento acima do saldo recusado", () -> vm.erroProperty().get() != null);
            assertTrue(Fx.naFx(() -> vm.erroProperty().get()).contains("saldo devedor"));
            pagar(vm, "700");
            // A paid account drops out of the default open-only list.
            Fx.esperar("a paga fora do filtro em aberto", () -> vm.getContas().isEmpty());
            Fx.naFx(() -> {
                vm.emAbertoProperty().set(false);
                vm.carregarLista();
            });
            Fx.esperar("a paga na lista completa", () -> vm.getContas().size() == 1);
            ContaPagar paga = Fx.naFx(() -> vm.getContas().get(0));
            assertEquals("PAGA", paga.status);
            assertEquals(0, BigDecimal.ZERO.compareTo(paga.saldoDevedor));
        }
    }

    private static void pagar(ContasPagarViewModel vm, String valor) {
        Fx.naFx(() -> {
            vm.valorPagamentoProperty().set(valor);
            // Always pays the first listed account, so the list must hold one when this is called.
            vm.registrarPagamento(vm.getContas().get(0), null);
        });
    }
}
