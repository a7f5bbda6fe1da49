/*
 * Operations row for one open comanda, with timing, item count, total value, an identifier string
 * and idle status.
 */
package com.soldetia.desktop.model;

import java.math.BigDecimal;
import java.util.UUID;

public final class ComandaOperacaoLinha {
    public UUID id;
    public Integer numero;
    public Integer mesa;
    public String abertaEm;
    public int tempoAbertaMinutos;
    public BigDecimal quantidadeItens;
    public BigDecimal valorTotal;
    public String identificador;
    public boolean estaParada;
    public int minutosDesdeUltimaAtividade;

    public boolean balcao() {
        return numero == null && mesa == null;
    }

    /**
     * Computed apart from the identificador field. numero 7 gives "Comanda 007", otherwise mesa 4
     * gives "Mesa 4", and neither gives "Balcão"; numero wins when both are set.
     */
    public String identificador() {
        if (numero != null) {
            return "Comanda " + String.format("%03d", numero);
        }
        return mesa != null ? "Mesa " + mesa : "Balcão";
    }
}
