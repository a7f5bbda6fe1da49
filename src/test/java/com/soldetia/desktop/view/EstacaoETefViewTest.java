/*
 * Drives two settings screens through their JavaFX nodes against a test Servidor and checks that
 * widget changes reach the server data and the shared AppContext. Each test logs in as admin,
 * builds a view model or card on the FX thread with Fx.naFx, polls asynchronous loads and saves
 * with Fx.esperar, and finds controls with achar by type and predicate rather than by id. Widget
 * changes and button fires run inside Fx.naFx; their effects are then polled until they appear on
 * the server or in another view model.
 */
package com.soldetia.desktop.view;

import com.soldetia.desktop.AppContext;
import com.soldetia.desktop.Fx;
import com.soldetia.desktop.Servidor;
import com.soldetia.desktop.model.CaixaInput;
import com.soldetia.desktop.model.Empresa;
import com.soldetia.desktop.viewmodel.ImpressorasViewModel;
import com.soldetia.desktop.viewmodel.PdvViewModel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EstacaoETefViewTest {

    @Test
    void momentoDaViaDeProducaoSalvaNaEmpresaEAEstacaoFicaLigadaNesteComputador() {
        try (Servidor servidor = new Servidor()) {
            AppContext ctx = servidor.entrarComoAdmin();
            Empresa empresa = new Empresa();
            empresa.id = UUID.randomUUID();
            empresa.momentoViaProducao = "AO_FECHAR";
            // The company goes into the stub bank under the bank's own lock, before the view model
            // is built, so the first load reads "AO_FECHAR".
            synchronized (servidor.erp.banco) {
                servidor.erp.banco.empresa = empresa;
            }
            ImpressorasViewModel vm = Fx.naFx(() -> new ImpressorasViewModel(ctx));
            // The view is built only after the moment has loaded, so the combo starts from the
            // loaded value rather than from null.
            Fx.esperar("o momento da empresa", () -> vm.momentoViaProducaoProperty().get() != null);
            ImpressorasView tela = Fx.naFx(() -> new ImpressorasView(vm));
            // Controls are picked by content: the combo by having "AO_LANCAR" among its items, the
            // check box by its label prefix. Changing those texts breaks the lookups.
            ComboBox<String> momento = achar(tela, ComboBox.class, c -> c.getItems().contains("AO_LANCAR"));
            CheckBox estacao = achar(tela, CheckBox.class, c -> c.getText().startsWith("Este computador imprime"));
            try {
                Fx.naFx(() -> {
                    momento.setValue("AO_LANCAR");
                    estacao.setSelected(true);
                });
                // Saving is asynchronous, so the bank's company is polled until its moment reads
                // "AO_LANCAR".
                Fx.esperar("o momento salvo", () -> "AO_LANCAR".equals(servidor.erp.banco.empresa.momentoViaProducao));
                assertTrue(servidor.contexto().estacaoProducao.habilitadaProperty().get());
            } finally {
                // Unticking in finally switches the station off even when an assertion fails, so
                // the enabled state does not carry into later work; the assertion after it checks
                // that unticking disables it.
                Fx.naFx(() -> estacao.setSelected(false));
            }
            assertFalse(servidor.contexto().estacaoProducao.habilitadaProperty().get());
        }
    }

    @Test
    void tefLigadoComSerialDoCaixaExigeTokenEOPdvPassaAVerOTef() {
        try (Servidor servidor = new Servidor()) {
            AppContext ctx = servidor.entrarComoAdmin();
            // The TEF configuration later indexed at caixas.get(0) needs this single register to
            // exist.
            ctx.caixas.criar(new CaixaInput(1, "Frente", "1")).join();
            Node card = Fx.naFx(() -> CardTef.construir(ctx.tef, true));
            Button salvar = achar(card, Button.class, b -> true);
            // The save button stays disabled until the card has loaded, and Button.fire does
            // nothing on a disabled button.
            Fx.esperar("a configuração carregada", () -> !salvar.isDisabled());
            TextField serial = achar(card, TextField.class, t -> "vazio = qualquer maquininha da loja".equals(t.getPromptText()));
            // The message label is matched while it is still hidden and empty, before any save
            // writes to it.
            Label mensagem = achar(card, Label.class, l -> !l.isVisible() && l.getText().isEmpty());
            CheckBox habilitar = achar(card, CheckBox.class, c -> true);
            PasswordField tokenLoja = achar(card, PasswordField.class, p -> true);
            Fx.naFx(() -> {
                habilitar.setSelected(true);
                serial.setText("SN-POS-000123");
                salvar.fire();
            });
            // TEF enabled with a register serial but no store token is refused with a message
            // about the token, and the serial is not stored.
            Fx.esperar("a recusa sem token", () -> mensagem.getText().contains("token"));
            assertEquals(null, ctx.tef.obterConfiguracao().join().caixas.get(0).serialPos);
            Fx.naFx(() -> {
                tokenLoja.setText("tok-loja-12345678");
                salvar.fire();
            });
            Fx.esperar("o TEF salvo", () -> mensagem.getText().startsWith("TEF salvo"));
            assertEquals("SN-POS-000123", ctx.tef.obterConfiguracao().join().caixas.get(0).serialPos);
            PdvViewModel pdv = Fx.naFx(() -> new PdvViewModel(ctx));
            // A PdvViewModel built afterwards sees TEF enabled, so the saved configuration reaches
            // the sale screen through the same context.
            Fx.esperar("o PDV com TEF", () -> pdv.tefHabilitadoProperty().get());
        }
    }

    /** O primeiro nó do tipo que atende ao filtro, lido na thread FX. */
    @SuppressWarnings("unchecked")
    private static <T extends Node> T achar(Node raiz, Class<? super T> tipo, Predicate<T> filtro) {
        // Breadth-first over the scene graph, on the FX thread because it reads nodes. The list is
        // consumed from the front and a Parent's children are appended, so the shallowest match
        // wins and, at equal depth, the earlier child. The casts rest on tipo.isInstance having
        // passed. With no match an AssertionError fails the test.
        return Fx.naFx(() -> {
            List<Node> fila = new ArrayList<>(List.of(raiz));
            while (!fila.isEmpty()) {
                Node no = fila.remove(0);
                if (tipo.isInstance(no) && filtro.test((T) no)) return (T) no;
                if (no instanceof Parent pai) fila.addAll(pai.getChildrenUnmodifiable());
            }
            throw new AssertionError("nenhum " + tipo.getSimpleName());
        });
    }
}
