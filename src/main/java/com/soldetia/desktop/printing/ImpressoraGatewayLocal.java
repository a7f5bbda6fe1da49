package com.soldetia.desktop.printing;

/**
 * Gateway local de envio de bytes para uma impressora.
 */
public interface ImpressoraGatewayLocal {

    /**
     * Envia os bytes ESC/POS para a impressora.
     *
     * @return resultado da impressão
     */
    ResultadoEnvioImpressao enviarBytes(byte[] dados);
}
