/*
 * Builds the full ESC/POS byte stream for a sale receipt from an already filled DadosCupom.
 * renderizar walks the data from top to bottom: header, fiscal notice, items, totals, payments,
 * the NFC-e block and the footer. It appends each printer command or text chunk to a list in print
 * order and joins them once at the end. All wrapping and two-sided lines go through
 * FormatacaoCupom with the configured column count. Each bold or size change is switched back off
 * after the lines it affects.
 */
package com.soldetia.desktop.printing;

import java.math.BigDecimal;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/** Monta o fluxo ESC/POS do cupom a partir dos dados já resolvidos. Sem I/O e sem banco. */
public final class RenderizadorCupom {

    private RenderizadorCupom() {}

    /**
     * Minute precision is used for the emission time on the context line, while the authorization
     * date further down uses DATA_HORA_SEGUNDOS.
     */
    private static final DateTimeFormatter DATA_HORA = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");
    private static final DateTimeFormatter DATA_HORA_SEGUNDOS =
            DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");

    /**
     * Precondition: dados, its empresa, emitidoEm, itens and pagamentos are dereferenced without
     * null checks. When nfce, taxaServico, desconto or the footer fields are null, their lines are
     * left out.
     */
    public static byte[] renderizar(DadosCupom dados) {
        // The same column count feeds every wrap, split line and separator, so all sections line
        // up to one paper width.
        int largura = dados.larguraColunas();
        // Chunks are printed in the order they are added here, so a new line must be inserted at
        // the matching point in this sequence.
        List<byte[]> partes = new ArrayList<>();

        // Cabeçalho: símbolo, depois nome e dados fiscais.
        partes.add(ComandosEscPos.inicializar());
        // The header is centred, and alignment goes back to left at the end of it.
        partes.add(ComandosEscPos.alinhar(ComandosEscPos.ALINHAR_CENTRO));
        // The symbol is printed while centred and is followed by a line feed, so the name starts
        // on its own line.
        partes.add(SimboloCupom.bytes());
        partes.add(ComandosEscPos.quebrarLinha(1));
        // Double size and bold apply only to the name line and are reset right after it; otherwise
        // the fiscal lines would also print enlarged.
        partes.add(ComandosEscPos.tamanho(2, 2));
        partes.add(ComandosEscPos.negrito(true));
        // razaoSocial is used when nomeFantasia is null or only whitespace.
        String nomeExibido = dados.empresa().nomeFantasia() != null
                && !dados.empresa().nomeFantasia().isBlank()
                ? dados.empresa().nomeFantasia()
                : dados.empresa().razaoSocial();
        partes.add(ComandosEscPos.texto(nomeExibido + "\n"));
        partes.add(ComandosEscPos.tamanho(1, 1));
        partes.add(ComandosEscPos.negrito(false));
        // IE goes on the same line after two spaces only when it is present; otherwise the line
        // holds just the CNPJ.
        String linhaCnpj = "CNPJ " + dados.empresa().cnpjFormatado();
        if (dados.empresa().inscricaoEstadual() != null
                && !dados.empresa().inscricaoEstadual().isBlank()) {
            linhaCnpj += "  IE " + dados.empresa().inscricaoEstadual();
        }
        partes.add(ComandosEscPos.texto(linhaCnpj + "\n"));
        partes.add(ComandosEscPos.texto(dados.empresa().enderecoLinha() + "\n"));
        partes.add(ComandosEscPos.alinhar(ComandosEscPos.ALINHAR_ESQUERDA));
        partes.add(ComandosEscPos.texto(ComandosEscPos.linhaSeparadora(largura) + "\n"));

        // Contexto da comanda/venda e aviso da nota fiscal.
        if (dados.nfce() != null) {
            // This title prints only for receipts with an NFC-e, and it is wrapped so that it
            // spans several lines when it is longer than largura.
            for (String linha : FormatacaoCupom.quebrarTexto(
                    "Documento Auxiliar da Nota Fiscal de Consumidor Eletronica", largura)) {
                partes.add(ComandosEscPos.texto(linha + "\n"));
            }
        }
        // The contingency warning appears here near the top and again inside the NFC-e block.
        if (dados.nfce() != null && dados.nfce().contingencia()) {
            partes.add(ComandosEscPos.negrito(true));
            partes.add(ComandosEscPos.texto("EMITIDA EM CONTINGENCIA\n"));
            partes.add(ComandosEscPos.texto("Pendente de autorizacao\n"));
            partes.add(ComandosEscPos.negrito(false));
        }
        // Without a comanda number the sale is labelled as a counter sale, and the emission time
        // shares this line through linhaDividida.
        String cabecalho = dados.numeroComanda() != null
                ? "Comanda " + dados.numeroComanda()
                : "Venda balcão";
        partes.add(ComandosEscPos.texto(
                FormatacaoCupom.linhaDividida(cabecalho, dados.emitidoEm().format(DATA_HORA), largura) + "\n"));
        partes.add(ComandosEscPos.texto(ComandosEscPos.linhaSeparadora(largura) + "\n"));

        // Itens
        for (ItemCupom item : dados.itens()) {
            // When the item code is present it is prefixed before wrapping, so a long code pushes
            // description text onto the next line.
            String descricao = item.codigo() != null
                    ? item.codigo() + " " + item.descricao()
                    : item.descricao();
            for (String linha : FormatacaoCupom.quebrarTexto(descricao, largura)) {
                partes.add(ComandosEscPos.texto(linha + "\n"));
            }
            // Example: quantity 2 at 5.00 with total 10.00 forms one unwrapped line from
            // quantidadeTexto, "un x ", the unit price, " = " and the total. valorTotal is printed
            // as supplied and is not recomputed here.
            partes.add(ComandosEscPos.texto(
                    FormatacaoCupom.quantidadeTexto(item.quantidade()) + "un x "
                            + FormatacaoCupom.moeda(item.valorUnitario()) + " = "
                            + FormatacaoCupom.moeda(item.valorTotal()) + "\n"));
        }
        partes.add(ComandosEscPos.texto(ComandosEscPos.linhaSeparadora(largura) + "\n"));

        // Totais — bruto dos itens, desconto, total e taxa de serviço.
        BigDecimal quantidadeTotal = dados.itens().stream()
                .map(ItemCupom::quantidade)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        // quantidadeTotal sums every item quantity starting from zero. For example, quantities 2
        // and 0.5 give 2.5, and an empty item list prints zero.
        partes.add(ComandosEscPos.texto(FormatacaoCupom.linhaDividida("Qtd. total de itens",
                FormatacaoCupom.quantidadeTexto(quantidadeTotal), largura) + "\n"));
        // subtotal is printed as supplied and is not derived from the item totals here.
        partes.add(ComandosEscPos.texto(FormatacaoCupom.linhaDividida("Total bruto dos itens",
                FormatacaoCupom.moeda(dados.subtotal()), largura) + "\n"));
        // The line is skipped when desconto is null, zero or negative, and a positive value is
        // shown with a leading minus sign.
        if (dados.desconto() != null && dados.desconto().signum() > 0) {
            partes.add(ComandosEscPos.texto(FormatacaoCupom.linhaDividida("Desconto",
                    "-" + FormatacaoCupom.moeda(dados.desconto()), largura) + "\n"));
        }
        // Bold is cleared right after TOTAL, so the service fee line prints in normal weight.
        partes.add(ComandosEscPos.negrito(true));
        partes.add(ComandosEscPos.texto(FormatacaoCupom.linhaDividida("TOTAL R$",
                FormatacaoCupom.moeda(dados.total()), largura) + "\n"));
        partes.add(ComandosEscPos.negrito(false));
        // With a service fee, its labelled line follows and a second bold total adds the fee to
        // total. For example, total 100.00 plus a fee of 10.00 gives TOTAL A PAGAR 110.00.
        if (dados.taxaServico() != null) {
            partes.add(ComandosEscPos.texto(FormatacaoCupom.linhaDividida(
                    dados.taxaServico().rotulo(),
                    FormatacaoCupom.moeda(dados.taxaServico().valor()), largura) + "\n"));
            partes.add(ComandosEscPos.negrito(true));
            partes.add(ComandosEscPos.texto(FormatacaoCupom.linhaDividida("TOTAL A PAGAR R$",
                    FormatacaoCupom.moeda(dados.total().add(dados.taxaServico().valor())),
                    largura) + "\n"));
            partes.add(ComandosEscPos.negrito(false));
        }
        // Valor aproximado dos tributos (Lei 12.741/2012), quando informado.
        if (dados.valorAproximadoTributos() != null) {
            // The whole notice is wrapped as one text, so the value and its note may split across
            // lines at narrow widths.
            for (String linha : FormatacaoCupom.quebrarTexto(
                    "Valor aprox. dos tributos R$ "
                            + FormatacaoCupom.moeda(dados.valorAproximadoTributos())
                            + " (Lei 12.741/2012)",
                    largura)) {
                partes.add(ComandosEscPos.texto(linha + "\n"));
            }
        }
        partes.add(ComandosEscPos.texto(ComandosEscPos.linhaSeparadora(largura) + "\n"));

        // Pagamentos
        for (PagamentoCupom pagamento : dados.pagamentos()) {
            String rotulo = pagamento.formaPagamento();
            // Installments are noted only above one: 3 appends " (3x)" to formaPagamento, while
            // null or 1 leaves the label unchanged.
            if (pagamento.parcelas() != null && pagamento.parcelas() > 1) {
                rotulo += " (" + pagamento.parcelas() + "x)";
            }
            partes.add(ComandosEscPos.texto(FormatacaoCupom.linhaDividida(
                    rotulo, FormatacaoCupom.moeda(pagamento.valor()), largura) + "\n"));
        }
        // Troco is printed after all payment lines even when no change is due.
        partes.add(ComandosEscPos.texto(FormatacaoCupom.linhaDividida(
                "Troco R$", FormatacaoCupom.moeda(dados.troco()), largura) + "\n"));

        // Bloco da NFC-e: só aparece quando o cupom tem nota.
        if (dados.nfce() != null) {
            BlocoNfce nfce = dados.nfce();
            partes.add(ComandosEscPos.texto(ComandosEscPos.linhaSeparadora(largura) + "\n"));
            // The heading and the URL print only when the URL is non-blank; a URL wider than
            // largura continues on the next lines.
            if (nfce.urlConsulta() != null && !nfce.urlConsulta().isBlank()) {
                partes.add(ComandosEscPos.texto("Consulte pela Chave de Acesso em\n"));
                for (String linha : FormatacaoCupom.quebrarTexto(nfce.urlConsulta(), largura)) {
                    partes.add(ComandosEscPos.texto(linha + "\n"));
                }
            }
            // The key is grouped by agruparChaveAcesso before wrapping, so line breaks fall on the
            // grouped text.
            for (String linha : FormatacaoCupom.quebrarTexto(
                    FormatacaoCupom.agruparChaveAcesso(nfce.chaveAcesso()), largura)) {
                partes.add(ComandosEscPos.texto(linha + "\n"));
            }
            // Number and series share one line, which prints only when both are present.
            if (nfce.numeroDocumento() != null && nfce.serie() != null) {
                partes.add(ComandosEscPos.texto(
                        "NFC-e no " + nfce.numeroDocumento() + "  Serie " + nfce.serie() + "\n"));
            }
            // The contingency notice and the protocol line are mutually exclusive.
            if (nfce.contingencia()) {
                partes.add(ComandosEscPos.negrito(true));
                partes.add(ComandosEscPos.texto("EMITIDA EM CONTINGENCIA\n"));
                partes.add(ComandosEscPos.texto("Pendente de autorizacao\n"));
                partes.add(ComandosEscPos.negrito(false));
            } else {
                partes.add(ComandosEscPos.texto(
                        "Protocolo de autorizacao: " + nfce.protocolo() + "\n"));
            }
            // The authorization date is added only when the note is not in contingency and
            // autorizadaEm is set.
            if (!nfce.contingencia() && nfce.autorizadaEm() != null) {
                partes.add(ComandosEscPos.texto("Data de autorizacao: "
                        + nfce.autorizadaEm().format(DATA_HORA_SEGUNDOS) + "\n"));
            }
            // The QR code is centred, and alignment returns to left afterwards so the footer
            // starts at the left margin.
            if (nfce.qrcodeConteudo() != null && !nfce.qrcodeConteudo().isBlank()) {
                partes.add(ComandosEscPos.alinhar(ComandosEscPos.ALINHAR_CENTRO));
                partes.add(ComandosEscPos.qrcode(nfce.qrcodeConteudo(), 6, "M"));
                partes.add(ComandosEscPos.texto("\n"));
                partes.add(ComandosEscPos.alinhar(ComandosEscPos.ALINHAR_ESQUERDA));
            }
        }

        // Rodapé — identificação operacional. Linhas ausentes ou vazias somem.
        List<String> observacoes = new ArrayList<>();
        // Footer lines are gathered first so that the separator above them prints only when at
        // least one line exists.
        if (dados.identificacaoCaixa() != null && !dados.identificacaoCaixa().isBlank()) {
            observacoes.add("Caixa: " + dados.identificacaoCaixa());
        }
        if (dados.operadorNome() != null && !dados.operadorNome().isBlank()) {
            observacoes.add("Operador: " + dados.operadorNome());
        }
        if (dados.versaoSistema() != null && !dados.versaoSistema().isBlank()) {
            observacoes.add("Abaku ERP " + dados.versaoSistema());
        }
        if (!observacoes.isEmpty()) {
            partes.add(ComandosEscPos.texto(ComandosEscPos.linhaSeparadora(largura) + "\n"));
            for (String obs : observacoes) {
                // Each footer entry is wrapped on its own, so a long value never runs into the
                // next entry.
                for (String linha : FormatacaoCupom.quebrarTexto(obs, largura)) {
                    partes.add(ComandosEscPos.texto(linha + "\n"));
                }
            }
        }
        // Centring is not reset here because only the closing message, the feeds and the cut
        // follow.
        partes.add(ComandosEscPos.alinhar(ComandosEscPos.ALINHAR_CENTRO));
        partes.add(ComandosEscPos.texto("\nOBRIGADO E VOLTE SEMPRE!\n"));
        partes.add(ComandosEscPos.quebrarLinha(3));
        partes.add(ComandosEscPos.cortar(true));

        // All chunks are joined in insertion order into the single array handed back to the
        // caller.
        return ComandosEscPos.concatenar(partes.toArray(byte[][]::new));
    }
}
