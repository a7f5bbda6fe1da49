/*
 * Checks that the product screen's section combo follows the view model. It should keep a chosen
 * section through a save, show empty once the form is cleared, and track the section of whichever
 * product is put into edit mode. Products and a section are created on the server first. The view
 * is then built on the FX thread, and the combo is found by walking its nodes.
 */
package com.soldetia.desktop.view;

import com.soldetia.desktop.AppContext;
import com.soldetia.desktop.Cadastros;
import com.soldetia.desktop.Fx;
import com.soldetia.desktop.Servidor;
import com.soldetia.desktop.model.Produto;
import com.soldetia.desktop.model.Secao;
import com.soldetia.desktop.model.SecaoInput;
import com.soldetia.desktop.viewmodel.ProdutosViewModel;

import java.util.UUID;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ComboBox;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class ProdutosViewTest {

    @Test
    void comboDeSecaoMostraASecaoDoProdutoEditadoEVoltaANenhumaDepoisDeCadastrar() {
        try (Servidor servidor = new Servidor()) {
            AppContext ctx = servidor.entrarComoAdmin();
            UUID perfil = Cadastros.perfil(ctx, "Revenda").id;
            Secao bebidas = ctx.secoes.criar(new SecaoInput("BE", "Bebidas", false)).join();
            Produto comSecao = Cadastros.produto(ctx, "1", perfil, bebidas.id);
            Produto semSecao = Cadastros.produto(ctx, "2", perfil, null);
            ProdutosViewModel vm = Cadastros.produtosViewModel(servidor, ctx);
            ComboBox<?> combo = Fx.naFx(() -> comboDeSecao(new ProdutosView(vm)));
            // Two items are the null "Nenhuma" entry plus the one section, so index 1 below
            // selects Bebidas.
            Fx.esperar("as seções no combo", () -> combo.getItems().size() == 2);

            Fx.naFx(() -> {
                combo.getSelectionModel().select(1);
                vm.codigoProperty().set("3");
                vm.descricaoProperty().set("Refrigerante lata");
                vm.precoVendaProperty().set("6");
                vm.perfilFiscalIdProperty().set(perfil);
                vm.salvar();
            });
            // Saving is asynchronous; a catalog total of three means product "3" has been stored,
            // and its stored secaoId is the chosen section.
            Fx.esperar("o cadastro", () -> vm.catalogo().getTotal() == 3);
            assertEquals(bebidas.id, ctx.produtos.consultarPorCodigo("3").join().secaoId);
            // The cleared form saves no section, and the combo says so.
            assertNull(Fx.naFx(combo::getValue));

            Fx.naFx(() -> vm.iniciarEdicao(comSecao));
            // Editing comSecao selects the Secao with the Bebidas id; editing semSecao, whose
            // section is null, returns the combo to empty.
            assertEquals(bebidas.id, Fx.naFx(() -> ((Secao) combo.getValue()).id));
            Fx.naFx(() -> vm.iniciarEdicao(semSecao));
            assertNull(Fx.naFx(combo::getValue));
        }
    }

    /** The section combo: the one whose list starts with the null "Nenhuma" entry. */
    private static ComboBox<?> comboDeSecao(Node no) {
        // Depth-first in child order, returning the first combo whose items contain null; null
        // when there is none, which makes the caller fail on its first use of the combo.
        if (no instanceof ComboBox<?> combo && combo.getItems().contains(null)) return combo;
        if (no instanceof Parent pai) {
            for (Node filho : pai.getChildrenUnmodifiable()) {
                ComboBox<?> achado = comboDeSecao(filho);
                if (achado != null) return achado;
            }
        }
        return null;
    }
}
