/*
 * Creates supporting records through the program's own services: fiscal profiles, products and a
 * products ViewModel wired to the stub server. Each creation blocks on join until the server
 * answers, so failures reach the test as a CompletionException.
 */
package com.soldetia.desktop;

import com.soldetia.desktop.model.PerfilFiscal;
import com.soldetia.desktop.model.PerfilFiscalInput;
import com.soldetia.desktop.model.Produto;
import com.soldetia.desktop.model.ProdutoInput;
import com.soldetia.desktop.service.BrasilApiConsultaNcm;
import com.soldetia.desktop.service.OpenFoodFactsCatalogoExternoProdutos;
import com.soldetia.desktop.viewmodel.ProdutosViewModel;

import java.math.BigDecimal;
import java.util.UUID;

/** Registros de apoio para os testes de cadastro, gravados pelos serviços do próprio programa. */
public final class Cadastros {

    private Cadastros() {}

    public static PerfilFiscal perfil(AppContext ctx, String nome) {
        PerfilFiscalInput dados = new PerfilFiscalInput();
        dados.nome = nome;
        dados.cfopPadrao = "5102";
        dados.csosn = "102";
        return ctx.perfisFiscais.criar(dados).join();
    }

    public static Produto produto(AppContext ctx, String codigo, UUID perfil, UUID secao) {
        ProdutoInput dados = new ProdutoInput();
        dados.codigo = codigo;
        // The description comes from the code, so code "A1" gives "Item A1". Every product costs
        // 10 and uses the given profile and section.
        dados.descricao = "Item " + codigo;
        dados.precoVenda = BigDecimal.TEN;
        dados.perfilFiscalId = perfil;
        dados.secaoId = secao;
        return ctx.produtos.criar(dados).join();
    }

    /** A tela de produtos como o Shell a monta, com a tabela NCM e o Open Food Facts do substituto. */
    public static ProdutosViewModel produtosViewModel(Servidor servidor, AppContext ctx) {
        String url = servidor.erp.url();
        // The ViewModel is built on the FX thread. The product catalog and NCM lookup point at the
        // stub server's /off and /ncm/v1 paths.
        ProdutosViewModel vm = Fx.naFx(() -> new ProdutosViewModel(ctx.produtos, ctx.perfisFiscais, ctx.secoes,
                ctx.auth, new OpenFoodFactsCatalogoExternoProdutos(url + "/off"), new BrasilApiConsultaNcm(url + "/ncm/v1")));
        // Returns only after both the fiscal profiles and the catalog summary have loaded, so
        // tests begin with data in place.
        Fx.esperar("os perfis fiscais e o catálogo", () -> !vm.getPerfisFiscaisAtivos().isEmpty()
                && !vm.catalogo().resumoProperty().get().isEmpty());
        return vm;
    }
}
