package com.soldetia.desktop;

import com.soldetia.desktop.model.SessaoInfo;
import com.soldetia.desktop.service.ApiException;
import com.soldetia.desktop.service.AuthService;
import com.soldetia.desktop.view.AberturaCaixaView;
import com.soldetia.desktop.view.FecharCaixaDialog;
import com.soldetia.desktop.view.LoginView;
import com.soldetia.desktop.view.PagamentoView;
import com.soldetia.desktop.view.RenovarLicencaView;
import com.soldetia.desktop.view.SessaoExpiradaDialog;
import com.soldetia.desktop.view.ShellView;
import com.soldetia.desktop.view.TrocarSenhaView;
import com.soldetia.desktop.view.VendaView;
import com.soldetia.desktop.view.ui.AjusteEscala;
import com.soldetia.desktop.view.ui.Dialogos;
import com.soldetia.desktop.view.ui.Fontes;
import com.soldetia.desktop.view.ui.Tema;
import com.soldetia.desktop.viewmodel.CaixaViewModel;
import com.soldetia.desktop.viewmodel.LoginViewModel;
import com.soldetia.desktop.viewmodel.PdvViewModel;
import com.soldetia.desktop.viewmodel.RenovarLicencaViewModel;
import com.soldetia.desktop.viewmodel.ShellViewModel;
import com.soldetia.desktop.viewmodel.TrocarSenhaViewModel;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.stage.Screen;
import javafx.stage.Stage;

/**
 * Roteador de telas: Login → (eventual Trocar senha / Renovar licença) → Shell
 * → PDV. Gerente e admin vão pro painel; atendente vai direto pro PDV.
 * No PDV sem caixa aberto, o operador é levado pra abertura de caixa.
 * O F11 troca tela cheia ↔ normal quando a janela é redimensionável.
 */
public final class App extends Application {

    private AppContext ctx;
    private Stage palco;

    /** Fábrica da tela atual — recria a tela depois da troca de tema. */
    private Supplier<Parent> construtorAtual;

    /**
     * URL base do servidor. A variável de ambiente AUTOMAX_API_URL tem
     * prioridade; sem ela, usa o servidor padrão.
     */
    private static String resolverBaseUrl() {
        String url = System.getenv("AUTOMAX_API_URL");
        // Trailing slashes are stripped, so a value ending in "/api//" becomes ".../api". Paths
        // can then be appended with a single slash. A set but blank variable falls back to the
        // default.
        if (url != null && !url.isBlank()) return url.replaceAll("/+$", "");
        return "https://erp.vendor.example/api";
    }

    /** true enquanto a tela exibida é do PDV. */
    private boolean noPdv;
    /** Tela cheia pedida (pela entrada no PDV ou pelo F11). */
    private boolean telaCheiaDesejada;

    @Override
    public void start(Stage stagePrincipal) {
        Fontes.carregar();
        ctx = new AppContext(resolverBaseUrl());
        ctx.auth.setPedidoDeSenha(this::pedirReautenticacao);
        palco = stagePrincipal;
        palco.getIcons().add(
                new Image(getClass().getResourceAsStream("icon.png")));

        // Troca de tema na hora: recria a mesma tela mantendo a janela.
        Tema.escuroProperty().addListener((obs, antigo, novo) -> {
            // This stays null until the first screen is shown.
            if (construtorAtual != null) {
                trocarRaizMantendoJanela(construtorAtual.get());
            }
        });

        // F11: troca tela cheia ↔ normal dentro do app. Sem a dica nem a saída
        // automática por Esc (NO_MATCH) — Esc NÃO sai da tela cheia.
        palco.setFullScreenExitHint("");
        // With NO_MATCH, Esc never leaves full screen. The F11 filter below is the only way out,
        // which the close-lock message relies on.
        palco.setFullScreenExitKeyCombination(KeyCombination.NO_MATCH);
        // This is an event filter, not a handler, so F11 is seen during capture, before any
        // focused control can consume it.
        palco.addEventFilter(KeyEvent.KEY_PRESSED, evento -> {
            // Only the resizable screens (shell and PDV) toggle. Login, password and licence
            // screens are never resizable, so F11 does nothing there.
            if (evento.getCode() != KeyCode.F11 || !palco.isResizable()) return;
            // The choice is stored before it is applied so that aplicarCenaPdv keeps it when
            // moving between PDV screens.
            telaCheiaDesejada = !palco.isFullScreen();
            palco.setFullScreen(telaCheiaDesejada);
            evento.consume();
        });

        mostrarLogin();
    }

