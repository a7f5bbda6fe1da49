/*
 * Tables live in Banco.mesas, and comandas are tied to them by number, not by id. The map status
 * and the guards on inactivating, deleting, marking and joining all come from abertasNa. Moves
 * reuse RotasVenda to find or open the target table's comanda and to recalculate both totals.
 */
package com.soldetia.stubs;

import com.soldetia.desktop.model.Comanda;
import com.soldetia.desktop.model.Mesa;
import com.soldetia.desktop.model.MesaNoMapa;
import com.soldetia.desktop.model.PedidoItem;
import com.soldetia.desktop.model.Produto;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stands in for the ERP's tables: the registry (batch creation, edit, inactivate, reactivate,
 * delete), the floor map with each table's open comandas (status derived: OCUPADA while a comanda
 * is open, PEDINDO_CONTA and LIMPEZA marked by hand), and moving items to another table or joining
 * a whole table into another. The table records are Banco.mesas, which the PDV's opening uses.
 */
final class RotasMesas {

    private final Banco banco;
    private final RotasVenda venda;

    RotasMesas(Banco banco) {
        this.banco = banco;
        this.venda = new RotasVenda(banco);
    }

    void registrar(Roteador r) {
        r.get("/mesas", p -> banco.mesas.stream().sorted(Comparator.comparingInt(m -> m.numero)).toList());
        r.get("/mesas/mapa", p -> banco.mesas.stream().filter(m -> m.ativa)
                .sorted(Comparator.comparingInt(m -> m.numero)).map(this::noMapa).toList());
        r.post("/mesas/lote", this::criarLote);
        r.put("/mesas/{id}", p -> {
            Mesa m = mesa(p);
            Integer capacidade = p.corpo.path("capacidade").isNumber() ? p.corpo.get("capacidade").asInt() : null;
            if (capacidade != null && capacidade < 1) throw new Falha(422, "Lugares: informe 1 ou mais.");
            m.nome = p.texto("nome");
            m.area = p.texto("area");
            m.capacidade = capacidade;
            return m;
        });
        r.post("/mesas/{id}/inativar", p -> {
            Mesa m = livre(mesa(p), "inativar");
            m.ativa = false;
            return m;
        });
        r.post("/mesas/{id}/reativar", p -> {
            Mesa m = mesa(p);
            m.ativa = true;
            return m;
        });
        r.delete("/mesas/{id}", p -> {
            banco.mesas.remove(livre(mesa(p), "excluir"));
            return null;
        });
        r.post("/mesas/{numero}/situacao", this::marcarSituacao);
        r.post("/mesas/{numero}/juntar", this::juntar);
        r.post("/comandas/{id}/transferir-itens", this::transferirItens);
    }

    private Mesa mesa(Pedido p) {
        UUID id = p.id("id");
        return banco.mesas.stream().filter(m -> m.id.equals(id)).findFirst()
                .orElseThrow(() -> new Falha(404, "Mesa não encontrada."));
    }

    private Mesa porNumero(Pedido p) {
        String numero = p.caminho.get("numero");
        return banco.mesas.stream().filter(m -> String.valueOf(m.numero).equals(numero)).findFirst()
                .orElseThrow(() -> new Falha(404, "A mesa " + numero + " não está cadastrada."));
    }

    private List<Comanda> abertasNa(int numero) {
        return banco.comandas.stream()
                .filter(c -> "ABERTA".equals(c.status) && c.mesa != null && c.mesa == numero)
                .sorted(Comparator.comparing(c -> c.abertaEm)).toList();
    }

    private Mesa livre(Mesa m, String acao) {
        if (!abertasNa(m.numero).isEmpty()) throw new Falha(409, m.rotulo() + " tem comanda aberta; feche-a antes de " + acao + ".");
        return m;
    }

    /** Cria as mesas de {@code de} até {@code ate} que ainda não existem e devolve só essas. */
    private List<Mesa> criarLote(Pedido p) {
        int de = p.corpo.path("de").asInt();
        int ate = p.corpo.path("ate").asInt();
        if (de < 1 || ate < de) throw new Falha(422, "Informe um intervalo válido: de 1 ou mais, até maior ou igual a de.");
        if (ate - de >= 500) throw new Falha(422, "Crie no máximo 500 mesas por vez.");
        List<Mesa> criadas = new ArrayList<>();
        for (int n = de; n <= ate; n++) {
            int numero = n;
            if (banco.mesas.stream().anyMatch(m -> m.numero == numero)) continue;
            Mesa m = new Mesa();
            m.id = UUID.randomUUID();
            m.numero = numero;
            m.area = p.texto("area");
            m.ativa = true;
            banco.mesas.add(m);
            criadas.add(m);
        }
        return criadas;
    }

    /** OCUPADA enquanto há comanda aberta (ou PEDINDO_CONTA, se marcada); senão LIMPEZA ou LIVRE. */
    private static String status(Mesa m, boolean ocupada) {
        if (ocupada) return "PEDINDO_CONTA".equals(m.situacao) ? "PEDINDO_CONTA" : "OCUPADA";
        return "LIMPEZA".equals(m.situacao) ? "LIMPEZA" : "LIVRE";
    }

