package com.soldetia.desktop.printing;

import com.soldetia.desktop.model.Impressora;

/**
 * Roteamento por {@code adapter} do registro de {@link Impressora}.
 *
 * "CUPS"/"WINDOWS" ambos usam o canal portátil {@code javax.print}.
 */
public final class FabricaImpressoraGateway {

    private FabricaImpressoraGateway() {}

    public static ImpressoraGatewayLocal criar(Impressora impressora) {
        return switch (impressora.adapter) {
            case "NULL" -> new NullPrinterGateway(impressora.endereco);
            case "NETWORK" -> new NetworkPrinterGateway(impressora.endereco);
            case "CUPS", "WINDOWS" -> new JavaPrintServiceGateway(impressora.endereco);
            default -> throw new IllegalArgumentException("adapter desconhecido: " + impressora.adapter);
        };
    }
}
