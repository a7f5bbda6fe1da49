/*
 * Tests what happens in the PDV once items are rung up: payment limits and change, the integrated
 * card machine flow, CPF entry, NFC-e rejection and reprocessing, receipts on network and file
 * printers, the offline queue and its drain, the sale header's warnings, and kitchen production
 * slips. Static helpers build the company, a sale of R$ 10,00 items, payments and printers, and
 * close the sale while keeping its comanda id. The tests then poll the shared Banco under its lock
 * with Fx.esperar, because closing, syncing and printing finish on other threads.
 */
package com.soldetia.desktop.viewmodel;

import com.soldetia.desktop.AppContext;
import com.soldetia.desktop.Cadastros;
import com.soldetia.desktop.Fx;
import com.soldetia.desktop.Servidor;
import com.soldetia.desktop.model.Comanda;
import com.soldetia.desktop.model.ComandaRequests;
import com.soldetia.desktop.model.Empresa;
import com.soldetia.desktop.model.EnderecoFiscal;
import com.soldetia.desktop.model.ImpressoraInput;
import com.soldetia.desktop.model.NotaFiscal;
import com.soldetia.desktop.model.SecaoInput;
import com.soldetia.desktop.printing.ComandosEscPos;
import com.soldetia.desktop.service.ApiException;
import com.soldetia.desktop.service.EstacaoProducaoService;
import com.soldetia.desktop.service.TefService;
import com.soldetia.desktop.view.CpfNotaDialog;
import com.soldetia.desktop.view.PagamentoView;
import com.soldetia.desktop.view.VendaView;
import com.soldetia.stubs.Banco;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import org.junit.jupiter.api.Test;

import static com.soldetia.desktop.viewmodel.PdvVendaTest.comando;
import static com.soldetia.desktop.viewmodel.PdvVendaTest.erro;
import static com.soldetia.desktop.viewmodel.PdvVendaTest.janela;
import static com.soldetia.desktop.viewmodel.PdvVendaTest.nos;
import static com.soldetia.desktop.viewmodel.PdvVendaTest.texto;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Pagamento, maquininha, nota, cupom, fila offline e vias de produção contra o substituto. */
class PdvPosVendaTest {

    /** A loja (balcão) com cadastro fiscal completo, que a SEFAZ do substituto autoriza. */
    private static Empresa loja(Servidor servidor) {
        // Fills the CNPJ, legal name and an address in UF SP. Tests call this after a rejection so
        // that reprocessing can authorize the note.
        Empresa empresa = PdvVendaTest.empresa(servidor, "BALCAO");
        empresa.cnpj = "11222333000181";
        empresa.razaoSocial = "Lanchonete Modelo Ltda";
        empresa.endereco = new EnderecoFiscal();
        empresa.endereco.uf = "SP";
        empresa.endereco.codigoIbgeMunicipio = "3550308";
        return empresa;
    }

    /** O PDV do admin com o turno aberto e uma venda de balcão com um item de R$ 10,00 por código. */
    private static PdvViewModel venda(Servidor servidor, AppContext admin, String... codigos) {
        // Keeps any company already set, for example by loja, and creates a BALCAO one only when
        // none exists. Each code becomes a Revenda product, and comando checks the running total
        // after each scan: codes 101, 102 and 103 expect R$ 10,00, R$ 20,00 and R$ 30,00.
        if (servidor.erp.banco.empresa == null) PdvVendaTest.empresa(servidor, "BALCAO");
        UUID perfil = Cadastros.perfil(admin, "Revenda").id;
        for (String codigo : codigos) Cadastros.produto(admin, codigo, perfil, null);
        PdvViewModel pdv = PdvVendaTest.pdv(servidor, admin, false);
        for (int i = 0; i < codigos.length; i++) comando(pdv, codigos[i], "R$ " + (i + 1) + "0,00");
        return pdv;
    }

