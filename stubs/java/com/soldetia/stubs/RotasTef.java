package com.soldetia.stubs;

import com.soldetia.desktop.model.Comanda;
import com.soldetia.desktop.model.TransacaoTef;
import com.soldetia.desktop.service.TefService;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the integrated card terminal (TEF) gateway: the store's configuration, the terminal
 * serial per caixa and whether TEF is on; and the terminal's charges: a charge is pending and the
 * terminal approves it a few seconds after it was asked for (decided on each read), it can be
 * cancelled while pending and reversed once approved (not after a payment used it), and a comanda's
 * approved charges not yet used in a payment are listed for the PDV to take back.
 */
final class RotasTef {

    private final Banco banco;
    private boolean habilitado;
    private String tokenLoja;
    private String gatewayToken;
    private String urlBase;
    private final Map<UUID, String> serialPorCaixa = new HashMap<>();
    /** When each charge was asked for; the terminal answers {@link #APROVACAO} later. */
    private final Map<UUID, Instant> pedidaEm = new HashMap<>();
    private static final Duration APROVACAO = Duration.ofSeconds(2);
    private static final BigDecimal MINIMO = new BigDecimal("1.00");
    private static final Set<String> FORMAS = Set.of("CARTAO_CREDITO", "CARTAO_DEBITO", "PIX");
    private long ultimoNsu;

    RotasTef(Banco banco) {
        this.banco = banco;
    }

    void registrar(Roteador r) {
        r.get("/tef/status", p -> {
            TefService.TefStatus status = new TefService.TefStatus();
            status.habilitado = habilitado;
            status.provedor = "substituto";
            return status;
        });
        r.get("/tef/configuracao", p -> configuracao());
        r.put("/tef/configuracao", p -> {
            TefService.ConfiguracaoInput dados = p.corpo(TefService.ConfiguracaoInput.class);
            // A blank token keeps the stored one; the client never shows stored tokens.
            if (dados.tokenLoja != null) tokenLoja = dados.tokenLoja;
            if (dados.gatewayToken != null) gatewayToken = dados.gatewayToken;
            if (dados.habilitado && tokenLoja == null) throw new Falha(422, "Informe o token da loja para ligar o TEF.");
            habilitado = dados.habilitado;
            urlBase = dados.urlBase == null || dados.urlBase.isBlank() ? null : dados.urlBase;
            return configuracao();
        });
        r.post("/tef/cobrancas", this::cobrar);
        r.get("/tef/cobrancas", p -> banco.cobrancasTef.stream()
                .filter(t -> t.comandaId.toString().equals(p.query("comanda_id")))
                .map(this::atualizar).filter(t -> t.aprovada && !t.usadaEmPagamento).toList());
        r.get("/tef/cobrancas/{id}", p -> atualizar(cobranca(p)));
        r.post("/tef/cobrancas/{id}/cancelar", this::cancelar);
        r.put("/tef/caixas/{id}", p -> {
            UUID caixaId = p.id("id");
            var caixa = banco.caixas.stream().filter(c -> c.id.equals(caixaId)).findFirst()
                    .orElseThrow(() -> new Falha(404, "Caixa não encontrado."));
            String serial = p.texto("serial_pos");
            if (serial == null || serial.isBlank()) serialPorCaixa.remove(caixaId);
            else serialPorCaixa.put(caixaId, serial.trim());
            return caixaTef(caixa);
        });
    }

