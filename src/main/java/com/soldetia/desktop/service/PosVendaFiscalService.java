/*
 * Runs the after-sale work for a closed tab: it can issue the fiscal note, and it can print the
 * receipt on the receipt printer that belongs to the till. processar picks the path.
 * emitirNotaFiscalEImprimir issues the note, fetches the authorized note and then hands over to
 * imprimirCupomAutomatico. imprimirCupomAutomatico looks up the printers, then the company data,
 * then the tills, builds the DadosCupom and sends the rendered bytes on a virtual thread. Each
 * asynchronous result moves back to the JavaFX thread through Platform.runLater before it calls
 * any callback or starts the next step. Problems go to the avisoNotaFiscal and avisoImpressao
 * consumers instead of being thrown.
 */
package com.soldetia.desktop.service;

import com.soldetia.desktop.AppContext;
import com.soldetia.desktop.Versao;
import com.soldetia.desktop.model.Caixa;
import com.soldetia.desktop.model.Comanda;
import com.soldetia.desktop.model.ComandaRequests;
import com.soldetia.desktop.model.Empresa;
import com.soldetia.desktop.model.Impressora;
import com.soldetia.desktop.model.NotaFiscal;
import com.soldetia.desktop.model.PedidoItem;
import com.soldetia.desktop.model.Produto;
import com.soldetia.desktop.printing.BlocoNfce;
import com.soldetia.desktop.printing.DadosCupom;
import com.soldetia.desktop.printing.DadosEmpresaCupom;
import com.soldetia.desktop.printing.FabricaImpressoraGateway;
import com.soldetia.desktop.printing.FormatacaoCupom;
import com.soldetia.desktop.printing.ItemCupom;
import com.soldetia.desktop.printing.PagamentoCupom;
import com.soldetia.desktop.printing.RenderizadorCupom;
import com.soldetia.desktop.printing.ResultadoEnvioImpressao;
import com.soldetia.desktop.printing.TaxaServicoCupom;
import com.soldetia.desktop.viewmodel.Erros;

import java.math.BigDecimal;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import javafx.application.Platform;

/**
 * Holds only static methods; the private constructor prevents instances.
 */
public final class PosVendaFiscalService {

    private PosVendaFiscalService() {}

    /**
     * Read once when the class loads and printed on every receipt.
     */
    private static final String VERSAO_SISTEMA = Versao.atual();

    /**
     * Returns at once, and all later work runs in future callbacks. aoTerminarEmissao runs only on
     * the note path and is never called when emitirNotaFiscal is false.
     */
    public static void processar(AppContext ctx,
                                  Comanda comanda,
                                  List<ComandaRequests.ItemPagamentoInput> pagamentos,
                                  BigDecimal troco,
                                  boolean emitirNotaFiscal,
                                  boolean imprimirCupom,
                                  String cpfCnpjDestinatario,
                                  UUID caixaId,
                                  String nomeOperador,
                                  Consumer<String> avisoNotaFiscal,
                                  Consumer<String> avisoImpressao,
                                  Runnable aoTerminarEmissao) {
        if (emitirNotaFiscal) {
            emitirNotaFiscalEImprimir(ctx, comanda, pagamentos, troco, imprimirCupom,
                    cpfCnpjDestinatario, caixaId, nomeOperador, avisoNotaFiscal, avisoImpressao,
                    aoTerminarEmissao);
        } else {
            imprimirCupomAutomatico(ctx, comanda, pagamentos, troco, null, imprimirCupom,
                    caixaId, nomeOperador, avisoImpressao);
        }
    }

    private static void emitirNotaFiscalEImprimir(AppContext ctx,
                                                   Comanda comanda,
                                                   List<ComandaRequests.ItemPagamentoInput> pagamentos,
                                                   BigDecimal troco,
                                                   boolean imprimirCupom,
                                                   String cpfCnpjDestinatario,
                                                   UUID caixaId,
                                                   String nomeOperador,
                                                   Consumer<String> avisoNotaFiscal,
                                                   Consumer<String> avisoImpressao,
                                                   Runnable aoTerminarEmissao) {
        // A null or blank CPF/CNPJ is sent as null, meaning no recipient. Otherwise it is trimmed,
        // so " 123 " becomes "123".
        String cpf = cpfCnpjDestinatario != null && !cpfCnpjDestinatario.isBlank()
                ? cpfCnpjDestinatario.trim() : null;
        ctx.fiscal.emitir(comanda.id, cpf, caixaId).whenComplete((resultado, falha) ->
                Platform.runLater(() -> {
                    // Runs before any warning and whatever the outcome, so the caller can leave
                    // its waiting state even when issuing fails.
                    if (aoTerminarEmissao != null) {
                        aoTerminarEmissao.run();
                    }
                    // On a communication failure the sale still stands: the operator is warned,
                    // and the receipt prints without the fiscal block.
                    if (falha != null) {
                        avisoNotaFiscal.accept("Nota fiscal não emitida (falha de comunicação): "
                                + Erros.mensagem(falha, "erro desconhecido.")
                                + " Pode emitir depois na tela Fiscal.");
                        imprimirCupomAutomatico(ctx, comanda, pagamentos, troco, null, imprimirCupom,
                                caixaId, nomeOperador, avisoImpressao);
                        return;
                    }
                    // Only AUTORIZADA and CONTINGENCIA count as issued. Any other status is
                    // reported with its motivoErro when present, and the receipt still prints
                    // without the fiscal block.
                    if (!"AUTORIZADA".equals(resultado.status) && !"CONTINGENCIA".equals(resultado.status)) {
                        avisoNotaFiscal.accept("Nota fiscal ficou " + resultado.status
                                + (resultado.motivoErro != null ? " — " + resultado.motivoErro : "")
                                + ". A venda foi concluída normalmente; reprocesse na tela Fiscal.");
                        imprimirCupomAutomatico(ctx, comanda, pagamentos, troco, null, imprimirCupom,
                                caixaId, nomeOperador, avisoImpressao);
                        return;
                    }
                    // Fetches the full note for the receipt's fiscal block. If this fetch fails,
                    // the receipt prints with a null note and no warning is shown.
                    ctx.fiscal.consultar(resultado.notaFiscalId).whenComplete((nota, falhaConsulta) ->
                            Platform.runLater(() -> imprimirCupomAutomatico(ctx, comanda, pagamentos,
                                    troco, falhaConsulta == null ? nota : null, imprimirCupom,
                                    caixaId, nomeOperador, avisoImpressao)));
                }));
    }

