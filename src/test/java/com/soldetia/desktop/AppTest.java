/*
 * Runs the real App in a JavaFX Stage against an in-process stub server. abrir starts the App,
 * swaps in an already logged-in AppContext by reflection, routes password requests to the App's
 * own re-authentication dialog and shows the screen for the user's role. Each test then fires
 * buttons and keys on the FX thread through Fx.naFx and polls the scene with Fx.esperar. It finds
 * nodes with the recursive achar and open dialogs by window title. Any exception left uncaught on
 * the FX thread during a test fails that test afterwards.
 */
package com.soldetia.desktop;

import com.soldetia.desktop.model.Usuario;
import com.soldetia.desktop.model.UsuarioInput;
import com.soldetia.desktop.service.ApiException;
import com.soldetia.desktop.service.AuthService;
import com.soldetia.desktop.view.AberturaCaixaView;
import com.soldetia.desktop.view.ComandasView;
import com.soldetia.desktop.view.LoginView;
import com.soldetia.desktop.view.ProdutosView;
import com.soldetia.desktop.view.ShellView;
import com.soldetia.desktop.view.UsuariosView;
import com.soldetia.desktop.view.ui.Tema;
import com.soldetia.desktop.view.ui.AjusteEscala;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** O App de verdade num Stage, com um contexto já logado atrás da licença (como o exec@tentativa). */
class AppTest {

    /**
     * A Stage can only be built on the FX thread. The field is set up again for each test
     * instance.
     */
    private final Stage palco = Fx.naFx(() -> new Stage());
    /** Exceções na thread do JavaFX durante o teste. */
    private final List<Throwable> erros = new CopyOnWriteArrayList<>();

    @BeforeEach
    void capturarExcecoesNaFx() {
        // Catches exceptions from runLater tasks that naFx doesn't wrap, such as dialog handlers
        // or late page loads.
        Fx.naFx(() -> Thread.currentThread().setUncaughtExceptionHandler((t, e) -> erros.add(e)));
    }

    @AfterEach
    void nenhumaExcecaoNaFx() {
        // The handler is removed before the assertion, so a failing test doesn't leave it
        // installed on the shared FX thread.
        Fx.naFx(() -> Thread.currentThread().setUncaughtExceptionHandler(null));
        assertEquals(List.of(), erros);
    }

