/*
 * Exercises the fiscal view model. Emission works only for a paid comanda and is rejected while
 * the company lacks registration data, then authorised once that data is filled. The note list
 * filters by status, text and day, and cancellation is refused to an operator but allowed to the
 * admin. Two helpers wrap the FX-thread call and the wait, so each step yields a plain string or
 * list.
 */
package com.soldetia.desktop.viewmodel;

import com.soldetia.desktop.AppContext;
import com.soldetia.desktop.Cadastros;
import com.soldetia.desktop.Fx;
import com.soldetia.desktop.Servidor;
import com.soldetia.desktop.Vendas;
import com.soldetia.desktop.model.CaixaInput;
import com.soldetia.desktop.model.Empresa;
import com.soldetia.desktop.model.EnderecoFiscal;
import com.soldetia.desktop.model.Produto;

import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class FiscalViewModelTest {

    /**
     * Clears the selected status first, so a status left from an earlier emission cannot satisfy
     * the wait. Returns the action error if there is one, otherwise status and reason joined by a
     * space. The error is not cleared here; the caller must reset it, or the old error would end
     * the next wait at once.
     */
    private static String emitir(FiscalViewModel vm, UUID comanda) {
        Fx.naFx(() -> {
            vm.statusSelecionadoProperty().set(null);
            vm.emitir(comanda, null, null);
        });
        Fx.esperar("a emissão", () -> !vm.emitindoProperty().get() && (vm.statusSelecionadoProperty().get() != null || vm.erroAcaoProperty().get() != null));
        return Fx.naFx(() -> vm.erroAcaoProperty().get() != null ? vm.erroAcaoProperty().get()
                : vm.statusSelecionadoProperty().get() + " " + vm.motivoSelecionadoProperty().get());
    }

    /**
     * Empties the notes before searching, so the result comes only from this search. A null day
     * turns off the period filter, and the result is sorted as "number status".
     */
    private static List<String> buscar(FiscalViewModel vm, String status, String texto, LocalDate dia) {
        Fx.naFx(() -> {
            vm.statusFiltroProperty().set(status);
            vm.textoFiltroProperty().set(texto);
            vm.filtrarPorPeriodoProperty().set(dia != null);
            vm.dataInicioProperty().set(dia);
            vm.dataFimProperty().set(dia);
            vm.getNotas().clear();
            vm.buscar();
        });
        Fx.esperar("a busca", () -> !vm.carregandoProperty().get());
        return Fx.naFx(() -> vm.getNotas().stream().map(n -> n.numeroDocumento + " " + n.status).sorted().toList());
    }

    @Test
    void emiteDaComandaPagaListaComFiltrosECancelaSoComGerente() {
        try (Servidor servidor = new Servidor()) {
            AppContext admin = servidor.entrarComoAdmin();
            Produto chope = Vendas.produto(admin, Cadastros.perfil(admin, "Padrão").id, "Chope", "10.00", null, null);
            UUID turno = TurnoCaixaTest.abrir(admin, admin.caixas.criar(new CaixaInput(1, "Frente", "7")).join().id, "0");
            UUID um = Vendas.comanda(admin, 1, chope).id;
            // Comanda 2 holds two chopes, 20.00 to pay, and stays unpaid for now.
            UUID dois = Vendas.comanda(admin, 2, chope, chope).id;
            Vendas.pagar(servidor, admin, um, turno, "PIX", "10.00", 0);
            FiscalViewModel vm = Fx.naFx(() -> new FiscalViewModel(admin));
            // The unpaid comanda is refused with a message and gets no status.
            assertEquals("Só uma venda paga (comanda fechada) tem nota fiscal.", emitir(vm, dois));
            // Without this reset the old error would satisfy the next emission's wait.
            Fx.naFx(() -> vm.erroAcaoProperty().set(null));
            // The paid comanda reaches the emitter but comes back with status ERRO and the
            // rejection as its reason.
            assertEquals("ERRO Rejeição: emitente sem cadastro completo (cadastre a empresa).", emitir(vm, um));

            // The company is filled in place, and the next emission is authorised with no save
            // call in between.
            Empresa empresa = PdvVendaTest.empresa(servidor, "BALCAO");
            empresa.cnpj = "11222333000181";
            empresa.endereco = new EnderecoFiscal();
            empresa.endereco.uf = "SP";
            empresa.endereco.codigoIbgeMunicipio = "3550308";
            Vendas.pagar(servidor, admin, dois, turno, "DINHEIRO", "20.00", 0);
            assertEquals("AUTORIZADA —", emitir(vm, um));
            assertEquals("AUTORIZADA —", emitir(vm, dois));
            Fx.esperar("as duas na lista", () -> vm.getNotas().size() == 2);
            // The list's comanda column resolves the id once.
            Fx.naFx(() -> vm.numeroComanda(dois, null));
            // Once resolved, the number is formatted with three digits.
            Fx.esperar("a comanda resolvida", () -> vm.numeroComanda(dois, null).equals("Comanda 002"));

            // buscar sorts ascending, so reversing puts note 2 first.
            assertEquals(List.of("2 AUTORIZADA", "1 AUTORIZADA"), buscar(vm, "AUTORIZADA", "", null).reversed());
            String chaveDois = Fx.naFx(() -> vm.getNotas().stream().filter(n -> n.numeroDocumento == 2).findFirst().orElseThrow().chaveAcesso);
            // The access key of note 2 as the text filter narrows the list to that note.
            assertEquals(List.of("2 AUTORIZADA"), buscar(vm, null, chaveDois, null));
            // Both notes were issued today, so a filter on yesterday finds none.
            assertEquals(List.of(), buscar(vm, null, "", LocalDate.now().minusDays(1)));
            assertEquals(2, buscar(vm, null, "", LocalDate.now()).size());

            AppContext ctxOperador = servidor.entrarComoOperador();
            FiscalViewModel operador = Fx.naFx(() -> new FiscalViewModel(ctxOperador));
            // The text "1" also matches note 2's key, so note 1 is picked by its number.
            UUID notaUm = admin.fiscal.buscar(null, "1", null, null).join().stream()
                    .filter(n -> n.numeroDocumento == 1).findFirst().orElseThrow().notaFiscalId;
            Fx.naFx(() -> operador.cancelarPorId(notaUm, null));
            // Read right after the call with no wait, so the role check answers synchronously.
            assertEquals("Cancelar nota fiscal exige papel GERENTE ou ADMIN.", Fx.naFx(() -> operador.erroAcaoProperty().get()));
            Fx.naFx(() -> vm.cancelarPorId(notaUm, null));
            // The admin's cancellation is asynchronous and shows up in the selected status.
            Fx.esperar("a nota cancelada", () -> "CANCELADA".equals(vm.statusSelecionadoProperty().get()));
            assertEquals(List.of("1 CANCELADA"), buscar(vm, "CANCELADA", null, null));
        }
    }
}
