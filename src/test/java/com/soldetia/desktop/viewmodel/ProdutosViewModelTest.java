/*
 * Exercises ProdutosViewModel and its CatalogoProdutosLista against a Servidor. The tests register
 * a product whose description comes from a barcode lookup and whose NCM is checked against the
 * official table, then edit it and query it by barcode. They inactivate, reactivate and delete
 * products, where products with history cannot be deleted. They page the catalog in fifties and
 * search it by code, barcode and description, and they cover each NCM warning case, including an
 * unreachable NCM service. Data is seeded through Cadastros, changed inside Fx.naFx, awaited with
 * Fx.esperar and read back through ctx.produtos.
 */
package com.soldetia.desktop.viewmodel;

import com.soldetia.desktop.AppContext;
import com.soldetia.desktop.Cadastros;
import com.soldetia.desktop.Fx;
import com.soldetia.desktop.Servidor;
import com.soldetia.desktop.model.CatalogoProduto;
import com.soldetia.desktop.model.Produto;
import com.soldetia.desktop.model.Secao;
import com.soldetia.desktop.model.SecaoInput;
import com.soldetia.desktop.service.ApiException;
import com.soldetia.desktop.service.AvisoNcm;
import com.soldetia.desktop.service.BrasilApiConsultaNcm;
import com.soldetia.desktop.service.ConsultaNcm;

