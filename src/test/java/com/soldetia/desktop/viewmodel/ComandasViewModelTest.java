/*
 * Drives ComandasViewModel against an in-process Servidor and checks the open-comanda indicators,
 * list sorting and filters, CSV export, map cell states, partial printing and the configuration
 * form. Each test seeds the company with empresa and creates products and comandas through Vendas.
 * It then builds the view model on the FX thread with Fx.naFx and polls with Fx.esperar, because
 * loading, printing and saving all finish asynchronously. Every read of view-model state also goes
 * through Fx.naFx, so it runs on the FX thread.
 */
package com.soldetia.desktop.viewmodel;

import com.soldetia.desktop.AppContext;
import com.soldetia.desktop.Cadastros;
import com.soldetia.desktop.Fx;
import com.soldetia.desktop.Servidor;
import com.soldetia.desktop.Vendas;
import com.soldetia.desktop.model.Comanda;
import com.soldetia.desktop.model.ComandaOperacaoResumo;
import com.soldetia.desktop.model.Empresa;
import com.soldetia.desktop.model.ImpressoraInput;
import com.soldetia.desktop.model.Produto;
import com.soldetia.desktop.printing.ComandosEscPos;
import com.soldetia.desktop.viewmodel.ComandasViewModel.CelulaMapa;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ComandasViewModelTest {

    /**
     * Puts the company straight into the server's store, under the lock on banco because server
     * threads read that same object. Ten numbered comandas set the map size, and the 30-minute
     * stop limit is the threshold the first test measures against.
     */
    private static Empresa empresa(Servidor servidor) {
        Empresa e = new Empresa();
        e.id = UUID.randomUUID();
        e.razaoSocial = "Bar do Teste Ltda";
        e.cnpj = "11222333000181";
        e.modoVenda = "BALCAO_E_COMANDA";
        e.quantidadeComandas = 10;
        e.minutosLimiteParadaComanda = 30;
        synchronized (servidor.erp.banco) {
            servidor.erp.banco.empresa = e;
        }
        return e;
    }

    /**
     * Builds text such as "3=SELECIONADA 5=LIVRE" for the given numbers. Comanda n sits at index n
     * - 1 of the map cells, so each number must lie between 1 and the cell count.
     */
    private static String estados(ComandasViewModel vm, int... numeros) {
        return Fx.naFx(() -> {
            StringBuilder s = new StringBuilder();
            for (int n : numeros) s.append(n).append('=').append(vm.getCelulasMapa().get(n - 1).estado()).append(' ');
            return s.toString().trim();
        });
    }

    @Test
    void indicadoresListaMapaEDetalheSeguemAsComandasAbertasEAParadaPeloLimiteDaEmpresa() {
        try (Servidor servidor = new Servidor()) {
            empresa(servidor);
            AppContext ctx = servidor.entrarComoAdmin();
            UUID perfil = Cadastros.perfil(ctx, "Padrão").id;
            Produto chope = Vendas.produto(ctx, perfil, "Chope", "10.00", null, null);
            Produto porcao = Vendas.produto(ctx, perfil, "Porção", "30.00", null, null);
            // Open amounts: comanda 3 holds two chopes (20.00), comanda 7 one porção (30.00), and
            // the unnumbered balcão comanda one chope (10.00). That gives 60.00 over 3 open
            // comandas, 2 of them numbered.
            Comanda tres = Vendas.comanda(ctx, 3, chope, chope);
            Comanda sete = Vendas.comanda(ctx, 7, porcao);
            Vendas.comanda(ctx, null, chope);
            // Ages comanda 3 to 50 minutes, past the 30-minute limit, so it becomes both the only
            // stopped comanda and the oldest.
            Vendas.envelhecer(servidor, tres.id, 50);

            ComandasViewModel vm = Fx.naFx(() -> new ComandasViewModel(ctx));
            // The summary, the three rows and the auto-selected detail arrive separately, so the
            // wait covers all three before anything is read.
            Fx.esperar("indicadores e lista", () -> vm.resumoProperty().get() != null && vm.getTodasAsLinhas().size() == 3
                    && vm.comandaDetalheProperty().get() != null);
            ComandaOperacaoResumo r = Fx.naFx(() -> vm.resumoProperty().get());
            // Average ticket is 60.00 / 3 = 20.00; the stopped value is comanda 3's 20.00 alone.
            assertEquals(List.of(3, 2, 1), List.of(r.abertasTotal, r.abertasSalao, r.abertasBalcao));
            assertEquals(List.of("60.00", "20.00", "20.00"), List.of(r.valorEmAberto.toPlainString(),
                    r.ticketMedioAberto.toPlainString(), r.valorParado.toPlainString()));
            assertEquals(List.of(1, 30, 50), List.of(r.comandasParadas, r.minutosLimiteParada, r.maisAntigaTempoMinutos));
            assertEquals("Comanda 003", r.maisAntigaIdentificador);
            // The oldest comes first and is selected; the map shows 3 selected, 7 in use.
            assertEquals(tres.id, Fx.naFx(() -> vm.comandaDetalheProperty().get().id));
            assertEquals("3=SELECIONADA 5=LIVRE 7=EM_USO", estados(vm, 3, 5, 7));

            // Sorting by value puts 7 (30.00) first, then 3 (20.00), then balcão (10.00).
            Fx.naFx(() -> vm.ordenacaoProperty().set(ComandasViewModel.Ordenacao.MAIOR_VALOR));
            assertEquals(List.of("Comanda 007", "Comanda 003", "Balcão"),
                    Fx.naFx(() -> vm.getLinhasPagina().stream().map(l -> l.identificador).toList()));
            // With only stopped comandas shown, the CSV has a header and one data row: comanda 3
            // with 50 minutes, 2 items, 20.00 and "sim".
            Fx.naFx(() -> vm.soParadasProperty().set(true));
            assertEquals("Comanda;Mesa;Aberta as;Tempo aberta (min);Itens;Valor;Parada;Identificador",
                    Fx.naFx(vm::gerarCsv).lines().findFirst().orElseThrow());
            assertTrue(Fx.naFx(vm::gerarCsv).lines().skip(1).toList().toString()
                    .matches("\\[Comanda 003;;[-0-9T:+Z]+;50;2;20.00;sim;Comanda 003]"), Fx.naFx(vm::gerarCsv));
            // limparFiltros removes the stopped-only filter first, so the balcão type filter
            // leaves just the one unnumbered comanda.
            Fx.naFx(() -> {
                vm.limparFiltros();
                vm.tipoFiltroProperty().set(ComandasViewModel.TipoFiltro.BALCAO);
            });
            assertEquals(1, Fx.naFx(() -> vm.getLinhasFiltradas().size()));

            // Selecting is asynchronous, so the test waits for the detail to switch. Once 3 is no
            // longer selected, the map shows its stopped state instead.
            Fx.naFx(() -> vm.selecionar(sete.id));
            Fx.esperar("o detalhe da 7", () -> vm.comandaDetalheProperty().get().id.equals(sete.id));
            assertFalse(Fx.naFx(() -> vm.comandaDetalheProperty().get().estaParada));
            assertEquals("3=PARADA 7=SELECIONADA", estados(vm, 3, 7));

            // A comanda opened at the PDV shows on the map after the list reloads.
            Vendas.comanda(ctx, 5, chope);
            // A comanda opened after the view model loaded only appears once atualizarTudo reloads
            // the list.
            Fx.naFx(vm::atualizarTudo);
            Fx.esperar("a lista com a 5", () -> vm.getTodasAsLinhas().size() == 4);
            assertEquals("5=EM_USO", estados(vm, 5));
        }
    }

    @Test
    void imprimirParcialSaiNaImpressoraDeCupomSemCaixaEOModoDeVendaSeGravaDaqui() throws Exception {
        try (Servidor servidor = new Servidor()) {
            Empresa empresa = empresa(servidor);
            AppContext ctx = servidor.entrarComoAdmin();
            Produto porcao = Vendas.produto(ctx, Cadastros.perfil(ctx, "Padrão").id, "Porção de fritas", "30.00", null, null);
            Vendas.comanda(ctx, 7, porcao, porcao);
            ComandasViewModel vm = Fx.naFx(() -> new ComandasViewModel(ctx));
            Fx.esperar("o detalhe", () -> vm.comandaDetalheProperty().get() != null);
            // This first print runs with no receipt printer registered, so only the warning comes
            // back.
            Fx.naFx(vm::imprimirParcial);
            Fx.esperar("o aviso", () -> vm.impressaoAvisoProperty().get() != null);
            assertEquals("Impressão não feita: nenhuma impressora de cupom cadastrada.", Fx.naFx(() -> vm.impressaoAvisoProperty().get()));

            // A NULL adapter whose address is a file path; the printed bytes are then read from
            // that file in the printer's code page.
            Path arquivo = Files.createTempDirectory("parcial").resolve("cupom.bin");
            ImpressoraInput impressora = new ImpressoraInput();
            impressora.papel = "CUPOM";
            impressora.adapter = "NULL";
            impressora.endereco = arquivo.toString();
            ctx.impressoras.cadastrar(impressora).join();
            Fx.naFx(vm::imprimirParcial);
            Fx.esperar("o cupom parcial", () -> arquivo.toFile().length() > 0);
            String impresso = Files.readString(arquivo, ComandosEscPos.PAGINA_CODIGO);
            assertTrue(impresso.contains("Bar do Teste Ltda") && impresso.contains("CONFERENCIA - NAO E DOCUMENTO FISCAL"), impresso);
            // Two porções at 30.00 make the 60,00 total. The (?s) flag lets .* span receipt lines.
            assertTrue(impresso.matches("(?s).*Comanda 007 .*Porção de fritas\n.*TOTAL R\\$ +60,00\n.*"), impresso);

            // Turning numbered comandas off saves the sale mode as BALCAO and empties the map.
            Fx.naFx(() -> vm.habilitarNumeradasProperty().set(false));
            Fx.naFx(vm::salvarConfiguracao);
            Fx.esperar("salva sem numeradas", () -> "Configuração salva.".equals(vm.confirmacaoConfigProperty().get()));
            assertEquals("BALCAO", empresa.modoVenda);
            assertTrue(Fx.naFx(() -> vm.getCelulasMapa().isEmpty()));
            Fx.naFx(() -> {
                vm.habilitarNumeradasProperty().set(true);
                vm.campoQuantidadeComandasProperty().set(20);
                // 1441 is one over the accepted range of 1 to 1440, so saving stops with a form
                // error.
                vm.campoMinutosLimiteParadaProperty().set(1441);
                vm.salvarConfiguracao();
            });
            assertEquals("Informe um limite de parada entre 1 e 1440 minutos.", Fx.naFx(() -> vm.configErroProperty().get()));
            Fx.naFx(() -> {
                vm.campoMinutosLimiteParadaProperty().set(90);
                vm.salvarConfiguracao();
            });
            // After a valid save the map is rebuilt with 20 cells, and the company holds all three
            // new values.
            Fx.esperar("salva com 20 comandas", () -> vm.getCelulasMapa().size() == 20);
            assertEquals(List.of("BALCAO_E_COMANDA", "20", "90"), List.of(empresa.modoVenda,
                    String.valueOf(empresa.quantidadeComandas), String.valueOf(empresa.minutosLimiteParadaComanda)));
            // The summary picks up the new 90-minute limit only after a reload.
            Fx.naFx(vm::atualizarTudo);
            Fx.esperar("o novo limite", () -> vm.resumoProperty().get().minutosLimiteParada == 90);
        }
    }
}
