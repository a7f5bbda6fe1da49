package com.soldetia.stubs;

import com.soldetia.desktop.model.Caixa;
import com.soldetia.desktop.model.Cliente;
import com.soldetia.desktop.model.Comanda;
import com.soldetia.desktop.model.ContaPagar;
import com.soldetia.desktop.model.Empresa;
import com.soldetia.desktop.model.FechamentoCaixa;
import com.soldetia.desktop.model.Fornecedor;
import com.soldetia.desktop.model.Impressora;
import com.soldetia.desktop.model.Mesa;
import com.soldetia.desktop.model.NotaFiscal;
import com.soldetia.desktop.model.PerfilFiscal;
import com.soldetia.desktop.model.Produto;
import com.soldetia.desktop.model.Secao;
import com.soldetia.desktop.model.TabelaIbptResumo;
import com.soldetia.desktop.model.TransacaoTef;
import com.soldetia.desktop.model.TurnoCaixa;
import com.soldetia.desktop.model.VendaTurno;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Estado em memória do servidor substituto: um tenant, suas contas e sessões. Cada grupo de rotas
 * guarda aqui o que os outros precisam ler. Todo acesso acontece sob o lock deste objeto.
 */
public final class Banco {

    /** Conta de acesso (o cliente chama o login de e-mail; o cadastro, de username). */
    public static final class Conta {
        public UUID id = UUID.randomUUID();
        public String username;
        public String nome;
        public String papel;
        public String senha;
        public boolean ativo = true;
        public boolean precisaTrocarSenha;
    }

    private record Sessao(Conta conta, Instant expiraEm) { }

    public final UUID tenantId = UUID.randomUUID();
    public final String tenantSlug;
    /** Por quanto tempo um token vale depois do login. */
    public volatile Duration validadeToken;
    public final List<Conta> contas = new ArrayList<>();
    private final Map<String, Sessao> sessoes = new HashMap<>();
    /** null até a empresa ser cadastrada. */
    public Empresa empresa;
    /** Tabela IBPT ativa (null até a primeira importação) e a carga aproximada de tributos por NCM, em %. */
    public TabelaIbptResumo ibpt;
    public final Map<String, BigDecimal> ibptAliquotas = new HashMap<>();
    /** Contas a pagar, avulsas ou geradas por entrada de mercadoria. */
    public final List<ContaPagar> contasPagar = new ArrayList<>();
    public final List<Caixa> caixas = new ArrayList<>();
    public final List<TurnoCaixa> turnos = new ArrayList<>();

    // Caixa: o que os turnos apuram. A rota de pagamento do PDV acrescenta um Pagamento por forma
    // paga e a VendaTurno da comanda; sangrias e reforços ficam em movimentosCaixa.
    /** Uma forma paga de uma venda; {@code troco} sai da gaveta em dinheiro. */
    public record Pagamento(UUID comandaId, UUID turnoId, String forma, BigDecimal valor, BigDecimal troco,
                            Instant em) { }
    /** Sangria (valor retirado) ou reforço (valor posto) na gaveta de um turno. */
    public record MovimentoCaixa(UUID id, UUID turnoId, boolean sangria, BigDecimal valor, String motivo,
                                 Instant em) { }
    public final List<Pagamento> pagamentos = new ArrayList<>();
    /** A venda de cada comanda paga (identificador, itens), que o fechamento lista. */
    public final List<VendaTurno> vendas = new ArrayList<>();
    public final List<MovimentoCaixa> movimentosCaixa = new ArrayList<>();
    /** Apuração de cada turno fechado, pelo id do turno. */
    public final Map<UUID, FechamentoCaixa> fechamentos = new HashMap<>();

    /** Dinheiro esperado na gaveta: fundo + vendas em dinheiro − troco − sangrias + reforços. */
    public BigDecimal saldoDinheiro(TurnoCaixa turno) {
        BigDecimal saldo = turno.creditoCaixa;
        for (Pagamento p : pagamentos) {
            if (!p.turnoId().equals(turno.turnoId)) continue;
            if ("DINHEIRO".equals(p.forma())) saldo = saldo.add(p.valor());
            if (p.troco() != null) saldo = saldo.subtract(p.troco());
        }
        for (MovimentoCaixa m : movimentosCaixa) {
            if (m.turnoId().equals(turno.turnoId)) saldo = m.sangria() ? saldo.subtract(m.valor()) : saldo.add(m.valor());
        }
        return saldo;
    }

    /** Impressoras cadastradas; {@code impressorasComHistorico} guarda as que já imprimiram. */
    public final List<Impressora> impressoras = new ArrayList<>();
    public final Set<UUID> impressorasComHistorico = new HashSet<>();

    // Venda: as comandas de todo estado (ABERTA, FECHADA, CANCELADA), com os itens cancelados ainda
    // nelas (cancelado_em), e as mesas cadastradas (a tela Mesas cria; o PDV abre só essas).
    public final List<Comanda> comandas = new ArrayList<>();
    public final List<Mesa> mesas = new ArrayList<>();

