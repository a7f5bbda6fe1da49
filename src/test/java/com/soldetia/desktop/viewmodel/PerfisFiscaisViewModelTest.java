/*
 * Drives PerfisFiscaisViewModel against a Servidor whose company uses CRT 1. It checks that a
 * profile saved without a CSOSN raises a coherence warning, and that editing in a CSOSN clears it.
 * It then checks that removing an unused profile deletes it, while removing one a product
 * references only inactivates it, and that the inactivated profile can be reactivated. Every
 * change runs inside Fx.naFx, and each asynchronous outcome is awaited with Fx.esperar before it
 * is asserted.
 */
package com.soldetia.desktop.viewmodel;

import com.soldetia.desktop.AppContext;
import com.soldetia.desktop.Cadastros;
import com.soldetia.desktop.Fx;
import com.soldetia.desktop.Servidor;
import com.soldetia.desktop.model.Empresa;
import com.soldetia.desktop.model.PerfilFiscal;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PerfisFiscaisViewModelTest {

    @Test
    void avisaPerfilSemCsosnNoCrt1EditaRemoveEInativaNo409OUsadoEReativa() {
        try (Servidor servidor = new Servidor()) {
            AppContext ctx = servidor.entrarComoAdmin();
            // The bank is changed under its own lock, and crt is set to 1 before the view model
            // exists, so the first coherence check already sees CRT 1.
            synchronized (servidor.erp.banco) {
                servidor.erp.banco.empresa = new Empresa();
                servidor.erp.banco.empresa.crt = 1;
            }
            PerfilFiscal revenda = Cadastros.perfil(ctx, "Revenda");
            // Product "1" points at revenda, which is what later makes revenda count as used.
            Cadastros.produto(ctx, "1", revenda.id, null);
            PerfisFiscaisViewModel vm = Fx.naFx(() -> new PerfisFiscaisViewModel(ctx.perfisFiscais, ctx.empresa, ctx.auth));
            Fx.naFx(() -> {
                vm.nomeProperty().set("Prato da cozinha");
                vm.cfopPadraoProperty().set("5102");
                vm.cstIcmsProperty().set("00");
                vm.salvar();
            });
            Fx.esperar("o aviso do CRT 1", () -> vm.avisoCoerenciaProperty().get() != null);
            assertTrue(Fx.naFx(() -> vm.avisoCoerenciaProperty().get()).contains("CRT 1 (usa CSOSN), mas 1 perfil(is) ativo(s) não tem esse campo preenchido: Prato da cozinha."));
            // The list holds revenda at index 0 and the new profile at index 1, as the removals
            // below confirm.
            PerfilFiscal prato = Fx.naFx(() -> vm.getLista().get(1));
            Fx.naFx(() -> {
                vm.iniciarEdicao(prato);
                vm.csosnProperty().set("102");
                vm.salvar();
            });
            Fx.esperar("o aviso resolvido", () -> vm.avisoCoerenciaProperty().get() == null);
            // The CSOSN is read back through the service, not the view model, to prove it was
            // persisted.
            assertEquals("102", ctx.perfisFiscais.listar().join().get(1).csosn);

            Fx.naFx(() -> vm.remover(prato));
            // No product uses prato, so it is deleted outright, leaving a single row.
            Fx.esperar("o sem produto apagado", () -> vm.getLista().size() == 1);
            Fx.naFx(() -> vm.remover(revenda));
            // revenda is referenced by a product, so remover keeps it in the list with ativo false
            // instead of deleting it.
            Fx.esperar("o usado inativado", () -> !vm.getLista().get(0).ativo);
            assertTrue(Fx.naFx(() -> vm.avisoListaProperty().get()).contains("tem histórico, então foi inativado"));
            Fx.naFx(() -> vm.reativar(vm.getLista().get(0)));
            Fx.esperar("o reativado", () -> vm.getLista().get(0).ativo);
        }
    }
}