    private TransacaoTef cobrar(Pedido p) {
        if (!habilitado) throw new Falha(409, "A maquininha integrada (TEF) está desligada.");
        TefService.CobrancaInput dados = p.corpo(TefService.CobrancaInput.class);
        Comanda c = new RotasVenda(banco).aberta(dados.comandaId);
        if (!FORMAS.contains(dados.formaPagamento)) throw new Falha(422, "A maquininha cobra só crédito, débito ou PIX.");
        if (dados.valor == null || dados.valor.compareTo(MINIMO) < 0) {
            throw new Falha(422, "A maquininha integrada só cobra a partir de R$ 1,00.");
        }
        // Charges still alive on this comanda (pending, or approved and unused) count as paid.
        BigDecimal cobrado = banco.cobrancasTef.stream()
                .filter(t -> t.comandaId.equals(c.id) && !t.usadaEmPagamento && (t.pendente || t.aprovada))
                .map(t -> t.valor).reduce(BigDecimal.ZERO, BigDecimal::add);
        if (cobrado.add(dados.valor).compareTo(c.aReceber()) > 0) {
            throw new Falha(422, "A cobrança passa do que falta receber (R$ " + RotasVenda.reais(c.aReceber().subtract(cobrado)) + ").");
        }
        TransacaoTef t = new TransacaoTef();
        t.transacaoId = UUID.randomUUID();
        t.comandaId = c.id;
        t.formaPagamento = dados.formaPagamento;
        t.valor = dados.valor;
        t.parcelas = dados.parcelas == null ? 1 : dados.parcelas;
        t.status = "PENDENTE";
        t.pendente = true;
        t.adquirente = "substituto";
        banco.cobrancasTef.add(t);
        pedidaEm.put(t.transacaoId, Instant.now());
        return t;
    }

    private TransacaoTef cobranca(Pedido p) {
        UUID id = p.id("id");
        return banco.cobrancasTef.stream().filter(t -> t.transacaoId.equals(id)).findFirst()
                .orElseThrow(() -> new Falha(404, "Cobrança não encontrada."));
    }

    /** A pending charge the terminal has had long enough to approve comes back approved. */
    private TransacaoTef atualizar(TransacaoTef t) {
        // Approval here depends only on the time since the charge was asked for, so no charge is
        // ever declined or left waiting for the card; a real card terminal's answer depends on the
        // cardholder and the card issuer.
        if (t.pendente && Duration.between(pedidaEm.get(t.transacaoId), Instant.now()).compareTo(APROVACAO) >= 0) {
            t.pendente = false;
            t.aprovada = true;
            t.finalizada = true;
            t.status = "APROVADA";
            t.bandeira = "PIX".equals(t.formaPagamento) ? null : "VISA";
            // The NSU comes from a local counter that starts at 000001, and the authorization code
            // is computed from the charge's own UUID; on a real card transaction both are assigned
            // by the payment network.
            t.nsu = String.format("%06d", ++ultimoNsu);
            t.autorizacao = String.format("%06d", Math.abs(t.transacaoId.getLeastSignificantBits() % 1_000_000));
        }
        return t;
    }

    /** Cancels a pending charge or reverses an approved one that no payment used yet. */
    private TransacaoTef cancelar(Pedido p) {
        TransacaoTef t = atualizar(cobranca(p));
        if (t.usadaEmPagamento) throw new Falha(409, "Esta cobrança já entrou num pagamento e não pode ser estornada.");
        if (!t.pendente && !t.aprovada) return t;
        t.status = t.pendente ? "CANCELADA" : "ESTORNADA";
        t.motivo = t.pendente ? "Cancelada no caixa." : "Estornada no caixa.";
        t.pendente = false;
        t.aprovada = false;
        t.finalizada = true;
        return t;
    }

    private TefService.Configuracao configuracao() {
        TefService.Configuracao cfg = new TefService.Configuracao();
        cfg.habilitado = habilitado;
        cfg.provedor = "substituto";
        cfg.tokenLojaConfigurado = tokenLoja != null;
        cfg.tokenLojaFinal = fim(tokenLoja);
        cfg.gatewayTokenConfigurado = gatewayToken != null;
        cfg.gatewayTokenFinal = fim(gatewayToken);
        cfg.urlBase = urlBase;
        cfg.caixas = banco.caixas.stream().filter(c -> c.ativo).map(this::caixaTef).toList();
        return cfg;
    }

    private TefService.CaixaTef caixaTef(com.soldetia.desktop.model.Caixa caixa) {
        TefService.CaixaTef tef = new TefService.CaixaTef();
        tef.caixaId = caixa.id;
        tef.codigo = caixa.codigo;
        tef.nome = caixa.nome;
        tef.serialPos = serialPorCaixa.get(caixa.id);
        return tef;
    }

    /** The last four characters, the only part of a token the client shows. */
    private static String fim(String token) {
        return token == null ? null : token.substring(Math.max(0, token.length() - 4));
    }
}
