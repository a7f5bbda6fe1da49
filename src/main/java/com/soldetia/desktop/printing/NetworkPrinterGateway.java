/*
 * Sends ESC/POS bytes to a network printer over a raw TCP connection. It opens and closes one
 * socket per call, and any connection or write error becomes a failure result that names the host
 * and port.
 */
package com.soldetia.desktop.printing;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/** Impressora de rede via socket RAW (porta padrão 9100). */
public final class NetworkPrinterGateway implements ImpressoraGatewayLocal {

    private static final int PORTA_RAW_PADRAO = 9100;
    private static final int TIMEOUT_MS = 5000;

    private final String host;
    private final int porta;

    public NetworkPrinterGateway(String endereco) {
        // Splits at the last colon: "impressora:9101" gives host "impressora" and port 9101, and
        // with no colon the port is 9100. A non-numeric suffix makes parseInt throw
        // NumberFormatException from the constructor.
        int posDoisPontos = endereco.lastIndexOf(':');
        if (posDoisPontos >= 0) {
            this.host = endereco.substring(0, posDoisPontos);
            this.porta = Integer.parseInt(endereco.substring(posDoisPontos + 1));
        } else {
            this.host = endereco;
            this.porta = PORTA_RAW_PADRAO;
        }
    }

    @Override
    public ResultadoEnvioImpressao enviarBytes(byte[] dados) {
        try (Socket conexao = new Socket()) {
            conexao.connect(new InetSocketAddress(host, porta), TIMEOUT_MS);
            conexao.getOutputStream().write(dados);
            conexao.getOutputStream().flush();
        } catch (IOException excecao) {
            return ResultadoEnvioImpressao.falha(
                    "Impressora de rede " + host + ":" + porta + " inacessível: " + excecao.getMessage());
        }
        return ResultadoEnvioImpressao.ok();
    }
}
