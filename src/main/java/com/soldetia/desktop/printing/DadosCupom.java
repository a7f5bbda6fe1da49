/*
 * Bundles everything a thermal receipt needs: company, items, subtotal, discount, total, payments,
 * change, comanda number, issue time, column width, NFC-e block, approximate taxes, register,
 * operator, system version and an optional service fee.
 */
package com.soldetia.desktop.printing;

import java.math.BigDecimal;
import java.time.OffsetDateTime;
import java.util.List;

/**
 * Dados completos de um cupom para impressão térmica.
 */
public record DadosCupom(
        DadosEmpresaCupom empresa,
        List<ItemCupom> itens,
        BigDecimal subtotal,
        BigDecimal desconto,
        BigDecimal total,
        List<PagamentoCupom> pagamentos,
        BigDecimal troco,
        Integer numeroComanda,
        OffsetDateTime emitidoEm,
        int larguraColunas,
        BlocoNfce nfce,
        BigDecimal valorAproximadoTributos,
        String identificacaoCaixa,
        String operadorNome,
        String versaoSistema,
        TaxaServicoCupom taxaServico) {

    /**
     * Constructor for callers without a service fee. It delegates to the canonical constructor
     * with taxaServico set to null and keeps every other argument as given, so nfce and the other
     * references may still be null here.
     */
    public DadosCupom(DadosEmpresaCupom empresa, List<ItemCupom> itens,
                      BigDecimal subtotal, BigDecimal desconto, BigDecimal total,
                      List<PagamentoCupom> pagamentos, BigDecimal troco,
                      Integer numeroComanda, OffsetDateTime emitidoEm, int larguraColunas,
                      BlocoNfce nfce, BigDecimal valorAproximadoTributos,
                      String identificacaoCaixa, String operadorNome, String versaoSistema) {
        this(empresa, itens, subtotal, desconto, total, pagamentos, troco,
                numeroComanda, emitidoEm, larguraColunas, nfce, valorAproximadoTributos,
                identificacaoCaixa, operadorNome, versaoSistema, null);
    }
}
