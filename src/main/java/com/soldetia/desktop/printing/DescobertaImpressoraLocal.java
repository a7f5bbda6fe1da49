package com.soldetia.desktop.printing;

import com.soldetia.desktop.model.ImpressoraCandidata;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

/**
 * Descoberta das impressoras configuradas no próprio computador (CUPS, Linux/macOS;
 * spooler do Windows), via {@link PrintServiceLookup}.
 */
public final class DescobertaImpressoraLocal {

    private DescobertaImpressoraLocal() {}

    /**
     * Lista as impressoras instaladas no sistema operacional, no formato
     * {@link ImpressoraCandidata}.
     */
    public static List<ImpressoraCandidata> listarCandidatas() {
        boolean windows = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
        String adapter = windows ? "WINDOWS" : "CUPS";
        String sufixoNome = windows ? "(Windows)" : "(CUPS)";
        String prefixoId = windows ? "win:" : "cups:";

        List<ImpressoraCandidata> candidatas = new ArrayList<>();
        for (PrintService servico : PrintServiceLookup.lookupPrintServices(null, null)) {
            String nome = servico.getName();
            candidatas.add(new ImpressoraCandidata(
                    prefixoId + nome,
                    nome + " " + sufixoNome,
                    adapter,
                    nome));
        }
        return candidatas;
    }
}
