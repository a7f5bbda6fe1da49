/*
 * Holds the NFC-e data printed on a fiscal receipt: access key, protocol, QR Code content, query
 * URL, document number, series, authorization time and a contingency flag.
 */
package com.soldetia.desktop.printing;

import java.time.OffsetDateTime;

/**
 * Dados NFC-e para impressão de cupom fiscal.
 */
public record BlocoNfce(
        String chaveAcesso,
        String protocolo,
        String qrcodeConteudo,
        String urlConsulta,
        Integer numeroDocumento,
        String serie,
        OffsetDateTime autorizadaEm,
        boolean contingencia) {

    /**
     * Shorter constructor that always sets contingencia to false.
     */
    public BlocoNfce(String chaveAcesso, String protocolo, String qrcodeConteudo,
                     String urlConsulta, Integer numeroDocumento, String serie,
                     OffsetDateTime autorizadaEm) {
        this(chaveAcesso, protocolo, qrcodeConteudo, urlConsulta, numeroDocumento, serie, autorizadaEm, false);
    }
}
