/*
 * Most reports start from vendas, which keeps the FECHADA comandas closed within the inclusive
 * period, sums each one's payments per form net of change, and orders them by closing time.
 * vendidos groups active items by product id, or by description when there is none, and sorts them
 * by value and then quantity, both descending. cmv and resumo build on vendidos, with cost taken
 * from each product's current positive cost. Percent variations are null when the base is zero or
 * absent; for example, 150 against 120 gives 25.00. Shift closings, fiado clients and the Painel
 * alert read Banco directly.
 */
package com.soldetia.stubs;

import com.soldetia.desktop.model.AlertasPainel;
import com.soldetia.desktop.model.Cliente;
import com.soldetia.desktop.model.ClienteFiado;
import com.soldetia.desktop.model.ClientesFiado;
import com.soldetia.desktop.model.CmvPeriodo;
import com.soldetia.desktop.model.CmvProduto;
import com.soldetia.desktop.model.Comanda;
import com.soldetia.desktop.model.ComparativoPeriodo;
import com.soldetia.desktop.model.FaturamentoBucket;
import com.soldetia.desktop.model.FaturamentoPorHora;
import com.soldetia.desktop.model.FechamentoCaixa;
import com.soldetia.desktop.model.FechamentoCaixaItem;
import com.soldetia.desktop.model.FechamentosCaixa;
import com.soldetia.desktop.model.PedidoItem;
import com.soldetia.desktop.model.ProdutoMaisVendido;
import com.soldetia.desktop.model.ProdutosMaisVendidos;
import com.soldetia.desktop.model.ResumoPeriodo;
import com.soldetia.desktop.model.TurnoCaixa;
import com.soldetia.desktop.model.VendasPeriodo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stands in for the ERP's reports (/relatorios/*) and the Painel's server alerts (/painel/insights),
 * computed from the paid comandas (status FECHADA) and their payments, the shifts' closings, the
 * products' current cost and the clients' fiado. Periods arrive as local date-times with no offset
 * and are read in this machine's zone; a sale falls in a period by its closing time.
 */
final class RotasRelatorios {

    private static final BigDecimal CEM = new BigDecimal("100");

    /** Uma venda paga: a comanda, quando fechou, o total líquido de troco e o que entrou por forma. */
    record Venda(Comanda comanda, LocalDateTime em, BigDecimal total, Map<String, BigDecimal> porForma) { }

    private final Banco banco;

    RotasRelatorios(Banco banco) {
        this.banco = banco;
    }

    void registrar(Roteador r) {
        r.get("/relatorios/vendas", p -> vendasPeriodo(vendas(data(p, "data_inicio"), data(p, "data_fim"))));
        r.get("/relatorios/produtos-mais-vendidos", p -> {
            ProdutosMaisVendidos maisVendidos = new ProdutosMaisVendidos();
            List<ProdutoMaisVendido> todos = vendidos(vendas(data(p, "data_inicio"), data(p, "data_fim")));
            int limite = p.query("limite") == null ? todos.size() : Integer.parseInt(p.query("limite"));
            maisVendidos.produtos = todos.subList(0, Math.max(0, Math.min(limite, todos.size())));
            return maisVendidos;
        });
        r.get("/relatorios/cmv", p -> cmv(vendas(data(p, "data_inicio"), data(p, "data_fim"))));
        r.get("/relatorios/comparativo", this::comparativo);
        r.get("/relatorios/faturamento-por-hora", this::faturamentoPorHora);
        r.get("/relatorios/fechamento-caixa", p -> fechamentos(data(p, "data_inicio"), data(p, "data_fim")));
        r.get("/relatorios/clientes-fiado", p -> clientesFiado());
        r.get("/painel/insights", p -> insights());
    }

    private static LocalDateTime data(Pedido p, String nome) {
        try {
            return LocalDateTime.parse(p.query(nome));
        } catch (NullPointerException | DateTimeParseException e) {
            throw new Falha(422, "Informe " + nome + " como data e hora (aaaa-mm-ddThh:mm).");
        }
    }

    private static LocalDateTime local(String iso) {
        return OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
    }

