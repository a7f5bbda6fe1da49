/*
 * Holds a list of panel alerts; each has a kind, tone, optional count and minute limit, a due time
 * and a named example.
 */
package com.soldetia.desktop.model;

import java.util.List;

public final class AlertasPainel {
    public static final class Exemplo {
        public String nome;
    }

    public static final class Alerta {
        public String tipo;
        public String tom;
        public Integer quantidade;
        public String venceEm;
        public Integer minutosLimite;
        public Exemplo exemplo;
    }

    public List<Alerta> alertas;
}
