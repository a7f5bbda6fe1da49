/*
 * Current snapshot of open comandas: counts by salon and counter, open value, average open
 * minutes, and the idle count, value and limit.
 */
package com.soldetia.desktop.model;

import java.math.BigDecimal;

public final class ComandasAgora {
    public int abertasTotal;
    public int abertasSalao;
    public int abertasBalcao;
    public BigDecimal valorEmAberto;
    public BigDecimal tempoMedioAbertaMinutos;
    public int comandasParadas;
    public BigDecimal valorParado;
    public int minutosLimiteParada;
}
