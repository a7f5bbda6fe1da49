/*
 * Posts supporting sales through the PDV services: products, comandas with items and payments. It
 * also edits the stub server's bank directly to move timestamps into the past, for tests that
 * depend on age or date. Every service call blocks on join, and bank edits hold the bank's lock.
 */
package com.soldetia.desktop;

import com.soldetia.desktop.model.Comanda;
import com.soldetia.desktop.model.ComandaRequests;
import com.soldetia.desktop.model.Produto;
import com.soldetia.desktop.model.ProdutoInput;
import com.soldetia.stubs.Banco;

import java.math.BigDecimal;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.UUID;

/** Vendas de apoio para os testes de operação e relatórios, lançadas pelos serviços do PDV. */
public final class Vendas {

    private Vendas() {}

    public static Produto produto(AppContext ctx, UUID perfil, String descricao, String preco, String custo, Integer preparo) {
        ProdutoInput dados = new ProdutoInput();
        // The description is also the product code, so descriptions must be unique for each
        // context.
        dados.codigo = descricao;
        dados.descricao = descricao;
        dados.precoVenda = new BigDecimal(preco);
        // A null cost leaves precoCusto unset, and a null preparo leaves no preparation time.
        dados.precoCusto = custo == null ? null : new BigDecimal(custo);
        dados.perfilFiscalId = perfil;
        dados.tempoPreparoMinutos = preparo;
        return ctx.produtos.criar(dados).join();
    }

    /** Abre a comanda de número dado (null: balcão) e lança uma unidade de cada produto. */
    public static Comanda comanda(AppContext ctx, Integer numero, Produto... itens) {
        // A null numero opens a counter comanda; any other value opens comanda number numero.
        Comanda c = numero == null ? ctx.comandas.abrirBalcao().join()
                : ctx.comandas.abrir(new ComandaRequests.AbrirComandaInput(numero)).join();
        for (Produto p : itens) {
            // Each item call returns the updated comanda, which replaces c, so the result lists
            // every item posted. Each item is one unit at the product's sale price.
            c = ctx.comandas.adicionarItem(c.id, new ComandaRequests.ItemInput(p.id, p.descricao, BigDecimal.ONE, p.precoVenda)).join();
        }
        return c;
    }

    /** Um item a mais na comanda, já aberta. */
    public static Comanda item(AppContext ctx, UUID comandaId, Produto p, String quantidade) {
        return ctx.comandas.adicionarItem(comandaId,
                new ComandaRequests.ItemInput(p.id, p.descricao, new BigDecimal(quantidade), p.precoVenda)).join();
    }

    /** Paga a comanda numa forma pelo serviço do PDV; com {@code diasAtras} > 0, o fechamento fica tantos dias antes. */
    public static void pagar(Servidor servidor, AppContext ctx, UUID comandaId, UUID turnoId, String forma, String valor, int diasAtras) {
        // A single payment line in one form for the whole valor, tied to the given turno.
        ctx.comandas.registrarPagamento(comandaId, new ComandaRequests.PagamentoInput(
                List.of(new ComandaRequests.ItemPagamentoInput(forma, new BigDecimal(valor))), turnoId)).join();
        Banco banco = servidor.erp.banco;
        synchronized (banco) {
            Comanda c = banco.comanda(comandaId);
            // Requires fechadaEm to have been set by the payment. diasAtras 0 keeps it, and 3
            // moves it to the same time three days earlier.
            c.fechadaEm = OffsetDateTime.parse(c.fechadaEm).minusDays(diasAtras).toString();
        }
    }

    /** Recua a abertura e a última atividade da comanda aberta em tantos minutos. */
    public static void envelhecer(Servidor servidor, UUID comandaId, int minutos) {
        Banco banco = servidor.erp.banco;
        synchronized (banco) {
            Comanda c = banco.comanda(comandaId);
            c.abertaEm = OffsetDateTime.parse(c.abertaEm).minusMinutes(minutos).toString();
            c.ultimaAtividadeEm = OffsetDateTime.parse(c.ultimaAtividadeEm).minusMinutes(minutos).toString();
            // Item launch times move back by 60 × minutos seconds, for example 1800 s for 30
            // minutes. Items with no recorded time are left as they are.
            c.itens.forEach(i -> banco.itensLancadosEm.computeIfPresent(i.id, (k, t) -> t.minusSeconds(60L * minutos)));
        }
    }
}
