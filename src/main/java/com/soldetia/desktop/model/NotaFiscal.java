/*
 * Status, keys and dates of the fiscal document issued for a comanda, held as public fields; dates
 * are strings, and the Integer fields may be null when absent.
 */
package com.soldetia.desktop.model;

import java.util.UUID;

/** NF-e/NFC-e de uma comanda. */
public final class NotaFiscal {
    public UUID notaFiscalId;
    public UUID comandaId;
    public String tipo;
    public String status;
    public String chaveAcesso;
    public String protocolo;
    public String qrCode;
    public String urlConsulta;
    public Integer numeroDocumento;
    public String serie;
    public Integer valorAproximadoTributosCentavos;
    public String motivoErro;
    public String criadoEm;
    public String autorizadaEm;
    public String canceladaEm;
}
