package com.soldetia.desktop.model;

/** Snapshot do plano. */
public final class Plano {

    public String plano;
    public Uso caixas = new Uso();
    public Uso usuarios = new Uso();
    /** Toggle do sistema de comandas no plano. */
    public boolean comandaHabilitada = true;

    public static final class Uso {
        public int usados;
        /** Limite do plano; null = ilimitado. */
        public Integer limite;

        /**
         * Null limite is never at the limit; usados 5 with limite 5 already counts.
         */
        public boolean noLimite() {
            return limite != null && usados >= limite;
        }
    }

    /** Nome do plano com a inicial maiúscula para exibição ("Essencial"). */
    public String nome() {
        // Null or blank gives null; the remaining letters keep their case.
        return plano == null || plano.isBlank() ? null
                : plano.substring(0, 1).toUpperCase() + plano.substring(1);
    }
}
