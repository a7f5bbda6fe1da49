/*
 * Tests pure parsing with no server: ParserPdvRapido maps field text to an Instrucao,
 * LeituraComandaOuMesa tells a table from a comanda number, and CodigoBarras checks barcode
 * digits.
 */
package com.soldetia.desktop.viewmodel.pdv;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LeituraRapidaTest {

    @Test
    void sintaxeRapidaDoCampo() {
        assertEquals(new Instrucao.LancarPorCodigo("7891000100103", BigDecimal.ONE), ParserPdvRapido.interpretar(" 7891000100103 "));
        assertEquals(new Instrucao.LancarPorCodigo("789", new BigDecimal("6")), ParserPdvRapido.interpretar("6*789"));
        assertEquals(new Instrucao.LancarPorCodigo("789", new BigDecimal("0.5")), ParserPdvRapido.interpretar("0,5*789"));
        assertEquals(new Instrucao.LancarPorCodigo("5", new BigDecimal("2")), ParserPdvRapido.interpretar("2*5"));
        // With a decimal comma after the star, the right side is read as an amount rather than a
        // code, giving a LancarDiversa of quantity 2 at 0.25, unlike 2*5, where 5 is a code.
        assertEquals(new Instrucao.LancarDiversa(new BigDecimal("2"), new BigDecimal("0.25")), ParserPdvRapido.interpretar("2*0,25"));
        assertEquals(new Instrucao.CorrigirQuantidadeMarcado(new BigDecimal("1.8")), ParserPdvRapido.interpretar("*1,8"));
        assertEquals(new Instrucao.RepetirUltimo(), ParserPdvRapido.interpretar("+"));
        assertEquals(new Instrucao.BuscarPorNome("coca lata"), ParserPdvRapido.interpretar("coca lata"));
        // A zero quantity is not accepted, so the text falls back to a name search.
        assertEquals(new Instrucao.BuscarPorNome("0*789"), ParserPdvRapido.interpretar("0*789"));
        assertNull(ParserPdvRapido.interpretar("  "));

        assertEquals(new LeituraComandaOuMesa(true, 12), LeituraComandaOuMesa.ler("M12"));
        assertEquals(new LeituraComandaOuMesa(true, 3), LeituraComandaOuMesa.ler("mesa 3"));
        // Without a table prefix the digits are a comanda number, with leading zeros dropped;
        // table 0 and the five-digit number are rejected.
        assertEquals(new LeituraComandaOuMesa(false, 7), LeituraComandaOuMesa.ler("0007"));
        assertNull(LeituraComandaOuMesa.ler("m0"));
        assertNull(LeituraComandaOuMesa.ler("12345"));
    }

    @Test
    void digitoVerificadorDe8_12e13Digitos() {
        // EAN-13 check: weights 1 and 3 alternating over the first 12 digits sum to 47, so the
        // check digit is 3 and a final 4 is flagged.
        assertFalse(CodigoBarras.pareceInvalido("7891000100103"));
        assertTrue(CodigoBarras.pareceInvalido("7891000100104"));
        assertFalse(CodigoBarras.pareceInvalido("96385074"));
        assertTrue(CodigoBarras.pareceInvalido("96385075"));
        assertFalse(CodigoBarras.pareceInvalido("036000291452"));
        assertTrue(CodigoBarras.pareceInvalido("036000291453"));
        // Other lengths and internal codes are never judged.
        assertFalse(CodigoBarras.pareceInvalido("1234"));
        assertFalse(CodigoBarras.pareceInvalido("78910001001039"));
    }
}