    /** Abre o App, troca o contexto dele pelo dado e chama o mostrarShell do App. */
    private void abrir(AppContext ctx) {
        // start runs first and builds its own context, which is then replaced. The password hook
        // must point at this App instance, or an expired token would open no dialog. mostrarShell
        // comes last so it reads the swapped context.
        Fx.naFx(() -> {
            App app = new App();
            app.start(palco);
            Field campo = App.class.getDeclaredField("ctx");
            campo.setAccessible(true);
            campo.set(app, ctx);
            Method pedir = App.class.getDeclaredMethod("pedirReautenticacao", AuthService.class);
            pedir.setAccessible(true);
            ctx.auth.setPedidoDeSenha(auth -> {
                try {
                    return (CompletableFuture<Boolean>) pedir.invoke(app, auth);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            });
            Method mostrarShell = App.class.getDeclaredMethod("mostrarShell");
            mostrarShell.setAccessible(true);
            mostrarShell.invoke(app);
            return null;
        });
    }

    private Node raiz() {
        Parent raiz = palco.getScene().getRoot();
        // When the root is wrapped in AjusteEscala, the wrapped content is returned so the
        // instanceof checks see the real screen.
        return raiz instanceof AjusteEscala ajuste ? ajuste.conteudo() : raiz;
    }

    /**
     * Depth-first, pre-order search that returns the first match, or null. A Button is searched
     * only through its graphic, and any other Parent through its unmodifiable children.
     */
    private static <T extends Node> T achar(Node no, Class<T> tipo, Predicate<T> teste) {
        if (tipo.isInstance(no) && teste.test(tipo.cast(no))) return tipo.cast(no);
        List<Node> filhos = no instanceof Button b && b.getGraphic() != null ? List.of(b.getGraphic())
                : no instanceof Parent p ? p.getChildrenUnmodifiable() : List.of();
        for (Node filho : filhos) {
            T achado = achar(filho, tipo, teste);
            if (achado != null) return achado;
        }
        return null;
    }

    private static KeyEvent tecla(KeyCode codigo, boolean ctrl) {
        // A KEY_PRESSED event with empty character and text and only the Ctrl modifier optional,
        // enough for the screens' shortcut handlers.
        return new KeyEvent(KeyEvent.KEY_PRESSED, "", "", codigo, false, ctrl, false, false);
    }

    /** Botão da sidebar pelo rótulo. */
    private static Button itemNav(Node shell, String rotulo) {
        // Matches a sidebar button by its item-nav style class and a Label in its graphic whose
        // text equals rotulo.
        return achar(shell, Button.class, b -> b.getStyleClass().contains("item-nav")
                && achar(b.getGraphic(), Label.class, l -> rotulo.equals(l.getText())) != null);
    }

    @Test
    void gerenteVaiAoPdvPelaSidebarVoltaComEscESaiDaSessao() {
        try (Servidor servidor = new Servidor()) {
            AppContext ctx = servidor.entrarComoAdmin();
            abrir(ctx);
            Fx.esperar("o shell", () -> raiz() instanceof ShellView);
            Fx.naFx(() -> itemNav(raiz(), "PDV").fire());
            Fx.esperar("a abertura de caixa", () -> raiz() instanceof AberturaCaixaView);
            // For a manager, Esc on the cash opening screen goes back to the shell instead of
            // leaving the session.
            Fx.naFx(() -> raiz().fireEvent(tecla(KeyCode.ESCAPE, false)));
            Fx.esperar("o shell de novo", () -> raiz() instanceof ShellView);
            Fx.naFx(() -> achar(raiz(), Button.class, b -> b.getStyleClass().contains("sidebar-botao-sair")).fire());
            Fx.esperar("o login", () -> raiz() instanceof LoginView);
            // Logging out from the sidebar must clear both the session and the PDV synchronizer.
            assertNull(ctx.auth.getSessaoAtual());
            assertNull(ctx.sincronizadorPdv);
        }
    }

    @Test
    void operadorQueSaiDaAberturaCaiNasComandasDoShell() {
        try (Servidor servidor = new Servidor()) {
            // The admin creates the operator, and the returned provisional password is the one
            // used to log in.
            String senha = servidor.entrarComoAdmin().usuarios
                    .criar(new UsuarioInput("op@teste.com", "Operador Teste", "OPERADOR")).join().senhaProvisoria;
            abrir(servidor.entrar("op@teste.com", senha));
            Fx.esperar("a abertura de caixa", () -> raiz() instanceof AberturaCaixaView);
            Fx.naFx(() -> raiz().fireEvent(tecla(KeyCode.ESCAPE, false)));
            // An operator goes straight to the cash opening screen. Leaving it with Esc lands in
            // the shell with the ComandasView showing.
            Fx.esperar("as comandas no shell", () -> raiz() instanceof ShellView shell
                    && achar(shell, ComandasView.class, v -> true) != null);
        }
    }

    /** O diálogo aberto com esse título, ou null. */
    private static DialogPane janela(String titulo) {
        // Looks at every open window and assumes a Stage with that title has a DialogPane root, so
        // the cast would throw otherwise.
        return Window.getWindows().stream()
                .filter(j -> j instanceof Stage s && titulo.equals(s.getTitle()))
                .map(j -> (DialogPane) j.getScene().getRoot()).findFirst().orElse(null);
    }

    private static DialogPane dialogoSessao() {
        return janela("Sessão expirada");
    }

    private static void fecharJanela(DialogPane painel) {
        Window janela = painel.getScene().getWindow();
        // A close request stands for the user closing the window itself rather than pressing one
        // of its buttons.
        janela.fireEvent(new WindowEvent(janela, WindowEvent.WINDOW_CLOSE_REQUEST));
    }

    private static void responder(String senha) {
        Fx.esperar("o pedido de senha", () -> dialogoSessao() != null);
        Fx.naFx(() -> {
            DialogPane painel = dialogoSessao();
            // Fills the dialog's only password field, then fires the button whose data is OK_DONE.
            achar(painel, PasswordField.class, c -> true).setText(senha);
            ButtonType continuar = painel.getButtonTypes().stream()
                    .filter(b -> b.getButtonData() == ButtonBar.ButtonData.OK_DONE).findFirst().orElseThrow();
            ((Button) painel.lookupButton(continuar)).fire();
        });
    }

    @Test
    void tokenVencidoPedeASenhaSeguePelaCertaEFecharLevaAoLogin() throws Exception {
        try (Servidor servidor = new Servidor()) {
            // Only the first login gets a 400 ms token. Renewed tokens last an hour again.
            servidor.erp.banco.validadeToken = Duration.ofMillis(400);
            AppContext ctx = servidor.entrarComoAdmin();
            servidor.erp.banco.validadeToken = Duration.ofHours(1);
            abrir(ctx);
            // 500 ms outlasts the 400 ms validity, so the next call goes out with an expired
            // token.
            Thread.sleep(500);
            // The call stays pending while the dialog asks for the password and is not failed.
            CompletableFuture<List<Usuario>> lista = ctx.usuarios.listar();
            // A wrong password keeps the same dialog open and shows "Senha incorreta." in it.
            responder("errada");
            Fx.esperar("Senha incorreta.", () -> dialogoSessao() != null
                    && achar(dialogoSessao(), Label.class, l -> "Senha incorreta.".equals(l.getText())) != null);
            responder(Servidor.SENHA);
            // The same call continues with the renewed token.
            assertEquals(Servidor.EMAIL, lista.join().get(0).username);

            // With 1 ms validity, reautenticar returns a token that has expired by the end of the
            // 50 ms sleep, so the next listar asks again.
            servidor.erp.banco.validadeToken = Duration.ofMillis(1);
            ctx.auth.reautenticar(Servidor.SENHA).join();
            Thread.sleep(50);
            CompletableFuture<List<Usuario>> outra = ctx.usuarios.listar();
            Fx.esperar("o pedido de senha", () -> dialogoSessao() != null);
            // Closing the dialog without a password logs out. The pending call then fails with the
            // server's 401.
            Fx.naFx(() -> fecharJanela(dialogoSessao()));
            Fx.esperar("o login", () -> raiz() instanceof LoginView);
            assertNull(ctx.auth.getSessaoAtual());
            CompletionException falha = assertThrows(CompletionException.class, outra::join);
            assertEquals(401, assertInstanceOf(ApiException.class, ApiException.causaReal(falha)).statusCode);
        }
    }

    @Test
    void shellAbreAs17PaginasRecolheOMenuTrocaOTemaEPerguntaAntesDeDescartar() throws Exception {
        try (Servidor servidor = new Servidor()) {
            abrir(servidor.entrarComoAdmin());
            // Every one of the 17 sidebar entries must open a page that doesn't show the
            // placeholder label.
            for (String pagina : List.of("Painel", "Caixa", "Comandas", "Mesas", "Produtos", "Clientes", "Estoque",
                    "Seções", "Fornecedores", "Empresa", "Entrada de Mercadoria", "Contas a Pagar", "Perfis fiscais",
                    "Fiscal", "Impressoras", "Relatórios", "Usuários")) {
                Fx.naFx(() -> itemNav(raiz(), pagina).fire());
                assertNull(Fx.naFx(() -> achar(raiz(), Label.class, l -> l.getText() != null
                        && l.getText().startsWith("Tela não implementada"))), pagina);
            }
            Thread.sleep(500); // the pages' data arrives (or fails) on the FX thread
            // Ctrl+B collapses the sidebar to a preferred width of 68.
            Fx.naFx(() -> raiz().fireEvent(tecla(KeyCode.B, true)));
            assertEquals(68, Fx.naFx(() -> achar(raiz(), VBox.class, v -> v.getStyleClass().contains("sidebar")).getPrefWidth()));

            Node antes = raiz();
            Fx.naFx(() -> achar(raiz(), Button.class, b -> b.getTooltip() != null
                    && b.getTooltip().getText().startsWith("Alternar tema")).fire());
            // Switching the theme rebuilds the scene root, so the node changes and the new root
            // carries the dark class.
            assertTrue(raiz() != antes && raiz().getStyleClass().contains("dark"));
            // Calling Tema.alternar again switches the theme back. The shell is rebuilt again,
            // hence the wait for its sidebar below.
            Fx.naFx(Tema::alternar);

            Fx.esperar("o shell refeito", () -> itemNav(raiz(), "Empresa") != null);
            Fx.naFx(() -> itemNav(raiz(), "Empresa").fire());
            // Typing a name in the company form leaves it with unsaved changes.
            Fx.naFx(() -> achar(raiz(), TextField.class, c -> "ex.: Abaku Comércio Ltda".equals(c.getPromptText()))
                    .setText("Loja Nova"));
            for (String escolha : List.of("Cancelar", "Descartar")) {
                // runLater rather than naFx, because the fire doesn't return while the question
                // dialog is open, and naFx would block the test thread waiting for it. Cancelar
                // keeps the company page; Descartar then lets Produtos open.
                Platform.runLater(() -> itemNav(raiz(), "Produtos").fire());
                Fx.esperar("a pergunta", () -> janela("Alterações não salvas") != null);
                Fx.naFx(() -> botao(janela("Alterações não salvas"), escolha).fire());
            }
            Fx.esperar("Produtos", () -> achar(raiz(), ProdutosView.class, v -> true) != null);
            Fx.naFx(() -> itemNav(raiz(), "Empresa").fire());
            // Reopening the company page shows an empty name, so the discarded text was never
            // saved.
            assertEquals("", Fx.naFx(() -> achar(raiz(), TextField.class,
                    c -> "ex.: Abaku Comércio Ltda".equals(c.getPromptText())).getText()));
        }
    }

    private static Button botao(DialogPane painel, String texto) {
        // Finds the dialog button whose ButtonType text matches; orElseThrow fails the test if
        // there is none.
        return (Button) painel.lookupButton(painel.getButtonTypes().stream()
                .filter(b -> texto.equals(b.getText())).findFirst().orElseThrow());
    }

    @Test
    void paletaNavegaPelaEscolhaEFechadaSemEscolhaNaoNavega() {
        try (Servidor servidor = new Servidor()) {
            abrir(servidor.entrarComoAdmin());
            String titulo = "Ir para…";
            // Ctrl+K opens the palette. It is fired through runLater because the palette's dialog
            // blocks the event handler while open.
            Platform.runLater(() -> raiz().fireEvent(tecla(KeyCode.K, true)));
            Fx.esperar("a paleta", () -> janela(titulo) != null);
            // Esc on the palette content closes it without navigating.
            Fx.naFx(() -> janela(titulo).getContent().fireEvent(tecla(KeyCode.ESCAPE, false)));
            Fx.esperar("a paleta fechar com Esc", () -> janela(titulo) == null);

            // F1 opens the same palette.
            Platform.runLater(() -> raiz().fireEvent(tecla(KeyCode.F1, false)));
            Fx.esperar("a paleta", () -> janela(titulo) != null);
            Fx.naFx(() -> fecharJanela(janela(titulo)));
            Fx.esperar("a paleta fechar pela janela", () -> janela(titulo) == null);
            // A palette closed through its window chooses nothing, so Painel stays the active
            // sidebar item.
            assertTrue(Fx.naFx(() -> itemNav(raiz(), "Painel").getStyleClass().contains("item-nav-ativo")));

            Platform.runLater(() -> raiz().fireEvent(tecla(KeyCode.K, true)));
            Fx.esperar("a paleta", () -> janela(titulo) != null);
            Fx.naFx(() -> {
                // Typing "usu" and pressing Enter takes the user to the Usuários page.
                achar(janela(titulo), TextField.class, c -> true).setText("usu");
                janela(titulo).getContent().fireEvent(tecla(KeyCode.ENTER, false));
            });
            Fx.esperar("Usuários", () -> achar(raiz(), UsuariosView.class, v -> true) != null);
        }
    }
}
