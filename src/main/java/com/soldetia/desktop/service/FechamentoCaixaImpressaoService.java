/*
 * Builds and prints the cash-closing receipt through three chained server lookups: printers, then
 * company data, then registers. Each lookup's result is handled with whenComplete and moved to the
 * FX thread with Platform.runLater before the next lookup starts, so every call to avisoImpressao
 * happens on the FX thread. A failed printer or company lookup stops the process with a message,
 * while a missing printer or company stops it silently. A failed register lookup only leaves the
 * register identification null. Rendering and sending then run on a virtual thread.
 */
package com.soldetia.desktop.service;

import com.soldetia.desktop.AppContext;
import com.soldetia.desktop.Versao;
import com.soldetia.desktop.model.FechamentoCaixa;
import com.soldetia.desktop.model.Impressora;
import com.soldetia.desktop.model.VendaTurno;
import com.soldetia.desktop.printing.DadosEmpresaCupom;
import com.soldetia.desktop.printing.DadosFechamentoCaixa;
import com.soldetia.desktop.printing.FabricaImpressoraGateway;
import com.soldetia.desktop.printing.FormatacaoCupom;
import com.soldetia.desktop.printing.RenderizadorFechamentoCaixa;
import com.soldetia.desktop.printing.ResultadoEnvioImpressao;
import com.soldetia.desktop.printing.VendaFechamentoCaixa;
import com.soldetia.desktop.viewmodel.Erros;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.application.Platform;

/**
 * Dispara a impressão do cupom de fechamento de caixa na impressora de cupom deste caixa.
 */
public final class FechamentoCaixaImpressaoService {
    /**
     * Read once when the class is initialised and printed on every closing receipt.
     */
    private static final String VERSAO_SISTEMA = Versao.atual();

    /**
     * Only the static entry point is used, so instances are not allowed.
     */
    private FechamentoCaixaImpressaoService() {}

