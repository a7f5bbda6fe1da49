package com.soldetia.stubs;

import com.soldetia.desktop.model.Caixa;
import com.soldetia.desktop.model.FechamentoCaixa;
import com.soldetia.desktop.model.HistoricoTurnosCaixa;
import com.soldetia.desktop.model.ReforcoCaixaRegistrado;
import com.soldetia.desktop.model.SangriaRegistrada;
import com.soldetia.desktop.model.SobraCaixa;
import com.soldetia.desktop.model.TurnoCaixa;
import com.soldetia.desktop.model.TurnoCaixaResumo;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stands in for the ERP's cash-register shifts (/turnos-caixa/*): opening with a change float,
 * sangria and reforço (an operator's needs a manager's password), the expected cash in the drawer,
 * closing with its totals (withdrawing the cash records a sangria of the whole balance), the history
 * of a period and the cash each caixa's last closing left.
 */
final class RotasTurnos {

    private final Banco banco;

    RotasTurnos(Banco banco) {
        this.banco = banco;
    }

    void registrar(Roteador r) {
        // The open shift of the logged-in operator, or null.
        r.get("/turnos-caixa/aberto", p -> abertos().stream()
                .filter(t -> p.conta.id.equals(t.usuarioId)).findFirst().orElse(null));
        r.get("/turnos-caixa/abertos", p -> abertos());
        r.post("/turnos-caixa/abrir", this::abrir);
        r.post("/turnos-caixa/{id}/fechar", this::fechar);
        r.post("/turnos-caixa/{id}/sangria", p -> {
            Banco.MovimentoCaixa m = movimentar(p, true);
            SangriaRegistrada s = new SangriaRegistrada();
            s.sangriaId = m.id();
            s.valor = m.valor();
            s.criadoEm = m.em().toString();
            return s;
        });
        r.post("/turnos-caixa/{id}/reforco", p -> {
            Banco.MovimentoCaixa m = movimentar(p, false);
            ReforcoCaixaRegistrado s = new ReforcoCaixaRegistrado();
            s.reforcoId = m.id();
            s.valor = m.valor();
            s.criadoEm = m.em().toString();
            return s;
        });
        r.get("/turnos-caixa/{id}/saldo-dinheiro", p -> Map.of("saldo_dinheiro", banco.saldoDinheiro(turno(p))));
        r.get("/turnos-caixa/historico", this::historico);
        r.get("/turnos-caixa/sobra-ultimo-fechamento", p -> sobras());
    }

    static boolean gerente(Banco.Conta conta) {
        return "GERENTE".equals(conta.papel) || "ADMIN".equals(conta.papel);
    }

    private List<TurnoCaixa> abertos() {
        return banco.turnos.stream().filter(t -> "ABERTO".equals(t.status)).toList();
    }

    private TurnoCaixa turno(Pedido p) {
        UUID id = p.id("id");
        return banco.turnos.stream().filter(t -> t.turnoId.equals(id)).findFirst()
                .orElseThrow(() -> new Falha(404, "Turno de caixa não encontrado."));
    }

    private TurnoCaixa turnoAberto(Pedido p) {
        TurnoCaixa turno = turno(p);
        if (!"ABERTO".equals(turno.status)) throw new Falha(409, "Este turno de caixa já foi fechado.");
        return turno;
    }

    private TurnoCaixa abrir(Pedido p) {
        UUID caixaId = p.uuid("caixa_id");
        Caixa caixa = banco.caixas.stream().filter(c -> c.id.equals(caixaId)).findFirst()
                .orElseThrow(() -> new Falha(404, "Caixa não encontrado."));
        if (!caixa.ativo) throw new Falha(409, "\"" + caixa.nome + "\" está inativo.");
        BigDecimal credito = p.decimal("credito_caixa");
        if (credito == null || credito.signum() < 0) throw new Falha(422, "Informe um fundo de troco de zero ou mais.");
        for (TurnoCaixa t : abertos()) {
            if (t.caixaId.equals(caixaId)) throw new Falha(409, "\"" + caixa.nome + "\" já está em uso por " + t.operadorNome + ".");
            if (t.usuarioId.equals(p.conta.id)) throw new Falha(409, "Você já tem um turno aberto em outro caixa.");
        }
        TurnoCaixa turno = new TurnoCaixa();
        turno.turnoId = UUID.randomUUID();
        turno.usuarioId = p.conta.id;
        turno.caixaId = caixaId;
        turno.operadorNome = p.conta.nome;
        turno.status = "ABERTO";
        turno.abertoEm = RotasVenda.agora();
        turno.creditoCaixa = credito;
        banco.turnos.add(turno);
        return turno;
    }

    /** Sangria ou reforço: valor acima de zero; de quem não é gerente, com a senha de um gerente. */
    private Banco.MovimentoCaixa movimentar(Pedido p, boolean sangria) {
        TurnoCaixa turno = turnoAberto(p);
        BigDecimal valor = p.decimal("valor");
        if (valor == null || valor.signum() <= 0) throw new Falha(422, "Informe um valor maior que zero.");
        banco.exigirGerente(p.conta, p.texto("senha_autorizacao"));
        Banco.MovimentoCaixa m = new Banco.MovimentoCaixa(UUID.randomUUID(), turno.turnoId, sangria, valor,
                p.texto("motivo"), Instant.now());
        banco.movimentosCaixa.add(m);
        return m;
    }

