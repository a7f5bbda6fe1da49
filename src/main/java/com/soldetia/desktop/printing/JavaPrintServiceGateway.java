/*
 * Sends an already-built ESC/POS byte array to a named local print queue through javax.print. Each
 * call looks the queue up by exact name among the installed services. It then submits the bytes as
 * an auto-detected byte-array document with an empty attribute set. It reports success, or a
 * failure message, instead of throwing.
 */
package com.soldetia.desktop.printing;

import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;

/**
 * Envia os bytes ESC/POS como documento para uma fila local de impressão nomeada
 * (CUPS no Linux/macOS, spooler no Windows), via {@code javax.print}.
 */
public final class JavaPrintServiceGateway implements ImpressoraGatewayLocal {

    /**
     * Exact service name as returned by PrintService.getName; FabricaImpressoraGateway passes the
     * printer's endereco here.
     */
    private final String nomeFila;

    public JavaPrintServiceGateway(String nomeFila) {
        this.nomeFila = nomeFila;
    }

    @Override
    public ResultadoEnvioImpressao enviarBytes(byte[] dados) {
        // The lookup runs on every send, so a queue added or removed after construction is still
        // seen.
        PrintService servico = localizarServico(nomeFila);
        if (servico == null) {
            return ResultadoEnvioImpressao.falha("Fila \"" + nomeFila + "\" não encontrada no sistema.");
        }
        try {
            DocPrintJob trabalho = servico.createPrintJob();
            SimpleDoc doc = new SimpleDoc(dados, DocFlavor.BYTE_ARRAY.AUTOSENSE, null);
            PrintRequestAttributeSet atributos = new HashPrintRequestAttributeSet();
            trabalho.print(doc, atributos);
        } catch (PrintException excecao) {
            return ResultadoEnvioImpressao.falha(excecao.getMessage());
        }
        return ResultadoEnvioImpressao.ok();
    }

    private static PrintService localizarServico(String nome) {
        for (PrintService servico : PrintServiceLookup.lookupPrintServices(null, null)) {
            if (servico.getName().equals(nome)) {
                return servico;
            }
        }
        return null;
    }
}
