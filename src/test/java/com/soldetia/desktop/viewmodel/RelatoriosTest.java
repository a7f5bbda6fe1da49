/*
 * Builds a shop through loja, with company settings, two products, one open cash shift, paid and
 * cancelled comandas, an idle open comanda and two customers. The tests check the figures
 * RelatoriosViewModel and PainelViewModel derive from that shop against hand-computed totals. Each
 * report tab is given a period with aplicarPreset, queried, and then awaited. The panel is awaited
 * on all six of its loading flags, and its alerts are clicked through Navegacao callbacks that
 * count each call. The last test covers a shop with no cost price and no sale on the comparison
 * day.
 */
package com.soldetia.desktop.viewmodel;

import com.soldetia.desktop.AppContext;
import com.soldetia.desktop.Cadastros;
import com.soldetia.desktop.Fx;
import com.soldetia.desktop.Servidor;
import com.soldetia.desktop.Vendas;
import com.soldetia.desktop.model.CaixaInput;
import com.soldetia.desktop.model.ClienteInput;
import com.soldetia.desktop.model.Comanda;
import com.soldetia.desktop.model.Empresa;
import com.soldetia.desktop.model.Produto;
import com.soldetia.desktop.view.ui.Formatacao;
import com.soldetia.desktop.viewmodel.PainelViewModel.KpiEstado;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.TextStyle;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Relatórios e Painel sobre vendas pagas pelo PDV, com as contas conferidas à mão nos comentários. */
class RelatoriosTest {

    /**
     * Hoje: comanda 1 = 2 chopes + porção = 50 (dinheiro 60, troco 10); comanda 2 = 3 chopes = 30
     * (PIX); balcão = porção = 30 (débito); comanda 4 = porção (o chope cancelado não conta) = 30
     * (fiado): 140 em 4 vendas. Há 7 dias: comanda 5 = 1 chope = 10 (PIX). Aberta: comanda 9 com
     * uma porção, parada há 45 min. Chope custa 4; a porção não tem custo e leva 20 min de preparo.
     */
    private static AppContext loja(Servidor servidor) {
        Empresa empresa = new Empresa();
        empresa.modoVenda = "BALCAO_E_COMANDA";
        empresa.quantidadeComandas = 20;
        // The 30-minute limit drives the "parada há mais de 30 min" alert, which comanda 9 trips
        // after being aged 45 minutes.
        empresa.minutosLimiteParadaComanda = 30;
        // The company is replaced under the bank lock before login and before any sale is made.
        synchronized (servidor.erp.banco) {
            servidor.erp.banco.empresa = empresa;
        }
        AppContext ctx = servidor.entrarComoAdmin();
        UUID perfil = Cadastros.perfil(ctx, "Padrão").id;
        // The string arguments are the sale price and cost: chope sells at 10 with cost 4 and no
        // preparation time, while porção sells at 30 with no cost and 20 minutes of preparation.
        Produto chope = Vendas.produto(ctx, perfil, "Chope", "10.00", "4.00", null);
        Produto porcao = Vendas.produto(ctx, perfil, "Porção", "30.00", null, 20);
        // A single shift, opened with 100.00, receives every payment below.
        UUID turno = TurnoCaixaTest.abrir(ctx, ctx.caixas.criar(new CaixaInput(1, "Frente", "1")).join().id, "100.00");
        // The last argument is how many days ago the payment is booked: 0 for today, 7 for comanda
        // 5. The 60 paid against a 50 comanda leaves 10 in change, so the reports count 50.
        Vendas.pagar(servidor, ctx, Vendas.comanda(ctx, 1, chope, chope, porcao).id, turno, "DINHEIRO", "60.00", 0);
        Vendas.pagar(servidor, ctx, Vendas.comanda(ctx, 2, chope, chope, chope).id, turno, "PIX", "30.00", 0);
        // A null comanda number is the counter sale.
        Vendas.pagar(servidor, ctx, Vendas.comanda(ctx, null, porcao).id, turno, "CARTAO_DEBITO", "30.00", 0);
        Comanda quatro = Vendas.comanda(ctx, 4, chope, porcao);
        // Item 0 is the chope, and cancelling it leaves only the porção at 30 to be paid on
        // credit.
        ctx.comandas.cancelarItem(quatro.itens.get(0).id).join();
        Vendas.pagar(servidor, ctx, quatro.id, turno, "FIADO", "30.00", 0);
        Vendas.pagar(servidor, ctx, Vendas.comanda(ctx, 5, chope).id, turno, "PIX", "10.00", 7);
        // Comanda 6 is cancelled with no items and adds to no total.
        ctx.comandas.cancelar(Vendas.comanda(ctx, 6).id, null).join();
        // Comanda 9 stays open with one porção, aged 45 minutes.
        Vendas.envelhecer(servidor, Vendas.comanda(ctx, 9, porcao).id, 45);
        // Maria has a credit limit of 500; João has none.
        ctx.clientes.criar(new ClienteInput(10, "Maria Souza", new BigDecimal("500"))).join();
        ctx.clientes.criar(new ClienteInput(11, "João Lima", null)).join();
        synchronized (servidor.erp.banco) {
            // clientes.get(0) is Maria, and setting her used balance to 120 gives 120 of open
            // credit and 380 available.
            servidor.erp.banco.clientes.get(0).saldoUtilizado = new BigDecimal("120.00");
        }
        return ctx;
    }

