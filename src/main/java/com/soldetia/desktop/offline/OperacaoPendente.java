package com.soldetia.desktop.offline;

import java.time.Instant;
import java.util.UUID;

/**
 * Uma operação do PDV feita enquanto offline, para ser reenviada ao servidor
 * quando a conexão voltar. A {@link #chaveIdempotencia} é gerada quando a
 * operação é criada (não na hora do reenvio), para que um reenvio repetido não
 * crie duplicata no servidor.
 */
public final class OperacaoPendente {

    public enum Tipo { ABRIR_COMANDA, ABRIR_BALCAO, ADICIONAR_ITEM, REGISTRAR_PAGAMENTO }

    /** Usada pelo Jackson ao desserializar do banco local. */
    public OperacaoPendente() {}

    public String chaveIdempotencia;
    public Tipo tipo;
    /** Não usado em ABRIR_COMANDA e ABRIR_BALCAO. */
    public UUID comandaId;
    /** JSON do input (ComandaRequests.*Input) correspondente a `tipo`. */
    public String payloadJson;
    /** Quando a operação foi criada (ISO-8601 UTC). */
    public String criadoEm;
    /**
     * Só faz sentido quando {@link #tipo} == {@link Tipo#REGISTRAR_PAGAMENTO}: a escolha
     * de nota fiscal feita na tela, repassada ao pós-venda quando o pagamento é reenviado.
     * `null` = nada a emitir — o sincronizador não faz pós-venda nesse caso.
     */
    public Boolean emitirNotaFiscal;
    /** Se o cupom deve ser impresso no pós-venda; `null` é tratado como `true`. */
    public Boolean imprimirCupom;
    /** O CPF/CNPJ do destinatário informado na tela, ou `null`. */
    public String cpfCnpjDestinatario;
    /** O caixa do pagamento, ou `null`. */
    public UUID caixaId;

    public OperacaoPendente(Tipo tipo, UUID comandaId, String payloadJson) {
        // The key is generated once and persisted with the operation. Every resend of the same
        // entry therefore carries the same key.
        this.chaveIdempotencia = UUID.randomUUID().toString();
        this.tipo = tipo;
        this.comandaId = comandaId;
        this.payloadJson = payloadJson;
        // Instant.toString is ISO-8601 in UTC, with a trailing Z.
        this.criadoEm = Instant.now().toString();
    }
}