    /**
     * Pede a senha de novo quando a sessão precisa ser renovada.
     * Completa true quando a reautenticação deu certo; false se o usuário
     * desistir — aí desloga e volta pro login.
     */
    private CompletableFuture<Boolean> pedirReautenticacao(AuthService auth) {
        CompletableFuture<Boolean> resultado =
                new CompletableFuture<>();
        // The renewal request may arrive off the FX thread. The dialog must run on it, so the
        // future is returned now and completed later.
        Platform.runLater(() -> perguntarSenhaDeNovo(auth, resultado, null));
        return resultado;
    }

    /**
     * This re-asks until a result exists. The future completes exactly once: false when the dialog
     * is closed, true after a successful reauthentication. Every retry passes the error to show.
     */
    private void perguntarSenhaDeNovo(AuthService auth,
                                      CompletableFuture<Boolean> resultado,
                                      String erro) {
        SessaoInfo sessao = auth.getSessaoAtual();
        Optional<String> senha = SessaoExpiradaDialog
                .mostrar(sessao != null ? sessao.nome : null, erro);
        if (senha.isEmpty()) { // fechou a caixa: volta pro login
            auth.sair();
            resultado.complete(false);
            mostrarLogin();
            return;
        }
        if (senha.get().isBlank()) { // clicou "Entrar" sem digitar — insiste
            perguntarSenhaDeNovo(auth, resultado, "Digite a senha.");
            return;
        }
        // whenComplete may run on a background thread, so the outcome goes back through runLater
        // before any dialog is shown.
        auth.reautenticar(senha.get()).whenComplete((v, falha) -> Platform.runLater(() -> {
            if (falha == null) { // sessão nova no ar — segue de onde parou
                resultado.complete(true);
                return;
            }
            Throwable real = ApiException.causaReal(falha);
            String mensagem;
            if (real instanceof ApiException api) {
                // 401 and 403 both mean a wrong password. Any other status shows the server's own
                // message.
                if (api.statusCode != 401 && api.statusCode != 403) {
                    mensagem = api.getMessage();
                } else {
                    mensagem = "Senha incorreta.";
                }
            } else if (real instanceof IllegalStateException) {
                mensagem = real.getMessage();
            } else {
                mensagem = "Sem conexão com o servidor — confira a internet e tente de novo.";
            }
            perguntarSenhaDeNovo(auth, resultado, mensagem);
        }));
    }

    private void mostrarLogin() {
        LoginViewModel loginVm = new LoginViewModel(ctx.auth);
        // Listeners may fire off the FX thread, so each navigation goes through runLater.
        loginVm.addLoginRealizadoListener(() -> Platform.runLater(this::mostrarShell));
        loginVm.addLicencaVencidaListener(() -> Platform.runLater(this::mostrarRenovarLicenca));
        loginVm.addPrecisaTrocarSenhaListener(() -> Platform.runLater(this::mostrarTrocarSenha));

        construtorAtual = () -> new LoginView(loginVm);
        aplicarCena(construtorAtual.get(), "Abaku — Entrar", 900, 560, false, 0, 0);
    }

    private void mostrarTrocarSenha() {
        TrocarSenhaViewModel trocarVm = new TrocarSenhaViewModel(ctx);
        trocarVm.addTrocadaListener(() -> Platform.runLater(() -> {
            // Trocou a senha primeiro — agora resolve a licença antes do painel.
            SessaoInfo sessao = ctx.auth.getSessaoAtual();
            // After a password change, an invalid licence is handled before the shell opens.
            if (sessao != null && !sessao.licencaValida) {
                mostrarRenovarLicenca();
            } else {
                mostrarShell();
            }
        }));
        construtorAtual = () -> new TrocarSenhaView(trocarVm);
        aplicarCena(construtorAtual.get(), "Abaku — Primeiro acesso", 900, 560, false, 0, 0);
    }

