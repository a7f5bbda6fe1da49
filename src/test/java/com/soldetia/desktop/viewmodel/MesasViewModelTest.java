/*
 * Tests the tables view model in two parts. The first covers the registry: batch creation, edits,
 * and inactivation and deletion, both refused while a comanda is open. The second covers the live
 * map: totals, status marks, moving items to another table and merging tables. The helpers read
 * view-model lists on the FX thread, and resultado consumes the one-shot message of each action.
 */
package com.soldetia.desktop.viewmodel;

import com.soldetia.desktop.AppContext;
import com.soldetia.desktop.Cadastros;
import com.soldetia.desktop.Fx;
import com.soldetia.desktop.Servidor;
import com.soldetia.desktop.Vendas;
import com.soldetia.desktop.model.Comanda;
import com.soldetia.desktop.model.Mesa;
import com.soldetia.desktop.model.MesaNoMapa;
import com.soldetia.desktop.model.Produto;
import com.soldetia.desktop.service.ApiException;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletionException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class MesasViewModelTest {

    /** Espera o aviso ou o erro da ação e o devolve, limpando os dois. */
    private static String resultado(MesasViewModel vm) {
        Fx.esperar("o resultado", () -> vm.avisoProperty().get() != null || vm.erroProperty().get() != null);
        return Fx.naFx(() -> {
            // An error takes precedence over a notice; both are cleared so the next call waits for
            // a fresh message.
            String r = vm.erroProperty().get() != null ? vm.erroProperty().get() : vm.avisoProperty().get();
            vm.erroProperty().set(null);
            vm.avisoProperty().set(null);
            return r;
        });
    }

    // Read on the FX thread (inside Fx.naFx or Fx.esperar).
    private static Mesa cadastrada(MesasViewModel vm, int numero) {
        // Returns null when absent so the deletion check can test for it.
        return vm.getCadastro().stream().filter(m -> m.numero == numero).findFirst().orElse(null);
    }

    private static MesaNoMapa noMapa(MesasViewModel vm, int numero) {
        return vm.getMapa().stream().filter(m -> m.numero == numero).findFirst().orElseThrow();
    }

    private static String status(MesasViewModel vm) {
        // Builds "number=status:total" per table, for example "1=OCUPADA:50.00".
        return Fx.naFx(() -> vm.getMapa().stream().map(m -> m.numero + "=" + m.status + ":" + m.totalAReceber).toList()).toString();
    }

    @Test
    void cadastroEmLoteEdicaoInativacaoReativacaoEExclusao() {
        try (Servidor servidor = new Servidor()) {
            AppContext ctx = servidor.entrarComoAdmin();
            MesasViewModel vm = Fx.naFx(() -> new MesasViewModel(ctx));
            // The area is trimmed; table 4 ends with "Salão".
            Fx.naFx(() -> vm.criarLote("1", "4", " Salão "));
            assertEquals("4 mesas criadas.", resultado(vm));
            // Only table 5 is new in 3..5, and the empty area is stored as null.
            Fx.naFx(() -> vm.criarLote("3", "5", ""));
            assertEquals("1 mesa criada.", resultado(vm));
            // Every table in 2..5 exists already, so nothing is created.
            Fx.naFx(() -> vm.criarLote("2", "5", null));
            assertEquals("Essas mesas já existiam — nada mudou.", resultado(vm));
            // A start above the end is rejected before anything is sent.
            Fx.naFx(() -> vm.criarLote("5", "2", null));
            assertEquals("Informe um intervalo válido: de 1 ou mais, até maior ou igual a de.", resultado(vm));
            Fx.esperar("o cadastro", () -> vm.getCadastro().size() == 5);
            assertEquals(Arrays.asList("Salão", null), Fx.naFx(() -> Arrays.asList(cadastrada(vm, 4).area, cadastrada(vm, 5).area)));

            // Name, area and capacity are passed as text; "6" becomes capacity 6.
            Fx.naFx(() -> vm.atualizar(cadastrada(vm, 2), "Varanda 2", "Varanda", "6"));
            Fx.esperar("a mesa editada", () -> "Varanda 2".equals(cadastrada(vm, 2).nome));
            assertEquals(6, Fx.naFx(() -> cadastrada(vm, 2).capacidade));

            // An occupied table is neither inactivated nor deleted; an inactive one doesn't open.
            ctx.mesas.abrir(1).join();
            Fx.naFx(() -> vm.inativar(cadastrada(vm, 1)));
            assertEquals("Mesa 1 tem comanda aberta; feche-a antes de inativar.", resultado(vm));
            Fx.naFx(() -> vm.inativar(cadastrada(vm, 4)));
            // An inactive table leaves the map, which drops from 5 to 4.
            Fx.esperar("a 4 inativa e fora do mapa", () -> !cadastrada(vm, 4).ativa && vm.getMapa().size() == 4);
            // The service itself refuses to open an inactive table; the message is on the
            // CompletionException's cause.
            CompletionException recusa = assertThrows(CompletionException.class, () -> ctx.mesas.abrir(4).join());
            assertEquals("Mesa 4 está inativa.", recusa.getCause().getMessage());
            Fx.naFx(() -> vm.reativar(cadastrada(vm, 4)));
            Fx.esperar("a 4 de volta", () -> cadastrada(vm, 4).ativa && vm.getMapa().size() == 5);

            Fx.naFx(() -> vm.excluir(cadastrada(vm, 1)));
            assertEquals("Mesa 1 tem comanda aberta; feche-a antes de excluir.", resultado(vm));
            Fx.naFx(() -> vm.excluir(cadastrada(vm, 5)));
            // Table 5 had no comanda, so it is deleted and cadastrada returns null.
            Fx.esperar("a 5 excluída", () -> vm.getCadastro().size() == 4 && cadastrada(vm, 5) == null);
        }
    }

    @Test
    void mapaComAsComandasDaMesaSituacaoTransferenciaEJuncao() {
        try (Servidor servidor = new Servidor()) {
            AppContext ctx = servidor.entrarComoAdmin();
            // Tables 1..4 are created through the service before the view model exists.
            ctx.mesas.criarLote(1, 4, null).join();
            UUID perfil = Cadastros.perfil(ctx, "Padrão").id;
            Produto chope = Vendas.produto(ctx, perfil, "Chope", "10.00", null, null);
            Produto porcao = Vendas.produto(ctx, perfil, "Porção", "30.00", null, 20);
            UUID um = ctx.mesas.abrir(1).join().comandaId;
            Vendas.item(ctx, um, chope, "2");
            Vendas.item(ctx, um, porcao, "1");
            // Ages comanda one by 25 minutes, which the map reports as minutes open.
            Vendas.envelhecer(servidor, um, 25);
            UUID dois = ctx.mesas.abrir(2).join().comandaId;
            Vendas.item(ctx, dois, chope, "1");

            MesasViewModel vm = Fx.naFx(() -> new MesasViewModel(ctx));
            Fx.esperar("o mapa", () -> vm.getMapa().size() == 4);
            // Table 1 owes 2 × 10.00 + 30.00 = 50.00; free tables show 0.
            assertEquals("[1=OCUPADA:50.00, 2=OCUPADA:10.00, 3=LIVRE:0, 4=LIVRE:0]", status(vm));
            assertEquals(List.of(1, 25), Fx.naFx(() -> List.of(noMapa(vm, 1).itensAtrasados(), noMapa(vm, 1).minutosAberta())));

            Fx.naFx(() -> vm.marcar(noMapa(vm, 1), "PEDINDO_CONTA"));
            Fx.esperar("pedindo conta", () -> "PEDINDO_CONTA".equals(noMapa(vm, 1).status));
            Fx.naFx(() -> vm.marcar(noMapa(vm, 1), "LIVRE"));
            // Marking a table with an open comanda as LIVRE sets it back to OCUPADA.
            Fx.esperar("de volta a ocupada", () -> "OCUPADA".equals(noMapa(vm, 1).status));
            Fx.naFx(() -> vm.marcar(noMapa(vm, 3), "LIMPEZA"));
            Fx.esperar("limpeza", () -> "LIMPEZA".equals(noMapa(vm, 3).status));
            Fx.naFx(() -> vm.marcar(noMapa(vm, 3), "PEDINDO_CONTA"));
            // A free table can be marked for cleaning but cannot ask for the bill.
            assertEquals("Mesa 3 não tem comanda aberta.", resultado(vm));

            // The chope goes to table 3, which opens a comanda there.
            Comanda daMesa = Fx.naFx(() -> vm.comandaDaMesa(noMapa(vm, 1))).join();
            UUID itemChope = daMesa.itens.stream().filter(i -> i.descricaoProduto.equals("Chope")).findFirst().orElseThrow().id;
            // The destination is given as text, "Mesa 3".
            Fx.naFx(() -> vm.transferirItens(noMapa(vm, 1), List.of(itemChope), "Mesa 3", "cliente mudou"));
            assertEquals("1 item levado pra mesa 3.", resultado(vm));
            Fx.esperar("a 3 ocupada", () -> "OCUPADA".equals(noMapa(vm, 3).status));
            // Both chopes move, 2 × 10.00 = 20.00, leaving 30.00 on table 1.
            assertEquals("[1=OCUPADA:30.00, 2=OCUPADA:10.00, 3=OCUPADA:20.00, 4=LIVRE:0]", status(vm));
            UUID itemPorcao = daMesa.itens.stream().filter(i -> i.descricaoProduto.equals("Porção")).findFirst().orElseThrow().id;
            Fx.naFx(() -> vm.transferirItens(noMapa(vm, 1), List.of(itemPorcao), "9", null));
            // A destination number with no registered table is refused.
            assertEquals("A mesa 9 não está cadastrada. O gerente cria as mesas na tela Mesas.", resultado(vm));

            // "m1" as destination text is read as table 1.
            Fx.naFx(() -> vm.juntar(noMapa(vm, 2), "m1"));
            assertEquals("Mesa 2 juntada na mesa 1.", resultado(vm));
            Fx.esperar("a 2 livre", () -> "LIVRE".equals(noMapa(vm, 2).status));
            // Table 1 gets table 2's 10.00: 30.00 + 10.00 = 40.00.
            assertEquals("[1=OCUPADA:40.00, 2=LIVRE:0, 3=OCUPADA:20.00, 4=LIVRE:0]", status(vm));
            assertEquals("CANCELADA", ctx.comandas.obterPorId(dois).join().status);
            // Opening an occupied table returns its existing comanda instead of a new one.
            assertEquals(um, ctx.mesas.abrir(1).join().comandaId);
        }
    }
}
