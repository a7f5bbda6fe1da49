/*
 * Drives the cash opening screen with an operator. A caixa is picked by its number key, and the
 * opening float is typed as digits filling from the cents. Confirming opens the turno and calls
 * the sale screen callback. After the turno closes, a new screen built over a fresh model offers
 * the leftover float. The counter proves that each opening calls the sale screen callback exactly
 * once, even with the old screen still alive.
 */
package com.soldetia.desktop.view;

import com.soldetia.desktop.AppContext;
import com.soldetia.desktop.Fx;
import com.soldetia.desktop.Servidor;
import com.soldetia.desktop.model.CaixaInput;
import com.soldetia.desktop.viewmodel.CaixaViewModel;

import java.math.BigDecimal;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.event.ActionEvent;
import javafx.scene.Scene;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Pane;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class AberturaCaixaViewTest {

    @Test
    void teclaDoCaixaNaoEntraNoFundoEAbrirFecharEAbrirDaUmaSoTelaDeVenda() {
        try (Servidor servidor = new Servidor()) {
            // The caixa is created by the admin before the operator logs in, so the operator's
            // grid holds exactly one caixa.
            UUID caixaId = servidor.entrarComoAdmin().caixas.criar(new CaixaInput(1, "Frente", "1")).join().id;
            AppContext ctx = servidor.entrarComoOperador();
            AtomicInteger telasDeVenda = new AtomicInteger();
            CaixaViewModel vm = Fx.naFx(() -> new CaixaViewModel(ctx));
            // The callback counts how many times the screen asks for a sale screen.
            AberturaCaixaView tela = Fx.naFx(() -> new AberturaCaixaView(vm, telasDeVenda::incrementAndGet, null));
            Scene cena = Fx.naFx(() -> new Scene(tela));
            Fx.esperar("o caixa na grade", () -> vm.getCaixasAtivos().size() == 1);
            // The float field is found by its style class.
            TextField fundo = (TextField) tela.lookup(".bp-campo-grande-input");
            Fx.naFx(() -> {
                // "1" picks the caixa (its KEY_TYPED reaches the float field, now focused), then 5000.
                tela.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.DIGIT1, false, false, false, false));
                // The first typed "1" is the caixa key and must not reach the float, so only 5000
                // is entered: 5000 cents shows as 50,00.
                for (String c : "15000".split("")) {
                    fundo.fireEvent(new KeyEvent(KeyEvent.KEY_TYPED, c, "", KeyCode.UNDEFINED, false, false, false, false));
                }
            });
            assertEquals("50,00", Fx.naFx(() -> fundo.getText()));
            // Pressing 1 stored this caixa's id in the context.
            assertEquals(caixaId, ctx.lerEsteCaixa());
            // An ActionEvent on the float field confirms the opening.
            Fx.naFx(() -> fundo.fireEvent(new ActionEvent()));
            Fx.esperar("a tela de venda", () -> telasDeVenda.get() == 1);
            // compareTo ignores scale, so 50.00 and 50 match.
            assertEquals(0, new BigDecimal("50.00").compareTo(Fx.naFx(() -> ctx.turnoAtual.get().creditoCaixa)));

            // The App puts the sale screen in the scene's root, closes, and shows a new opening screen.
            Fx.naFx(() -> cena.setRoot(new Pane()));
            CaixaViewModel fechamento = Fx.naFx(() -> new CaixaViewModel(ctx));
            // Closing with these arguments leaves the float as a leftover for the next opening.
            Fx.naFx(() -> fechamento.fecharTurno(false, null));
            Fx.esperar("o turno fechado", () -> ctx.turnoAtual.get() == null);
            CaixaViewModel reabertura = Fx.naFx(() -> new CaixaViewModel(ctx));
            // The screen built over a model that already holds the 50,00 left at closing suggests it.
            Fx.esperar("a sobra do fechamento", () -> !reabertura.getSobras().isEmpty());
            AberturaCaixaView outra = Fx.naFx(() -> new AberturaCaixaView(reabertura, telasDeVenda::incrementAndGet, null));
            Fx.naFx(() -> cena.setRoot(outra));
            // The new screen fills the float field with the 50,00 left at closing.
            assertEquals("50,00", Fx.naFx(() -> ((TextField) outra.lookup(".bp-campo-grande-input")).getText()));
            Fx.naFx(() -> reabertura.abrirTurno(BigDecimal.TEN));
            Fx.esperar("o turno reaberto", () -> ctx.turnoAtual.get() != null);
            // Reopening called the callback once more, for 2 in total. The first screen, no longer
            // in the scene, didn't also react to the new turno.
            assertEquals(2, telasDeVenda.get());
        }
    }
}
