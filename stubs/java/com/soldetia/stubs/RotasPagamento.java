/*
 * A single POST handler checks everything before it changes anything. The comanda comes from
 * RotasVenda.aberta. The cited shift must exist and be ABERTO. Every line must name a known form
 * with a positive value. Each TEF reference must match an approved, unused charge of this comanda
 * by form and exact value. Only after the totals pass does it change Banco: it marks the charges
 * used, closes the comanda, records one Pagamento per line, stores the VendaTurno, lowers stock
 * for catalogued, non-diverse items, flags the client as having history and calls
 * RotasProducao.gerar.
 */
package com.soldetia.stubs;

import com.soldetia.desktop.model.Comanda;
import com.soldetia.desktop.model.ComandaRequests;
import com.soldetia.desktop.model.ItemVendaTurno;
import com.soldetia.desktop.model.PedidoItem;
import com.soldetia.desktop.model.TransacaoTef;
import com.soldetia.desktop.model.TurnoCaixa;
import com.soldetia.desktop.model.VendaTurno;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Stands in for the ERP's payment of a comanda (POST /comandas/{id}/pagamento): the forms paid add
 * up to at least the amount due and only cash goes above it (the excess is the change); the comanda
 * closes tied to the open shift, each form paid and the sale go into the shift's records, the TEF
 * charges referenced are marked used, the products leave their stock, and the AO_FECHAR production
 * tickets are made. A repeated Idempotency-Key gets the first answer (Roteador).
 */
final class RotasPagamento {

    private static final Set<String> FORMAS =
            Set.of("DINHEIRO", "CARTAO_CREDITO", "CARTAO_DEBITO", "PIX", "CHEQUE", "FIADO");

    private final Banco banco;

    RotasPagamento(Banco banco) {
        this.banco = banco;
    }

    void registrar(Roteador r) {
        r.post("/comandas/{id}/pagamento", this::pagar);
    }

    private ComandaRequests.RegistrarPagamentoOutput pagar(Pedido p) {
        Comanda c = new RotasVenda(banco).aberta(p.id("id"));
        ComandaRequests.PagamentoInput dados = p.corpo(ComandaRequests.PagamentoInput.class);
        TurnoCaixa turno = banco.turnos.stream().filter(t -> t.turnoId.equals(dados.turnoCaixaId)).findFirst()
                .orElseThrow(() -> new Falha(422, "Abra o turno de caixa antes de receber."));
        if (!"ABERTO".equals(turno.status)) throw new Falha(409, "Este turno de caixa já foi fechado.");
        List<ComandaRequests.ItemPagamentoInput> linhas = dados.pagamentos == null ? List.of() : dados.pagamentos;
        BigDecimal devido = c.aReceber();
        BigDecimal pago = BigDecimal.ZERO;
        BigDecimal dinheiro = BigDecimal.ZERO;
        List<TransacaoTef> cobrancas = new ArrayList<>();
        for (ComandaRequests.ItemPagamentoInput linha : linhas) {
            if (!FORMAS.contains(linha.formaPagamento)) throw new Falha(422, "Forma de pagamento inválida: " + linha.formaPagamento + ".");
            if (linha.valor == null || linha.valor.signum() <= 0) throw new Falha(422, "Informe valores maiores que zero.");
            pago = pago.add(linha.valor);
            if ("DINHEIRO".equals(linha.formaPagamento)) dinheiro = dinheiro.add(linha.valor);
            if (linha.transacaoTefId != null) cobrancas.add(cobranca(c, linha));
        }
        if (pago.compareTo(devido) < 0) throw new Falha(422, "Ainda falta receber R$ " + RotasVenda.reais(devido.subtract(pago)) + ".");
        BigDecimal troco = pago.subtract(devido);
        if (troco.compareTo(dinheiro) > 0) {
            throw new Falha(422, "Só dinheiro pode passar do total da venda (o excesso é o troco).");
        }

        cobrancas.forEach(t -> t.usadaEmPagamento = true);
        String agora = OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString();
        c.status = "FECHADA";
        c.fechadaEm = agora;
        ComandaRequests.RegistrarPagamentoOutput saida = new ComandaRequests.RegistrarPagamentoOutput();
        saida.comandaId = c.id;
        saida.totalVenda = devido;
        saida.totalPago = pago;
        saida.troco = troco;
        saida.pagamentos = new ArrayList<>();
        BigDecimal trocoPendente = troco;
        for (ComandaRequests.ItemPagamentoInput linha : linhas) {
            // The change leaves the drawer with the first cash line.
            BigDecimal trocoDaLinha = "DINHEIRO".equals(linha.formaPagamento) ? trocoPendente : null;
            if (trocoDaLinha != null) trocoPendente = null;
            banco.pagamentos.add(new Banco.Pagamento(c.id, turno.turnoId, linha.formaPagamento, linha.valor,
                    trocoDaLinha, Instant.now()));
            ComandaRequests.PagamentoRegistradoOutput registrado = new ComandaRequests.PagamentoRegistradoOutput();
            registrado.pagamentoId = UUID.randomUUID();
            registrado.formaPagamento = linha.formaPagamento;
            registrado.valor = linha.valor;
            registrado.troco = trocoDaLinha;
            registrado.parcelas = linha.parcelas;
            registrado.bandeira = linha.bandeira;
            saida.pagamentos.add(registrado);
        }

        List<PedidoItem> ativos = c.itens.stream().filter(PedidoItem::ativo).toList();
        VendaTurno venda = new VendaTurno();
        venda.comandaId = c.id;
        venda.identificador = c.identificador();
        venda.fechadaEm = agora;
        venda.total = devido;
        venda.itens = new ArrayList<>();
        for (PedidoItem item : ativos) {
            ItemVendaTurno i = new ItemVendaTurno();
            i.descricaoProduto = item.descricaoProduto;
            i.quantidade = item.quantidade;
            i.valorUnitario = item.valorUnitario;
            i.valorTotal = item.valorEfetivo;
            venda.itens.add(i);
            if (item.produtoId != null && !item.vendaDiversa) banco.movimentarEstoque(item.produtoId, item.quantidade.negate());
        }
        banco.vendas.add(venda);
        if (c.clienteId != null) banco.comHistorico.add(c.clienteId);
        RotasProducao.gerar(banco, c, ativos, "AO_FECHAR");
        return saida;
    }

    /** The approved, still unused charge of this comanda that a payment line cites. */
    private TransacaoTef cobranca(Comanda c, ComandaRequests.ItemPagamentoInput linha) {
        TransacaoTef t = banco.cobrancasTef.stream().filter(x -> x.transacaoId.equals(linha.transacaoTefId)
                && x.comandaId.equals(c.id)).findFirst()
                .orElseThrow(() -> new Falha(422, "Cobrança da maquininha não encontrada nesta comanda."));
        if (!t.aprovada) throw new Falha(422, "A cobrança da maquininha não foi aprovada.");
        if (t.usadaEmPagamento) throw new Falha(409, "A cobrança da maquininha já entrou em outro pagamento.");
        if (!t.formaPagamento.equals(linha.formaPagamento) || t.valor.compareTo(linha.valor) != 0) {
            throw new Falha(422, "O pagamento não confere com a cobrança aprovada na maquininha.");
        }
        return t;
    }
}
