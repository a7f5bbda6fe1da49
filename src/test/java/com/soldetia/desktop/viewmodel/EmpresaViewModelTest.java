/*
 * Follows the company settings view model from an empty server. It registers the company, edits
 * it, sets and removes a logo, imports an IBPT tax table, enables the miscellaneous sale through
 * VendaDiversaViewModel, and tries a license code. Saves are asynchronous, so each step polls
 * empresaAtual or a callback's value until the answer arrives. The stored data is then checked
 * through ctx.empresa or the stub bank.
 */
package com.soldetia.desktop.viewmodel;

import com.soldetia.desktop.AppContext;
import com.soldetia.desktop.Cadastros;
import com.soldetia.desktop.Fx;
import com.soldetia.desktop.Servidor;
import com.soldetia.desktop.model.Empresa;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EmpresaViewModelTest {

    @Test
    void cadastraEditaTrocaLogoImportaIbptELicencaSegueRecusada() throws Exception {
        try (Servidor servidor = new Servidor()) {
            AppContext ctx = servidor.entrarComoAdmin();
            EmpresaViewModel vm = Fx.naFx(() -> new EmpresaViewModel(ctx));
            Fx.esperar("a carga sem empresa", () -> !vm.carregandoProperty().get());
            Fx.naFx(() -> {
                vm.cnpjProperty().set("11.222.333/0001-81");
                vm.razaoSocialProperty().set("Mercado Modelo Ltda");
                vm.inscricaoEstadualProperty().set("0321234567");
                vm.enderecoLogradouroProperty().set("Rua das Flores");
                vm.enderecoNumeroProperty().set("100");
                vm.enderecoBairroProperty().set("Centro");
                vm.enderecoMunicipioProperty().set("Recife");
                vm.enderecoCodigoIbgeMunicipioProperty().set("2611606");
                vm.enderecoUfProperty().set("PE");
                vm.enderecoCepProperty().set("50010-000");
                // A null return means salvarEmpresa gave no validation message, so the wait below
                // can expect the saved company.
                assertNull(vm.salvarEmpresa());
            });
            Fx.esperar("o cadastro", () -> vm.empresaAtualProperty().get() != null);
            Fx.naFx(() -> {
                vm.nomeFantasiaProperty().set("Mercado Modelo");
                assertNull(vm.salvarEmpresa());
            });
            Fx.esperar("a edição", () -> "Mercado Modelo".equals(vm.empresaAtualProperty().get().nomeFantasia));
            // The CNPJ is stored with its punctuation removed.
            assertEquals("11222333000181", servidor.erp.banco.empresa.cnpj);

            Path png = Files.createTempFile("logo", ".png");
            // The logo is a copy of the app icon resource, written to a temporary PNG file.
            Files.write(png, getClass().getResourceAsStream("/com/soldetia/desktop/icon.png").readAllBytes());
            Fx.naFx(() -> vm.escolherLogo(png.toFile(), () -> { }));
            Fx.esperar("o hash do logo", () -> vm.empresaAtualProperty().get().logoHash != null);
            assertEquals(vm.empresaAtualProperty().get().logoHash, ctx.empresa.obter().join().logoHash);
            // The server keeps the logo as a PNG data URI, with the same hash the view model
            // holds.
            assertTrue(ctx.empresa.obter().join().logoBase64.startsWith("data:image/png;base64,"));
            Fx.naFx(() -> vm.removerLogo(() -> { }));
            Fx.esperar("o logo removido", () -> vm.empresaAtualProperty().get().logoHash == null);

            // Starting at -1 lets the wait tell that the callback has run even if it reports zero.
            AtomicInteger ncms = new AtomicInteger(-1);
            // A header and two rows with comma decimals; the callback reports one imported entry.
            String csv = "codigo;ex;tipo;descricao;nacionalfederal;importadosfederal;estadual;municipal;"
                    + "vigenciainicio;vigenciafim;chave;versao;fonte\n"
                    + "22021000;;0;Águas;13,45;15,45;18,00;0,00;01/11/2026;31/12/2026;X;26.2.A;IBPT\n"
                    + "0101;;2;Cavalos;0;0;0;0;01/11/2026;31/12/2026;X;26.2.A;IBPT\n";
            Fx.naFx(() -> vm.importarTabelaIbpt(csv, ncms::set));
            Fx.esperar("a importação da tabela IBPT", () -> ncms.get() >= 0);
            assertEquals(1, ncms.get());
            // The table summary carries PE, the UF set on the company's address.
            assertEquals("PE", vm.resumoIbptProperty().get().uf);

            Cadastros.produto(ctx, "900", Cadastros.perfil(ctx, "Revenda").id, null);
            VendaDiversaViewModel diversa = Fx.naFx(() -> new VendaDiversaViewModel(ctx, vm));
            Fx.naFx(() -> {
                diversa.habilitadaProperty().set(true);
                diversa.limiteProperty().set("50,00");
                diversa.salvar();
                // Saving without a reference product is refused at once.
                assertTrue(diversa.erroProperty().get().startsWith("Escolha o produto de referência"));
                diversa.produtoCodigoProperty().set("900");
                diversa.buscarProduto();
            });
            Fx.esperar("o produto de referência", () -> !diversa.produtoResumoProperty().get().isEmpty());
            Fx.naFx(diversa::salvar);
            Fx.esperar("a venda diversa salva", () -> diversa.confirmacaoProperty().get() != null);
            Empresa salva = ctx.empresa.obterSemLogo().join();
            assertTrue(salva.vendaDiversaHabilitada);
            assertEquals(0, new BigDecimal("50").compareTo(salva.vendaDiversaLimite));
            // The reference product's description is stored on the company, and the code field
            // keeps "900".
            assertEquals("Item 900", salva.vendaDiversaProdutoDescricao);
            assertEquals("900", Fx.naFx(() -> diversa.produtoCodigoProperty().get()));

            Fx.naFx(() -> {
                vm.licencaCodigoNovoProperty().set("QUALQUER-CODIGO");
                vm.ativarLicenca(() -> { });
            });
            Fx.esperar("a recusa da licença", () -> vm.erroLicencaProperty().get() != null);
            // A refused license leaves the session open but not marked as licensed.
            assertNotNull(ctx.auth.getSessaoAtual());
            assertTrue(!ctx.auth.getSessaoAtual().licencaValida);
        }
    }
}
