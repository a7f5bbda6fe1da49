/*
 * Each route finds the product through produto(), which accepts only loja 1 or no loja, and
 * replies with the balance Banco keeps for it; a withdrawal passes the quantity negated, a
 * reversal passes it as given.
 */
package com.soldetia.stubs;

import com.soldetia.desktop.model.MovimentoEstoqueOutput;
import com.soldetia.desktop.model.Produto;
import com.soldetia.desktop.model.SaldoEstoqueItem;

import java.math.BigDecimal;
import java.util.Comparator;

/**
 * Stands in for the ERP's stock (/estoque): the balance of each moved product in the single store
 * (loja 1), a product's balance by code, a manual withdrawal (baixar) and its reversal (estornar).
 * The balance may go negative, as the server allows by default. The balances live in
 * {@link Banco#estoque}; goods receipts and sales move them through {@link Banco#movimentarEstoque}.
 */
final class RotasEstoque {

    private final Banco banco;

    RotasEstoque(Banco banco) {
        this.banco = banco;
    }

    void registrar(Roteador r) {
        r.get("/estoque", p -> banco.produtos.stream()
                .filter(prod -> banco.estoque.containsKey(prod.id))
                .sorted(Comparator.comparing(prod -> prod.codigo))
                .map(this::saldo)
                .toList());
        r.get("/estoque/saldo", p -> saida(banco.saldoEstoque(produto(p.query("codigo_produto"), p.query("codigo_loja")).id)));
        r.post("/estoque/baixar", p -> movimentar(p, true));
        r.post("/estoque/estornar", p -> movimentar(p, false));
    }

    private MovimentoEstoqueOutput movimentar(Pedido p, boolean baixar) {
        Produto prod = produto(p.texto("codigo_produto"), p.texto("codigo_loja"));
        BigDecimal quantidade = p.decimal("quantidade");
        if (quantidade == null || quantidade.signum() <= 0) throw new Falha(422, "A quantidade precisa ser maior que zero.");
        return saida(banco.movimentarEstoque(prod.id, baixar ? quantidade.negate() : quantidade));
    }

    /** O produto do código (ou código de barras) na loja 1; outra loja ou código desconhecido, 404. */
    private Produto produto(String codigo, String loja) {
        if (loja != null && !"1".equals(loja.trim())) throw new Falha(404, "Loja " + loja + " não encontrada.");
        return RotasProdutos.porCodigo(banco, codigo);
    }

    private SaldoEstoqueItem saldo(Produto prod) {
        SaldoEstoqueItem item = new SaldoEstoqueItem();
        item.produtoId = prod.id;
        item.codigoProduto = prod.codigo;
        item.descricaoProduto = prod.descricao;
        item.quantidade = banco.saldoEstoque(prod.id);
        return item;
    }

    private static MovimentoEstoqueOutput saida(BigDecimal saldo) {
        MovimentoEstoqueOutput saida = new MovimentoEstoqueOutput();
        saida.saldoAtual = saldo;
        return saida;
    }
}
