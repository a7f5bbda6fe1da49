/*
 * Serves three GET routes from the shared Banco: a filtered and sorted list of the open comandas,
 * and one summary that answers on two paths. Each open comanda becomes a line through linha, which
 * first calls comParada and so writes the stall minutes and flag back onto the Comanda object
 * itself. comParada and limiteParada are static and take the Banco as an argument. Times are whole
 * minutes from the stored ISO offset timestamps to now, so the same data gives different answers
 * as the clock moves.
 */
package com.soldetia.stubs;

import com.soldetia.desktop.model.Comanda;
import com.soldetia.desktop.model.ComandaOperacaoLinha;
import com.soldetia.desktop.model.ComandaOperacaoResumo;
import com.soldetia.desktop.model.PedidoItem;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Stands in for the ERP's comanda operation: the open comandas with how long each has been open,
 * what it holds and whether it stalled (no activity for longer than the company's
 * minutos_limite_parada_comanda), their summary (the Comandas screen's KPIs and the Painel's
 * "comandas agora"), and the same stall figures on a comanda's detail.
 */
final class RotasOperacao {

    private final Banco banco;

    RotasOperacao(Banco banco) {
        this.banco = banco;
    }

    void registrar(Roteador r) {
        r.get("/comandas/operacao", this::listar);
        r.get("/comandas/operacao/resumo", p -> resumo());
        r.get("/relatorios/comandas-agora", p -> resumo());
    }

    /** O limite de parada da empresa; sem empresa cadastrada, uma hora. */
    static int limiteParada(Banco banco) {
        return banco.empresa == null ? 60 : banco.empresa.minutosLimiteParadaComanda;
    }

    static int minutosDesde(String iso) {
        return (int) Duration.between(OffsetDateTime.parse(iso), OffsetDateTime.now()).toMinutes();
    }

    /** Preenche na comanda aberta os minutos sem atividade e se ela passou do limite de parada. */
    static Comanda comParada(Banco banco, Comanda c) {
        boolean aberta = "ABERTA".equals(c.status);
        c.minutosDesdeUltimaAtividade = aberta ? minutosDesde(c.ultimaAtividadeEm != null ? c.ultimaAtividadeEm : c.abertaEm) : null;
        c.estaParada = aberta && c.minutosDesdeUltimaAtividade > limiteParada(banco);
        return c;
    }

    private List<ComandaOperacaoLinha> abertas() {
        return banco.comandas.stream().filter(c -> "ABERTA".equals(c.status)).map(this::linha).toList();
    }

    private ComandaOperacaoLinha linha(Comanda c) {
        comParada(banco, c);
        ComandaOperacaoLinha l = new ComandaOperacaoLinha();
        l.id = c.id;
        l.numero = c.numero;
        l.mesa = c.mesa;
        l.abertaEm = c.abertaEm;
        l.tempoAbertaMinutos = minutosDesde(c.abertaEm);
        l.quantidadeItens = c.itens.stream().filter(PedidoItem::ativo).map(i -> i.quantidade)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        l.valorTotal = c.aReceber();
        l.identificador = c.identificador();
        l.estaParada = c.estaParada;
        l.minutosDesdeUltimaAtividade = c.minutosDesdeUltimaAtividade;
        return l;
    }

    /** As abertas por tipo (TODAS, SALAO = com mesa, BALCAO), busca, só paradas e ordem. */
    private List<ComandaOperacaoLinha> listar(Pedido p) {
        String tipo = p.query("tipo") == null ? "TODAS" : p.query("tipo");
        String busca = p.query("busca") == null ? "" : p.query("busca").toLowerCase(Locale.ROOT);
        boolean soParadas = Boolean.parseBoolean(p.query("so_paradas"));
        Comparator<ComandaOperacaoLinha> porAbertura = Comparator.comparing(l -> OffsetDateTime.parse(l.abertaEm));
        Comparator<ComandaOperacaoLinha> ordem = switch (p.query("ordenar") == null ? "" : p.query("ordenar")) {
            case "MAIOR_VALOR" -> Comparator.comparing((ComandaOperacaoLinha l) -> l.valorTotal).reversed();
            case "MAIS_RECENTES" -> porAbertura.reversed();
            default -> porAbertura;
        };
        return abertas().stream()
                .filter(l -> switch (tipo) {
                    case "SALAO" -> l.mesa != null;
                    case "BALCAO" -> l.balcao();
                    default -> true;
                })
                .filter(l -> !soParadas || l.estaParada)
                .filter(l -> l.identificador.toLowerCase(Locale.ROOT).contains(busca))
                .sorted(ordem).toList();
    }

    /** Contagens (balcão = sem número nem mesa; salão, as outras), valores, tempos e paradas. */
    private ComandaOperacaoResumo resumo() {
        List<ComandaOperacaoLinha> linhas = abertas();
        ComandaOperacaoResumo r = new ComandaOperacaoResumo();
        r.minutosLimiteParada = limiteParada(banco);
        r.abertasTotal = linhas.size();
        r.abertasBalcao = (int) linhas.stream().filter(ComandaOperacaoLinha::balcao).count();
        r.abertasSalao = r.abertasTotal - r.abertasBalcao;
        r.valorEmAberto = soma(linhas);
        List<ComandaOperacaoLinha> paradas = linhas.stream().filter(l -> l.estaParada).toList();
        r.comandasParadas = paradas.size();
        r.valorParado = soma(paradas);
        if (linhas.isEmpty()) return r;
        BigDecimal n = BigDecimal.valueOf(linhas.size());
        r.ticketMedioAberto = r.valorEmAberto.divide(n, 2, RoundingMode.HALF_UP);
        r.tempoMedioAbertaMinutos = BigDecimal.valueOf(linhas.stream().mapToInt(l -> l.tempoAbertaMinutos).sum())
                .divide(n, 1, RoundingMode.HALF_UP);
        ComandaOperacaoLinha maisAntiga = linhas.stream().min(Comparator.comparing(l -> OffsetDateTime.parse(l.abertaEm))).orElseThrow();
        r.maisAntigaIdentificador = maisAntiga.identificador;
        r.maisAntigaTempoMinutos = maisAntiga.tempoAbertaMinutos;
        return r;
    }

    private static BigDecimal soma(List<ComandaOperacaoLinha> linhas) {
        return linhas.stream().map(l -> l.valorTotal).reduce(BigDecimal.ZERO, BigDecimal::add);
    }
}
