/*
 * Summary of open comandas: totals split by salon and counter, open value, average ticket and age,
 * the oldest one, and the idle count, value and limit in minutes.
 */
package com.soldetia.desktop.model;

import java.math.BigDecimal;

public final class ComandaOperacaoResumo {
    public int abertasTotal;
    public int abertasSalao;
    public int abertasBalcao;
    public BigDecimal valorEmAberto;
    public BigDecimal ticketMedioAberto;
    public BigDecimal tempoMedioAbertaMinutos;
    public String maisAntigaIdentificador;
    public Integer maisAntigaTempoMinutos;
    public int comandasParadas;
    public BigDecimal valorParado;
    public int minutosLimiteParada;
}