    private void mostrarRenovarLicenca() {
        RenovarLicencaViewModel renovarVm = new RenovarLicencaViewModel(ctx);
        renovarVm.addAtivadaListener(() -> Platform.runLater(this::mostrarShell));
        renovarVm.addSairListener(() -> Platform.runLater(this::mostrarLogin));
        construtorAtual = () -> new RenovarLicencaView(renovarVm);
        aplicarCena(construtorAtual.get(), "Abaku — Licença vencida", 900, 560, false, 0, 0);
    }

    // ─── Shell ─────────────────────────────────────────────────────────────────

    private void mostrarShell() {
        ShellViewModel shellVm = new ShellViewModel(ctx);
        shellVm.addSolicitouSairListener(() -> Platform.runLater(this::mostrarLogin));
        shellVm.addAbrirPdvListener(pdvVm -> Platform.runLater(() -> mostrarPdvBarbosaSystem(shellVm)));

        construtorAtual = () -> new ShellView(shellVm);

        // Quem não é gerente nem admin não abre o Shell: vai direto pro PDV.
        if (!shellVm.sessao.ehGerenteOuAdmin()) {
            mostrarPdvBarbosaSystem(shellVm);
            return;
        }

        aplicarCena(construtorAtual.get(), "Abaku ERP — Loja Modelo", 1440, 900, true, 1180, 700);
    }

    /**
     * Entrada do PDV: sem turno aberto, vai pra abertura de caixa; com turno
     * aberto, direto pra venda.
     */
    private void mostrarPdvBarbosaSystem(ShellViewModel shellVmAnterior) {
        // A null turnoAtual means no open shift.
        if (ctx.turnoAtual.get() == null) {
            mostrarAberturaCaixa(shellVmAnterior);
        } else {
            mostrarVendaBarbosaSystem(new PdvViewModel(ctx), shellVmAnterior);
        }
    }

    // ─── PDV: abertura de caixa, venda e pagamento ─────────────────────────────

    private void mostrarAberturaCaixa(ShellViewModel shellVmAnterior) {
        CaixaViewModel caixaVm = new CaixaViewModel(ctx);
        Runnable aoAbrir = () -> Platform.runLater(
                () -> mostrarVendaBarbosaSystem(new PdvViewModel(ctx), shellVmAnterior));
        Runnable aoSair = () -> voltarPraShell(shellVmAnterior);

        construtorAtual = () -> new AjusteEscala(new AberturaCaixaView(caixaVm, aoAbrir, aoSair));
        // No shift is open on this screen, so the close lock from the sale screens is removed.
        palco.setOnCloseRequest(null);
        aplicarCenaPdv(construtorAtual.get());
    }

    private void mostrarVendaBarbosaSystem(PdvViewModel pdvVm, ShellViewModel shellVmAnterior) {
        Runnable aoPagamento = () -> mostrarPagamento(pdvVm, shellVmAnterior);
        // Fechar caixa faz a apuração e volta pra abertura de caixa.
        Runnable aoFecharCaixa = () -> fecharCaixaEVoltarAbertura(pdvVm, shellVmAnterior);
        construtorAtual = () -> new AjusteEscala(new VendaView(pdvVm, aoPagamento, aoFecharCaixa));
        aplicarCenaPdv(construtorAtual.get());
        // The lock is installed after the scene is applied. It checks the shift only when X is
        // pressed, so it follows shift changes.
        bloquearFecharComCaixaAberto();
    }

    private void mostrarPagamento(PdvViewModel pdvVm, ShellViewModel shellVmAnterior) {
        // Both paths reuse the same PdvViewModel, so the sale screen comes back with its existing
        // state.
        Runnable aoVoltar = () -> mostrarVendaBarbosaSystem(pdvVm, shellVmAnterior);
        // Depois de finalizado, volta pra venda.
        Runnable aoFinalizado = () -> mostrarVendaBarbosaSystem(pdvVm, shellVmAnterior);
        construtorAtual = () -> new AjusteEscala(new PagamentoView(pdvVm, aoVoltar, aoFinalizado));
        aplicarCenaPdv(construtorAtual.get());
        bloquearFecharComCaixaAberto();
    }