    /** As comandas pagas que fecharam entre inicio e fim (inclusive), na ordem em que fecharam. */
    List<Venda> vendas(LocalDateTime inicio, LocalDateTime fim) {
        List<Venda> vendas = new ArrayList<>();
        for (Comanda c : banco.comandas) {
            if (!"FECHADA".equals(c.status) || c.fechadaEm == null) continue;
            LocalDateTime em = local(c.fechadaEm);
            if (em.isBefore(inicio) || em.isAfter(fim)) continue;
            Map<String, BigDecimal> porForma = new LinkedHashMap<>();
            for (Banco.Pagamento pg : banco.pagamentos) {
                if (!pg.comandaId().equals(c.id)) continue;
                BigDecimal liquido = pg.troco() == null ? pg.valor() : pg.valor().subtract(pg.troco());
                porForma.merge(pg.forma(), liquido, BigDecimal::add);
            }
            vendas.add(new Venda(c, em, porForma.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add), porForma));
        }
        vendas.sort(Comparator.comparing(Venda::em));
        return vendas;
    }

    private static BigDecimal total(List<Venda> vendas) {
        return vendas.stream().map(Venda::total).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    private static BigDecimal ticket(List<Venda> vendas) {
        return vendas.isEmpty() ? BigDecimal.ZERO : total(vendas).divide(BigDecimal.valueOf(vendas.size()), 2, RoundingMode.HALF_UP);
    }

    /** Total líquido de troco, quantas comandas, ticket médio e o total por forma (maior primeiro). */
    static VendasPeriodo vendasPeriodo(List<Venda> vendas) {
        Map<String, BigDecimal> porForma = new TreeMap<>();
        vendas.forEach(v -> v.porForma().forEach((forma, valor) -> porForma.merge(forma, valor, BigDecimal::add)));
        VendasPeriodo r = new VendasPeriodo();
        r.totalVendas = total(vendas);
        r.quantidadeComandas = vendas.size();
        r.ticketMedio = ticket(vendas);
        r.totalPorFormaPagamento = new LinkedHashMap<>();
        porForma.entrySet().stream().sorted(Map.Entry.<String, BigDecimal>comparingByValue().reversed())
                .forEach(e -> r.totalPorFormaPagamento.put(e.getKey(), e.getValue()));
        return r;
    }

    /** Itens ativos das vendas somados por produto (a venda diversa, pela descrição), por valor. */
    static List<ProdutoMaisVendido> vendidos(List<Venda> vendas) {
        Map<Object, ProdutoMaisVendido> porProduto = new LinkedHashMap<>();
        for (Venda v : vendas) {
            for (PedidoItem item : v.comanda().itens) {
                if (!item.ativo()) continue;
                ProdutoMaisVendido p = porProduto.computeIfAbsent(
                        item.produtoId != null ? item.produtoId : item.descricaoProduto, k -> {
                            ProdutoMaisVendido novo = new ProdutoMaisVendido();
                            novo.produtoId = item.produtoId;
                            novo.descricaoProduto = item.descricaoProduto;
                            novo.quantidadeTotal = BigDecimal.ZERO;
                            novo.valorTotal = BigDecimal.ZERO;
                            return novo;
                        });
                p.quantidadeTotal = p.quantidadeTotal.add(item.quantidade);
                p.valorTotal = p.valorTotal.add(item.valorEfetivo);
            }
        }
        return porProduto.values().stream()
                .sorted(Comparator.comparing((ProdutoMaisVendido p) -> p.valorTotal)
                        .thenComparing(p -> p.quantidadeTotal).reversed()).toList();
    }

    /**
     * CMV pelo custo ATUAL de cada produto: custo = quantidade × preço de custo (sem custo cadastrado,
     * que o cadastro guarda como zero, fica sem custo e conta zero), margem = vendido − custo; o
     * percentual é null quando nenhum produto vendido tem custo.
     */
    CmvPeriodo cmv(List<Venda> vendas) {
        CmvPeriodo r = new CmvPeriodo();
        r.itens = new ArrayList<>();
        r.custoTotalPeriodo = BigDecimal.ZERO;
        r.valorVendidoPeriodo = BigDecimal.ZERO;
        boolean algumCusto = false;
        for (ProdutoMaisVendido v : vendidos(vendas)) {
            CmvProduto c = new CmvProduto();
            c.produtoId = v.produtoId;
            c.descricaoProduto = v.descricaoProduto;
            c.quantidadeVendida = v.quantidadeTotal;
            c.valorVendido = v.valorTotal;
            c.custoUnitarioAtual = banco.produtos.stream().filter(p -> p.id.equals(v.produtoId))
                    .map(p -> p.precoCusto).filter(custo -> custo != null && custo.signum() > 0).findFirst().orElse(null);
            if (c.custoUnitarioAtual != null) {
                c.custoTotal = c.custoUnitarioAtual.multiply(v.quantidadeTotal).setScale(2, RoundingMode.HALF_UP);
                r.custoTotalPeriodo = r.custoTotalPeriodo.add(c.custoTotal);
                algumCusto = true;
            }
            r.valorVendidoPeriodo = r.valorVendidoPeriodo.add(v.valorTotal);
            r.itens.add(c);
        }
        r.margemBruta = r.valorVendidoPeriodo.subtract(r.custoTotalPeriodo);
        r.margemBrutaPercentual = !algumCusto || r.valorVendidoPeriodo.signum() == 0 ? null
                : r.margemBruta.multiply(CEM).divide(r.valorVendidoPeriodo, 2, RoundingMode.HALF_UP);
        return r;
    }

    private ResumoPeriodo resumo(List<Venda> vendas) {
        ResumoPeriodo r = new ResumoPeriodo();
        r.faturamento = total(vendas);
        r.quantidadeVendas = vendas.size();
        r.ticketMedio = ticket(vendas);
        r.margemBrutaPercentual = cmv(vendas).margemBrutaPercentual;
        return r;
    }

    /** Variação percentual de anterior para atual; null sem base (anterior ausente ou zero). */
    private static BigDecimal variacao(BigDecimal atual, BigDecimal anterior) {
        if (anterior == null || anterior.signum() == 0) return null;
        return atual.subtract(anterior).multiply(CEM).divide(anterior, 2, RoundingMode.HALF_UP);
    }

    /** O período e o anterior; sem venda no anterior, não há com o que comparar (anterior null). */
    private ComparativoPeriodo comparativo(Pedido p) {
        List<Venda> anteriores = vendas(data(p, "data_inicio_anterior"), data(p, "data_fim_anterior"));
        ComparativoPeriodo r = new ComparativoPeriodo();
        r.atual = resumo(vendas(data(p, "data_inicio"), data(p, "data_fim")));
        r.anterior = anteriores.isEmpty() ? null : resumo(anteriores);
        if (r.anterior == null) return r;
        r.variacaoFaturamentoPercentual = variacao(r.atual.faturamento, r.anterior.faturamento);
        r.variacaoVendasPercentual = variacao(BigDecimal.valueOf(r.atual.quantidadeVendas), BigDecimal.valueOf(r.anterior.quantidadeVendas));
        r.variacaoTicketMedioPercentual = variacao(r.atual.ticketMedio, r.anterior.ticketMedio);
        r.variacaoMargemBrutaPontosPercentuais = r.atual.margemBrutaPercentual == null || r.anterior.margemBrutaPercentual == null
                ? null : r.atual.margemBrutaPercentual.subtract(r.anterior.margemBrutaPercentual);
        return r;
    }

    private static Map<Integer, BigDecimal> porHora(List<Venda> vendas) {
        Map<Integer, BigDecimal> porHora = new TreeMap<>();
        vendas.forEach(v -> porHora.merge(v.em().getHour(), v.total(), BigDecimal::add));
        return porHora;
    }

    /** Faturamento por hora do dia nos dois períodos, da primeira à última hora com venda em algum. */
    private FaturamentoPorHora faturamentoPorHora(Pedido p) {
        List<Venda> atuais = vendas(data(p, "data_inicio"), data(p, "data_fim"));
        List<Venda> anteriores = vendas(data(p, "data_inicio_anterior"), data(p, "data_fim_anterior"));
        Map<Integer, BigDecimal> atual = porHora(atuais);
        Map<Integer, BigDecimal> anterior = porHora(anteriores);
        TreeMap<Integer, BigDecimal> horas = new TreeMap<>(atual);
        horas.putAll(anterior);
        FaturamentoPorHora r = new FaturamentoPorHora();
        r.granularidade = "HORA";
        r.buckets = new ArrayList<>();
        if (!horas.isEmpty()) {
            for (int h = horas.firstKey(); h <= horas.lastKey(); h++) {
                FaturamentoBucket b = new FaturamentoBucket();
                b.rotulo = String.format("%02dh", h);
                b.valorAtual = atual.getOrDefault(h, BigDecimal.ZERO);
                b.valorAnterior = anterior.getOrDefault(h, BigDecimal.ZERO);
                r.buckets.add(b);
            }
        }
        r.acumuladoAtual = total(atuais);
        r.acumuladoAnterior = total(anteriores);
        return r;
    }

    /** Os turnos fechados no período, do mais recente ao mais antigo, com a soma dos totais gerais. */
    private FechamentosCaixa fechamentos(LocalDateTime inicio, LocalDateTime fim) {
        FechamentosCaixa r = new FechamentosCaixa();
        r.fechamentos = new ArrayList<>();
        r.totalGeralPeriodo = BigDecimal.ZERO;
        for (TurnoCaixa t : banco.turnos) {
            FechamentoCaixa f = banco.fechamentos.get(t.turnoId);
            if (f == null || local(f.fechadoEm).isBefore(inicio) || local(f.fechadoEm).isAfter(fim)) continue;
            FechamentoCaixaItem item = new FechamentoCaixaItem();
            item.turnoCaixaId = t.turnoId;
            item.criadoEm = f.fechadoEm;
            item.totalDinheiro = f.totalDinheiro;
            item.totalCartaoCredito = f.totalCartaoCredito;
            item.totalCartaoDebito = f.totalCartaoDebito;
            item.totalPix = f.totalPix;
            item.totalCheque = f.totalCheque;
            item.totalFiado = f.totalFiado;
            item.totalSangria = f.totalSangria;
            item.totalGeral = f.totalGeral;
            r.fechamentos.add(item);
            r.totalGeralPeriodo = r.totalGeralPeriodo.add(f.totalGeral);
        }
        r.fechamentos.sort(Comparator.comparing((FechamentoCaixaItem i) -> OffsetDateTime.parse(i.criadoEm)).reversed());
        return r;
    }

    /** Clientes que devem, do maior saldo ao menor; disponível = limite − utilizado (sem limite, null). */
    private ClientesFiado clientesFiado() {
        ClientesFiado r = new ClientesFiado();
        r.clientes = new ArrayList<>();
        r.totalFiadoEmAberto = BigDecimal.ZERO;
        for (Cliente c : banco.clientes) {
            if (c.saldoUtilizado == null || c.saldoUtilizado.signum() <= 0) continue;
            ClienteFiado f = new ClienteFiado();
            f.clienteId = c.id;
            f.codigo = c.codigo;
            f.nome = c.nome;
            f.limiteCredito = c.limiteCredito;
            f.saldoUtilizado = c.saldoUtilizado;
            f.saldoDisponivel = c.limiteCredito == null ? null : c.limiteCredito.subtract(c.saldoUtilizado);
            r.clientes.add(f);
            r.totalFiadoEmAberto = r.totalFiadoEmAberto.add(c.saldoUtilizado);
        }
        r.clientes.sort(Comparator.comparing((ClienteFiado f) -> f.saldoUtilizado).reversed());
        return r;
    }

    /** Alertas de agora: itens das comandas abertas que passaram do tempo de preparo do produto. */
    private AlertasPainel insights() {
        AlertasPainel r = new AlertasPainel();
        r.alertas = new ArrayList<>();
        int atrasados = 0;
        long pior = 0;
        String exemplo = null;
        for (Comanda c : banco.comandas) {
            if (!"ABERTA".equals(c.status)) continue;
            for (Map.Entry<PedidoItem, Long> e : RotasMesas.atrasados(banco, c).entrySet()) {
                atrasados++;
                if (e.getValue() > pior) {
                    pior = e.getValue();
                    exemplo = e.getKey().descricaoProduto + " (" + c.identificador() + ")";
                }
            }
        }
        if (atrasados > 0) {
            AlertasPainel.Alerta a = new AlertasPainel.Alerta();
            a.tipo = "producao_atrasada";
            a.tom = "warning";
            a.quantidade = atrasados;
            a.minutosLimite = (int) pior;
            a.exemplo = new AlertasPainel.Exemplo();
            a.exemplo.nome = exemplo;
            r.alertas.add(a);
        }
        return r;
    }
}
