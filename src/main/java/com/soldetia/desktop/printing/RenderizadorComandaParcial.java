/*
 * Builds the ESC/POS byte stream for a non-fiscal comanda check. It collects command and text
 * fragments in print order, using ComandosEscPos for commands and FormatacaoCupom for wrapping,
 * money and two-column lines, then concatenates them into one array. Sections are header,
 * non-fiscal notice, identifier and time, items, totals, an optional service fee and a footer
 * ending in a partial cut.
 */
package com.soldetia.desktop.printing;

import java.math.BigDecimal;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/**
 * Renderizador da conferência parcial de comanda para impressoras térmicas.
 */
public final class RenderizadorComandaParcial {

    private RenderizadorComandaParcial() {}

    /**
     * Minute precision; emitidoEm is formatted in its own offset, not converted to the local zone.
     */
    private static final DateTimeFormatter DATA_HORA = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");

    public static byte[] renderizar(DadosComandaParcial dados) {
        int largura = dados.larguraColunas();
        List<byte[]> partes = new ArrayList<>();
        // Initialization comes first: it clears earlier modes and selects PC850, the charset texto
        // encodes with.
        partes.add(ComandosEscPos.inicializar());

        // Cabeçalho institucional
        partes.add(ComandosEscPos.alinhar(ComandosEscPos.ALINHAR_CENTRO));
        partes.add(ComandosEscPos.tamanho(2, 2));
        partes.add(ComandosEscPos.negrito(true));
        // A null or blank trade name falls back to the legal name.
        String nomeExibido = dados.empresa().nomeFantasia() != null && !dados.empresa().nomeFantasia().isBlank()
                ? dados.empresa().nomeFantasia() : dados.empresa().razaoSocial();
        partes.add(ComandosEscPos.texto(nomeExibido + "\n"));
        // Size and bold are printer state, so they are reset here, or the address and every later
        // line would stay large and bold.
        partes.add(ComandosEscPos.tamanho(1, 1));
        partes.add(ComandosEscPos.negrito(false));
        partes.add(ComandosEscPos.texto(dados.empresa().enderecoLinha() + "\n"));

        // Declaração defensiva de não-fiscal
        partes.add(ComandosEscPos.negrito(true));
        partes.add(ComandosEscPos.texto("CONFERENCIA - NAO E DOCUMENTO FISCAL\n"));
        partes.add(ComandosEscPos.negrito(false));
        partes.add(ComandosEscPos.alinhar(ComandosEscPos.ALINHAR_ESQUERDA));
        partes.add(ComandosEscPos.texto(ComandosEscPos.linhaSeparadora(largura) + "\n"));

        // Identificação temporal
        String dataHora = dados.emitidoEm().format(DATA_HORA);
        // Identifier on the left, date on the right; a long identifier wraps and the date stays on
        // its last line or moves to the next.
        partes.add(ComandosEscPos.texto(FormatacaoCupom.linhaDividida(dados.identificador(), dataHora, largura) + "\n"));
        partes.add(ComandosEscPos.texto(ComandosEscPos.linhaSeparadora(largura) + "\n"));

        // Itens
        for (ItemCupom item : dados.itens()) {
            for (String linha : FormatacaoCupom.quebrarTexto(item.descricao(), largura)) {
                partes.add(ComandosEscPos.texto(linha + "\n"));
            }
            // Example: quantity 1.50, unit 4 and total 6 print as "1.5un x 4,00 = 6,00".
            String detalhe = FormatacaoCupom.quantidadeTexto(item.quantidade()) + "un x "
                    + FormatacaoCupom.moeda(item.valorUnitario())
                    + " = " + FormatacaoCupom.moeda(item.valorTotal());
            partes.add(ComandosEscPos.texto(detalhe + "\n"));
        }
        partes.add(ComandosEscPos.texto(ComandosEscPos.linhaSeparadora(largura) + "\n"));

        // Sums item quantities starting from zero, so an empty item list prints 0.
        BigDecimal quantidadeTotal = dados.itens().stream()
                .map(ItemCupom::quantidade)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        partes.add(ComandosEscPos.texto(
                FormatacaoCupom.linhaDividida("Qtd. total de itens",
                        FormatacaoCupom.quantidadeTexto(quantidadeTotal), largura) + "\n"));
        partes.add(ComandosEscPos.texto(
                FormatacaoCupom.linhaDividida("Total bruto dos itens", FormatacaoCupom.moeda(dados.subtotal()), largura) + "\n"));
        // Printed only when the discount is positive; moeda gets the positive value and the minus
        // sign is prepended.
        if (dados.desconto() != null && dados.desconto().signum() > 0) {
            partes.add(ComandosEscPos.texto(
                    FormatacaoCupom.linhaDividida("Desconto", "-" + FormatacaoCupom.moeda(dados.desconto()), largura) + "\n"));
        }
        partes.add(ComandosEscPos.negrito(true));
        partes.add(ComandosEscPos.texto(
                FormatacaoCupom.linhaDividida("TOTAL R$", FormatacaoCupom.moeda(dados.total()), largura) + "\n"));
        partes.add(ComandosEscPos.negrito(false));

        if (dados.taxaServico() != null) {
            partes.add(ComandosEscPos.texto(
                    FormatacaoCupom.linhaDividida(dados.taxaServico().rotulo(),
                            FormatacaoCupom.moeda(dados.taxaServico().valor()), largura) + "\n"));
            partes.add(ComandosEscPos.negrito(true));
            // Adds the fee to the total: a total of 50,00 with a fee of 5,00 prints 55,00.
            partes.add(ComandosEscPos.texto(
                    FormatacaoCupom.linhaDividida("TOTAL A PAGAR R$",
                            FormatacaoCupom.moeda(dados.total().add(dados.taxaServico().valor())), largura) + "\n"));
            partes.add(ComandosEscPos.negrito(false));
        }

        // Rodapé operacional
        partes.add(ComandosEscPos.texto(ComandosEscPos.linhaSeparadora(largura) + "\n"));
        partes.add(ComandosEscPos.alinhar(ComandosEscPos.ALINHAR_CENTRO));
        // Wrapped to the column width so narrow paper still shows the whole notice.
        for (String linha : FormatacaoCupom.quebrarTexto("Pagamento e fechamento somente no caixa", largura)) {
            partes.add(ComandosEscPos.texto(linha + "\n"));
        }
        // Feeds three lines, then requests a partial cut (GS V 1).
        partes.add(ComandosEscPos.quebrarLinha(3));
        partes.add(ComandosEscPos.cortar(true));

        return ComandosEscPos.concatenar(partes.toArray(byte[][]::new));
    }
}
