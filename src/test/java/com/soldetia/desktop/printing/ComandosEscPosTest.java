package com.soldetia.desktop.printing;

import java.math.BigDecimal;
import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ComandosEscPosTest {

    @Test
    void valoresCnpjNegritoCorteLogoEQrCodeSaemNoFormatoDaImpressora() {
        assertEquals("12,50", FormatacaoCupom.moeda(new BigDecimal("12.5")));
        assertEquals("-0,05", FormatacaoCupom.moeda(new BigDecimal("-0.05")));
        assertEquals("11.222.333/0001-81", FormatacaoCupom.formatarCnpj("11222333000181"));
        assertEquals("11.222.333/0001-81", FormatacaoCupom.formatarCnpj("11.222.333/0001-81"));
        assertArrayEquals(new byte[] {0x1b, 'E', 1}, ComandosEscPos.negrito(true));
        assertArrayEquals(new byte[] {0x1b, 'E', 0}, ComandosEscPos.negrito(false));
        assertArrayEquals(new byte[] {0x1d, 'V', 1}, ComandosEscPos.cortar(true));

        // The receipt's logo: GS v 0, normal mode, 8 bytes a row, 16 rows, then the bitmap.
        byte[] logo = SimboloCupom.bytes();
        assertArrayEquals(new byte[] {0x1d, 'v', '0', 0, 8, 0, 16, 0}, Arrays.copyOf(logo, 8));
        assertEquals(8 + 8 * 16, logo.length);

        // QR code: model 2, module 6, level M, store (length = 3 + data), print.
        assertArrayEquals(new byte[] {
                0x1d, '(', 'k', 4, 0, 0x31, 0x41, 0x32, 0,
                0x1d, '(', 'k', 3, 0, 0x31, 0x43, 6,
                0x1d, '(', 'k', 3, 0, 0x31, 0x45, 0x31,
                0x1d, '(', 'k', 6, 0, 0x31, 0x50, 0x30, 'a', 'b', 'c',
                0x1d, '(', 'k', 3, 0, 0x31, 0x51, 0x30}, ComandosEscPos.qrcode("abc", 6, "M"));

        DadosComandaParcial parcial = new DadosComandaParcial(new DadosEmpresaCupom("Loja", "", "", null, null),
                "Mesa 4", List.of(new ItemCupom("Café", new BigDecimal("2"), new BigDecimal("4.5"), new BigDecimal("9"), null)),
                new BigDecimal("9"), BigDecimal.ZERO, new BigDecimal("9"), OffsetDateTime.now(), 48);
        String conferencia = new String(RenderizadorComandaParcial.renderizar(parcial), ComandosEscPos.PAGINA_CODIGO);
        // The printer is set to PC850 first; then "Café" takes one byte a letter, as the printer reads it.
        assertTrue(conferencia.startsWith("\u001b@\u001bt\u0002"), conferencia);
        assertTrue(conferencia.contains("\nCafé\n2un x 4,50 = 9,00\n"), conferencia);
    }
}
