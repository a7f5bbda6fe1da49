package com.soldetia.desktop;

import com.soldetia.desktop.model.Comanda;
import com.soldetia.desktop.model.ComandaRequests;
import com.soldetia.desktop.model.Produto;
import com.soldetia.desktop.model.ProdutoInput;
import com.soldetia.stubs.Banco;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.UUID;

/** Vendas de apoio para os testes de operação e relatórios, lançadas pelos serviços do PDV. */
public final class Vendas {

    private Vendas() {}

    public static Produto produto(AppContext ctx, UUID perfil, String descricao, String preco, String custo) {
        ProdutoInput dados = new ProdutoInput();
        dados.codigo = descricao;
        dados.descricao = descricao;
        dados.precoVenda = new BigDecimal(preco);
        dados.precoCusto = custo == null ? null : new BigDecimal(custo);
        dados.perfilFiscalId = perfil;
        return ctx.produtos.criar(dados).join();
    }

    /** Abre a comanda de número dado (null: balcão) e lança uma unidade de cada produto. */
    public static Comanda comanda(AppContext ctx, Integer numero, Produto... itens) {
        Comanda c = numero == null ? ctx.comandas.abrirBalcao().join()
                : ctx.comandas.abrir(new ComandaRequests.AbrirComandaInput(numero)).join();
        for (Produto p : itens) {
            c = ctx.comandas.adicionarItem(c.id, new ComandaRequests.ItemInput(p.id, p.descricao, BigDecimal.ONE, p.precoVenda)).join();
        }
        return c;
    }

    /** Um item a mais na comanda, já aberta. */
    public static Comanda item(AppContext ctx, UUID comandaId, Produto p, String quantidade) {
        return ctx.comandas.adicionarItem(comandaId,
                new ComandaRequests.ItemInput(p.id, p.descricao, new BigDecimal(quantidade), p.precoVenda)).join();
    }

    /** O pagamento que a rota de pagamento do PDV gravaria: uma forma, o troco, e a comanda fechada em {@code em}. */
    public static void pagar(Servidor servidor, UUID comandaId, UUID turnoId, String forma, String valor, String troco, Instant em) {
        Banco banco = servidor.erp.banco;
        synchronized (banco) {
            Comanda c = banco.comandas.stream().filter(x -> x.id.equals(comandaId)).findFirst().orElseThrow();
            c.status = "FECHADA";
            c.fechadaEm = OffsetDateTime.ofInstant(em, ZoneId.systemDefault()).toString();
            banco.pagamentos.add(new Banco.Pagamento(comandaId, turnoId, forma, new BigDecimal(valor), new BigDecimal(troco), em));
        }
    }

    /** Recua a abertura e a última atividade da comanda aberta em tantos minutos. */
    public static void envelhecer(Servidor servidor, UUID comandaId, int minutos) {
        Banco banco = servidor.erp.banco;
        synchronized (banco) {
            Comanda c = banco.comandas.stream().filter(x -> x.id.equals(comandaId)).findFirst().orElseThrow();
            c.abertaEm = OffsetDateTime.parse(c.abertaEm).minusMinutes(minutos).toString();
            c.ultimaAtividadeEm = OffsetDateTime.parse(c.ultimaAtividadeEm).minusMinutes(minutos).toString();
            c.itens.forEach(i -> banco.itensLancadosEm.computeIfPresent(i.id, (k, t) -> t.minusSeconds(60L * minutos)));
        }
    }
}
