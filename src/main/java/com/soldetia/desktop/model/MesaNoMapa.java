/*
 * One table on the general map, carrying its open accounts in comandas and two values derived from
 * that list. Jackson reads total_a_receber in JSON into totalAReceber, on both the table and each
 * account.
 */
package com.soldetia.desktop.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

/** Nó do mapa geral por mesa. */
public final class MesaNoMapa {

    /** Uma conta aberta na mesa. */
    public static final class ComandaDaMesa {
        public UUID comandaId;
        public Integer numero;
        public String abertaEm;
        public Integer minutosAberta;
        @JsonProperty("total_a_receber")
        public BigDecimal totalAReceber;
        public int itensAtrasados;
    }

    public UUID id;
    public int numero;
    public String nome;
    public String area;
    public Integer capacidade;
    public String status;
    public List<ComandaDaMesa> comandas;
    @JsonProperty("total_a_receber")
    public BigDecimal totalAReceber;

    /**
     * Sums itensAtrasados over every account, and a null list yields 0; accounts with 2 and 3 late
     * items give 5.
     */
    public int itensAtrasados() {
        return comandas == null ? 0
                : comandas.stream().mapToInt(c -> c.itensAtrasados).sum();
    }

    /** Tempo da primeira conta da mesa. */
    public Integer minutosAberta() {
        // A null or empty list gives null, and a present first account may itself hold null.
        return comandas == null || comandas.isEmpty() ? null : comandas.get(0).minutosAberta;
    }
}
