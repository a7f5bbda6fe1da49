/*
 * List of credit customers together with a total of open credit.
 */
package com.soldetia.desktop.model;

import java.math.BigDecimal;
import java.util.List;

public final class ClientesFiado {
    public List<ClienteFiado> clientes;
    public BigDecimal totalFiadoEmAberto;
}