    private FechamentoCaixa fechar(Pedido p) {
        TurnoCaixa turno = turnoAberto(p);
        BigDecimal saldo = banco.saldoDinheiro(turno);
        if (p.corpo.path("retirar_saldo_dinheiro").asBoolean(false) && saldo.signum() > 0) {
            banco.movimentosCaixa.add(new Banco.MovimentoCaixa(UUID.randomUUID(), turno.turnoId, true, saldo,
                    "Fechamento de caixa", Instant.now()));
        }
        turno.status = "FECHADO";
        FechamentoCaixa fechamento = apurar(turno);
        fechamento.fechadoEm = RotasVenda.agora();
        banco.fechamentos.put(turno.turnoId, fechamento);
        return fechamento;
    }

    /** Totais do turno por forma (dinheiro líquido de troco), sangrias, total geral e as vendas. */
    private FechamentoCaixa apurar(TurnoCaixa turno) {
        Map<String, BigDecimal> porForma = new HashMap<>();
        BigDecimal troco = BigDecimal.ZERO;
        Set<UUID> comandas = new HashSet<>();
        for (Banco.Pagamento pg : banco.pagamentos) {
            if (!pg.turnoId().equals(turno.turnoId)) continue;
            porForma.merge(pg.forma(), pg.valor(), BigDecimal::add);
            if (pg.troco() != null) troco = troco.add(pg.troco());
            comandas.add(pg.comandaId());
        }
        FechamentoCaixa f = new FechamentoCaixa();
        f.turnoId = turno.turnoId;
        f.creditoCaixa = turno.creditoCaixa;
        f.totalDinheiro = porForma.getOrDefault("DINHEIRO", BigDecimal.ZERO).subtract(troco);
        f.totalCartaoCredito = porForma.getOrDefault("CARTAO_CREDITO", BigDecimal.ZERO);
        f.totalCartaoDebito = porForma.getOrDefault("CARTAO_DEBITO", BigDecimal.ZERO);
        f.totalPix = porForma.getOrDefault("PIX", BigDecimal.ZERO);
        f.totalCheque = porForma.getOrDefault("CHEQUE", BigDecimal.ZERO);
        f.totalFiado = porForma.getOrDefault("FIADO", BigDecimal.ZERO);
        f.totalGeral = porForma.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add).subtract(troco);
        f.totalSangria = banco.movimentosCaixa.stream()
                .filter(m -> m.sangria() && m.turnoId().equals(turno.turnoId))
                .map(Banco.MovimentoCaixa::valor).reduce(BigDecimal.ZERO, BigDecimal::add);
        f.vendas = banco.vendas.stream().filter(v -> comandas.contains(v.comandaId)).toList();
        return f;
    }

    /** Turnos abertos no período (e os ainda abertos), do mais recente ao mais antigo. */
    private HistoricoTurnosCaixa historico(Pedido p) {
        OffsetDateTime inicio = OffsetDateTime.parse(p.query("data_inicio"));
        OffsetDateTime fim = OffsetDateTime.parse(p.query("data_fim"));
        HistoricoTurnosCaixa historico = new HistoricoTurnosCaixa();
        for (TurnoCaixa t : banco.turnos) {
            OffsetDateTime aberto = OffsetDateTime.parse(t.abertoEm);
            boolean noPeriodo = !aberto.isBefore(inicio) && aberto.isBefore(fim);
            if (!noPeriodo && !"ABERTO".equals(t.status)) continue;
            FechamentoCaixa f = apurar(t);
            TurnoCaixaResumo r = new TurnoCaixaResumo();
            r.turnoId = t.turnoId;
            r.caixaId = t.caixaId;
            banco.caixas.stream().filter(c -> c.id.equals(t.caixaId)).findFirst().ifPresent(c -> {
                r.caixaCodigo = c.codigo;
                r.caixaNome = c.nome;
            });
            r.operadorId = t.usuarioId;
            r.operadorNome = t.operadorNome;
            r.status = t.status;
            r.abertoEm = t.abertoEm;
            FechamentoCaixa fechado = banco.fechamentos.get(t.turnoId);
            r.fechadoEm = fechado == null ? null : fechado.fechadoEm;
            r.creditoCaixa = t.creditoCaixa;
            r.totalDinheiro = f.totalDinheiro;
            r.totalCartaoCredito = f.totalCartaoCredito;
            r.totalCartaoDebito = f.totalCartaoDebito;
            r.totalPix = f.totalPix;
            r.totalCheque = f.totalCheque;
            r.totalFiado = f.totalFiado;
            r.totalGeral = f.totalGeral;
            r.totalSangria = f.totalSangria;
            r.saldoDinheiro = banco.saldoDinheiro(t);
            historico.turnos.add(r);
            historico.totalFaturado = historico.totalFaturado.add(f.totalGeral);
        }
        historico.turnos.sort(Comparator.comparing((TurnoCaixaResumo r) -> OffsetDateTime.parse(r.abertoEm)).reversed());
        return historico;
    }

    /** Para cada caixa, o dinheiro que o seu último turno fechado deixou na gaveta. */
    private List<SobraCaixa> sobras() {
        Map<UUID, SobraCaixa> porCaixa = new HashMap<>();
        for (TurnoCaixa t : banco.turnos) {
            FechamentoCaixa f = banco.fechamentos.get(t.turnoId);
            if (f == null) continue;
            SobraCaixa atual = porCaixa.get(t.caixaId);
            if (atual != null && OffsetDateTime.parse(atual.fechadoEm).isAfter(OffsetDateTime.parse(f.fechadoEm))) continue;
            SobraCaixa s = new SobraCaixa();
            s.caixaId = t.caixaId;
            s.turnoId = t.turnoId;
            s.fechadoEm = f.fechadoEm;
            s.saldoDinheiro = banco.saldoDinheiro(t);
            porCaixa.put(t.caixaId, s);
        }
        return List.copyOf(porCaixa.values());
    }
}
