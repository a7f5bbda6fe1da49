package com.soldetia.stubs;

import com.soldetia.desktop.model.Cliente;
import com.soldetia.desktop.model.Comanda;
import com.soldetia.desktop.model.ComandaRequests;
import com.soldetia.desktop.model.Empresa;
import com.soldetia.desktop.model.Mesa;
import com.soldetia.desktop.model.PagamentoFiadoResultado;
import com.soldetia.desktop.model.PedidoItem;
import com.soldetia.desktop.model.Produto;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stands in for the ERP's sale: comandas (numbered, balcão, mesa) opened with the id the client
 * gives or a new one, items added and cancelled (a cancelled item stays with cancelado_em), the
 * discount (capped at the subtotal), cancelling an empty comanda, the totals recomputed on every
 * change, venda diversa only when the company enabled it and within its ceiling per sale, an
 * operator's removals and discounts only with a manager's password, the opening of a registered
 * mesa, and the payment of a client's fiado debt.
 */
final class RotasVenda {

    private final Banco banco;

    RotasVenda(Banco banco) {
        this.banco = banco;
    }

    void registrar(Roteador r) {
        r.get("/comandas", p -> banco.comandas.stream().filter(c -> "ABERTA".equals(c.status))
                .sorted(Comparator.comparing((Comanda c) -> c.numero, Comparator.nullsLast(Comparator.naturalOrder()))
                        .thenComparing(c -> c.mesa, Comparator.nullsLast(Comparator.naturalOrder())))
                .toList());
        r.get("/comandas/{id}", p -> RotasOperacao.comParada(banco, banco.comanda(p.id("id"))));
        r.post("/comandas", this::abrirComanda);
        r.post("/comandas/balcao", p -> abrir(p, p.uuid("comanda_id"), null, null));
        r.delete("/comandas/{id}", this::cancelarComanda);
        r.post("/comandas/{id}/itens", this::adicionarItem);
        r.delete("/pedido-itens/{itemId}", this::cancelarItem);
        r.post("/comandas/{id}/desconto", this::aplicarDesconto);
        r.delete("/comandas/{id}/desconto", p -> {
            Comanda c = aberta(p.id("id"));
            c.valorDesconto = BigDecimal.ZERO;
            return recalcular(c);
        });
        r.post("/mesas/{numero}/abrir", this::abrirMesa);
        r.post("/clientes/{id}/pagar-divida", this::pagarDivida);
    }

    static String agora() {
        return OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }

    Comanda aberta(UUID id) {
        Comanda c = banco.comanda(id);
        if (!"ABERTA".equals(c.status)) throw new Falha(409, c.identificador() + " já foi " + ("CANCELADA".equals(c.status) ? "cancelada." : "fechada."));
        return c;
    }

    private Comanda abrirComanda(Pedido p) {
        ComandaRequests.AbrirComandaInput dados = p.corpo(ComandaRequests.AbrirComandaInput.class);
        if (dados.numeroComanda <= 0) throw new Falha(422, "Informe o número da comanda.");
        return abrir(p, dados.comandaId, dados.numeroComanda, dados.mesa);
    }

    /** Nova comanda aberta; um id já conhecido (a fila offline reenviando) devolve a existente. */
    private Comanda abrir(Pedido p, UUID id, Integer numero, Integer mesa) {
        if (id != null) {
            for (Comanda c : banco.comandas) if (c.id.equals(id)) return c;
        }
        if (numero != null && banco.comandas.stream().anyMatch(c -> "ABERTA".equals(c.status) && numero.equals(c.numero))) {
            throw new Falha(409, "A comanda " + numero + " já está aberta.");
        }
        Comanda c = new Comanda();
        c.id = id != null ? id : UUID.randomUUID();
        c.numero = numero;
        c.mesa = mesa;
        c.clienteId = p.uuid("cliente_id");
        if (c.clienteId != null) banco.comHistorico.add(c.clienteId);
        c.status = "ABERTA";
        c.abertaEm = agora();
        c.abertoPorNome = p.conta.nome;
        c.itens = new ArrayList<>();
        c.valorDesconto = BigDecimal.ZERO;
        banco.comandas.add(c);
        return recalcular(c);
    }

