/*
 * Checks the stock view model. It shows a 24-unit entry in the position list, a write-off of 5 and
 * a reversal of 2 update both the shown balance and the catalogue, and an unknown code produces an
 * error message.
 */
package com.soldetia.desktop.viewmodel;

import com.soldetia.desktop.AppContext;
import com.soldetia.desktop.Cadastros;
import com.soldetia.desktop.Fx;
import com.soldetia.desktop.Servidor;
import com.soldetia.desktop.model.EntradaMercadoriaCriarInput;
import com.soldetia.desktop.model.Fornecedor;
import com.soldetia.desktop.model.FornecedorInput;
import com.soldetia.desktop.model.ItemEntradaInput;
import com.soldetia.desktop.model.Produto;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class EstoqueViewModelTest {

    @Test
    void entradaSomaBaixaTiraEstornoDevolveECodigoDesconhecidoERecusado() {
        try (Servidor servidor = new Servidor()) {
            AppContext ctx = servidor.entrarComoAdmin();
            Produto lata = Cadastros.produto(ctx, "1001", Cadastros.perfil(ctx, "Revenda").id, null);
            Fornecedor fornecedor = ctx.fornecedores.criar(new FornecedorInput(1, "Atacado", null, null, null, null)).join();
            // The entry is registered through the service before the view model exists, so its
            // first position load already includes it.
            ctx.entradasMercadoria.registrar(new EntradaMercadoriaCriarInput(fornecedor.id,
                    List.of(new ItemEntradaInput(lata.id, new BigDecimal("24"), new BigDecimal("3.25"))), null, null)).join();

            EstoqueViewModel vm = Fx.naFx(() -> new EstoqueViewModel(ctx.estoque));
            // The position loads asynchronously after construction.
            Fx.esperar("a posição com a entrada", () -> vm.getPosicao().size() == 1);
            // compareTo rather than equals, since the stored quantity may carry a different scale.
            assertEquals(0, new BigDecimal("24").compareTo(Fx.naFx(() -> vm.getPosicao().get(0).quantidade)));
            Fx.naFx(() -> {
                vm.codigoProdutoProperty().set("1001");
                vm.quantidadeProperty().set("5");
                vm.baixar();
            });
            // The shown balance is text: 24 − 5 = 19.
            Fx.esperar("o saldo depois da baixa", () -> "19".equals(vm.resultadoSaldoProperty().get()));
            // The position list is reloaded on its own, so it needs a separate wait.
            Fx.esperar("a posição recarregada", () -> vm.getPosicao().get(0).quantidade.compareTo(new BigDecimal("19")) == 0);
            Fx.naFx(() -> {
                // The code 1001 is still set from the write-off, so only the quantity changes; 19
                // + 2 = 21.
                vm.quantidadeProperty().set("2");
                vm.estornar();
            });
            Fx.esperar("o saldo depois do estorno", () -> "21".equals(vm.resultadoSaldoProperty().get()));
            // Empty text, active products, page 1 of 50: the only product, whose balance must
            // match the view model's.
            assertEquals(0, new BigDecimal("21").compareTo(ctx.produtos.catalogo("", "ativos", 1, 50).join().itens.get(0).saldo));

            Fx.naFx(() -> {
                // No product was registered with code 9999.
                vm.codigoProdutoProperty().set("9999");
                vm.consultar();
            });
            Fx.esperar("o código desconhecido recusado", () -> vm.erroProperty().get() != null);
            assertEquals("Nenhum produto com o código 9999.", Fx.naFx(() -> vm.erroProperty().get()));
        }
    }
}
