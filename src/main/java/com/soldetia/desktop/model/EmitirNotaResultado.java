/*
 * Fiscal note issue result: note id, status, access key, protocol and error reason.
 */
package com.soldetia.desktop.model;

import java.util.UUID;

public final class EmitirNotaResultado {
    public UUID notaFiscalId;
    public String status;
    public String chaveAcesso;
    public String protocolo;
    public String motivoErro;
}
