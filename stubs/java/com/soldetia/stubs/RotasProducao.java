/*
 * Tickets live in Banco.viasProducao. The sync route moves a PENDENTE or FALHOU ticket to ENTREGUE
 * for the calling terminal, and the result route moves it on to IMPRESSA or FALHOU. gerar groups
 * the given items by the first active COMANDA printer of their product's section, keeping
 * first-seen order, and stores one rendered ticket per printer. Items with no product, no section
 * or no matching printer get no ticket. The result route accepts a report only from the terminal
 * that currently holds the ticket, and answers 409 otherwise.
 */
package com.soldetia.stubs;

import com.soldetia.desktop.model.Comanda;
import com.soldetia.desktop.model.Impressora;
import com.soldetia.desktop.model.PedidoItem;
import com.soldetia.desktop.model.Produto;
import com.soldetia.desktop.model.TrabalhoProducao;
import com.soldetia.desktop.printing.ComandosEscPos;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the ERP's production tickets (kitchen, bar): the items of a sale whose product's
 * section has an active COMANDA printer become one ticket per printer, rendered here as ESC/POS and
 * sent in Base64, at the moment the company chose (AO_LANCAR on each item, AO_FECHAR on payment,
 * none with NAO_IMPRIMIR). A ticket is handed to one station, which reports whether it printed; a
 * failed one is handed out again (and one whose report never came, to the same station).
 */
final class RotasProducao {

    private final Banco banco;

    RotasProducao(Banco banco) {
        this.banco = banco;
    }

    void registrar(Roteador r) {
        r.post("/producao/estacao/sincronizar", p -> {
            String terminal = p.texto("terminal");
            if (terminal == null || terminal.isBlank()) throw new Falha(422, "Informe o terminal da estação.");
            List<TrabalhoProducao> saida = new ArrayList<>();
            for (Banco.ViaProducao via : banco.viasProducao) {
                boolean entregar = "PENDENTE".equals(via.status) || "FALHOU".equals(via.status)
                        || "ENTREGUE".equals(via.status) && terminal.equals(via.terminal);
                if (!entregar) continue;
                via.status = "ENTREGUE";
                via.terminal = terminal;
                TrabalhoProducao t = new TrabalhoProducao();
                t.trabalhoId = via.id;
                t.tipo = "VIA_PRODUCAO";
                t.impressoraId = via.impressoraId;
                t.conteudoBase64 = via.conteudoBase64;
                saida.add(t);
            }
            return saida;
        });
        r.post("/producao/trabalhos/{id}/resultado", p -> {
            Banco.ViaProducao via = banco.viasProducao.stream().filter(v -> v.id.equals(p.id("id"))).findFirst()
                    .orElseThrow(() -> new Falha(404, "Via de produção não encontrada."));
            if (!"ENTREGUE".equals(via.status) || !via.terminal.equals(p.texto("terminal"))) {
                throw new Falha(409, "Esta via não está com esta estação.");
            }
            boolean impresso = p.corpo.path("impresso").asBoolean(false);
            via.status = impresso ? "IMPRESSA" : "FALHOU";
            via.motivoErro = impresso ? null : p.texto("motivo_erro");
            if (impresso) banco.impressorasComHistorico.add(via.impressoraId);
            return Map.of("trabalho_id", via.id, "status", via.status);
        });
    }

    /** The tickets of these items when {@code momento} is the company's moment for them. */
    static void gerar(Banco banco, Comanda c, List<PedidoItem> itens, String momento) {
        if (banco.empresa == null || !momento.equals(banco.empresa.momentoViaProducao)) return;
        Map<Impressora, List<PedidoItem>> porImpressora = new LinkedHashMap<>();
        for (PedidoItem item : itens) {
            Produto produto = banco.produtos.stream().filter(x -> x.id.equals(item.produtoId)).findFirst().orElse(null);
            if (produto == null || produto.secaoId == null) continue;
            banco.impressoras.stream()
                    .filter(i -> i.ativa && "COMANDA".equals(i.papel) && produto.secaoId.equals(i.secaoId)).findFirst()
                    .ifPresent(i -> porImpressora.computeIfAbsent(i, k -> new ArrayList<>()).add(item));
        }
        porImpressora.forEach((impressora, lista) -> {
            Banco.ViaProducao via = new Banco.ViaProducao();
            via.comandaId = c.id;
            via.impressoraId = impressora.id;
            via.conteudoBase64 = Base64.getEncoder().encodeToString(renderizar(banco, c, impressora, lista));
            banco.viasProducao.add(via);
        });
    }

    /** Section and comanda in large print, the time, then one line per item: quantity and description. */
    private static byte[] renderizar(Banco banco, Comanda c, Impressora impressora, List<PedidoItem> itens) {
        String secao = banco.secoes.stream().filter(s -> s.id.equals(impressora.secaoId)).findFirst()
                .map(s -> s.descricao).orElse("Produção");
        List<byte[]> partes = new ArrayList<>(List.of(
                ComandosEscPos.inicializar(), ComandosEscPos.alinhar(ComandosEscPos.ALINHAR_CENTRO),
                ComandosEscPos.tamanho(2, 2), ComandosEscPos.texto(secao.toUpperCase() + "\n" + c.identificador() + "\n"),
                ComandosEscPos.tamanho(1, 1),
                ComandosEscPos.texto(LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm")) + "\n"),
                ComandosEscPos.alinhar(ComandosEscPos.ALINHAR_ESQUERDA),
                ComandosEscPos.texto(ComandosEscPos.linhaSeparadora(impressora.larguraColunas) + "\n"),
                ComandosEscPos.tamanho(2, 1)));
        for (PedidoItem item : itens) {
            String quantidade = item.quantidade.stripTrailingZeros().toPlainString().replace('.', ',');
            partes.add(ComandosEscPos.texto(quantidade + "x " + item.descricaoProduto + "\n"));
        }
        partes.add(ComandosEscPos.tamanho(1, 1));
        partes.add(ComandosEscPos.texto(ComandosEscPos.linhaSeparadora(impressora.larguraColunas) + "\n"));
        partes.add(ComandosEscPos.quebrarLinha(3));
        partes.add(ComandosEscPos.cortar(true));
        return ComandosEscPos.concatenar(partes.toArray(byte[][]::new));
    }
}