    // Operação (RotasOperacao, RotasMesas): quando cada item foi lançado, para os itens atrasados
    // na produção (transferido, o item leva a hora junto).
    public final Map<UUID, Instant> itensLancadosEm = new HashMap<>();

    /** Quem não é GERENTE nem ADMIN só passa com a senha de um gerente ou admin ativo. */
    public void exigirGerente(Conta conta, String senhaAutorizacao) {
        if (RotasTurnos.gerente(conta)) return;
        if (senhaAutorizacao == null || senhaAutorizacao.isBlank()) {
            throw new Falha(403, "Exige papel GERENTE ou ADMIN, ou a senha de um deles.");
        }
        if (contas.stream().noneMatch(c -> c.ativo && RotasTurnos.gerente(c) && c.senha.equals(senhaAutorizacao))) {
            throw new Falha(403, "Senha de gerente ou admin incorreta.");
        }
    }

    // Cadastros (RotasCadastros, RotasProdutos): inactive records stay in the lists with their flag.
    public final List<Produto> produtos = new ArrayList<>();
    public final List<Secao> secoes = new ArrayList<>();
    public final List<Fornecedor> fornecedores = new ArrayList<>();
    public final List<Cliente> clientes = new ArrayList<>();
    public final List<PerfilFiscal> perfisFiscais = new ArrayList<>();
    /**
     * Ids of products, clients and suppliers that a sale, stock movement, goods receipt or payable
     * refers to: the groups that record those add the id here, and /definitivo then refuses (409).
     */
    public final Set<UUID> comHistorico = new HashSet<>();

    // Estoque (RotasEstoque; a entrada de mercadoria soma, a venda baixa): saldo por produto na loja 1.
    public final Map<UUID, BigDecimal> estoque = new HashMap<>();

    /** Saldo do produto na loja; zero quando ele nunca foi movimentado. */
    public BigDecimal saldoEstoque(UUID produtoId) {
        return estoque.getOrDefault(produtoId, BigDecimal.ZERO);
    }

    /** Soma {@code quantidade} (negativa para baixar) ao saldo do produto e devolve o novo saldo. */
    public BigDecimal movimentarEstoque(UUID produtoId, BigDecimal quantidade) {
        comHistorico.add(produtoId);
        return estoque.merge(produtoId, quantidade, BigDecimal::add);
    }

    // Pós-venda (RotasPagamento, RotasTef, RotasFiscal, RotasProducao): cobranças na maquininha,
    // notas fiscais e vias de produção.
    /** Cobranças TEF de todas as comandas; usada_em_pagamento vira true quando um pagamento as cita. */
    public final List<TransacaoTef> cobrancasTef = new ArrayList<>();
    /** NFC-e de todas as situações (AUTORIZADA, ERRO, CANCELADA), na ordem de emissão. */
    public final List<NotaFiscal> notasFiscais = new ArrayList<>();
    /** Vias de produção (cozinha, bar) geradas pelas vendas, com o estado de entrega de cada uma. */
    public final List<ViaProducao> viasProducao = new ArrayList<>();

    /** Via para a impressora de uma seção: PENDENTE, ENTREGUE a um terminal, IMPRESSA ou FALHOU. */
    public static final class ViaProducao {
        public UUID id = UUID.randomUUID();
        public UUID comandaId;
        public UUID impressoraId;
        /** ESC/POS já renderizado, em Base64. */
        public String conteudoBase64;
        public String status = "PENDENTE";
        public String terminal;
        public String motivoErro;
        public Instant criadaEm = Instant.now();
    }

    /** A comanda de qualquer situação, ou 404. */
    public Comanda comanda(UUID id) {
        return comandas.stream().filter(c -> c.id.equals(id)).findFirst()
                .orElseThrow(() -> new Falha(404, "Comanda não encontrada."));
    }

    Banco(String tenantSlug, Duration validadeToken) {
        this.tenantSlug = tenantSlug;
        this.validadeToken = validadeToken;
    }

    public Conta contaPorLogin(String login) {
        return contas.stream().filter(c -> c.username.equalsIgnoreCase(login)).findFirst().orElse(null);
    }

    String abrirSessao(Conta conta) {
        String token = UUID.randomUUID().toString();
        sessoes.put(token, new Sessao(conta, Instant.now().plus(validadeToken)));
        return token;
    }

    /** A conta de um "Bearer token" ainda válido, ou null. */
    Conta contaDoToken(String cabecalho) {
        if (cabecalho == null || !cabecalho.startsWith("Bearer ")) return null;
        Sessao sessao = sessoes.get(cabecalho.substring(7));
        if (sessao == null || Instant.now().isAfter(sessao.expiraEm()) || !sessao.conta().ativo) return null;
        return sessao.conta();
    }
}
