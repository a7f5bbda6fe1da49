package com.soldetia.desktop.dev;

import com.soldetia.desktop.AppContext;
import com.soldetia.desktop.model.Comanda;
import com.soldetia.desktop.model.Empresa;
import com.soldetia.desktop.model.PedidoItem;
import com.soldetia.desktop.model.Produto;
import com.soldetia.desktop.model.SessaoInfo;
import com.soldetia.desktop.offline.CacheProdutos;
import com.soldetia.desktop.viewmodel.PdvViewModel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Dados fictícios de uma venda de mercado para o {@link PreviewPdv}: sessão de operador, produtos no
 * cache local, comanda com itens e um pagamento parcial.
 */
final class ExemploPdv {

    private ExemploPdv() { }

    /** Código, descrição, quantidade e preço unitário de um item de exemplo. */
    private record Linha(String codigo, String descricao, String qtd, String unitario) { }

    /**
     * Quantities and prices are strings so BigDecimal keeps them exact; 0.450 is a weighed
     * quantity.
     */
    private static final List<Linha> ITENS = List.of(
            new Linha("7896006716112", "ARROZ TIPO 1 TIO JOÃO 5KG", "1", "27.90"),
            new Linha("7896102501872", "FEIJÃO CARIOCA CAMIL 1KG", "2", "8.49"),
            new Linha("7894900027013", "REFRIGERANTE COCA-COLA 2L", "2", "10.99"),
            new Linha("2000105", "PÃO FRANCÊS KG", "0.450", "16.90"),
            new Linha("7898080640611", "LEITE INTEGRAL ITALAC 1L", "6", "5.29"),
            new Linha("7896098900208", "DETERGENTE YPÊ NEUTRO 500ML", "3", "2.79"));

    /**
     * Simula uma sessão de operador e grava os produtos de exemplo no cache local.
     */
    static void prepararContexto(AppContext ctx) throws Exception {
        SessaoInfo sessao = new SessaoInfo();
        sessao.nome = "Mariana Souza";
        sessao.papel = "OPERADOR";
        sessao.tenantSlug = "preview";
        // Writes the private field directly, so no session listener fires and AppContext opens no
        // store; renaming the field breaks this.
        java.lang.reflect.Field campo = ctx.auth.getClass().getDeclaredField("sessaoAtual");
        campo.setAccessible(true);
        campo.set(ctx.auth, sessao);

        // Opened under the same slug as the simulated session; only cacheProdutos is set, and the
        // context's own localStore stays null.
        ctx.cacheProdutos = new CacheProdutos(com.soldetia.desktop.offline.LocalStore.abrir("preview"), ctx.api.mapper());
        ArrayList<Produto> produtos = new ArrayList<>();
        for (int i = 0; i < ITENS.size(); i++) {
            Produto p = new Produto();
            // The same ids are used in preencher, so comanda items point at these cached products.
            p.id = idDoItem(i);
            p.codigo = ITENS.get(i).codigo();
            p.descricao = ITENS.get(i).descricao();
            p.precoVenda = new BigDecimal(ITENS.get(i).unitario());
            produtos.add(p);
        }
        ctx.cacheProdutos.salvarTodos(produtos);
    }

    /**
     * Carrega a empresa, o número do caixa e os itens de exemplo. Chama {@code assumirComanda} por
     * reflexão porque o método é privado.
     */
    static void preencher(PdvViewModel vm) throws Exception {
        Empresa empresa = new Empresa();
        empresa.nomeFantasia = "Mercado Bom Preço";
        empresa.modoVenda = "BALCAO";
        vm.empresaAtualProperty().set(empresa);
        vm.caixaTextoProperty().set("01");

        Comanda comanda = new Comanda();
        comanda.id = UUID.randomUUID();
        comanda.status = "ABERTA";
        comanda.itens = new ArrayList<>();
        java.math.BigDecimal total = java.math.BigDecimal.ZERO;
        for (int i = 0; i < ITENS.size(); i++) {
            Linha l = ITENS.get(i);
            PedidoItem item = new PedidoItem();
            item.id = UUID.randomUUID();
            item.produtoId = idDoItem(i);
            item.descricaoProduto = l.descricao();
            item.quantidade = new java.math.BigDecimal(l.qtd());
            item.valorUnitario = new java.math.BigDecimal(l.unitario());
            // Each item is rounded to cents: 0.450 × 16.90 = 7.605 becomes 7.61. The six items
            // total 114.58.
            item.valorEfetivo = item.quantidade.multiply(item.valorUnitario)
                    .setScale(2, java.math.RoundingMode.HALF_UP);
            comanda.itens.add(item);
            total = total.add(item.valorEfetivo);
        }
        comanda.subtotal = total;
        comanda.total = total;
        comanda.valorDesconto = java.math.BigDecimal.ZERO;
        // -Dpreview.taxa=10 fixa a taxa de serviço percentual da comanda de exemplo.
        String taxa = System.getProperty("preview.taxa");
        // A non-numeric value throws NumberFormatException, which PreviewPdv wraps.
        if (taxa != null && !taxa.isBlank()) comanda.taxaServicoPercentual = new java.math.BigDecimal(taxa);
        // Looked up by exact name and parameter type; changing either breaks the preview.
        java.lang.reflect.Method assumir = PdvViewModel.class.getDeclaredMethod("assumirComanda", Comanda.class);
        assumir.setAccessible(true);
        assumir.invoke(vm, comanda);

        // Deixa o último item marcado.
        vm.indiceMarcadoProperty().set(ITENS.size() - 1);
    }

    /** Uma forma de pagamento já lançada, para o preview mostrar a partilha e o saldo restante. */
    static void pagamentoParcial(PdvViewModel vm) {
        // Against the 114.58 total, 60.00 leaves 54.58 to pay.
        vm.getPagamentosPendentes().add(new PdvViewModel.ItemPagamentoLocal(
                "PIX", new java.math.BigDecimal("60.00"), null, null));
    }

    private static UUID idDoItem(int i) {
        // Name-based UUIDs are deterministic, so index i always maps to the same id.
        return UUID.nameUUIDFromBytes(("exemplo-" + i).getBytes());
    }
}