    private static void imprimirCupomAutomatico(AppContext ctx,
                                                 Comanda comanda,
                                                 List<ComandaRequests.ItemPagamentoInput> pagamentos,
                                                 BigDecimal troco,
                                                 NotaFiscal notaAutorizada,
                                                 boolean imprimirCupom,
                                                 UUID caixaId,
                                                 String nomeOperador,
                                                 Consumer<String> avisoImpressao) {
        // When printing is off, nothing runs, not even the printer lookup.
        if (!imprimirCupom) {
            return;
        }
        ctx.impressoras.listar().whenComplete((lista, falhaImpressoras) ->
                Platform.runLater(() -> {
                    if (falhaImpressoras != null) {
                        avisoImpressao.accept("Cupom não impresso: não foi possível consultar as impressoras cadastradas ("
                                + Erros.mensagem(falhaImpressoras, "erro desconhecido.") + ").");
                        return;
                    }
                    // When no suitable printer exists, the method returns quietly with no warning,
                    // because a till without a receipt printer is accepted.
                    Impressora impressora = resolverImpressoraCupom(lista, caixaId);
                    if (impressora == null) {
                        return;
                    }
                    ctx.empresa.obterSemLogo().whenComplete((empresa, falhaEmpresa) ->
                            Platform.runLater(() -> {
                                if (falhaEmpresa != null) {
                                    avisoImpressao.accept("Cupom não impresso: não foi possível consultar os dados da empresa ("
                                            + Erros.mensagem(falhaEmpresa, "erro desconhecido.") + ").");
                                    return;
                                }
                                // Missing company data stops printing quietly, whereas a failed
                                // lookup is reported above.
                                if (empresa == null) {
                                    return;
                                }
                                ctx.caixas.listar().whenComplete((caixasLista, falhaCaixas) ->
                                        Platform.runLater(() -> {
                                            // A failed till lookup does not stop printing; the
                                            // receipt only leaves out the till identification.
                                            String identificacaoCaixa = falhaCaixas == null
                                                    ? codigoDoCaixa(caixasLista, caixaId) : null;
                                            DadosCupom dados;
                                            // Assembly can throw on incomplete sale data, so it is
                                            // caught and reported as a warning instead of escaping
                                            // the FX callback.
                                            try {
                                                dados = montarDadosCupom(ctx, comanda, pagamentos,
                                                        troco, notaAutorizada, impressora, empresa,
                                                        identificacaoCaixa, nomeOperador);
                                            } catch (Exception excecao) {
                                                avisoImpressao.accept("Cupom não impresso: falha montando os dados ("
                                                        + excecao.getMessage() + ").");
                                                return;
                                            }
                                            // Rendering and sending to the device run on a virtual
                                            // thread so a slow printer does not freeze the UI.
                                            // Only failures are sent back to the FX thread, and
                                            // success is silent.
                                            Thread.ofVirtual().start(() -> {
                                                try {
                                                    ResultadoEnvioImpressao resultado =
                                                            FabricaImpressoraGateway.criar(impressora)
                                                                    .enviarBytes(RenderizadorCupom.renderizar(dados));
                                                    if (!resultado.sucesso()) {
                                                        Platform.runLater(() -> avisoImpressao.accept(
                                                                "Cupom não impresso: " + resultado.motivoErro()));
                                                    }
                                                } catch (Exception excecao) {
                                                    Platform.runLater(() -> avisoImpressao.accept(
                                                            "Cupom não impresso: " + excecao.getMessage()));
                                                }
                                            });
                                        }));
                            }));
                }));
    }

