/*
 * Runs a goods entry end to end through the view model against an in-process server. One item is
 * typed by code, an invoice XML is previewed, and its unmatched item is registered on the spot;
 * then all three lines are registered as one entry. Every view-model call goes through Fx.naFx,
 * and every asynchronous result is awaited with Fx.esperar polling a condition, so no step reads
 * state before the previous one has landed. The asserts check that the preview leaves stock
 * untouched, and that registering adds each quantity, takes the invoice cost as cost price and
 * creates one payable for the whole total.
 */
package com.soldetia.desktop.viewmodel;

import com.soldetia.desktop.AppContext;
import com.soldetia.desktop.Cadastros;
import com.soldetia.desktop.Fx;
import com.soldetia.desktop.Servidor;
import com.soldetia.desktop.model.ContaPagar;
import com.soldetia.desktop.model.ItemPreVisualizado;
import com.soldetia.desktop.model.PreVisualizarXmlResultado;
import com.soldetia.desktop.model.Produto;
import com.soldetia.desktop.model.ProdutoInput;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EntradaMercadoriaViewModelTest {

    /** Uma NF-e de um emitente ainda sem cadastro: um item casa pelo código de barras, o outro é novo. */
    private static final String XML = """
            <nfeProc xmlns="http://www.portalfiscal.inf.br/nfe"><NFe><infNFe Id="NFe26261261079342000133550010000088121000088127">
            <ide><nNF>8812</nNF></ide><emit><CNPJ>61079342000133</CNPJ><xNome>Doces do Nordeste Ltda</xNome></emit>
            <det nItem="1"><prod><cProd>REF350</cProd><cEAN>7894900011517</cEAN><xProd>REFRIGERANTE LATA</xProd>
            <NCM>22021000</NCM><qCom>48.0000</qCom><vUnCom>3.1500</vUnCom></prod></det>
            <det nItem="2"><prod><cProd>CHOC90</cProd><cEAN>SEM GTIN</cEAN><xProd>CHOCOLATE 90G</xProd>
            <NCM>18063210</NCM><CEST>1700200</CEST><qCom>30</qCom><vUnCom>4.20</vUnCom></prod></det>
            </infNFe></NFe></nfeProc>""";

    @Test
    void itemManualMaisNotaComItemNovoCadastradoNaHoraSomamEstoqueCustoEGeramAConta() {
        // Servidor is closed by try-with-resources, so it is shut down even when an assertion
        // fails.
        try (Servidor servidor = new Servidor()) {
            AppContext ctx = servidor.entrarComoAdmin();
            UUID perfil = Cadastros.perfil(ctx, "Revenda").id;
            ProdutoInput dados = new ProdutoInput();
            dados.codigo = "1001";
            dados.descricao = "Refrigerante lata";
            dados.precoVenda = BigDecimal.TEN;
            dados.perfilFiscalId = perfil;
            // The secondary code equals the cEAN of the XML's first item, which is what lets the
            // preview match that item to this product.
            dados.codigoSecundario = "7894900011517";
            Produto lata = ctx.produtos.criar(dados).join();
            // Product 1002 is the one entered by hand below.
            Cadastros.produto(ctx, "1002", perfil, null);
            EntradaMercadoriaViewModel vm = Fx.naFx(() -> new EntradaMercadoriaViewModel(ctx.entradasMercadoria,
                    ctx.produtos, ctx.fornecedores, ctx.auth, ctx.perfisFiscais, ctx.secoes));
            // The fiscal profiles arrive after construction, so the form is used only once that
            // list is filled.
            Fx.esperar("os perfis fiscais", () -> !vm.getPerfisFiscaisAtivos().isEmpty());

            // The code as typed, with a space after it.
            Fx.naFx(() -> vm.codigoProdutoProperty().set("1002 "));
            // Stays null until the callback runs, which gives the test thread a value to poll.
            AtomicReference<Boolean> achou = new AtomicReference<>();
            Fx.naFx(() -> vm.buscarProduto(true, () -> achou.set(true)));
            Fx.esperar("o produto do código", () -> achou.get() != null);
            Fx.naFx(() -> {
                vm.quantidadeProperty().set("10");
                // The cost uses a comma as decimal separator; this line is worth 10 × 7.90 =
                // 79.00.
                vm.custoUnitarioProperty().set("7,90");
                vm.adicionarItem();
            });

            AtomicReference<PreVisualizarXmlResultado> previa = new AtomicReference<>();
            // The error callback throws because this preview is expected to succeed.
            Fx.naFx(() -> vm.preVisualizarXml(XML, previa::set, erro -> { throw new AssertionError(erro); }));
            Fx.esperar("a prévia da nota", () -> previa.get() != null);
            List<ItemPreVisualizado> itens = previa.get().itens;
            // The emitter had no supplier record, so the preview created one.
            assertTrue(previa.get().fornecedorCriadoAgora);
            assertEquals(lata.id, itens.get(0).produtoId);
            // The second item matches no product, and its "SEM GTIN" barcode comes back as a null
            // ean.
            assertNull(itens.get(1).produtoId);
            assertNull(itens.get(1).ean);
            // The document number is taken from the invoice's nNF.
            assertEquals("8812", Fx.naFx(() -> vm.numeroDocumentoProperty().get()));
            Fx.esperar("o fornecedor novo escolhido", () -> vm.getFornecedoresAtivos().size() == 1
                    && vm.getFornecedoresAtivos().get(0).id.equals(vm.fornecedorIdProperty().get()));
            assertEquals(BigDecimal.ZERO, ctx.estoque.saldo("1001", 1).join().saldoAtual, "a prévia não mexe no estoque");

            ItemPreVisualizado novo = itens.get(1);
            // The quick registration reuses the supplier's product code as the product code, which
            // is why stock is later read under "CHOC90".
            Produto chocolate = vm.cadastrarProdutoRapido(novo.codigoFornecedor, novo.descricao, new BigDecimal("7.50"),
                    perfil, novo.ncm, novo.cest, novo.ean, null).join();
            Fx.naFx(() -> vm.adicionarItensImportados(List.of(
                    new EntradaMercadoriaViewModel.ItemResolvido(lata.id, "REF350", "Lata", itens.get(0).quantidade, itens.get(0).custoUnitario),
                    new EntradaMercadoriaViewModel.ItemResolvido(chocolate.id, "CHOC90", "Chocolate", novo.quantidade, novo.custoUnitario))));
            // 10 × 7.90 + 48 × 3.15 + 30 × 4.20 = 79.00 + 151.20 + 126.00 = 356.20.
            assertEquals("Total: R$ 356,20", Fx.naFx(() -> vm.totalTextoProperty().get()));

            AtomicReference<Boolean> registrou = new AtomicReference<>();
            Fx.naFx(() -> vm.registrar(() -> registrou.set(true)));
            // Waiting on either the callback or an error ends the wait as soon as registration
            // fails, and the next assert then shows the message.
            Fx.esperar("o registro da entrada", () -> registrou.get() != null || vm.erroProperty().get() != null);
            assertNull(Fx.naFx(() -> vm.erroProperty().get()));
            // compareTo ignores BigDecimal scale, so 48 matches a stored 48.0000, where equals
            // would not.
            assertEquals(0, new BigDecimal("48").compareTo(ctx.estoque.saldo("1001", 1).join().saldoAtual));
            assertEquals(0, new BigDecimal("30").compareTo(ctx.estoque.saldo("CHOC90", 1).join().saldoAtual));
            assertEquals(0, new BigDecimal("10").compareTo(ctx.estoque.saldo("1002", 1).join().saldoAtual));
            // The product's cost price becomes the invoice unit cost of 3.15, replacing whatever
            // it had before.
            assertEquals(0, new BigDecimal("3.15").compareTo(ctx.produtos.consultarPorCodigo("1001").join().precoCusto));
            ContaPagar conta = ctx.contasPagar.listar(true).join().get(0);
            assertEquals(0, new BigDecimal("356.20").compareTo(conta.valorTotal));
            assertEquals(previa.get().fornecedorId, conta.fornecedorId);
            // Registering marks the supplier and both invoiced products as having history.
            assertTrue(servidor.erp.banco.comHistorico.containsAll(List.of(conta.fornecedorId, lata.id, chocolate.id)));
        }
    }
}
