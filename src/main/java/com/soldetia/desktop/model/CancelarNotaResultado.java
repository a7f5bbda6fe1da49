/*
 * Fiscal note cancellation result: note id, status and cancellation time as a string.
 */
package com.soldetia.desktop.model;

import java.util.UUID;

public final class CancelarNotaResultado {
    public UUID notaFiscalId;
    public String status;
    public String canceladaEm;
}
