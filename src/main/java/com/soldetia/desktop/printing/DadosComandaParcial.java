/*
 * Carries what a printed comanda check needs: company, identifier, items, totals, issue time,
 * column width and an optional service fee, all read by RenderizadorComandaParcial.
 */
package com.soldetia.desktop.printing;

import java.math.BigDecimal;
import java.time.OffsetDateTime;
import java.util.List;

/**
 * Dados de uma conferência impressa de uma comanda.
 * Diferente do cupom fiscal final: não carrega chave/protocolo/QR Code/pagamentos.
 */
public record DadosComandaParcial(
        DadosEmpresaCupom empresa,
        String identificador,
        List<ItemCupom> itens,
        BigDecimal subtotal,
        BigDecimal desconto,
        BigDecimal total,
        OffsetDateTime emitidoEm,
        int larguraColunas,
        TaxaServicoCupom taxaServico) {

    /**
     * Constructor without a service fee: it passes null for taxaServico, so the renderer skips the
     * fee line and the total-to-pay line.
     */
    public DadosComandaParcial(DadosEmpresaCupom empresa, String identificador, List<ItemCupom> itens,
                               BigDecimal subtotal, BigDecimal desconto, BigDecimal total,
                               OffsetDateTime emitidoEm, int larguraColunas) {
        this(empresa, identificador, itens, subtotal, desconto, total, emitidoEm, larguraColunas, null);
    }
}
