package com.soldetia.desktop.printing;

import com.soldetia.desktop.model.Comanda;

import java.math.BigDecimal;

/**
 * Taxa de serviço de uma comanda. Sem taxa, não há instância: a ausência é representada por null.
 */
public record TaxaServicoCupom(BigDecimal valor, BigDecimal percentual) {

    /** Null quando a comanda não tem taxa positiva. */
    public static TaxaServicoCupom de(Comanda comanda) {
        BigDecimal valor = comanda.taxaServico();
        // A zero or negative fee gives null, and the receipt then prints no fee lines.
        return valor.signum() > 0 ? new TaxaServicoCupom(valor, comanda.taxaServicoPercentual) : null;
    }

    /** Rótulo com o percentual, quando houver; senão apenas "Taxa de serviço". */
    public String rotulo() {
        // Trailing zeros are dropped, so 10.00 shows as "10%" and 12.50 as "12.5%".
        return percentual == null
                ? "Taxa de serviço"
                : "Taxa de serviço (" + percentual.stripTrailingZeros().toPlainString() + "%)";
    }
}
