package com.soldetia.stubs;

import com.soldetia.desktop.model.ContaPagar;
import com.soldetia.desktop.model.PagamentoContaPagarOutput;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.UUID;

/** Contas a pagar: ABERTA → PARCIAL → PAGA conforme os pagamentos. */
final class RotasContasPagar {

    private final Banco banco;

    RotasContasPagar(Banco banco) {
        this.banco = banco;
    }

    void registrar(Roteador r) {
        r.get("/contas-pagar", p -> {
            boolean emAberto = Boolean.parseBoolean(p.query("em_aberto"));
            return banco.contasPagar.stream().filter(c -> !emAberto || !"PAGA".equals(c.status)).toList();
        });
        r.post("/contas-pagar", p -> {
            // ContaPagarInput has no empty constructor, so the body is read field by field.
            String descricao = RotasCadastros.exigir(p, "descricao", "Informe a descrição.");
            return criar(p.uuid("fornecedor_id"), null, descricao, p.decimal("valor"), p.texto("data_vencimento"));
        });
        r.post("/contas-pagar/{id}/pagamentos", this::pagar);
    }

    /** Cria a conta; a entrada de mercadoria também gera a sua por aqui. */
    ContaPagar criar(UUID fornecedorId, UUID entradaId, String descricao, BigDecimal valor, String vencimento) {
        if (fornecedorId == null) throw new Falha(422, "Informe o fornecedor.");
        if (banco.fornecedores.stream().noneMatch(f -> f.id.equals(fornecedorId))) {
            throw new Falha(422, "Fornecedor não encontrado.");
        }
        if (valor == null || valor.signum() <= 0) throw new Falha(422, "O valor precisa ser maior que zero.");
        ContaPagar conta = new ContaPagar();
        conta.id = UUID.randomUUID();
        conta.fornecedorId = fornecedorId;
        conta.entradaMercadoriaId = entradaId;
        conta.descricao = descricao;
        conta.valorTotal = valor;
        conta.valorPago = BigDecimal.ZERO;
        conta.saldoDevedor = valor;
        conta.status = "ABERTA";
        conta.dataVencimento = vencimento;
        conta.criadoEm = Instant.now().toString();
        banco.contasPagar.add(conta);
        banco.comHistorico.add(fornecedorId);
        return conta;
    }

    private PagamentoContaPagarOutput pagar(Pedido p) {
        UUID id = p.id("id");
        ContaPagar conta = banco.contasPagar.stream().filter(c -> c.id.equals(id)).findFirst()
                .orElseThrow(() -> new Falha(404, "Conta a pagar não encontrada."));
        BigDecimal valor = p.decimal("valor");
        if (valor == null || valor.signum() <= 0) throw new Falha(422, "O valor do pagamento precisa ser maior que zero.");
        if (valor.compareTo(conta.saldoDevedor) > 0) {
            throw new Falha(422, "O pagamento passa do saldo devedor da conta.");
        }
        conta.valorPago = conta.valorPago.add(valor);
        conta.saldoDevedor = conta.valorTotal.subtract(conta.valorPago);
        conta.status = conta.saldoDevedor.signum() == 0 ? "PAGA" : "PARCIAL";
        if (conta.saldoDevedor.signum() == 0) conta.quitadaEm = Instant.now().toString();
        PagamentoContaPagarOutput saida = new PagamentoContaPagarOutput();
        saida.contaPagarId = conta.id;
        saida.status = conta.status;
        saida.saldoDevedor = conta.saldoDevedor;
        saida.quitadaEm = conta.quitadaEm;
        return saida;
    }
}
