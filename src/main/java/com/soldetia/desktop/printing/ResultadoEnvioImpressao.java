package com.soldetia.desktop.printing;

/**
 * Resultado do envio de uma impressão. Em caso de falha, {@code motivoErro} descreve o motivo.
 */
public record ResultadoEnvioImpressao(boolean sucesso, String motivoErro) {

    /**
     * Success carries a null error reason.
     */
    public static ResultadoEnvioImpressao ok() {
        return new ResultadoEnvioImpressao(true, null);
    }

    public static ResultadoEnvioImpressao falha(String motivo) {
        return new ResultadoEnvioImpressao(false, motivo);
    }
}
