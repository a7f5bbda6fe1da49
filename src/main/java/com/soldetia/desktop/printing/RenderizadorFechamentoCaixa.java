/*
 * Builds the ESC/POS byte stream for a cash-register closing report in the same way as
 * RenderizadorCupom: chunks are appended to a list in print order and joined once at the end. The
 * report prints the company header without the raster symbol, then the register, operator, opening
 * and closing times. Next come every sale of the period with its items indented beneath it, the
 * sales count, and the totals per payment method. It ends with the grand total and a closing line
 * before the cut. Blank fields, null timestamps and amounts that are absent or not positive are
 * left out.
 */
package com.soldetia.desktop.printing;

import java.math.BigDecimal;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/**
 * Monta o fluxo ESC/POS do fechamento de caixa — documento próprio, distinto do cupom de venda.
 */
public final class RenderizadorFechamentoCaixa {

    private RenderizadorFechamentoCaixa() {}

    private static final DateTimeFormatter DATA_HORA = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");
    private static final DateTimeFormatter HORA = DateTimeFormatter.ofPattern("HH:mm");

    /**
     * Precondition: dados, empresa, vendas and each sale's itens list are dereferenced without
     * null checks. When the identification fields or the timestamps are null, their lines are
     * skipped.
     */
    public static byte[] renderizar(DadosFechamentoCaixa dados) {
        int largura = dados.larguraColunas();
        List<byte[]> partes = new ArrayList<>();

        // Cabeçalho — nome, dados fiscais e identificação do caixa.
        partes.add(ComandosEscPos.inicializar());
        partes.add(ComandosEscPos.alinhar(ComandosEscPos.ALINHAR_CENTRO));
        // Only the company name is enlarged and bold; both are reset right after it so that the
        // fiscal lines print normally.
        partes.add(ComandosEscPos.tamanho(2, 2));
        partes.add(ComandosEscPos.negrito(true));
        // razaoSocial is used when nomeFantasia is null or blank.
        String nomeExibido = dados.empresa().nomeFantasia() != null
                && !dados.empresa().nomeFantasia().isBlank()
                ? dados.empresa().nomeFantasia()
                : dados.empresa().razaoSocial();
        partes.add(ComandosEscPos.texto(nomeExibido + "\n"));
        partes.add(ComandosEscPos.tamanho(1, 1));
        partes.add(ComandosEscPos.negrito(false));
        String linhaCnpj = "CNPJ " + dados.empresa().cnpjFormatado();
        if (dados.empresa().inscricaoEstadual() != null
                && !dados.empresa().inscricaoEstadual().isBlank()) {
            linhaCnpj += "  IE " + dados.empresa().inscricaoEstadual();
        }
        partes.add(ComandosEscPos.texto(linhaCnpj + "\n"));
        partes.add(ComandosEscPos.texto(dados.empresa().enderecoLinha() + "\n"));
        partes.add(ComandosEscPos.alinhar(ComandosEscPos.ALINHAR_ESQUERDA));
        partes.add(ComandosEscPos.texto(ComandosEscPos.linhaSeparadora(largura) + "\n"));

        partes.add(ComandosEscPos.negrito(true));
        partes.add(ComandosEscPos.texto("FECHAMENTO DE CAIXA\n"));
        partes.add(ComandosEscPos.negrito(false));
        // Each identification line prints only when its value is present, with the label as the
        // left side of a split line.
        if (dados.identificacaoCaixa() != null && !dados.identificacaoCaixa().isBlank()) {
            partes.add(ComandosEscPos.texto(FormatacaoCupom.linhaDividida(
                    "Caixa", dados.identificacaoCaixa(), largura) + "\n"));
        }
        if (dados.operadorNome() != null && !dados.operadorNome().isBlank()) {
            partes.add(ComandosEscPos.texto(FormatacaoCupom.linhaDividida(
                    "Operador", dados.operadorNome(), largura) + "\n"));
        }
        if (dados.abertoEm() != null) {
            partes.add(ComandosEscPos.texto(FormatacaoCupom.linhaDividida(
                    "Abertura", dados.abertoEm().format(DATA_HORA), largura) + "\n"));
        }
        if (dados.fechadoEm() != null) {
            partes.add(ComandosEscPos.texto(FormatacaoCupom.linhaDividida(
                    "Fechamento", dados.fechadoEm().format(DATA_HORA), largura) + "\n"));
        }
        partes.add(ComandosEscPos.texto(ComandosEscPos.linhaSeparadora(largura) + "\n"));

        // Lista das vendas do período — uma linha resumo por venda, itens indentados abaixo.
        partes.add(ComandosEscPos.negrito(true));
        partes.add(ComandosEscPos.texto("VENDAS DO PERIODO\n"));
        partes.add(ComandosEscPos.negrito(false));
        // An empty sale list prints one placeholder line, and the sales count below then shows 0.
        if (dados.vendas().isEmpty()) {
            partes.add(ComandosEscPos.texto("Nenhuma venda neste turno\n"));
        } else {
            for (VendaFechamentoCaixa venda : dados.vendas()) {
                // A sale without a closing time shows --:-- in place of HH:mm, so the summary line
                // keeps the same shape.
                String horaTexto = venda.fechadaEm() != null ? venda.fechadaEm().format(HORA) : "--:--";
                partes.add(ComandosEscPos.texto(FormatacaoCupom.linhaDividida(
                        venda.identificador() + "  " + horaTexto,
                        FormatacaoCupom.moeda(venda.total()), largura) + "\n"));
                for (ItemCupom item : venda.itens()) {
                    // Item lines are indented two spaces under their sale. The wrap drops leading
                    // spaces, so the indent goes on each wrapped line.
                    for (String linha : FormatacaoCupom.quebrarTexto(item.descricao(), largura - 2)) {
                        // Wrapping at largura - 2 leaves room for the two-space indent. For
                        // example, 48 columns wrap at 46, and each indented line is 48 wide again.
                        // Item codes are not shown here.
                        partes.add(ComandosEscPos.texto("  " + linha + "\n"));
                    }
                    // The quantity line carries the same indent but is not wrapped.
                    partes.add(ComandosEscPos.texto("  "
                            + FormatacaoCupom.quantidadeTexto(item.quantidade()) + "un x "
                            + FormatacaoCupom.moeda(item.valorUnitario()) + " = "
                            + FormatacaoCupom.moeda(item.valorTotal()) + "\n"));
                }
            }
        }
        partes.add(ComandosEscPos.texto(ComandosEscPos.linhaSeparadora(largura) + "\n"));
        // The count is the number of entries in vendas, not the sum of item quantities.
        partes.add(ComandosEscPos.texto(FormatacaoCupom.linhaDividida(
                "Qtd. de vendas", String.valueOf(dados.vendas().size()), largura) + "\n"));
        partes.add(ComandosEscPos.texto(ComandosEscPos.linhaSeparadora(largura) + "\n"));

        // Conferência por forma de pagamento; formas sem valor não aparecem.
        adicionarSeMaiorQueZero(partes, "Dinheiro", dados.totalDinheiro(), largura);
        adicionarSeMaiorQueZero(partes, "Cartao credito", dados.totalCartaoCredito(), largura);
        adicionarSeMaiorQueZero(partes, "Cartao debito", dados.totalCartaoDebito(), largura);
        adicionarSeMaiorQueZero(partes, "Pix", dados.totalPix(), largura);
        adicionarSeMaiorQueZero(partes, "Cheque", dados.totalCheque(), largura);
        adicionarSeMaiorQueZero(partes, "Fiado", dados.totalFiado(), largura);
        // Sangria is handled apart from adicionarSeMaiorQueZero because it needs a leading minus
        // sign. It is skipped when null, zero or negative.
        if (dados.totalSangria() != null && dados.totalSangria().signum() > 0) {
            partes.add(ComandosEscPos.texto(FormatacaoCupom.linhaDividida(
                    "Sangria", "-" + FormatacaoCupom.moeda(dados.totalSangria()), largura) + "\n"));
        }
        // Fundo de troco is printed unconditionally, unlike the payment totals above it.
        partes.add(ComandosEscPos.texto(FormatacaoCupom.linhaDividida(
                "Fundo de troco", FormatacaoCupom.moeda(dados.creditoCaixa()), largura) + "\n"));
        partes.add(ComandosEscPos.texto(ComandosEscPos.linhaSeparadora(largura) + "\n"));
        partes.add(ComandosEscPos.negrito(true));
        // TOTAL GERAL is printed as supplied by dados and is not summed from the lines above.
        partes.add(ComandosEscPos.texto(FormatacaoCupom.linhaDividida(
                "TOTAL GERAL", FormatacaoCupom.moeda(dados.totalGeral()), largura) + "\n"));
        partes.add(ComandosEscPos.negrito(false));
        partes.add(ComandosEscPos.texto(ComandosEscPos.linhaSeparadora(largura) + "\n"));

        // The version line prints left-aligned and only when it is present; centring starts only
        // for the closing text.
        if (dados.versaoSistema() != null && !dados.versaoSistema().isBlank()) {
            partes.add(ComandosEscPos.texto("Abaku ERP " + dados.versaoSistema() + "\n"));
        }
        partes.add(ComandosEscPos.alinhar(ComandosEscPos.ALINHAR_CENTRO));
        partes.add(ComandosEscPos.texto("\nFECHAMENTO CONFERIDO\n"));
        partes.add(ComandosEscPos.quebrarLinha(3));
        partes.add(ComandosEscPos.cortar(true));

        // Chunks are concatenated in insertion order into the final stream.
        return ComandosEscPos.concatenar(partes.toArray(byte[][]::new));
    }

    /**
     * Adds one split line with rotulo and the formatted valor only when valor is positive. A null,
     * zero or negative total leaves no line; for example, Pix at 0.00 is omitted.
     */
    private static void adicionarSeMaiorQueZero(
            List<byte[]> partes, String rotulo, BigDecimal valor, int largura) {
        if (valor != null && valor.signum() > 0) {
            partes.add(ComandosEscPos.texto(FormatacaoCupom.linhaDividida(
                    rotulo, FormatacaoCupom.moeda(valor), largura) + "\n"));
        }
    }
}