    /**
     * Expected amounts go through the app's own currency formatter, so the assertions match its
     * output.
     */
    private static String moeda(String valor) {
        return Formatacao.moeda(new BigDecimal(valor));
    }

    @Test
    void abasDeRelatorioSomamAsVendasPagasDoPeriodo() {
        try (Servidor servidor = new Servidor()) {
            AppContext ctx = loja(servidor);
            CaixaViewModel caixa = Fx.naFx(() -> new CaixaViewModel(ctx));
            // The shift is closed first, so the cash-closing tab later sees exactly one closed
            // shift.
            Fx.naFx(() -> caixa.fecharTurno(false, null));
            Fx.esperar("o turno fechado", () -> ctx.turnoAtual.get() == null);
            RelatoriosViewModel vm = Fx.naFx(() -> new RelatoriosViewModel(ctx));

            var vendas = vm.vendasPeriodo;
            Fx.naFx(() -> {
                // Preset 0 covers today only, and preset 30 below reaches back far enough to
                // include the sale from 7 days ago.
                vendas.periodo.aplicarPreset(0);
                vendas.consultar();
            });
            Fx.esperar("vendas de hoje", () -> !vendas.getPorForma().isEmpty());
            // 140 over 4 sales gives an average ticket of 35.
            assertEquals(List.of(moeda("140"), "4", moeda("35")), Fx.naFx(() -> List.of(vendas.totalVendasProperty().get(),
                    vendas.comandasRecebidasProperty().get(), vendas.ticketMedioProperty().get())));
            // Dinheiro counts 50, net of change, and leads; the three 30.00 methods follow in the
            // order shown.
            assertEquals("[DINHEIRO=50.00, CARTAO_DEBITO=30.00, FIADO=30.00, PIX=30.00]", Fx.naFx(() -> vendas.getPorForma().stream()
                    .map(l -> l.forma() + "=" + l.total()).toList()).toString());
            // The 30-day window takes the sale of 7 days ago too.
            Fx.naFx(() -> {
                vendas.periodo.aplicarPreset(30);
                vendas.consultar();
            });
            Fx.esperar("vendas de 30 dias", () -> vendas.totalVendasProperty().get().equals(moeda("150")));
            // Comanda 5 brings the count of received comandas to 5.
            assertEquals("5", Fx.naFx(() -> vendas.comandasRecebidasProperty().get()));

            var ranking = vm.produtosMaisVendidos;
            Fx.naFx(() -> {
                ranking.periodo.aplicarPreset(0);
                ranking.consultar();
            });
            Fx.esperar("o ranking", () -> ranking.getRanking().size() == 2);
            // Today porção sold 3 units (comanda 1, the counter sale and comanda 4) for 90, and
            // chope sold 5 (2 + 3, the cancelled one excluded) for 50, so the ranking is by value.
            assertEquals("[1 Porção 3 90.00, 2 Chope 5 50.00]", Fx.naFx(() -> ranking.getRanking().stream().map(l -> l.posicao() + " "
                    + l.produto().descricaoProduto + " " + l.produto().quantidadeTotal + " " + l.produto().valorTotal).toList()).toString());

            // CMV at the current cost: chope 5 × 4 = 20; the porção has none. 140 − 20 = 120, 85,7%.
            var cmv = vm.cmv;
            Fx.naFx(() -> {
                cmv.periodo.aplicarPreset(0);
                cmv.consultar();
            });
            Fx.esperar("o CMV", () -> cmv.getItens().size() == 2);
            assertEquals(List.of(moeda("20"), moeda("140"), moeda("120"), "85.7%"), Fx.naFx(() -> List.of(cmv.custoTotalProperty().get(),
                    cmv.valorVendidoProperty().get(), cmv.margemBrutaProperty().get(), cmv.margemBrutaPercentualProperty().get())));
            // Porção has no cost, so its custoTotal is null rather than zero.
            assertEquals("[Porção null, Chope 20.00]", Fx.naFx(() -> cmv.getItens().stream()
                    .map(i -> i.descricaoProduto + " " + i.custoTotal).toList()).toString());

            // The shift took all five payments: 50 + 30 + 30 + 30 + 10.
            var fechamento = vm.fechamentoCaixa;
            Fx.naFx(fechamento::consultar);
            Fx.esperar("o fechamento", () -> fechamento.getFechamentos().size() == 1);
            // The payment from 7 days ago went to the same shift, so the closing total is 150, not
            // 140.
            assertEquals(List.of(moeda("150"), "1"), Fx.naFx(() -> List.of(fechamento.totalPeriodoProperty().get(),
                    fechamento.turnosFechadosProperty().get())));

            var fiado = vm.clientesFiado;
            Fx.naFx(fiado::consultar);
            Fx.esperar("o fiado", () -> fiado.getClientes().size() == 1);
            // Only Maria owes anything, with 500 − 120 = 380 still available.
            assertEquals(List.of(moeda("120"), "1", "Maria Souza 380.00"), Fx.naFx(() -> List.of(fiado.fiadoEmAbertoProperty().get(),
                    fiado.clientesDevedoresProperty().get(), fiado.getClientes().get(0).nome + " " + fiado.getClientes().get(0).saldoDisponivel)));
        }
    }

