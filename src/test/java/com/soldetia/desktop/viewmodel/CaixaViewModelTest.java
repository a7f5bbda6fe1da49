/*
 * Exercises the cash-register view model against a test server. It covers registration with
 * duplicate checks, the plan's register limit, deactivation, reactivation, deletion, and the
 * supervision history of shifts over a period. cadastrar wraps the fill-and-submit sequence and
 * its waits, and caixa finds a listed register by code. turno writes shifts, payments and cash
 * movements straight into the stub bank so the history has known totals. View-model state is read
 * through Fx.naFx or polled with Fx.esperar.
 */
package com.soldetia.desktop.viewmodel;

import com.soldetia.desktop.Fx;
import com.soldetia.desktop.Servidor;
import com.soldetia.desktop.model.Caixa;
import com.soldetia.desktop.model.TurnoCaixa;
import com.soldetia.desktop.model.TurnoCaixaResumo;
import com.soldetia.stubs.Banco;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CaixaViewModelTest {

    @Test
    void cadastroMostraCodigoESerieRepetidosNoCampoEParaNoLimiteDoPlano() {
        try (Servidor servidor = new Servidor()) {
            CaixaViewModel vm = Fx.naFx(() -> new CaixaViewModel(servidor.entrarComoAdmin()));
            cadastrar(vm, "1", "Frente", "1");
            Fx.esperar("o caixa na lista", () -> vm.getTodosCaixas().size() == 1);
            // Code 1 again with a new series: the error lands on the code field.
            cadastrar(vm, "1", "Fundos", "2");
            Fx.esperar("o erro no código", () -> vm.erroCadastroCodigoProperty().get() != null);
            // A new code but series 1 again: the error moves to the series field, and the code
            // error is cleared, as asserted next.
            cadastrar(vm, "2", "Fundos", "1");
            Fx.esperar("o erro na série", () -> vm.erroCadastroSerieProperty().get() != null);
            assertEquals(null, Fx.naFx(() -> vm.erroCadastroCodigoProperty().get()));
            cadastrar(vm, "2", "Fundos", "2");
            cadastrar(vm, "3", "Delivery", "3");
            // With three active registers the plan reports it is at its limit.
            Fx.esperar("o limite do plano", () -> vm.getTodosCaixas().size() == 3 && vm.planoCaixas().noLimiteProperty().get());

            Fx.naFx(() -> vm.inativarCaixa(caixa(vm, 3)));
            // An inactive register stops counting toward the limit, leaving two in
            // getCaixasAtivos.
            Fx.esperar("o caixa inativo fora do limite", () -> !caixa(vm, 3).ativo && !vm.planoCaixas().noLimiteProperty().get());
            assertEquals(2, Fx.naFx(() -> vm.getCaixasAtivos().size()));
            Fx.naFx(() -> vm.reativarCaixa(caixa(vm, 3)));
            Fx.esperar("o caixa reativado", () -> caixa(vm, 3).ativo);
            Fx.naFx(() -> vm.excluirCaixa(caixa(vm, 3)));
            Fx.esperar("o caixa excluído", () -> vm.getTodosCaixas().size() == 2);
        }
    }

    @Test
    void historicoTrazOsTurnosDoPeriodoDoMaisRecenteComFaturadoESangrias() {
        try (Servidor servidor = new Servidor()) {
            CaixaViewModel vm = Fx.naFx(() -> new CaixaViewModel(servidor.entrarComoAdmin()));
            cadastrar(vm, "1", "Frente", "1");
            Fx.esperar("o caixa na lista", () -> vm.getTodosCaixas().size() == 1);
            UUID caixaId = Fx.naFx(() -> caixa(vm, 1).id);
            Banco banco = servidor.erp.banco;
            // Three shifts for one register: closed ten days ago selling 40.00, closed thirty
            // seconds ago selling 25.50 with a 12.25 withdrawal, and open now selling 10.00.
            synchronized (banco) {
                turno(banco, caixaId, OffsetDateTime.now().minusDays(10), "FECHADO", "40.00", "0");
                turno(banco, caixaId, OffsetDateTime.now().minusSeconds(30), "FECHADO", "25.50", "12.25");
                turno(banco, caixaId, OffsetDateTime.now(), "ABERTO", "10.00", "0");
            }
            Fx.naFx(vm::carregarSupervisao);
            // The starting period takes in only the two recent shifts: 25.50 + 10.00 = 35.50
            // billed and 12.25 withdrawn. Newest comes first, so index 0 is the open one.
            Fx.esperar("os turnos de hoje", () -> vm.getTurnosPeriodo().size() == 2);
            assertEquals(0, new BigDecimal("35.50").compareTo(Fx.naFx(() -> vm.faturadoPeriodoProperty().get())));
            assertEquals(0, new BigDecimal("12.25").compareTo(Fx.naFx(() -> vm.sangriasPeriodoProperty().get())));
            TurnoCaixaResumo maisRecente = Fx.naFx(() -> vm.getTurnosPeriodo().get(0));
            assertTrue(maisRecente.aberto());
            assertEquals("Frente", maisRecente.caixaNome);
            assertEquals(1, Fx.naFx(() -> vm.caixasAbertosProperty().get()));

            Fx.naFx(() -> vm.periodoProperty().set(CaixaViewModel.Periodo.TRINTA_DIAS));
            // Thirty days also reaches the ten-day-old shift: 40.00 + 25.50 + 10.00 = 75.50, and
            // that closed shift sits last at index 2.
            Fx.esperar("os turnos de 30 dias", () -> vm.getTurnosPeriodo().size() == 3);
            assertEquals(0, new BigDecimal("75.50").compareTo(Fx.naFx(() -> vm.faturadoPeriodoProperty().get())));
            assertFalse(Fx.naFx(() -> vm.getTurnosPeriodo().get(2).aberto()));
        }
    }

    /** Um turno com uma venda em PIX e, se houver, uma sangria, gravado direto no banco. */
    private static void turno(Banco banco, UUID caixaId, OffsetDateTime abertoEm, String status,
                              String vendido, String sangria) {
        // Each shift always gets one PIX payment of vendido and one cash movement of sangria, so a
        // "0" sangria adds a zero movement and leaves the withdrawal total unchanged.
        TurnoCaixa t = new TurnoCaixa();
        t.turnoId = UUID.randomUUID();
        t.caixaId = caixaId;
        t.usuarioId = UUID.randomUUID();
        t.operadorNome = "Olga";
        t.status = status;
        // The opening time is stored as OffsetDateTime's ISO-8601 text with its offset.
        t.abertoEm = abertoEm.toString();
        t.creditoCaixa = BigDecimal.ZERO;
        banco.turnos.add(t);
        banco.pagamentos.add(new Banco.Pagamento(UUID.randomUUID(), t.turnoId, "PIX", new BigDecimal(vendido),
                BigDecimal.ZERO, Instant.now()));
        banco.movimentosCaixa.add(new Banco.MovimentoCaixa(UUID.randomUUID(), t.turnoId, true,
                new BigDecimal(sangria), null, Instant.now()));
    }

    private static void cadastrar(CaixaViewModel vm, String codigo, String nome, String serie) {
        // Waits for the model's first load, so its empty answer cannot land after the reload that
        // follows the registration; on the screen nobody types before the list has loaded.
        Fx.esperar("a lista de caixas carregada", () -> !vm.caixasCarregandoProperty().get());
        Fx.naFx(() -> {
            vm.codigoNovoProperty().set(codigo);
            vm.nomeNovoProperty().set(nome);
            vm.serieFiscalNovoProperty().set(serie);
            vm.cadastrarCaixa();
        });
        // Waiting for salvandoCaixa to clear keeps registrations from overlapping, so each error
        // or list change belongs to the call that caused it.
        Fx.esperar("o fim do cadastro", () -> !vm.salvandoCaixaProperty().get());
    }

    private static Caixa caixa(CaixaViewModel vm, int codigo) {
        // orElseThrow throws NoSuchElementException when no listed register has that code, failing
        // the test at the lookup.
        return vm.getTodosCaixas().stream().filter(c -> c.codigo == codigo).findFirst().orElseThrow();
    }
}