    /**
     * An empty value pays whatever is still missing, as the PIX step of the first test shows.
     */
    private static void pagar(PdvViewModel pdv, String forma, String valor) {
        Fx.naFx(() -> {
            pdv.selecionarForma(forma);
            pdv.adicionarPagamentoManual(valor);
        });
    }

    /**
     * Reads under the banco lock because server threads update comandas concurrently.
     */
    private static Comanda comanda(Servidor servidor, UUID id) {
        synchronized (servidor.erp.banco) {
            return servidor.erp.banco.comanda(id);
        }
    }

    /**
     * The comanda id is read before fecharVenda, because closing clears the current comanda for
     * the next sale (checked at the end of the first test).
     */
    private static UUID fechar(PdvViewModel pdv, boolean nota, boolean cupom) {
        return Fx.naFx(() -> {
            UUID id = pdv.comandaAtualProperty().get().id;
            pdv.emitirNotaFiscalProperty().set(nota);
            pdv.imprimirCupomProperty().set(cupom);
            pdv.fecharVenda(null);
            return id;
        });
    }

    @Test
    void dinheiroDaTrocoSoEleAlemDoTotalEnterVazioPagaOQueFaltaEAVendaFechaNoTurno() {
        try (Servidor servidor = new Servidor()) {
            AppContext admin = servidor.entrarComoAdmin();
            PdvViewModel pdv = venda(servidor, admin, "101", "102", "103");
            // The total is 30,00, so a 40,00 debit goes past what is missing, and only cash may
            // exceed it.
            pagar(pdv, "CARTAO_DEBITO", "40,00");
            assertTrue(texto(erro(pdv)).endsWith("não pode passar de R$ 30,00 (o que ainda falta) — só dinheiro pode dar troco."));
            pagar(pdv, "CARTAO_DEBITO", "10,00");
            // After 10,00 on debit, the empty PIX pays the remaining 20,00, leaving R$ 0,00.
            pagar(pdv, "PIX", "");
            assertEquals("R$ 0,00", texto(Fx.naFx(() -> pdv.faltaTextoProperty().get())));
            // With nothing left to pay, all 5 of cash becomes change.
            pagar(pdv, "DINHEIRO", "5");
            assertEquals(0, new BigDecimal("5").compareTo(Fx.naFx(pdv::getTrocoAtual)));

            // The server keeps the same rules for a caller that skips the screen's.
            UUID id = Fx.naFx(() -> pdv.comandaAtualProperty().get().id);
            UUID turno = Fx.naFx(() -> admin.turnoAtual.get().turnoId);
            // Direct server calls bypass the screen. PIX 40.00 on a 30.00 sale is refused, and
            // cash 29.99 leaves 0.01 unpaid, because the screen's pending payments are not on the
            // server yet.
            for (String[] linha : List.of(new String[] {"PIX", "40.00", "Só dinheiro pode passar"},
                    new String[] {"DINHEIRO", "29.99", "Ainda falta receber R$ 0,01."})) {
                var dados = new ComandaRequests.PagamentoInput(
                        List.of(new ComandaRequests.ItemPagamentoInput(linha[0], new BigDecimal(linha[1]))), turno);
                CompletionException recusa = assertThrows(CompletionException.class,
                        () -> admin.comandas.registrarPagamento(id, dados).join());
                assertTrue(ApiException.causaReal(recusa).getMessage().startsWith(linha[2]));
            }

            fechar(pdv, false, false);
            Fx.esperar("a venda fechada", () -> "FECHADA".equals(comanda(servidor, id).status));
            synchronized (servidor.erp.banco) {
                Banco b = servidor.erp.banco;
                // Debit and PIX store null change, while cash stores 5 with 5.00 change. The
                // drawer therefore nets to zero, and each product's stock falls to -1.
                assertEquals(List.of("CARTAO_DEBITO 10.00 null", "PIX 20.00 null", "DINHEIRO 5 5.00"),
                        b.pagamentos.stream().filter(p -> p.comandaId().equals(id) && p.turnoId().equals(turno))
                                .map(p -> p.forma() + " " + p.valor() + " " + p.troco()).toList());
                assertEquals(0, new BigDecimal("30.00").compareTo(b.vendas.get(0).total));
                assertEquals(0, BigDecimal.ZERO.compareTo(b.saldoDinheiro(b.turnos.get(0))), "fundo 0 + 5 − troco 5");
                assertTrue(b.produtos.stream().allMatch(x -> b.saldoEstoque(x.id).intValueExact() == -1), "a venda baixa o estoque");
            }
            Fx.esperar("a tela pronta para a próxima venda", () -> pdv.comandaAtualProperty().get() == null);
        }
    }

