package com.soldetia.desktop.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.UUID;

public final class Comanda {
    public UUID id;
    public Integer numero;
    public Integer mesa;
    public UUID clienteId;
    public String status;
    public String abertaEm;
    public String fechadaEm;
    public BigDecimal valorDesconto;
    public BigDecimal descontoPercentual;
    public List<PedidoItem> itens;
    public BigDecimal subtotal;
    public BigDecimal total;
    public String abertoPorNome;
    public Boolean estaParada;
    public Integer minutosDesdeUltimaAtividade;
    public String ultimaAtividadeEm;
    public BigDecimal valorTaxaServico;
    public BigDecimal taxaServicoPercentual;
    /**
     * Snake-case JSON name, unlike the other fields. This field is separate from aReceber(), which
     * is computed locally.
     */
    @JsonProperty("total_a_receber")
    public BigDecimal totalAReceber;

    /** Venda de balcão: sem mesa, sem número. */
    public boolean balcao() {
        return numero == null && mesa == null;
    }

    public String identificador() {
        if (numero != null) {
            // The number wins over the table and is padded to three digits: 7 gives "Comanda 007".
            return "Comanda " + String.format("%03d", numero);
        }
        return mesa != null ? "Mesa " + mesa : "Balcão";
    }

    /**
     * Taxa de serviço. Quando há percentual, deriva o valor dele sobre o total
     * dos itens; caso contrário usa o valor absoluto.
     */
    public BigDecimal taxaServico() {
        BigDecimal base = total == null ? BigDecimal.ZERO : total;
        if (taxaServicoPercentual != null) {
            // A percentage takes precedence over valorTaxaServico. A zero or negative total yields
            // no fee.
            if (base.signum() <= 0) return BigDecimal.ZERO;
            // For example, 87.45 at 10% gives 8.745, which rounds to 8.75 (2 places, HALF_UP).
            return base.multiply(taxaServicoPercentual)
                    .divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP);
        }
        return valorTaxaServico == null ? BigDecimal.ZERO : valorTaxaServico;
    }

    /** Total a receber = total dos itens + taxa de serviço. */
    public BigDecimal aReceber() {
        return (total == null ? BigDecimal.ZERO : total).add(taxaServico());
    }
}