    /** Abre a mesa cadastrada e ativa, ou devolve a comanda já aberta nela. */
    private Map<String, Object> abrirMesa(Pedido p) {
        int numero;
        try {
            numero = Integer.parseInt(p.caminho.get("numero"));
        } catch (NumberFormatException e) {
            throw new Falha(404, "Mesa não encontrada.");
        }
        boolean criada = abertaNaMesa(numero) == null;
        return Map.of("comanda_id", comandaDaMesa(p, numero).id, "mesa", numero, "criada_agora", criada);
    }

    private Comanda abertaNaMesa(int numero) {
        return banco.comandas.stream()
                .filter(x -> "ABERTA".equals(x.status) && x.mesa != null && x.mesa == numero).findFirst().orElse(null);
    }

    /**
     * A comanda aberta na mesa, aberta agora se não há nenhuma. A mesa precisa estar no cadastro
     * (tela Mesas) e ativa: abrir, transferir itens e juntar mesas usam só as cadastradas.
     */
    Comanda comandaDaMesa(Pedido p, int numero) {
        Mesa mesa = banco.mesas.stream().filter(m -> m.numero == numero).findFirst()
                .orElseThrow(() -> new Falha(404, "A mesa " + numero + " não está cadastrada. O gerente cria as mesas na tela Mesas."));
        if (!mesa.ativa) throw new Falha(409, mesa.rotulo() + " está inativa.");
        Comanda c = abertaNaMesa(numero);
        return c != null ? c : abrir(p, null, null, numero);
    }

    private Comanda cancelarComanda(Pedido p) {
        Comanda c = aberta(p.id("id"));
        if (c.itens.stream().anyMatch(PedidoItem::ativo)) {
            throw new Falha(409, c.identificador() + " tem itens lançados; remova os itens antes de cancelar.");
        }
        banco.exigirGerente(p.conta, p.texto("senha_autorizacao"));
        c.status = "CANCELADA";
        c.fechadaEm = agora();
        return recalcular(c);
    }

    private Comanda adicionarItem(Pedido p) {
        Comanda c = aberta(p.id("id"));
        ComandaRequests.ItemInput dados = p.corpo(ComandaRequests.ItemInput.class);
        if (dados.quantidade == null || dados.quantidade.signum() <= 0) throw new Falha(422, "Informe uma quantidade maior que zero.");
        if (dados.valorUnitario == null || dados.valorUnitario.signum() < 0) throw new Falha(422, "Informe o valor unitário.");
        PedidoItem item = new PedidoItem();
        item.id = UUID.randomUUID();
        item.quantidade = dados.quantidade;
        item.valorUnitario = dados.valorUnitario;
        item.valorEfetivo = dados.quantidade.multiply(dados.valorUnitario).setScale(2, RoundingMode.HALF_UP);
        if (dados.vendaDiversa) {
            Empresa e = banco.empresa;
            if (e == null || !e.vendaDiversaHabilitada) {
                throw new Falha(422, "Venda diversa não está habilitada. O gerente habilita na tela Empresa.");
            }
            BigDecimal diversas = c.itens.stream().filter(i -> i.ativo() && i.vendaDiversa)
                    .map(i -> i.valorEfetivo).reduce(item.valorEfetivo, BigDecimal::add);
            if (e.vendaDiversaLimite != null && diversas.compareTo(e.vendaDiversaLimite) > 0) {
                throw new Falha(422, "Venda diversa passa do limite de R$ " + reais(e.vendaDiversaLimite) + " por venda.");
            }
            item.vendaDiversa = true;
            item.produtoId = e.vendaDiversaProdutoId;
            item.descricaoProduto = e.vendaDiversaProdutoDescricao != null ? e.vendaDiversaProdutoDescricao : "Venda diversa";
        } else {
            Produto produto = banco.produtos.stream().filter(x -> x.id.equals(dados.produtoId)).findFirst()
                    .orElseThrow(() -> new Falha(422, "Produto não encontrado."));
            if (!produto.ativo) throw new Falha(422, "O produto “" + produto.descricao + "” está inativo.");
            item.produtoId = produto.id;
            item.descricaoProduto = dados.descricaoProduto != null ? dados.descricaoProduto : produto.descricao;
        }
        if (item.produtoId != null) banco.comHistorico.add(item.produtoId);
        c.itens.add(item);
        banco.itensLancadosEm.put(item.id, Instant.now());
        RotasProducao.gerar(banco, c, List.of(item), "AO_LANCAR");
        return recalcular(c);
    }

