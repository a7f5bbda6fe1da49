/*
 * Writes the print bytes to a file instead of a printer, creating any missing parent directories
 * first. An existing file is overwritten, and I/O errors become a failure result.
 */
package com.soldetia.desktop.printing;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Grava os bytes em arquivo em vez de enviá-los a uma impressora. */
public final class NullPrinterGateway implements ImpressoraGatewayLocal {

    private final Path caminhoArquivo;

    public NullPrinterGateway(String caminhoArquivo) {
        this.caminhoArquivo = Path.of(caminhoArquivo);
    }

    @Override
    public ResultadoEnvioImpressao enviarBytes(byte[] dados) {
        try {
            // A bare file name has no parent, so directory creation is skipped and the path
            // resolves against the working directory.
            if (caminhoArquivo.getParent() != null) {
                Files.createDirectories(caminhoArquivo.getParent());
            }
            Files.write(caminhoArquivo, dados);
        } catch (IOException excecao) {
            return ResultadoEnvioImpressao.falha("Falha ao gravar arquivo: " + excecao.getMessage());
        }
        return ResultadoEnvioImpressao.ok();
    }
}
