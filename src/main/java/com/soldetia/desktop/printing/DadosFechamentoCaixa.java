package com.soldetia.desktop.printing;

import java.math.BigDecimal;
import java.time.OffsetDateTime;
import java.util.List;

/**
 * Dados do cupom de fechamento de caixa.
 */
public record DadosFechamentoCaixa(
        DadosEmpresaCupom empresa,
        String identificacaoCaixa,
        String operadorNome,
        OffsetDateTime abertoEm,
        OffsetDateTime fechadoEm,
        BigDecimal creditoCaixa,
        List<VendaFechamentoCaixa> vendas,
        BigDecimal totalDinheiro,
        BigDecimal totalCartaoCredito,
        BigDecimal totalCartaoDebito,
        BigDecimal totalPix,
        BigDecimal totalCheque,
        BigDecimal totalFiado,
        BigDecimal totalSangria,
        BigDecimal totalGeral,
        int larguraColunas,
        String versaoSistema) {
}
