package com.soldetia.desktop.viewmodel.pdv;

import java.math.BigDecimal;

/**
 * Uma instrução interpretada de um texto único no campo rápido do PDV
 * (repetir último, código/quantidade, correção de quantidade, diversa,
 * busca por nome).
 */
public sealed interface Instrucao {

    /** {@code codigo} e uma quantidade já validada. */
    record LancarPorCodigo(String codigo, BigDecimal quantidade) implements Instrucao {
    }

    /** {@code +}. */
    record RepetirUltimo() implements Instrucao {
    }

    /** {@code * 1,800} — corrige a quantidade da linha já marcada. */
    record CorrigirQuantidadeMarcado(BigDecimal quantidade) implements Instrucao {
    }

    /** {@code 2*0,99} — lança um item diverso com essa quantidade e valor unitário. */
    record LancarDiversa(BigDecimal quantidade, BigDecimal valor) implements Instrucao {
    }

    /** Qualquer outra coisa — tratada como uma consulta por nome/código. */
    record BuscarPorNome(String texto) implements Instrucao {
    }
}