    private MesaNoMapa noMapa(Mesa m) {
        MesaNoMapa no = new MesaNoMapa();
        no.id = m.id;
        no.numero = m.numero;
        no.nome = m.nome;
        no.area = m.area;
        no.capacidade = m.capacidade;
        no.comandas = new ArrayList<>();
        no.totalAReceber = BigDecimal.ZERO;
        for (Comanda c : abertasNa(m.numero)) {
            MesaNoMapa.ComandaDaMesa cm = new MesaNoMapa.ComandaDaMesa();
            cm.comandaId = c.id;
            cm.numero = c.numero;
            cm.abertaEm = c.abertaEm;
            cm.minutosAberta = RotasOperacao.minutosDesde(c.abertaEm);
            cm.totalAReceber = c.aReceber();
            cm.itensAtrasados = atrasados(banco, c).size();
            no.comandas.add(cm);
            no.totalAReceber = no.totalAReceber.add(cm.totalAReceber);
        }
        no.status = status(m, !no.comandas.isEmpty());
        return no;
    }

    /**
     * Itens ativos da comanda aberta cujo produto tem tempo de preparo e que foram lançados há mais
     * que esse tempo, com os minutos além do prazo de cada um.
     */
    static Map<PedidoItem, Long> atrasados(Banco banco, Comanda c) {
        Map<PedidoItem, Long> atrasados = new HashMap<>();
        for (PedidoItem item : c.itens) {
            Instant lancado = banco.itensLancadosEm.get(item.id);
            Produto produto = banco.produtos.stream().filter(x -> x.id.equals(item.produtoId)).findFirst().orElse(null);
            if (!item.ativo() || lancado == null || produto == null || produto.tempoPreparoMinutos == null) continue;
            long alem = Duration.between(lancado, Instant.now()).toMinutes() - produto.tempoPreparoMinutos;
            if (alem > 0) atrasados.put(item, alem);
        }
        return atrasados;
    }

    /** PEDINDO_CONTA só com comanda aberta, LIMPEZA só sem; LIVRE tira a marca. */
    private Mesa marcarSituacao(Pedido p) {
        Mesa m = porNumero(p);
        String situacao = p.texto("situacao");
        boolean ocupada = !abertasNa(m.numero).isEmpty();
        switch (situacao == null ? "" : situacao) {
            case "PEDINDO_CONTA" -> {
                if (!ocupada) throw new Falha(409, m.rotulo() + " não tem comanda aberta.");
                m.situacao = situacao;
            }
            case "LIMPEZA" -> {
                if (ocupada) throw new Falha(409, m.rotulo() + " está ocupada.");
                m.situacao = situacao;
            }
            case "LIVRE" -> m.situacao = null;
            default -> throw new Falha(422, "Situação inválida: use PEDINDO_CONTA, LIMPEZA ou LIVRE.");
        }
        return m;
    }

    /** Leva os itens ativos da origem para a comanda aberta (ou aberta agora) da mesa de destino. */
    private Comanda levar(Pedido p, Comanda origem, List<PedidoItem> itens, int destinoMesa) {
        if (origem.mesa != null && origem.mesa == destinoMesa) throw new Falha(422, "A mesa de destino é a mesma da origem.");
        Comanda destino = venda.comandaDaMesa(p, destinoMesa);
        origem.itens.removeAll(itens);
        destino.itens.addAll(itens);
        RotasVenda.recalcular(origem);
        RotasVenda.recalcular(destino);
        return destino;
    }

    private Map<String, Object> transferirItens(Pedido p) {
        Comanda origem = banco.comandas.stream().filter(c -> c.id.equals(p.id("id"))).findFirst()
                .orElseThrow(() -> new Falha(404, "Comanda não encontrada."));
        if (!"ABERTA".equals(origem.status)) throw new Falha(409, origem.identificador() + " não está aberta.");
        List<PedidoItem> itens = new ArrayList<>();
        for (var id : p.corpo.path("item_ids")) {
            PedidoItem item = origem.itens.stream().filter(i -> i.id.toString().equals(id.asText()) && i.ativo())
                    .findFirst().orElseThrow(() -> new Falha(422, "Item não encontrado entre os itens ativos de " + origem.identificador() + "."));
            itens.add(item);
        }
        if (itens.isEmpty()) throw new Falha(422, "Escolha ao menos um item.");
        Comanda destino = levar(p, origem, itens, p.corpo.path("destino_mesa").asInt());
        return Map.of("comanda_origem_id", origem.id, "comanda_destino_id", destino.id, "itens_transferidos", itens.size());
    }

    /** Os itens ativos de cada comanda aberta da origem vão para a de destino; as da origem são canceladas. */
    private List<Map<String, Object>> juntar(Pedido p) {
        Mesa origem = porNumero(p);
        List<Comanda> comandas = abertasNa(origem.numero);
        if (comandas.isEmpty()) throw new Falha(409, origem.rotulo() + " não tem comanda aberta.");
        int destinoMesa = p.corpo.path("mesa_destino").asInt();
        List<Map<String, Object>> movidas = new ArrayList<>();
        for (Comanda c : comandas) {
            List<PedidoItem> itens = c.itens.stream().filter(PedidoItem::ativo).toList();
            Comanda destino = levar(p, c, itens, destinoMesa);
            c.status = "CANCELADA";
            c.fechadaEm = RotasVenda.agora();
            movidas.add(Map.of("comanda_origem_id", c.id, "comanda_destino_id", destino.id, "itens_transferidos", itens.size()));
        }
        origem.situacao = null;
        return movidas;
    }
}