    /** Enter no campo da forma, como o operador faz; a maquininha responde sozinha. */
    private static void enter(Node campo, String valor) {
        // Posted without waiting, so the test thread is free to watch for the machine dialog the
        // action opens.
        Platform.runLater(() -> {
            ((TextField) campo).setText(valor);
            campo.fireEvent(new ActionEvent());
        });
    }

    /**
     * Waits for the dialog with that title, then fires the button at that position in its button
     * types.
     */
    private static void botao(String janela, int indice) {
        Fx.esperar(janela, () -> janela(janela) != null);
        Fx.naFx(() -> {
            DialogPane painel = janela(janela);
            ((Button) painel.lookupButton(painel.getButtonTypes().get(indice))).fire();
        });
    }

    @Test
    void maquininhaCobraComMinimoCancelaEnquantoEsperaEstornaAAprovadaEAUsadaEntraNoPagamento() throws Exception {
        try (Servidor servidor = new Servidor()) {
            AppContext admin = servidor.entrarComoAdmin();
            TefService.ConfiguracaoInput tef = new TefService.ConfiguracaoInput();
            tef.habilitado = true;
            tef.tokenLoja = "token-da-loja";
            admin.tef.salvarConfiguracao(tef).join();
            PdvViewModel pdv = venda(servidor, admin, "101", "102", "103");
            Fx.esperar("o TEF ligado", () -> pdv.tefHabilitadoProperty().get());
            // 0,50 is under the R$ 1,00 minimum, so no value goes to the machine and the error
            // explains why.
            assertNull(Fx.naFx(() -> pdv.valorParaMaquininha("PIX", "0,50")));
            assertTrue(texto(erro(pdv)).startsWith("A maquininha integrada só cobra a partir de R$ 1,00."));

            PagamentoView tela = Fx.naFx(() -> new PagamentoView(pdv, null, null));
            Fx.naFx(() -> new Scene(tela));
            // Payment inputs found by style class. Index 1 is debit and index 2 is credit, as the
            // dialog titles below show.
            List<Node> campos = Fx.naFx(() -> nos(tela, "bp-pag-forma-input"));
            enter(campos.get(1), "5,00");
            Fx.esperar("a cobrança no débito", () -> janela("Maquininha — Débito") != null
                    && nos(janela("Maquininha — Débito"), "label").stream().anyMatch(l -> "PENDENTE".equals(((Label) l).getText())));
            // A poll with no answer, then "Tentar de novo": the pending charge goes on, no second one starts.
            servidor.erp.parar();
            // With the server stopped the status poll fails, and the first button (retry) becomes
            // enabled. The server is back before it is pressed, and then the second button cancels
            // the pending debit.
            Fx.esperar("a consulta sem resposta", () -> !janela("Maquininha — Débito").lookupButton(
                    janela("Maquininha — Débito").getButtonTypes().get(0)).isDisabled());
            servidor.erp.religar();
            botao("Maquininha — Débito", 0);
            botao("Maquininha — Débito", 1);
            Fx.esperar("a espera fechada", () -> janela("Maquininha — Débito") == null);
            enter(campos.get(2), "10,00");
            Fx.esperar("o crédito aprovado", () -> pdv.linhaTefDaForma("CARTAO_CREDITO") != null);
            assertNull(Fx.naFx(() -> pdv.linhaTefDaForma("CARTAO_DEBITO")));
            // A second enter on credit, while an approved charge exists, opens a reversal dialog.
            // Its first button reverses the charge and clears the pending payments.
            enter(campos.get(2), "10,00");
            botao("Estornar Crédito", 0);
            Fx.esperar("o estorno", () -> pdv.getPagamentosPendentes().isEmpty());
            enter(campos.get(2), "10,00");
            Fx.esperar("o crédito aprovado de novo", () -> pdv.linhaTefDaForma("CARTAO_CREDITO") != null);
            // Empty cash pays the rest of the 30,00 after the approved credit.
            pagar(pdv, "DINHEIRO", "");
            UUID id = fechar(pdv, false, false);
            Fx.esperar("a venda fechada", () -> "FECHADA".equals(comanda(servidor, id).status));
            synchronized (servidor.erp.banco) {
                // Three charges in order: the debit cancelled, the first credit reversed, and the
                // second credit approved and used in the payment.
                assertEquals(List.of("CARTAO_DEBITO CANCELADA false", "CARTAO_CREDITO ESTORNADA false", "CARTAO_CREDITO APROVADA true"),
                        servidor.erp.banco.cobrancasTef.stream()
                                .map(t -> t.formaPagamento + " " + t.status + " " + t.usadaEmPagamento).toList());
            }
            assertTrue(admin.tef.listarDaComanda(id).join().isEmpty(), "a cobrança usada não volta para a venda");
        }
    }