    /**
     * abertoEmIso and the dates inside fechamento are ISO offset date-time strings. If one is
     * missing or cannot be parsed, that time is printed as null and printing goes ahead.
     */
    public static void imprimir(AppContext ctx, FechamentoCaixa fechamento, UUID caixaId,
                                String operadorNome, String abertoEmIso, BigDecimal creditoCaixa,
                                java.util.function.Consumer<String> avisoImpressao) {
        // whenComplete gets both outcomes, so a failed printer query reaches the same callback as
        // a successful one and can be reported instead of being lost.
        ctx.impressoras.listar().whenComplete((lista, falhaImpressoras) -> Platform.runLater(() -> {
            if (falhaImpressoras != null) {
                avisoImpressao.accept("Cupom de fechamento não impresso: não foi possível consultar as impressoras cadastradas ("
                        + Erros.mensagem(falhaImpressoras, "erro desconhecido.") + ").");
                return;
            }
            // Picks the receipt printer for this register. If none is configured, nothing is
            // printed and the user gets no warning.
            Impressora impressora = PosVendaFiscalService.resolverImpressoraCupom(lista, caixaId);
            if (impressora == null) {
                return;
            }
            ctx.empresa.obterSemLogo().whenComplete((empresa, falhaEmpresa) -> Platform.runLater(() -> {
                if (falhaEmpresa != null) {
                    avisoImpressao.accept("Cupom de fechamento não impresso: não foi possível consultar os dados da empresa ("
                            + Erros.mensagem(falhaEmpresa, "erro desconhecido.") + ").");
                    return;
                }
                // A null company with no error also ends silently, because the receipt header
                // cannot be built without it.
                if (empresa == null) {
                    return;
                }
                ctx.caixas.listar().whenComplete((caixasLista, falhaCaixas) -> Platform.runLater(() -> {
                    // The register code is optional on the receipt, so a failed register query is
                    // not reported and only leaves this value null.
                    String identificacaoCaixa = (falhaCaixas == null)
                            ? PosVendaFiscalService.codigoDoCaixa(caixasLista, caixaId)
                            : null;
                    String enderecoLinha = empresa.endereco != null
                            ? empresa.endereco.logradouro + ", " + empresa.endereco.numero
                            + " - " + empresa.endereco.municipio + "/" + empresa.endereco.uf
                            : "";
                    // The CNPJ is formatted here for display; the other company fields are passed
                    // as received.
                    DadosEmpresaCupom dadosEmpresa = new DadosEmpresaCupom(empresa.razaoSocial,
                            FormatacaoCupom.formatarCnpj(empresa.cnpj), enderecoLinha,
                            empresa.nomeFantasia, empresa.inscricaoEstadual);

                    List<VendaFechamentoCaixa> vendas = new ArrayList<>();
                    // A closing with a null sales list prints with no sales lines instead of
                    // failing.
                    if (fechamento.vendas != null) {
                        for (VendaTurno v : fechamento.vendas) {
                            java.time.OffsetDateTime fechadaEm = null;
                            if (v.fechadaEm != null) {
                                try {
                                    // A sale whose closing time cannot be parsed is still listed,
                                    // just without a time.
                                    fechadaEm = java.time.OffsetDateTime.parse(v.fechadaEm);
                                } catch (Exception ignore) {}
                            }
                            List<com.soldetia.desktop.printing.ItemCupom> itensVenda = new ArrayList<>();
                            if (v.itens != null) {
                                for (com.soldetia.desktop.model.ItemVendaTurno item : v.itens) {
                                    // Each shift item is copied field by field into a receipt
                                    // item, with the fifth argument always null.
                                    itensVenda.add(new com.soldetia.desktop.printing.ItemCupom(
                                            item.descricaoProduto,
                                            item.quantidade,
                                            item.valorUnitario,
                                            item.valorTotal,
                                            null
                                    ));
                                }
                            }
                            vendas.add(new VendaFechamentoCaixa(v.identificador, fechadaEm, v.total, itensVenda));
                        }
                    }

                    java.time.OffsetDateTime abertoEm = null;
                    if (abertoEmIso != null) {
                        try {
                            abertoEm = java.time.OffsetDateTime.parse(abertoEmIso);
                        } catch (Exception ignore) {}
                    }
                    java.time.OffsetDateTime fechadoEm = null;
                    if (fechamento.fechadoEm != null) {
                        try {
                            fechadoEm = java.time.OffsetDateTime.parse(fechamento.fechadoEm);
                        } catch (Exception ignore) {}
                    }

                    // The printer's column width goes into the data so the renderer lays out lines
                    // for that printer's paper.
                    DadosFechamentoCaixa dados = new DadosFechamentoCaixa(
                            dadosEmpresa,
                            identificacaoCaixa,
                            operadorNome,
                            abertoEm,
                            fechadoEm,
                            creditoCaixa,
                            vendas,
                            fechamento.totalDinheiro,
                            fechamento.totalCartaoCredito,
                            fechamento.totalCartaoDebito,
                            fechamento.totalPix,
                            fechamento.totalCheque,
                            fechamento.totalFiado,
                            fechamento.totalSangria,
                            fechamento.totalGeral,
                            impressora.larguraColunas,
                            VERSAO_SISTEMA
                    );

                    // Rendering and sending may block on printer I/O, so they run on a virtual
                    // thread. This keeps the FX thread free, and warnings are sent back to it with
                    // runLater.
                    Thread.ofVirtual().start(() -> {
                        try {
                            ResultadoEnvioImpressao resultado = FabricaImpressoraGateway.criar(impressora)
                                    .enviarBytes(RenderizadorFechamentoCaixa.renderizar(dados));
                            // A successful print shows nothing; only a failed result sends its
                            // reason to the user.
                            if (!resultado.sucesso()) {
                                Platform.runLater(() -> avisoImpressao.accept(
                                        "Cupom de fechamento não impresso: " + resultado.motivoErro()));
                            }
                        } catch (Exception excecao) {
                            // An exception during rendering or sending is reported with its
                            // message, like a failed result.
                            Platform.runLater(() -> avisoImpressao.accept(
                                    "Cupom de fechamento não impresso: " + excecao.getMessage()));
                        }
                    });
                }));
            }));
        }));
    }
}
