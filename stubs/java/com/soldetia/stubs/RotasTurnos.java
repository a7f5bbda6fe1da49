package com.soldetia.stubs;

/** Turnos de caixa. */
final class RotasTurnos {

    private final Banco banco;

    RotasTurnos(Banco banco) {
        this.banco = banco;
    }

    void registrar(Roteador r) {
        // The open shift of the logged-in operator, or null.
        r.get("/turnos-caixa/aberto", p -> banco.turnos.stream()
                .filter(t -> "ABERTO".equals(t.status) && p.conta.id.equals(t.usuarioId))
                .findFirst().orElse(null));
    }
}
