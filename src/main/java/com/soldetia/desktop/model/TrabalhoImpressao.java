/*
 * Local print-queue job with a fixed identity, type, target printer and byte payload, plus a
 * mutable status, retry count and error reason.
 */
package com.soldetia.desktop.model;

import java.util.UUID;

/** Trabalho de impressão na fila local. */
public final class TrabalhoImpressao {

    public final UUID id = UUID.randomUUID();
    public final String tipo;
    public final UUID impressoraId;
    public final byte[] payload;
    public String status;
    public int tentativas;
    public String motivoErro;

    public TrabalhoImpressao(String tipo, UUID impressoraId, byte[] payload) {
        this.tipo = tipo;
        this.impressoraId = impressoraId;
        this.payload = payload;
        // Each new job starts as PENDENTE with zero attempts.
        this.status = "PENDENTE";
        this.tentativas = 0;
    }
}