    /**
     * Com caixa aberto, o X da janela não fecha o PDV — avisa pra fechar o
     * caixa antes.
     */
    private void bloquearFecharComCaixaAberto() {
        palco.setOnCloseRequest(evento -> {
            if (ctx.turnoAtual.get() != null) {
                evento.consume();
                Dialogos.avisar("Caixa aberto",
                        "Feche o caixa (F10) antes de fechar o PDV. "
                          + "Para minimizar, saia da tela cheia com F11.");
            }
        });
    }

    /**
     * Fecha o turno desde o PDV: com saldo em dinheiro, pergunta se retira o
     * saldo (FecharCaixaDialog); sem saldo, só confirma. Depois volta pra
     * abertura de caixa.
     */
    private void fecharCaixaEVoltarAbertura(PdvViewModel pdvVm, ShellViewModel shellVmAnterior) {
        pdvVm.consultarSaldoDinheiro(saldo -> {
            // A null, zero or negative balance only asks for confirmation. Cancelling either
            // dialog leaves the shift open.
            if (saldo != null && saldo.signum() > 0) {
                FecharCaixaDialog.mostrar(saldo).ifPresent(escolha ->
                        fecharTurnoEVoltarAbertura(shellVmAnterior,
                                escolha == FecharCaixaDialog.Escolha.RETIRAR_E_FECHAR));
            } else if (Dialogos.confirmar("Fechar caixa", "Fechar o turno atual?", "Fechar caixa")) {
                fecharTurnoEVoltarAbertura(shellVmAnterior, false);
            }
        });
    }

    private void fecharTurnoEVoltarAbertura(ShellViewModel shellVmAnterior, boolean retirarSaldoDinheiro) {
        CaixaViewModel caixaVm = new CaixaViewModel(ctx);
        caixaVm.fecharTurno(retirarSaldoDinheiro, () -> Platform.runLater(
                () -> mostrarAberturaCaixa(shellVmAnterior)));
    }

    /** Encerra o PDV retornando para o painel principal. */
    private void voltarPraShell(ShellViewModel shellVmAnterior) {
        // Leaving the PDV removes the close lock before the shell is shown again.
        Platform.runLater(() -> {
            palco.setOnCloseRequest(null);
            construtorAtual = () -> new ShellView(shellVmAnterior);
            aplicarCena(construtorAtual.get(), "Abaku ERP — Loja Modelo", 1440, 900, true, 1180, 700);
        });
    }

    /** Entrar no PDV abre em tela cheia; dentro do PDV vale a escolha do F11. */
    private void aplicarCenaPdv(Parent raiz) {
        // This must be read before aplicarCena. Arriving from a non-PDV screen forces full screen.
        // Moving between PDV screens keeps whatever F11 last chose.
        boolean chegandoNoPdv = !noPdv;
        aplicarCena(raiz, "Abaku ERP — PDV", 1440, 900, true, 1180, 700, true);
        noPdv = true;
        if (chegandoNoPdv) telaCheiaDesejada = true;
        if (telaCheiaDesejada) {
            palco.setFullScreen(true);
            // Reforça a tela cheia depois que a janela assentar.
            Platform.runLater(() -> {
                if (noPdv && telaCheiaDesejada && !palco.isFullScreen()) {
                    palco.setFullScreen(true);
                }
            });
        }
    }

    // ─── Troca de cena ─────────────────────────────────────────────────────────

    /**
     * Troca a raiz da cena já exibida mantendo a janela (usado pela troca de
     * tema na hora).
     */
    private void trocarRaizMantendoJanela(Parent raiz) {
        Tema.aplicarClasse(raiz);
        palco.getScene().setRoot(raiz);
    }

    public static void main(String[] args) {
        launch(args);
    }

    private void aplicarCena(Parent raiz, String titulo, double largura, double altura,
                             boolean maximizedInitial, double larguraMinima, double alturaMinima) {
        aplicarCena(raiz, titulo, largura, altura, maximizedInitial, larguraMinima, alturaMinima, false);
    }