    @Test
    void painelComparaComOMesmoDiaDaSemanaPassadaENavegaPelosAlertas() {
        try (Servidor servidor = new Servidor()) {
            AppContext ctx = loja(servidor);
            AtomicInteger comandas = new AtomicInteger();
            AtomicInteger estoque = new AtomicInteger();
            // The third Navegacao slot is counted as the stock action and the sixth as the
            // comandas action; the remaining slots are null.
            PainelViewModel vm = Fx.naFx(() -> new PainelViewModel(ctx, new PainelViewModel.Navegacao(
                    null, null, estoque::incrementAndGet, null, null, comandas::incrementAndGet)));
            // All six panel cards must finish loading before any of them is read.
            Fx.esperar("o painel", () -> !vm.kpisCarregandoProperty().get() && !vm.horaCarregandoProperty().get()
                    && !vm.formasCarregandoProperty().get() && !vm.maisVendidosCarregandoProperty().get()
                    && !vm.comandasAgoraCarregandoProperty().get() && !vm.atencaoCarregandoProperty().get());
            // The weekday seven days ago, named in pt-BR, is the day the panel text compares
            // against.
            String semana = LocalDate.now().minusDays(7).getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.of("pt", "BR"));
            // 140 vs 10: +1300%; 4 vs 1 vendas: +300%; ticket 35 vs 10: +250%; margem 85,71% vs 60% (10 − 4 de 10).
            assertEquals(List.of(moeda("140") + " ↗ 1300,0% vs " + moeda("10") + " no " + semana + " passado",
                            "4 ↗ 300,0% vs 1 no " + semana + " passado",
                            moeda("35") + " ↗ 250,0% vs " + moeda("10") + " no " + semana + " passado",
                            "85,7% ↗ 25,7 p.p. vs 60,0% no " + semana + " passado"),
                    Fx.naFx(() -> List.of(vm.kpiFaturamentoProperty().get(), vm.kpiVendasProperty().get(), vm.kpiTicketMedioProperty().get(),
                            vm.kpiMargemBrutaProperty().get()).stream().map(k -> k.valor() + " " + k.variacaoTexto() + " " + k.comparacaoTexto()).toList()));
            // All of today's sales fall in the current hour, so that hour is the peak with 140,
            // compared against 10 on the same weekday last week.
            String hora = String.format("%02dh", LocalDateTime.now().getHour());
            assertEquals(List.of(hora + " · " + moeda("140"), moeda("140") + " vs " + moeda("10")),
                    Fx.naFx(() -> List.of(vm.horaPicoTextoProperty().get(), vm.horaAcumuladoTextoProperty().get())));
            // Dinheiro is 50 of 140, which is 35.71%, held at scale 4.
            assertEquals("Dinheiro 35.7100", Fx.naFx(() -> vm.getFormasPagamento().get(0).nome() + " " + vm.getFormasPagamento().get(0).percentual()));
            assertEquals("[Porção, Chope]", Fx.naFx(() -> vm.getMaisVendidosRanking().stream().map(l -> l.produto().descricaoProduto).toList()).toString());
            // Only comanda 9 is open, in the salão, worth its one porção of 30.
            assertEquals(List.of("1", "1 no salão · 0 no balcão", moeda("30")), Fx.naFx(() -> List.of(vm.comandasAbertasTextoProperty().get(),
                    vm.comandasAbertasLegendaProperty().get(), vm.comandasValorEmAbertoTextoProperty().get())));
            // Sold without stock, both products went negative; the porção of comanda 9 is 25 min late.
            assertEquals(List.of("2 produtos com estoque negativo", "1 comanda parada há mais de 30 min",
                            "1 pedido atrasado na cozinha", "Tabela IBPT não importada"),
                    Fx.naFx(() -> vm.getAlertas().stream().map(PainelViewModel.AlertaItem::titulo).toList()));
            // 45 minutes open minus 20 minutes of preparation leaves 25 minutes past the limit.
            assertEquals("Mais atrasado: Porção (Comanda 009) · 25 min além do prazo", Fx.naFx(() -> vm.getAlertas().get(2).detalhe()));
            // Clicking the first three alerts calls estoque once for negative stock and comandas
            // twice, once for the idle comanda and once for the late order; the IBPT alert is not
            // clicked.
            Fx.naFx(() -> vm.getAlertas().subList(0, 3).forEach(a -> a.aoClicar().run()));
            assertEquals(List.of(1, 2), List.of(estoque.get(), comandas.get()));
        }
    }

    @Test
    void semCustoCadastradoNaoHaMargemESemVendaAnteriorNaoHaComparacao() {
        try (Servidor servidor = new Servidor()) {
            AppContext ctx = servidor.entrarComoAdmin();
            // Porção has neither a cost nor a preparation time here.
            Produto porcao = Vendas.produto(ctx, Cadastros.perfil(ctx, "Padrão").id, "Porção", "30.00", null, null);
            UUID turno = TurnoCaixaTest.abrir(ctx, ctx.caixas.criar(new CaixaInput(1, "Frente", "1")).join().id, "0");
            // One sale is booked 8 days ago and one today, both for 30.
            Vendas.pagar(servidor, ctx, Vendas.comanda(ctx, null, porcao).id, turno, "PIX", "30.00", 8);
            Vendas.pagar(servidor, ctx, Vendas.comanda(ctx, null, porcao).id, turno, "PIX", "30.00", 0);
            PainelViewModel vm = Fx.naFx(() -> new PainelViewModel(ctx, new PainelViewModel.Navegacao(null, null, null, null, null, null)));
            Fx.esperar("os indicadores", () -> !vm.kpisCarregandoProperty().get());
            KpiEstado margem = Fx.naFx(() -> vm.kpiMargemBrutaProperty().get());
            assertEquals(List.of("—", "Cadastre o preço de custo para ver a margem"), List.of(margem.valor(), margem.legendaIndisponivel()));
            // By default the comparison day is the same weekday last week, seven days ago, which
            // has no sale, so there is nothing to compare.
            assertEquals("Sem histórico para comparar", Fx.naFx(() -> vm.kpiFaturamentoProperty().get().comparacaoTexto()));
            // The 7-day window runs from six days ago: the sale of eight days ago is the previous one.
            Fx.naFx(() -> vm.selecionarPeriodo(PainelViewModel.PeriodoTipo.DIAS_7));
            // In this window, today's 30 is compared with the previous 30, so the variation is
            // 0,0%.
            Fx.esperar("os 7 dias", () -> vm.kpiFaturamentoProperty().get().temVariacao());
            assertEquals("↗ 0,0%", Fx.naFx(() -> vm.kpiFaturamentoProperty().get().variacaoTexto()));
            RelatoriosViewModel relatorios = Fx.naFx(() -> new RelatoriosViewModel(ctx));
            // The default CMV period takes in both sales, so the margin is 60 at zero cost, yet
            // the percentage stays "—" because no cost is registered.
            Fx.naFx(relatorios.cmv::consultar);
            Fx.esperar("o CMV", () -> relatorios.cmv.getItens().size() == 1);
            assertEquals(List.of(moeda("0"), moeda("60"), "—"), Fx.naFx(() -> List.of(relatorios.cmv.custoTotalProperty().get(),
                    relatorios.cmv.margemBrutaProperty().get(), relatorios.cmv.margemBrutaPercentualProperty().get())));
        }
    }
}