import java.math.BigDecimal;
import java.net.ServerSocket;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProdutosViewModelTest {

    @Test
    void cadastraComONomeDoOpenFoodFactsEONcmOficialEditaEConsulta() {
        try (Servidor servidor = new Servidor()) {
            AppContext ctx = servidor.entrarComoAdmin();
            UUID perfil = Cadastros.perfil(ctx, "Revenda").id;
            Secao secao = ctx.secoes.criar(new SecaoInput("MP", "Mercearia", false)).join();
            ProdutosViewModel vm = Cadastros.produtosViewModel(servidor, ctx);
            Fx.naFx(() -> {
                vm.codigoProperty().set("1001");
                vm.codigoSecundarioProperty().set("7891000100103");
                // lerCodigoBarras takes the barcode from codigoSecundario, so that property must
                // be set first; the lookup then fills descricao.
                vm.lerCodigoBarras(null);
            });
            Fx.esperar("a descrição do Open Food Facts", () -> "Moça Leite condensado".equals(vm.descricaoProperty().get()));
            Fx.naFx(() -> {
                vm.precoVendaProperty().set("8,90");
                // The NCM is typed with dots, but the saved product holds only the digits
                // "04012010", as asserted below; setting it also starts the lookup that fills
                // avisoNcm.
                vm.ncmProperty().set("0401.20.10");
                vm.perfilFiscalIdProperty().set(perfil);
                vm.secaoIdProperty().set(secao.id);
            });
            // For a valid code, avisoNcm carries the official description rather than an alert.
            Fx.esperar("a descrição oficial do NCM", () -> "Leite UHT (\"Ultra High Temperature\")".equals(vm.avisoNcmProperty().get()));
            Fx.naFx(vm::salvar);
            // A catalog total of 1 shows that the save landed and the catalog reloaded.
            Fx.esperar("o produto no catálogo", () -> vm.catalogo().getTotal() == 1);
            Produto salvo = ctx.produtos.consultarPorCodigo("1001").join();
            assertEquals("7891000100103", salvo.codigoSecundario);
            assertEquals("04012010", salvo.ncm);
            assertEquals(secao.id, salvo.secaoId);
            // The catalog row resolves the section id to its description, "Mercearia".
            assertEquals("Mercearia", Fx.naFx(() -> vm.catalogo().getItens().get(0).secaoDescricao));

            // editarDoCatalogo loads the catalog row into the form; estaEditando turns true once
            // the row is loaded.
            Fx.naFx(() -> vm.editarDoCatalogo(vm.catalogo().getItens().get(0), null));
            Fx.esperar("o formulário em edição", () -> vm.estaEditandoBinding().get());
            Fx.naFx(() -> {
                vm.precoVendaProperty().set("9,50");
                vm.salvar();
            });
            // Saving in edit mode updates the product in place and leaves edit mode, so
            // estaEditando going false marks completion.
            Fx.esperar("a edição gravada", () -> !vm.estaEditandoBinding().get());
            Produto editado = ctx.produtos.consultarPorCodigo("1001").join();
            // compareTo ignores scale, which BigDecimal.equals would not, so 9.50 matches however
            // the stored value is scaled.
            assertEquals(0, new BigDecimal("9.50").compareTo(editado.precoVenda));
            // Only the price was edited, so the section must survive the save.
            assertEquals(secao.id, editado.secaoId);

            Fx.naFx(() -> {
                vm.codigoBuscaProperty().set("7891000100103");
                // The search term is the barcode, yet the result is code 1001, so consultar also
                // looks in codigoSecundario.
                vm.consultar();
            });
            Fx.esperar("a consulta pelo código de barras", () -> vm.resultadoVisivelProperty().get());
            assertEquals("1001", Fx.naFx(() -> vm.resultadoCodigoProperty().get()));
        }
    }

    @Test
    void inativaReativaEExcluiSoOProdutoSemHistorico() {
        try (Servidor servidor = new Servidor()) {
            AppContext ctx = servidor.entrarComoAdmin();
            UUID perfil = Cadastros.perfil(ctx, "Revenda").id;
            Produto vendido = Cadastros.produto(ctx, "1", perfil, null);
            Cadastros.produto(ctx, "2", perfil, null);
            synchronized (servidor.erp.banco) {
                // Marking vendido as having history is what makes deletion refuse it; the other
                // product stays free of history.
                servidor.erp.banco.comHistorico.add(vendido.id);
            }
            ProdutosViewModel vm = Cadastros.produtosViewModel(servidor, ctx);
            CatalogoProdutosLista catalogo = vm.catalogo();
            // Item 0 is product "1", as the inactive-list check below confirms; the catalog shows
            // active products, so the total drops to 1.
            Fx.naFx(() -> vm.inativarDoCatalogo(catalogo.getItens().get(0)));
            Fx.esperar("o inativado fora da lista de ativos", () -> catalogo.getTotal() == 1);
            // verInativos switches the filter, after which only product 1 is listed, with ativo
            // false.
            Fx.naFx(catalogo::verInativos);
            Fx.esperar("o inativado na lista de inativos", () -> catalogo.getItens().size() == 1
                    && "1".equals(catalogo.getItens().get(0).codigo) && !catalogo.getItens().get(0).ativo);
            Fx.naFx(() -> vm.reativarDoCatalogo(catalogo.getItens().get(0)));
            // After reactivation the inactive view is empty, and it must be switched back to
            // "ativos" to see both products.
            Fx.esperar("nenhum inativo", () -> catalogo.getTotal() == 0);
            Fx.naFx(() -> catalogo.situacaoProperty().set("ativos"));
            Fx.esperar("os dois ativos", () -> catalogo.getTotal() == 2);

            // The refusal arrives in catalogo.erroProperty as a message instead of surfacing as an
            // exception.
            Fx.naFx(() -> vm.excluirDoCatalogo(catalogo.getItens().get(0)));
            Fx.esperar("a recusa do vendido", () -> catalogo.erroProperty().get() != null);
            assertEquals("O produto “Item 1” tem vendas, estoque ou compras. Não dá para excluir; inative.",
                    Fx.naFx(() -> catalogo.erroProperty().get()));
            Fx.naFx(() -> vm.excluirDoCatalogo(catalogo.getItens().get(1)));
            Fx.esperar("o outro excluído", () -> catalogo.getTotal() == 1);
            // The lookup fails on join, and causaReal must yield an ApiException whose 404 status
            // proves product 2 is gone.
            ApiException falha = assertInstanceOf(ApiException.class, ApiException.causaReal(
                    assertThrows(RuntimeException.class, () -> ctx.produtos.consultarPorCodigo("2").join())));
            assertEquals(404, falha.statusCode);
        }
    }

    @Test
    void catalogoPaginaDe50EBuscaPorCodigoCodigoDeBarrasEDescricao() {
        try (Servidor servidor = new Servidor()) {
            AppContext ctx = servidor.entrarComoAdmin();
            UUID perfil = Cadastros.perfil(ctx, "Revenda").id;
            // The codes P01 to P55 are zero-padded, so page one holds P01–P50 and page two starts
            // at P51, as asserted below.
            for (int i = 1; i <= 55; i++) Cadastros.produto(ctx, String.format("P%02d", i), perfil, null);
            ProdutosViewModel vm = Cadastros.produtosViewModel(servidor, ctx);
            CatalogoProdutosLista catalogo = vm.catalogo();
            // The first page holds 50 of the 55 products, and temProxima is true because 5
            // products remain.
            assertEquals(50, Fx.naFx(() -> catalogo.getItens().size()));
            assertEquals("1–50 de 55 produtos", Fx.naFx(() -> catalogo.resumoProperty().get()));
            assertTrue(Fx.naFx(() -> catalogo.temProximaProperty().get()));
            Fx.naFx(catalogo::proxima);
            // The second page holds the remaining five products, so temProxima turns false.
            Fx.esperar("a segunda página", () -> "51–55 de 55 produtos".equals(catalogo.resumoProperty().get()));
            assertFalse(Fx.naFx(() -> catalogo.temProximaProperty().get()));
            assertEquals("P51", Fx.naFx(() -> catalogo.getItens().get(0).codigo));
            // A page past the end comes back as the last one.
            assertEquals(2, ctx.produtos.catalogo("", "ativos", 9, 50).join().pagina);

            Fx.naFx(() -> {
                // Products created by Cadastros carry descriptions such as "Item 1" (see the
                // refusal message above), so "item p07" matches one product regardless of case.
                catalogo.buscaProperty().set("item p07");
                catalogo.buscar();
            });
            Fx.esperar("a busca pela descrição", () -> catalogo.getTotal() == 1);
            Fx.naFx(() -> {
                // "p1" matches the codes P10 to P19, which is ten products.
                catalogo.buscaProperty().set("p1");
                catalogo.buscar();
            });
            Fx.esperar("a busca pelo código", () -> catalogo.getTotal() == 10);
            // Among P10 to P19, index 2 is P12.
            CatalogoProduto p12 = Fx.naFx(() -> catalogo.getItens().get(2));
            Fx.naFx(() -> vm.editarDoCatalogo(p12, null));
            Fx.esperar("P12 em edição", () -> "P12".equals(vm.codigoProperty().get()));
            Fx.naFx(() -> {
                vm.codigoSecundarioProperty().set("7891910000197");
                vm.salvar();
            });
            Fx.esperar("a edição gravada", () -> !vm.estaEditandoBinding().get());
            // A new product reading the same barcode is told whose it is: the search finds barcodes.
            Fx.naFx(() -> {
                // The warning names the owner through produtoJaCadastrado, whose codigo is P12.
                vm.codigoSecundarioProperty().set("7891910000197");
                vm.lerCodigoBarras(null);
            });
            Fx.esperar("o aviso de código repetido", () -> vm.produtoJaCadastradoProperty().get() != null);
            assertEquals("P12", Fx.naFx(() -> vm.produtoJaCadastradoProperty().get().codigo));
        }
    }

    @Test
    void ncmEncontradoInexistenteForaDeVigenciaEIndisponivel() throws Exception {
        try (Servidor servidor = new Servidor()) {
            AppContext ctx = servidor.entrarComoAdmin();
            Cadastros.perfil(ctx, "Revenda");
            ProdutosViewModel vm = Cadastros.produtosViewModel(servidor, ctx);
            // Each case holds the NCM typed, the expected avisoNcm text, and whether
            // avisoNcmAlerta flags it: a found code shows its description without an alert, while
            // nonexistent and expired codes raise one.
            Object[][] casos = {
                {"2203.00.00", "Cervejas de malte", false},
                {"9999.99.99", "NCM 9999.99.99 não existe na tabela oficial.", true},
                {"2202.90.00", "NCM 2202.90.00 fora de vigência desde 31/12/2016.", true},
            };
            for (Object[] caso : casos) {
                // caso is a fresh loop variable on each pass, so the lambdas can capture it.
                Fx.naFx(() -> vm.ncmProperty().set((String) caso[0]));
                Fx.esperar("o aviso de " + caso[0], () -> caso[1].equals(vm.avisoNcmProperty().get()));
                assertEquals(caso[2], Fx.naFx(() -> vm.avisoNcmAlertaProperty().get()));
            }
            // consultaNcm() is the same service the view model checks against; a text search
            // returns candidates in the order asserted.
            List<String> relogios = vm.consultaNcm().pesquisar("relógios de pulso").join().stream()
                    .map(ConsultaNcm.Candidato::codigo).toList();
            assertEquals(List.of("91021100", "91021200", "91022100"), relogios);

            int porta;
            // Port 0 asks the system for a free port, and closing the socket at once leaves a port
            // nothing listens on, so the client below cannot connect.
            try (ServerSocket fechado = new ServerSocket(0)) {
                porta = fechado.getLocalPort();
            }
            BrasilApiConsultaNcm fora = new BrasilApiConsultaNcm("http://127.0.0.1:" + porta + "/ncm/v1");
            // An unreachable service completes with situacao INDISPONIVEL instead of failing the
            // future; AvisoNcm then produces no warning, and a search returns an empty list.
            ConsultaNcm.Resultado indisponivel = fora.consultar("22030000").join();
            assertEquals(ConsultaNcm.Situacao.INDISPONIVEL, indisponivel.situacao());
            assertTrue(AvisoNcm.para("22030000", indisponivel, LocalDate.now()).isEmpty());
            assertEquals(List.of(), fora.pesquisar("cervejas").join());
        }
    }
}