    /**
     * Telas não redimensionáveis (login etc.) abrem no tamanho preferido e
     * centralizadas; as redimensionáveis (shell, PDV) abrem maximizadas na área
     * útil do monitor.
     */
    private void aplicarCena(Parent raiz, String titulo, double largura, double altura,
                             boolean maximizedInitial, double larguraMinima, double alturaMinima,
                             boolean inicializarTelaCheia) {
        Tema.aplicarClasse(raiz);
        // Qualquer tela que não seja o PDV sai da tela cheia.
        if (!inicializarTelaCheia) {
            noPdv = false;
            if (palco.isFullScreen()) palco.setFullScreen(false);
        }
        // Entre duas telas redimensionáveis, reaproveita a cena e a janela.
        boolean jaEmJanelaRedimensionavel =
                maximizedInitial && palco.isShowing() && palco.isResizable() && palco.getScene() != null;
        Rectangle2D area = areaUtilDaTela();
        // This clamps to the visible area, e.g. 1440x900 on a 1366x728 area gives 1366x728.
        double largAlvo = Math.min(largura, area.getWidth());
        double altAlvo = Math.min(altura, area.getHeight());
        boolean podeReutilizarCena = jaEmJanelaRedimensionavel;

        Scene cena;
        if (podeReutilizarCena) {
            cena = palco.getScene();
            cena.setRoot(raiz);
        } else {
            // A fixed-size screen first leaves any maximized state left by the shell or PDV before
            // its new scene is built.
            if (!maximizedInitial) {
                palco.setResizable(true);
                palco.setMaximized(false);
            }
            cena = new Scene(raiz, largAlvo, altAlvo);
        }

        // A reused scene already has these sheets, so they are added only to a new scene to avoid
        // duplicates.
        if (!podeReutilizarCena) {
            cena.getStylesheets().add(Tema.folhaAbaku());
            cena.getStylesheets().add(getClass().getResource("theme.css").toExternalForm());
            cena.getStylesheets().add(getClass().getResource("pdv.css").toExternalForm());
            cena.getStylesheets().add(getClass().getResource("barbosa-pdv.css").toExternalForm());
            palco.setScene(cena);
        }
        palco.setTitle(titulo);
        // Resizable mirrors maximizedInitial. Both the F11 filter and the scene-reuse check read
        // this flag.
        palco.setResizable(maximizedInitial);
        if (maximizedInitial) {
            // The minimum size is clamped to the screen, e.g. 1180x700 on a 1024x728 area gives
            // 1024x700.
            palco.setMinWidth(Math.min(larguraMinima, area.getWidth()));
            palco.setMinHeight(Math.min(alturaMinima, area.getHeight()));
        }

        if (!jaEmJanelaRedimensionavel) {
            palco.centerOnScreen();
            palco.show();
            if (!maximizedInitial) {
                // Depois de exibida, ajusta ao tamanho preferido e centraliza.
                Platform.runLater(() -> {
                    palco.setMaximized(false);
                    palco.sizeToScene();
                    palco.centerOnScreen();
                });
            }
            if (maximizedInitial) {
                palco.setX(area.getMinX());
                palco.setY(area.getMinY());
                palco.setWidth(area.getWidth());
                palco.setHeight(area.getHeight());
                // Toggling false then true makes maximize apply again even if the stage was
                // already flagged maximized.
                palco.setMaximized(false);
                palco.setMaximized(true);
            }
        } else {
            palco.show();
        }
    }

    /**
     * Área útil do monitor onde a janela está (sem a barra de tarefas). Cai no
     * monitor primário quando a janela ainda não está exibida.
     */
    private Rectangle2D areaUtilDaTela() {
        if (palco.isShowing()) {
            // Math.max(1, ...) keeps the rectangle non-empty before the window has a size. The
            // first matching screen is used.
            ObservableList<Screen> telas = Screen.getScreensForRectangle(
                    palco.getX(), palco.getY(), Math.max(1, palco.getWidth()), Math.max(1, palco.getHeight()));
            if (!telas.isEmpty()) return telas.get(0).getVisualBounds();
        }
        return Screen.getPrimary().getVisualBounds();
    }
}