    @Test
    void cpfInvalidoFicaNoDialogoENotaRecusadaSaiAutorizadaAoReprocessar() {
        try (Servidor servidor = new Servidor()) {
            CompletableFuture<Optional<String>> cpf = new CompletableFuture<>();
            // mostrar runs on the FX thread, and its result completes the future once the dialog
            // closes, so the test can type and press buttons meanwhile.
            Platform.runLater(() -> cpf.complete(CpfNotaDialog.mostrar()));
            Fx.esperar("o diálogo do CPF", () -> janela("CPF na nota") != null);
            // A CPF whose check digits fail keeps the dialog open with a hint. The valid one comes
            // back as digits only.
            Fx.naFx(() -> ((TextField) janela("CPF na nota").lookup(".text-field")).setText("123.456.789-00"));
            botao("CPF na nota", 0);
            assertEquals("CPF/CNPJ inválido — confira os dígitos ou deixe em branco.",
                    Fx.naFx(() -> ((Label) janela("CPF na nota").lookup(".hint-danger")).getText()));
            Fx.naFx(() -> ((TextField) janela("CPF na nota").lookup(".text-field")).setText("529.982.247-25"));
            botao("CPF na nota", 0);
            assertEquals(Optional.of("52998224725"), cpf.join());

            AppContext admin = servidor.entrarComoAdmin();
            PdvViewModel pdv = venda(servidor, admin, "101");
            // The company made by venda lacks fiscal data, so the note is rejected and kept with
            // status ERRO.
            pagar(pdv, "DINHEIRO", "");
            Fx.naFx(() -> pdv.cpfCnpjDestinatarioProperty().set("52998224725"));
            fechar(pdv, true, false);
            Fx.esperar("o aviso da nota", () -> pdv.avisoNotaFiscalProperty().get() != null);
            assertTrue(Fx.naFx(() -> pdv.avisoNotaFiscalProperty().get()).startsWith("Nota fiscal ficou ERRO — Rejeição: emitente sem cadastro"));

            // After loja sets the fiscal data, reprocessing the single listed note authorizes it,
            // and its access key must contain the CNPJ set there.
            loja(servidor);
            FiscalViewModel fiscal = Fx.naFx(() -> new FiscalViewModel(admin));
            Fx.esperar("a nota na lista", () -> fiscal.getNotas().size() == 1);
            Fx.naFx(() -> fiscal.reprocessarPorId(fiscal.getNotas().get(0).notaFiscalId, null));
            Fx.esperar("a nota autorizada", () -> "AUTORIZADA".equals(fiscal.statusSelecionadoProperty().get()));
            NotaFiscal nota = admin.fiscal.consultar(fiscal.getNotas().get(0).notaFiscalId).join();
            assertTrue(nota.chaveAcesso.matches("35\\d{4}11222333000181650010000000011\\d{9}"), nota.chaveAcesso);
            assertEquals(nota.chaveAcesso, Fx.naFx(() -> fiscal.chaveSelecionadaProperty().get()));
        }
    }