    private Comanda cancelarItem(Pedido p) {
        UUID itemId = p.id("itemId");
        for (Comanda c : banco.comandas) {
            for (PedidoItem item : c.itens) {
                if (!item.id.equals(itemId)) continue;
                aberta(c.id);
                if (!item.ativo()) throw new Falha(409, "Este item já foi cancelado.");
                banco.exigirGerente(p.conta, p.texto("senha_autorizacao"));
                item.canceladoEm = agora();
                return recalcular(c);
            }
        }
        throw new Falha(404, "Item não encontrado.");
    }

    /** Desconto em valor (ou percentual do subtotal), nunca maior que o subtotal. */
    private Comanda aplicarDesconto(Pedido p) {
        Comanda c = aberta(p.id("id"));
        ComandaRequests.DescontoInput dados = p.corpo(ComandaRequests.DescontoInput.class);
        BigDecimal valor = dados.valorFixo != null ? dados.valorFixo
                : dados.percentual == null ? null
                : c.subtotal.multiply(dados.percentual).divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP);
        if (valor == null || valor.signum() <= 0) throw new Falha(422, "Informe um desconto maior que zero.");
        if (c.subtotal.signum() <= 0) throw new Falha(422, "Lance um item antes de aplicar desconto.");
        banco.exigirGerente(p.conta, dados.senhaAutorizacao);
        c.valorDesconto = valor;
        return recalcular(c);
    }

    /** Recebimento do fiado: baixa a dívida, nunca abaixo de zero nem acima do que o cliente deve. */
    private PagamentoFiadoResultado pagarDivida(Pedido p) {
        Cliente cliente = banco.clientes.stream().filter(c -> c.id.equals(p.id("id"))).findFirst()
                .orElseThrow(() -> new Falha(404, "Cliente não encontrado."));
        BigDecimal valor = p.decimal("valor");
        BigDecimal divida = cliente.saldoUtilizado == null ? BigDecimal.ZERO : cliente.saldoUtilizado;
        if (valor == null || valor.signum() <= 0) throw new Falha(422, "Informe um valor maior que zero.");
        if (divida.signum() <= 0) throw new Falha(422, "Este cliente não tem saldo devedor.");
        if (valor.compareTo(divida) > 0) throw new Falha(422, "Valor maior que a dívida do cliente (R$ " + reais(divida) + ").");
        cliente.saldoUtilizado = divida.subtract(valor);
        PagamentoFiadoResultado r = new PagamentoFiadoResultado();
        r.clienteId = cliente.id;
        r.saldoUtilizado = cliente.saldoUtilizado;
        r.saldoDisponivel = cliente.limiteCredito == null ? null : cliente.limiteCredito.subtract(cliente.saldoUtilizado);
        return r;
    }

    static String reais(BigDecimal valor) {
        return valor.setScale(2, RoundingMode.HALF_UP).toPlainString().replace('.', ',');
    }

    /** Subtotal dos itens ativos, desconto limitado a ele, total, taxa de serviço e o total a receber. */
    static Comanda recalcular(Comanda c) {
        c.subtotal = c.itens.stream().filter(PedidoItem::ativo).map(i -> i.valorEfetivo)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        c.valorDesconto = c.valorDesconto.min(c.subtotal);
        c.descontoPercentual = c.valorDesconto.signum() > 0
                ? c.valorDesconto.multiply(new BigDecimal("100")).divide(c.subtotal, 2, RoundingMode.HALF_UP) : null;
        c.total = c.subtotal.subtract(c.valorDesconto);
        c.totalAReceber = c.aReceber();
        c.ultimaAtividadeEm = agora();
        return c;
    }
}
