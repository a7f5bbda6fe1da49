/*
 * Tests the sale screen of the PDV view model and supplies the helpers the after-sale tests
 * import: opening a shift and a PDV, setting the company, launching a command and awaiting the
 * total, opening a comanda, reading and clearing errors, and finding nodes and dialogs. The tests
 * cover reuse of comanda and table numbers, the miscellaneous sale and its limit, manager-password
 * removal and discount, barcode quantity and check-digit rules, paying off credit debt, switching
 * screens, and quick product registration. Each helper waits with `Fx.esperar` for the state it
 * depends on, so a test's steps never act on a half-finished server round trip.
 */
package com.soldetia.desktop.viewmodel;

import com.soldetia.desktop.AppContext;
import com.soldetia.desktop.Cadastros;
import com.soldetia.desktop.Fx;
import com.soldetia.desktop.Servidor;
import com.soldetia.desktop.model.CaixaInput;
import com.soldetia.desktop.model.Cliente;
import com.soldetia.desktop.model.Comanda;
import com.soldetia.desktop.model.ComandaRequests;
import com.soldetia.desktop.model.Empresa;
import com.soldetia.desktop.model.PerfilFiscal;
import com.soldetia.desktop.model.Produto;
import com.soldetia.desktop.service.ApiException;
import com.soldetia.desktop.service.ComandasService;
import com.soldetia.desktop.service.OpenFoodFactsCatalogoExternoProdutos;
import com.soldetia.desktop.view.CadastroRapidoProdutoDialog;
import com.soldetia.desktop.view.PagamentoView;
import com.soldetia.desktop.view.VendaView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PdvVendaTest {

    /** O operador com o turno aberto e o PDV sobre ele. */
    private static PdvViewModel pdvDoOperador(Servidor servidor) {
        // The admin logs in first so that `pdv` can create the register, and the operator then
        // opens the shift.
        return pdv(servidor, servidor.entrarComoAdmin(), true);
    }

    /** O PDV de quem abriu o turno (o gerente, ou um operador), com os dados da loja já lidos. */
    static PdvViewModel pdv(Servidor servidor, AppContext admin, boolean operador) {
        // A new register is created on every call, so each PDV gets its own.
        UUID caixaId = admin.caixas.criar(new CaixaInput(1, "Frente", "1")).join().id;
        AppContext ctx = operador ? servidor.entrarComoOperador() : admin;
        // The shift opens with an opening float of 0; the cash-balance checks count from zero.
        TurnoCaixaTest.abrir(ctx, caixaId, "0");
        PdvViewModel pdv = Fx.naFx(() -> new PdvViewModel(ctx));
        // The wait passes at once when the Servidor has no company, and otherwise waits until the
        // PDV has read it.
        Fx.esperar("os dados da loja", () -> servidor.erp.banco.empresa == null || pdv.empresaAtualProperty().get() != null);
        return pdv;
    }

    static Empresa empresa(Servidor servidor, String modoVenda) {
        Empresa empresa = new Empresa();
        empresa.modoVenda = modoVenda;
        synchronized (servidor.erp.banco) {
            // Replaces the whole company under the database monitor; callers then change fields on
            // the returned object, which is the one the Servidor holds.
            servidor.erp.banco.empresa = empresa;
        }
        return empresa;
    }

    static void comando(PdvViewModel pdv, String texto, String totalEsperado) {
        Fx.naFx(() -> pdv.executarComando(texto, null));
        // Waits for the total text to match, so a call both runs the command and proves the new
        // total.
        Fx.esperar(texto + " → " + totalEsperado, () -> totalEsperado.equals(texto(pdv.totalTextoProperty().get())));
    }

    /** O que o gerente liga na tela Empresa. */
    private static void habilitarDiversa(Servidor servidor, String limite) {
        Empresa empresa = empresa(servidor, "BALCAO_E_COMANDA");
        empresa.vendaDiversaHabilitada = true;
        // A null limit leaves the miscellaneous sale with no per-sale cap.
        empresa.vendaDiversaLimite = limite == null ? null : new BigDecimal(limite);
    }

    static PdvViewModel comComanda(PdvViewModel pdv, int numero) {
        AtomicInteger aberta = new AtomicInteger();
        // The callback counts opens; waiting for exactly 1 means the comanda arrived once.
        Fx.naFx(() -> pdv.abrirComanda(numero, aberta::incrementAndGet));
        Fx.esperar("a comanda " + numero, () -> aberta.get() == 1);
        return pdv;
    }

    /**
     * Waits for an error, then clears it, so the next call waits for a new message rather than
     * returning this one again.
     */
    static String erro(PdvViewModel pdv) {
        Fx.esperar("a recusa", () -> pdv.erroProperty().get() != null);
        return Fx.naFx(() -> {
            String erro = pdv.erroProperty().get();
            pdv.erroProperty().set(null);
            return erro;
        });
    }

    private static Comanda noServidor(Servidor servidor, PdvViewModel pdv) {
        UUID id = Fx.naFx(() -> pdv.comandaAtualProperty().get().id);
        synchronized (servidor.erp.banco) {
            // Finds the PDV's current comanda in the Servidor by id; it fails if the Servidor does
            // not have it.
            return servidor.erp.banco.comandas.stream().filter(c -> c.id.equals(id)).findFirst().orElseThrow();
        }
    }

    @Test
    void comandaPeloNumeroEMesaReaproveitamAAbertaEAComandaVaziaSoFechaComSenha() {
        try (Servidor servidor = new Servidor()) {
            PdvViewModel pdv = pdvDoOperador(servidor);
            AtomicInteger abertas = new AtomicInteger();
            // Opening number 12 again after leaving it returns the same comanda id.
            Fx.naFx(() -> pdv.abrirComanda(12, abertas::incrementAndGet));
            Fx.esperar("a comanda 12", () -> abertas.get() == 1);
            UUID comanda12 = Fx.naFx(() -> pdv.comandaAtualProperty().get().id);
            Fx.naFx(pdv::sairDaVendaAtual);
            Fx.naFx(() -> pdv.abrirComanda(12, abertas::incrementAndGet));
            Fx.esperar("a comanda 12 de novo", () -> abertas.get() == 2);
            assertEquals(comanda12, Fx.naFx(() -> pdv.comandaAtualProperty().get().id));
            Fx.naFx(pdv::sairDaVendaAtual);

            // Only a table in the registry opens.
            Fx.naFx(() -> pdv.abrirMesa(12, abertas::incrementAndGet));
            assertEquals("A mesa 12 não está cadastrada. O gerente cria as mesas na tela Mesas.", erro(pdv));
            // Creates table 12 only (a range from 12 to 12); a table 12 is a separate comanda from
            // comanda 12.
            servidor.entrarComoAdmin().mesas.criarLote(12, 12, null).join();
            Fx.naFx(() -> pdv.abrirMesa(12, abertas::incrementAndGet));
            Fx.esperar("a mesa 12", () -> abertas.get() == 3);
            Comanda mesa = Fx.naFx(() -> pdv.comandaAtualProperty().get());
            assertEquals("Mesa 12", mesa.identificador());
            assertNotEquals(comanda12, mesa.id);
            Fx.naFx(pdv::sairDaVendaAtual);
            Fx.naFx(() -> pdv.abrirMesa(12, abertas::incrementAndGet));
            Fx.esperar("a mesa 12 de novo", () -> abertas.get() == 4);
            assertEquals(mesa.id, Fx.naFx(() -> pdv.comandaAtualProperty().get().id));

            // Esc on the empty comanda: an operator's wrong password is refused by the server.
            Fx.naFx(() -> pdv.cancelarComandaAtual("errada", "Comanda vazia fechada no PDV", abertas::incrementAndGet));
            assertEquals("Senha de gerente ou admin incorreta.", erro(pdv));
            Fx.naFx(() -> pdv.cancelarComandaAtual(Servidor.SENHA, "Comanda vazia fechada no PDV", abertas::incrementAndGet));
            Fx.esperar("a mesa cancelada", () -> abertas.get() == 5);
            assertNull(Fx.naFx(() -> pdv.comandaAtualProperty().get()));
            synchronized (servidor.erp.banco) {
                assertEquals("CANCELADA", servidor.erp.banco.comandas.stream().filter(c -> c.id.equals(mesa.id)).findFirst().orElseThrow().status);
            }
            // The offline queue sends the id the PDV gave; a replay of its key gets the same comanda.
            ComandaRequests.AbrirComandaInput offline = new ComandaRequests.AbrirComandaInput(30);
            offline.comandaId = UUID.randomUUID();
            ComandasService comandas = servidor.entrarComoAdmin().comandas;
            // A replay with the same idempotency key returns the same id the client chose, so a
            // queued open that is sent twice makes one comanda.
            assertEquals(offline.comandaId, comandas.abrir(offline, "chave-30").join().id);
            assertEquals(offline.comandaId, comandas.abrir(offline, "chave-30").join().id);
            // Only 12 and 30 are open: the table was cancelled.
            assertEquals(List.of(12, 30), comandas.listarAbertas().join().stream().map(c -> c.numero).toList());
        }
    }

    @Test
    void vendaDiversaSoComOGerenteHabilitandoEDentroDoLimiteDaVenda() {
        try (Servidor servidor = new Servidor()) {
            PdvViewModel pdv = comComanda(pdvDoOperador(servidor), 3);
            Fx.naFx(() -> pdv.executarComando("2*0,25", null));
            assertEquals("Venda diversa não está habilitada. O gerente habilita na tela Empresa.", erro(pdv));

            habilitarDiversa(servidor, "10.00");
            // "2*0,25" is 0,50, and "+" adds one more unit of the last line: 0,75.
            comando(pdv, "2*0,25", "R$ 0,50");
            comando(pdv, "+", "R$ 0,75");
            // 4×2,50 would bring 0,75 to 10,75, over the R$ 10,00 limit; 37×0,25 = 9,25 reaches
            // exactly 10,00 and is allowed.
            Fx.naFx(() -> pdv.executarComando("4*2,50", null));
            assertEquals("Venda diversa passa do limite de R$ 10,00 por venda.", erro(pdv));
            comando(pdv, "37*0,25", "R$ 10,00");
            assertEquals("Venda diversa", noServidor(servidor, pdv).itens.get(0).descricaoProduto);
        }
    }

    @Test
    void oOperadorRemoveEDaDescontoSoComSenhaDeGerenteEODescontoNaoPassaDoSubtotal() {
        try (Servidor servidor = new Servidor()) {
            habilitarDiversa(servidor, null);
            PdvViewModel pdv = comComanda(pdvDoOperador(servidor), 7);
            comando(pdv, "2*5,00", "R$ 10,00");
            comando(pdv, "1*2,50", "R$ 12,50");
            // Cancels the marked line, the last one launched (1×2,50), bringing 12,50 back to
            // 10,00.
            Fx.naFx(() -> pdv.confirmarCancelarMarcado("errada", "Desistiu"));
            assertEquals("Senha de gerente ou admin incorreta.", erro(pdv));
            Fx.naFx(() -> pdv.confirmarCancelarMarcado(Servidor.SENHA, "Desistiu"));
            Fx.esperar("o item removido", () -> pdv.getItensAtivos().size() == 1);
            assertEquals("R$ 10,00", texto(pdv.totalTextoProperty().get()));
            Comanda c = noServidor(servidor, pdv);
            assertEquals(2, c.itens.size(), "o item cancelado fica na comanda");
            assertNotNull(c.itens.get(1).canceladoEm);

            Fx.naFx(() -> pdv.aplicarDesconto(null, new BigDecimal("2.00"), "errada", "Cliente fiel", null));
            assertEquals("Senha de gerente ou admin incorreta.", erro(pdv));
            // 2,00 off a 10,00 subtotal is 8,00, shown as 20%.
            Fx.naFx(() -> pdv.aplicarDesconto(null, new BigDecimal("2.00"), Servidor.SENHA, "Cliente fiel", null));
            Fx.esperar("o desconto", () -> texto(pdv.totalTextoProperty().get()).equals("R$ 8,00"));
            assertEquals("Desconto (20%)", Fx.naFx(() -> pdv.descontoRotuloProperty().get()));
            // A 50,00 discount is capped at the 10,00 subtotal, so the total goes to zero.
            Fx.naFx(() -> pdv.aplicarDesconto(null, new BigDecimal("50.00"), Servidor.SENHA, null, null));
            Fx.esperar("o desconto limitado ao subtotal", () -> texto(pdv.totalTextoProperty().get()).equals("R$ 0,00"));
            assertEquals("-R$ 10,00", texto(Fx.naFx(() -> pdv.descontoValorTextoProperty().get())));
            Fx.naFx(() -> pdv.removerDesconto("Engano", null));
            Fx.esperar("o total de volta", () -> texto(pdv.totalTextoProperty().get()).equals("R$ 10,00"));
            assertEquals(false, Fx.naFx(() -> pdv.descontoVisivelProperty().get()));
        }
    }

    static String texto(String moeda) {
        // `\h` matches every horizontal whitespace, including the non-breaking space the currency
        // format may use, so expected strings can use plain spaces.
        return moeda.replaceAll("\\h", " ");
    }

    @Test
    void vendaDeBalcaoPorCodigoComQuantidadeRepeticaoCorrecaoDaLinhaEDigitoVerificador() throws Exception {
        try (Servidor servidor = new Servidor()) {
            AppContext admin = servidor.entrarComoAdmin();
            UUID perfil = Cadastros.perfil(admin, "Revenda").id;
            Cadastros.produto(admin, "7891000100103", perfil, null);
            Cadastros.produto(admin, "25", perfil, null);
            empresa(servidor, "BALCAO");
            PdvViewModel pdv = pdv(servidor, admin, false);
            comando(pdv, "7891000100103", "R$ 10,00");
            assertTrue(Fx.naFx(() -> pdv.comandaAtualProperty().get().balcao()));
            // Each product costs R$ 10,00: 0,5×25 adds 5,00, and 6 units of the barcode add 60,00,
            // reaching 75,00.
            comando(pdv, "0,5*25", "R$ 15,00");
            comando(pdv, "6*7891000100103", "R$ 75,00");
            Thread.sleep(650); // past the scanner's double-read window
            // "+" adds one unit of the last line, 10,00, for 85,00.
            comando(pdv, "+", "R$ 85,00");
            // The last digit is changed, so the barcode check digit no longer matches.
            Fx.naFx(() -> pdv.executarComando("7891000100104", null));
            assertTrue(erro(pdv).contains("dígito verificador não bate"));

            Fx.naFx(() -> pdv.indiceMarcadoProperty().set(1));
            comando(pdv, "*1,8", "R$ 98,00");
            assertEquals("1.8", Fx.naFx(() -> pdv.getItensAtivos().get(3).quantidade.toPlainString()));
            Comanda c = noServidor(servidor, pdv);
            assertEquals(5, c.itens.size());
            assertNotNull(c.itens.get(1).canceladoEm, "a linha de 0,5 fica cancelada");
            assertEquals(0, new BigDecimal("98.00").compareTo(c.totalAReceber));
        }
    }

    @Test
    void fiadoBaixaADividaSemPassarDelaNemDeZero() {
        try (Servidor servidor = new Servidor()) {
            PdvViewModel pdv = pdvDoOperador(servidor);
            Cliente cliente = new Cliente();
            cliente.id = UUID.randomUUID();
            cliente.codigo = 7;
            cliente.nome = "Dona Cida";
            cliente.saldoUtilizado = new BigDecimal("150.00");
            synchronized (servidor.erp.banco) {
                servidor.erp.banco.clientes.add(cliente);
            }
            AtomicReference<String> resposta = new AtomicReference<>();
            // The debt is 150,00, so 200,00 is refused and 50,00 leaves 100,00 owing.
            Fx.naFx(() -> pdv.receberFiado(7, new BigDecimal("200.00"), resposta::set, resposta::set));
            Fx.esperar("a recusa", () -> resposta.get() != null);
            assertEquals("Valor maior que a dívida do cliente (R$ 150,00).", texto(resposta.getAndSet(null)));
            Fx.naFx(() -> pdv.receberFiado(7, new BigDecimal("50.00"), resposta::set, resposta::set));
            Fx.esperar("o recebimento", () -> resposta.get() != null);
            assertTrue(texto(resposta.get()).endsWith("Dívida restante: R$ 100,00."), resposta.get());
            // The server holds the same rule for a caller that skips the client's check.
            AppContext ctx = servidor.entrarComoAdmin();
            // 100,01 is one cent over the remaining debt; 100,00 brings the used balance to
            // exactly zero.
            CompletionException acima = assertThrows(CompletionException.class,
                    () -> ctx.clientes.pagarDivida(cliente.id, new BigDecimal("100.01")).join());
            assertEquals("Valor maior que a dívida do cliente (R$ 100,00).", ApiException.causaReal(acima).getMessage());
            assertEquals(0, ctx.clientes.pagarDivida(cliente.id, new BigDecimal("100.00")).join().saldoUtilizado.signum());
        }
    }

    static KeyEvent tecla(KeyCode codigo) {
        // A bare key press with no character and no modifiers, enough for the screens' key
        // handlers.
        return new KeyEvent(KeyEvent.KEY_PRESSED, "", "", codigo, false, false, false, false);
    }

    /** Os nós com essa classe, também dentro de ScrollPanes ainda sem skin (a cena não está numa janela). */
    static List<Node> nos(Node no, String classe) {
        List<Node> achados = new ArrayList<>();
        if (no.getStyleClass().contains(classe)) achados.add(no);
        // Goes into a ScrollPane's content directly, because without a skin its children list does
        // not hold the content yet.
        List<Node> filhos = no instanceof ScrollPane rolagem ? List.of(rolagem.getContent())
                : no instanceof Parent pai ? pai.getChildrenUnmodifiable() : List.of();
        for (Node filho : filhos) achados.addAll(nos(filho, classe));
        return achados;
    }

    /** O diálogo aberto com esse título, ou null. */
    static DialogPane janela(String titulo) {
        // Looks through all open windows for a Stage with that title and takes its scene root as a
        // DialogPane; it returns null when none is open.
        return Window.getWindows().stream().filter(j -> j instanceof Stage s && titulo.equals(s.getTitle()))
                .map(j -> (DialogPane) j.getScene().getRoot()).findFirst().orElse(null);
    }

    @Test
    void idaEVoltaDoPagamentoDeixaSoATelaAtualOuvindoOPdvEABuscaPoeOCodigoNoCampo() {
        try (Servidor servidor = new Servidor()) {
            AppContext admin = servidor.entrarComoAdmin();
            UUID perfil = Cadastros.perfil(admin, "Revenda").id;
            Cadastros.produto(admin, "101", perfil, null);
            Cadastros.produto(admin, "102", perfil, null);
            PdvViewModel pdv = comComanda(pdv(servidor, admin, false), 1);
            // The first VendaView is replaced by a PagamentoView and then by a second VendaView;
            // only the one in the scene should react to the PDV.
            VendaView primeira = Fx.naFx(() -> new VendaView(pdv, null, null));
            Scene cena = Fx.naFx(() -> new Scene(primeira));
            Fx.naFx(() -> cena.setRoot(new PagamentoView(pdv, null, null)));
            VendaView segunda = Fx.naFx(() -> new VendaView(pdv, null, null));
            Fx.naFx(() -> cena.setRoot(segunda));

            // F2 and a name: only the screen in the window lists the products (and asks their stock).
            Fx.naFx(() -> segunda.fireEvent(tecla(KeyCode.F2)));
            TextField busca = (TextField) segunda.lookup(".bp-modal-busca-campo-input");
            Fx.naFx(() -> busca.setText("item"));
            Fx.esperar("a lista", () -> nos(segunda, "bp-modal-busca-linha").size() == 2);
            assertEquals(0, Fx.naFx(() -> nos(primeira, "bp-modal-busca-linha").size()));
            // DOWN moves to the second of the two results, and ENTER puts its code, "102", in the
            // product field without launching it.
            Fx.naFx(() -> {
                busca.fireEvent(tecla(KeyCode.DOWN));
                busca.fireEvent(tecla(KeyCode.ENTER));
            });
            TextField campo = (TextField) segunda.lookup(".bp-campo-produto-input");
            assertEquals("102", Fx.naFx(() -> campo.getText()));
            Fx.naFx(() -> campo.fireEvent(new ActionEvent()));
            Fx.esperar("o item escolhido", () -> texto(pdv.totalTextoProperty().get()).equals("R$ 10,00"));
            comando(pdv, "101", "R$ 20,00");
            assertEquals(2, Fx.naFx(() -> nos(segunda, "bp-tabela-linha").size()));
            assertEquals(0, Fx.naFx(() -> nos(primeira, "bp-tabela-linha").size()));
            // The item just launched is the marked row on screen too.
            assertEquals("101", Fx.naFx(() -> ((Label) ((HBox) nos(segunda, "marcada").get(0)).getChildren().get(1)).getText()));

            // Esc with two items opens the picker; Esc there closes it and nothing is removed.
            Platform.runLater(() -> segunda.fireEvent(tecla(KeyCode.ESCAPE)));
            Fx.esperar("o seletor de item", () -> janela("Remover item") != null);
            Fx.naFx(() -> janela("Remover item").getContent().fireEvent(tecla(KeyCode.ESCAPE)));
            Fx.esperar("o seletor fechado", () -> janela("Remover item") == null);
            assertEquals(2, Fx.naFx(() -> pdv.getItensAtivos().size()));
        }
    }

    @Test
    void codigoDesconhecidoViraCadastroRapidoComONomeDoOpenFoodFactsECancelarNaoCadastraNada() {
        try (Servidor servidor = new Servidor()) {
            AppContext admin = servidor.entrarComoAdmin();
            Cadastros.perfil(admin, "Revenda");
            PdvViewModel pdv = comComanda(pdv(servidor, admin, false), 2);
            String codigo = "7894900011517";
            Fx.naFx(() -> pdv.executarComando(codigo, null));
            Fx.esperar("o código desconhecido", () -> codigo.equals(pdv.codigoNaoEncontradoProperty().get()));
            // Asks the external catalogue at the Servidor's "/off" path for the barcode and uses
            // its suggested name to prefill the dialog.
            String nome = new OpenFoodFactsCatalogoExternoProdutos(servidor.erp.url() + "/off")
                    .buscarPorCodigoBarras(codigo).join().orElseThrow().descricaoSugerida();
            CadastroRapidoProdutoDialog.Prefill prefill =
                    CadastroRapidoProdutoDialog.Prefill.comSugestaoExterna(codigo, nome, "Open Food Facts");
            List<PerfilFiscal> perfis = pdv.listarPerfisFiscaisAtivos().join();

            // The first pass cancels and must return empty; the second registers at 4,50 and
            // launches the product, so the Servidor ends with exactly one product.
            for (boolean cadastrar : List.of(false, true)) {
                CompletableFuture<Optional<Produto>> resultado = new CompletableFuture<>();
                Platform.runLater(() -> resultado.complete(
                        CadastroRapidoProdutoDialog.mostrar(perfis, List.of(), prefill, pdv::cadastrarProdutoRapido)));
                Fx.esperar("o cadastro rápido", () -> janela("Cadastrar produto") != null);
                Fx.naFx(() -> {
                    DialogPane painel = janela("Cadastrar produto");
                    ((TextField) painel.lookup(".campo-dinheiro")).setText("4,50");
                    ((Button) painel.lookupButton(cadastrar ? painel.getButtonTypes().get(0) : ButtonType.CANCEL)).fire();
                });
                if (!cadastrar) {
                    assertTrue(resultado.join().isEmpty());
                    continue;
                }
                Produto produto = resultado.join().orElseThrow();
                assertEquals("Coca-Cola Original lata 350 ml", produto.descricao);
                Fx.naFx(() -> pdv.lancarProdutoEscolhido(produto));
                Fx.esperar("o item cadastrado", () -> texto(pdv.totalTextoProperty().get()).equals("R$ 4,50"));
            }
            synchronized (servidor.erp.banco) {
                assertEquals(1, servidor.erp.banco.produtos.size());
            }
        }
    }
}