    /** O texto do cupom com os espaços de alinhamento reduzidos a um. */
    private static String cupom(byte[] bytes) {
        // Collapses runs of spaces, so expected lines need not match column padding.
        return new String(bytes, ComandosEscPos.PAGINA_CODIGO).replaceAll(" +", " ");
    }

    /**
     * Section printers get no caixa; receipt printers take the caixa of the admin's open shift.
     */
    private static void impressora(AppContext admin, String papel, String adapter, String endereco, UUID secao) {
        ImpressoraInput dados = new ImpressoraInput();
        dados.papel = papel;
        dados.adapter = adapter;
        dados.endereco = endereco;
        dados.secaoId = secao;
        dados.caixaId = secao == null ? Fx.naFx(() -> admin.turnoAtual.get().caixaId) : null;
        admin.impressoras.cadastrar(dados).join();
    }

    @Test
    void cupomSaiNaImpressoraDeRedeDoCaixaComItensTotaisPagamentoTrocoENotaComQrCode() throws Exception {
        try (Servidor servidor = new Servidor();
             ServerSocket rede = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            CompletableFuture<byte[]> recebido = CompletableFuture.supplyAsync(() -> {
                try (Socket conexao = rede.accept()) {
                    return conexao.getInputStream().readAllBytes();
                } catch (IOException e) {
                    throw new CompletionException(e);
                }
            });
            loja(servidor);
            AppContext admin = servidor.entrarComoAdmin();
            // Two items of 10,00 each, so the receipt total is 20,00.
            PdvViewModel pdv = venda(servidor, admin, "7891000100103", "102");
            synchronized (servidor.erp.banco) {
                // Only the first product gets an NCM with 31.45 %, so the tax line is 10,00 ×
                // 31.45 % = 3.145, printed as R$ 3,15.
                servidor.erp.banco.produtos.get(0).ncm = "22021000";
                servidor.erp.banco.ibptAliquotas.put("22021000", new BigDecimal("31.45"));
            }
            impressora(admin, "CUPOM", "NETWORK", "127.0.0.1:" + rede.getLocalPort(), null);
            // 50,00 in cash on 20,00 gives 30,00 change.
            pagar(pdv, "DINHEIRO", "50,00");
            fechar(pdv, true, true);
            // Waits at most 15 seconds for the whole receipt to arrive.
            String texto = cupom(recebido.get(15, TimeUnit.SECONDS));
            // The GS ( k sequence is the QR code command that ComandosEscPos.qrcode emits.
            for (String linha : List.of("7891000100103 Item 7891000100103\n1un x 10,00 = 10,00", "102 Item 102",
                    "TOTAL R$ 20,00", "Valor aprox. dos tributos R$ 3,15", "DINHEIRO 50,00\nTroco R$ 30,00",
                    "NFC-e no 1 Serie 1", "\u001d(k", "1P0https://nfce.sefaz-sp.invalid/consulta?p=35")) {
                assertTrue(texto.contains(linha), linha + " em:\n" + texto);
            }
        }
    }