    /**
     * Returns null when caixaId is null or no till in the list has that id; otherwise it returns
     * the first match's codigo as text.
     */
    static String codigoDoCaixa(List<Caixa> caixas, UUID caixaId) {
        if (caixaId == null) {
            return null;
        }
        return caixas.stream()
                .filter(c -> caixaId.equals(c.id))
                .findFirst()
                .map(c -> String.valueOf(c.codigo))
                .orElse(null);
    }

    /**
     * Considers only active printers whose papel is CUPOM. A printer bound to the given till wins
     * at once; otherwise the first unbound one is used. For example, with [A unbound, B bound to
     * X], till X gets B, till Y gets A and a null till gets A. Printers bound to other tills are
     * never chosen.
     */
    public static Impressora resolverImpressoraCupom(List<Impressora> lista, UUID caixaId) {
        Impressora semCaixaVinculado = null;
        for (Impressora imp : lista) {
            if (!imp.ativa || !"CUPOM".equals(imp.papel)) {
                continue;
            }
            if (caixaId != null && caixaId.equals(imp.caixaId)) {
                return imp;
            }
            if (imp.caixaId == null && semCaixaVinculado == null) {
                semCaixaVinculado = imp;
            }
        }
        return semCaixaVinculado;
    }

    /**
     * A null note gives no fiscal block. An autorizadaEm that cannot be parsed becomes a null time
     * instead of stopping the print, and the last argument marks a contingency note.
     */
    private static BlocoNfce construirBlocoNfce(NotaFiscal nota) {
        if (nota == null) {
            return null;
        }
        OffsetDateTime autorizadaEm = null;
        if (nota.autorizadaEm != null) {
            try {
                autorizadaEm = OffsetDateTime.parse(nota.autorizadaEm);
            } catch (Exception excecao) {
                autorizadaEm = null;
            }
        }
        return new BlocoNfce(
                nota.chaveAcesso,
                nota.protocolo,
                nota.qrCode,
                nota.urlConsulta,
                nota.numeroDocumento,
                nota.serie,
                autorizadaEm,
                "CONTINGENCIA".equals(nota.status));
    }

    private static DadosCupom montarDadosCupom(AppContext ctx,
                                                Comanda comanda,
                                                List<ComandaRequests.ItemPagamentoInput> pagamentos,
                                                BigDecimal troco,
                                                NotaFiscal notaAutorizada,
                                                Impressora impressora,
                                                Empresa empresa,
                                                String identificacaoCaixa,
                                                String nomeOperador) {
        // Only active items are printed, and the product code comes from the product cache when
        // that cache exists.
        List<ItemCupom> itens = new ArrayList<>();
        for (PedidoItem item : comanda.itens) {
            if (!item.ativo()) {
                continue;
            }
            String codigo = ctx.cacheProdutos != null ? codigoDoProduto(ctx, item.produtoId) : null;
            itens.add(new ItemCupom(item.descricaoProduto, item.quantidade, item.valorUnitario,
                    item.valorEfetivo, codigo));
        }
        List<PagamentoCupom> pagamentosCupom = new ArrayList<>();
        for (ComandaRequests.ItemPagamentoInput p : pagamentos) {
            // Underscores in the payment method become spaces, so "CARTAO_CREDITO" prints as
            // "CARTAO CREDITO".
            pagamentosCupom.add(new PagamentoCupom(
                    p.formaPagamento.replace("_", " "), p.valor, p.parcelas));
        }
        // Produces a line such as "Rua X, 10 - Cidade/SP", or an empty string when the company has
        // no address.
        String enderecoLinha = empresa.endereco != null
                ? empresa.endereco.logradouro + ", " + empresa.endereco.numero
                + " - " + empresa.endereco.municipio + "/" + empresa.endereco.uf
                : "";
        DadosEmpresaCupom dadosEmpresa = new DadosEmpresaCupom(
                empresa.razaoSocial,
                FormatacaoCupom.formatarCnpj(empresa.cnpj),
                enderecoLinha,
                empresa.nomeFantasia,
                empresa.inscricaoEstadual);
        // The tax estimate comes in cents and is scaled by 2, so 1234 becomes 12.34. It is null
        // when there is no note or no estimate.
        BigDecimal valorAproximadoTributos = notaAutorizada != null
                && notaAutorizada.valorAproximadoTributosCentavos != null
                ? BigDecimal.valueOf(notaAutorizada.valorAproximadoTributosCentavos.intValue(), 2)
                : null;
        // The printed time is the moment the receipt is built, not the moment the sale closed.
        return new DadosCupom(dadosEmpresa, itens, comanda.subtotal, comanda.valorDesconto,
                comanda.total, pagamentosCupom, troco, comanda.numero, OffsetDateTime.now(),
                impressora.larguraColunas, construirBlocoNfce(notaAutorizada),
                valorAproximadoTributos, identificacaoCaixa, nomeOperador, VERSAO_SISTEMA,
                TaxaServicoCupom.de(comanda));
    }

    /**
     * Returns null when the product is not in the cache.
     */
    private static String codigoDoProduto(AppContext ctx, UUID produtoId) {
        Produto p = ctx.cacheProdutos.porId(produtoId);
        return p != null ? p.codigo : null;
    }
}
