/*
 * Request and response bodies are grouped as static nested classes with public fields, and the
 * outer class has a private constructor so it cannot be instantiated. Most inputs pair a
 * no-argument constructor with convenience constructors that fill the common fields and leave the
 * rest null or at their defaults. PagamentoInput carries a list of ItemPagamentoInput, and
 * RegistrarPagamentoOutput answers with totals, change and a list of PagamentoRegistradoOutput.
 */
package com.soldetia.desktop.model;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

/** DTOs de entrada/saída do fluxo de comandas (abrir, itens, desconto, pagar). */
public final class ComandaRequests {
    private ComandaRequests() {}

    /**
     * Input that opens a numbered comanda. mesa, clienteId and comandaId stay null unless the
     * caller sets them.
     */
    public static final class AbrirComandaInput {
        public int numeroComanda;
        public Integer mesa;          // número da mesa (opcional)
        public UUID clienteId;
        public UUID comandaId;

        public AbrirComandaInput() {}
        /**
         * Sets only the number. Because numeroComanda is a primitive, the no-argument form leaves
         * it at 0.
         */
        public AbrirComandaInput(int numeroComanda) {
            this.numeroComanda = numeroComanda;
        }
    }

    /** Abertura de uma venda de balcão. */
    public static final class AbrirBalcaoInput {
        public UUID clienteId;
        public UUID comandaId;

        public AbrirBalcaoInput() {}
        /**
         * Fills only comandaId, so clienteId stays null.
         */
        public AbrirBalcaoInput(UUID comandaId) {
            this.comandaId = comandaId;
        }
    }

    public static final class ItemInput {
        public UUID produtoId;
        public String descricaoProduto;
        public BigDecimal quantidade;
        public BigDecimal valorUnitario;
        /**
         * Defaults to 1, and no constructor here changes it.
         */
        public int codigoLoja = 1;
        /** Venda diversa: o lançamento não vem do catálogo. */
        public boolean vendaDiversa;

        public ItemInput() {}

        /**
         * Leaves vendaDiversa false and codigoLoja at 1.
         */
        public ItemInput(UUID produtoId, String descricaoProduto, BigDecimal quantidade, BigDecimal valorUnitario) {
            this.produtoId = produtoId;
            this.descricaoProduto = descricaoProduto;
            this.quantidade = quantidade;
            this.valorUnitario = valorUnitario;
        }

        /**
         * Builds a free-form line with a null product id, an empty description and the flag set.
         * For example, diversa(2, 5.00) yields quantity 2 at unit value 5.00 with no catalog link.
         */
        public static ItemInput diversa(BigDecimal quantidade, BigDecimal valorUnitario) {
            ItemInput item = new ItemInput(null, "", quantidade, valorUnitario);
            item.vendaDiversa = true;
            return item;
        }
    }

    /**
     * Cancelling a comanda carries an authorization password; the one-argument constructor leaves
     * motivo null.
     */
    public static final class CancelarComandaInput {
        public String senhaAutorizacao;
        public String motivo;

        public CancelarComandaInput() {}

        public CancelarComandaInput(String senhaAutorizacao) {
            this.senhaAutorizacao = senhaAutorizacao;
        }

        public CancelarComandaInput(String senhaAutorizacao, String motivo) {
            this.senhaAutorizacao = senhaAutorizacao;
            this.motivo = motivo;
        }
    }

    /** Cancelamento de um item, com senha de autorização. */
    public static final class CancelarItemInput {
        public String senhaAutorizacao;
        public String motivo;

        public CancelarItemInput() {}

        public CancelarItemInput(String senhaAutorizacao) {
            this.senhaAutorizacao = senhaAutorizacao;
        }

        public CancelarItemInput(String senhaAutorizacao, String motivo) {
            this.senhaAutorizacao = senhaAutorizacao;
            this.motivo = motivo;
        }
    }

    /** Remoção de desconto: motivo opcional. */
    public static final class RemoverDescontoInput {
        public String motivo;

        public RemoverDescontoInput() {}

        public RemoverDescontoInput(String motivo) {
            this.motivo = motivo;
        }
    }

    /**
     * Holds percentual and valorFixo side by side with no check between them, and is filled field
     * by field through the implicit no-argument constructor.
     */
    public static final class DescontoInput {
        public BigDecimal percentual;
        public BigDecimal valorFixo;
        public String senhaAutorizacao;
        public String motivo;
    }

    /**
     * One payment line. The two-argument constructor sets the method and amount and leaves
     * parcelas, bandeira and transacaoTefId null.
     */
    public static final class ItemPagamentoInput {
        public String formaPagamento;
        public BigDecimal valor;
        /**
         * An Integer, so an absent value stays null rather than 0.
         */
        public Integer parcelas;
        public String bandeira;
        public UUID transacaoTefId;

        public ItemPagamentoInput() {}

        public ItemPagamentoInput(String formaPagamento, BigDecimal valor) {
            this.formaPagamento = formaPagamento;
            this.valor = valor;
        }
    }

    /**
     * Payment request: a list of payment lines plus turnoCaixaId.
     */
    public static final class PagamentoInput {
        public List<ItemPagamentoInput> pagamentos;
        public UUID turnoCaixaId;

        public PagamentoInput() {}

        public PagamentoInput(List<ItemPagamentoInput> pagamentos, UUID turnoCaixaId) {
            this.pagamentos = pagamentos;
            this.turnoCaixaId = turnoCaixaId;
        }
    }

    /**
     * One payment as recorded, including its own troco.
     */
    public static final class PagamentoRegistradoOutput {
        public UUID pagamentoId;
        public String formaPagamento;
        public BigDecimal valor;
        public BigDecimal troco;
        public Integer parcelas;
        public String bandeira;
    }

    /**
     * Outcome of a payment: sale total, amount paid, change and the recorded lines.
     */
    public static final class RegistrarPagamentoOutput {
        public UUID comandaId;
        public BigDecimal totalVenda;
        public BigDecimal totalPago;
        public BigDecimal troco;
        public List<PagamentoRegistradoOutput> pagamentos;
    }
}