    @Test
    void semServidorAVendaSegueDoCacheEAFilaSobeEmOrdemUmaVezComNotaECupom() throws Exception {
        try (Servidor servidor = new Servidor()) {
            loja(servidor);
            AppContext admin = servidor.entrarComoAdmin();
            PdvViewModel pdv = venda(servidor, admin, "101", "102");
            Path arquivo = Files.createTempFile("cupom", ".bin");
            impressora(admin, "CUPOM", "NULL", arquivo.toString(), null);
            servidor.erp.parar();
            // Scanning 101 again runs from cache while the server is down; the 30,00 total
            // confirms it, and the view model reports offline.
            comando(pdv, "101", "R$ 30,00");
            assertTrue(Fx.naFx(() -> pdv.offlineProperty().get()));
            pagar(pdv, "DINHEIRO", "50,00");
            UUID id = fechar(pdv, true, true);
            // The test expects two queued operations at this point, the item and the payment.
            assertEquals(2, admin.outbox.tamanho(), "o item e o pagamento na fila");

            servidor.erp.religar();
            // Two drains asked for in the same FX turn: the second finds the first running.
            Fx.naFx(() -> { admin.sincronizadorPdv.drenar(); admin.sincronizadorPdv.drenar(); });
            // The connectivity check follows the drain requests; the queue must then empty and the
            // receipt appear.
            admin.api.verificarConectividade();
            Fx.esperar("a fila vazia", () -> admin.outbox.tamanho() == 0);
            Fx.esperar("o cupom", () -> arquivo.toFile().length() > 0);
            // 50,00 on 30,00 gives the 20,00 change printed after the sync.
            assertTrue(cupom(Files.readAllBytes(arquivo)).contains("Troco R$ 20,00"));
            synchronized (servidor.erp.banco) {
                Banco b = servidor.erp.banco;
                // Exactly one comanda, with the offline id, three items, one payment and one
                // authorized note show that the queue went up once and in order.
                assertEquals(List.of(id), b.comandas.stream().map(c -> c.id).toList());
                assertEquals(List.of("FECHADA 3"), b.comandas.stream().map(c -> c.status + " " + c.itens.size()).toList());
                assertEquals(List.of("DINHEIRO 50.00 20.00"), b.pagamentos.stream().map(p -> p.forma() + " " + p.valor() + " " + p.troco()).toList());
                assertEquals(List.of(id + " AUTORIZADA"), b.notasFiscais.stream().map(n -> n.comandaId + " " + n.status).toList());
            }
            // No after-sale warning remains, so the note was not requested a second time.
            assertNull(Fx.naFx(() -> admin.sincronizadorPdv.avisoPosVendaProperty().get()), "a nota não é pedida de novo");
        }
    }

    /** Os textos que o cabeçalho da tela de venda mostra (lidos na thread FX). */
    private static String cabecalho(Node no) {
        // Concatenates the text of each visible label with a trailing "|", skipping invisible
        // subtrees entirely.
        if (!no.isVisible()) return "";
        if (no instanceof Label rotulo) return rotulo.getText() + "|";
        return no instanceof Parent pai
                ? pai.getChildrenUnmodifiable().stream().map(PdvPosVendaTest::cabecalho).collect(Collectors.joining()) : "";
    }

    @Test
    void cabecalhoDaVendaNomeiaAComandaAvisaDoCupomNaoImpressoEDaFilaOfflineAteSincronizar() throws Exception {
        try (Servidor servidor = new Servidor()) {
            PdvVendaTest.empresa(servidor, "BALCAO_E_COMANDA");
            AppContext admin = servidor.entrarComoAdmin();
            UUID perfil = Cadastros.perfil(admin, "Revenda").id;
            Cadastros.produto(admin, "101", perfil, null);
            Cadastros.produto(admin, "102", perfil, null);
            PdvViewModel pdv = PdvVendaTest.comComanda(PdvVendaTest.pdv(servidor, admin, false), 7);
            Node header = Fx.naFx(() -> nos(new VendaView(pdv, null, null), "bp-header").get(0));
            assertTrue(Fx.naFx(() -> cabecalho(header)).contains("Comanda 7|"));
            int semImpressora;
            // Binds a free port and closes it at once, so nothing listens there and printing to it
            // fails.
            try (ServerSocket porta = new ServerSocket(0)) {
                semImpressora = porta.getLocalPort();
            }
            impressora(admin, "CUPOM", "NETWORK", "127.0.0.1:" + semImpressora, null);
            comando(pdv, "101", "R$ 10,00");
            comando(pdv, "102", "R$ 20,00");
            pagar(pdv, "DINHEIRO", "20,00");
            fechar(pdv, false, true);
            Fx.esperar("o aviso do cupom", () -> cabecalho(header).contains("Cupom não impresso: Impressora de rede"));

            servidor.erp.parar();
            // With the server stopped, switching to comanda 8 and adding an item leave operations
            // waiting in the queue.
            PdvVendaTest.comComanda(pdv, 8);
            comando(pdv, "101", "R$ 10,00");
            Fx.esperar("o modo offline e a fila", () -> cabecalho(header).contains("Comanda 8|")
                    && cabecalho(header).contains("|Offline|2 operações aguardando envio|"));
            // Closing the next sale takes the last sale's receipt warning away.
            pagar(pdv, "DINHEIRO", "10,00");
            fechar(pdv, false, true);
            Fx.esperar("a venda na fila", () -> cabecalho(header).contains("|3 operações aguardando envio|")
                    && !cabecalho(header).contains("Cupom não impresso"));
            servidor.erp.religar();
            admin.api.verificarConectividade();
            // The synced sale's receipt fails at the same dead printer, and the header says so.
            Fx.esperar("a fila enviada e o aviso do cupom sincronizado", () -> !cabecalho(header).contains("Offline")
                    && !cabecalho(header).contains("aguardando") && cabecalho(header).contains("Cupom não impresso"));
        }
    }

    @Test
    void viaDaCozinhaSaiUmaVezNaEstacaoComOResultadoEAQueFalhouVoltaParaAFila() throws Exception {
        try (Servidor servidor = new Servidor()) {
            // AO_LANCAR prints the production slip when the item is added, not when the sale
            // closes.
            loja(servidor).momentoViaProducao = "AO_LANCAR";
            AppContext admin = servidor.entrarComoAdmin();
            UUID cozinha = admin.secoes.criar(new SecaoInput("COZINHA", "Cozinha", false)).join().id;
            Cadastros.produto(admin, "201", Cadastros.perfil(admin, "Cozinha").id, cozinha);
            PdvViewModel pdv = venda(servidor, admin, "101");
            // A folder where the printer's file goes: the first print fails.
            Path via = Files.createDirectories(Files.createTempDirectory("producao").resolve("via.bin"));
            impressora(admin, "COMANDA", "NULL", via.toString(), cozinha);
            try {
                // The station runs only while enabled; the finally turns it off even when a wait
                // fails.
                admin.estacaoProducao.setHabilitada(true);
                comando(pdv, "201", "R$ 20,00");
                Fx.esperar("a via que falhou", () -> estadoDaVia(servidor).startsWith("FALHOU"));
                Files.delete(via);
                Fx.esperar("a via impressa", () -> estadoDaVia(servidor).startsWith("IMPRESSA"));
            } finally {
                admin.estacaoProducao.setHabilitada(false);
            }
            String texto = cupom(Files.readAllBytes(via));
            // The slip names the section and the balcão sale, and lists the item as 1x.
            assertTrue(texto.contains("COZINHA\nBalcão") && texto.contains("1x Item 201"), texto);
            synchronized (servidor.erp.banco) {
                // Product 101 has no section, so only the kitchen item produces a slip, printed by
                // this terminal on the one printer now in history.
                assertEquals(1, servidor.erp.banco.viasProducao.size(), "só o item da cozinha tem via");
                assertEquals(EstacaoProducaoService.terminal(), servidor.erp.banco.viasProducao.get(0).terminal);
                assertEquals(1, servidor.erp.banco.impressorasComHistorico.size());
            }
        }
    }

    /**
     * Returns an empty string until a slip exists, so the startsWith checks keep polling.
     */
    private static String estadoDaVia(Servidor servidor) {
        synchronized (servidor.erp.banco) {
            return servidor.erp.banco.viasProducao.isEmpty() ? "" : servidor.erp.banco.viasProducao.get(0).status;
        }
    }
}
