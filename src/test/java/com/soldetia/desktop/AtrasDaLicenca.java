/*
 * Standalone JavaFX launcher that opens the App with its own context, logs in with the email and
 * senha system properties, and then starts the authenticated session and shows the screen the App
 * shows after a valid license. A failed login prints the error and exits the toolkit.
 */
package com.soldetia.desktop;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.stage.Stage;

/**
 * Só para tentativas sob Xvfb (fica fora do programa): abre o {@link App}, loga pelo AuthService
 * com -Demail/-Dsenha no servidor de AUTOMAX_API_URL e, atrás da tela de licença, abre a sessão e a
 * tela que o App mostra depois de uma licença válida (shell do gerente ou PDV do operador).
 */
public final class AtrasDaLicenca {

    private AtrasDaLicenca() {}

    /** A main class that extends Application needs JavaFX on the module path; this one doesn't. */
    public static void main(String[] args) {
        // Launches the nested Tela class, so the outer class isn't an Application subclass.
        Application.launch(Tela.class, args);
    }

    public static final class Tela extends Application {
    @Override
    public void start(Stage palco) throws Exception {
        App app = new App();
        app.start(palco);
        Field campo = App.class.getDeclaredField("ctx");
        campo.setAccessible(true);
        // Keeps the context the App built in start rather than replacing it as AppTest does.
        AppContext ctx = (AppContext) campo.get(app);
        ctx.auth.entrar(System.getProperty("email"), System.getProperty("senha"))
                .whenComplete((sessao, falha) -> Platform.runLater(() -> {
                    if (falha != null) {
                        falha.printStackTrace();
                        Platform.exit();
                        return;
                    }
                    // The session has to be started with the tenant before mostrarShell, which
                    // picks the screen from it.
                    ctx.iniciarSessaoAutenticada(sessao.tenantSlug);
                    try {
                        Method mostrarShell = App.class.getDeclaredMethod("mostrarShell");
                        mostrarShell.setAccessible(true);
                        mostrarShell.invoke(app);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }));
    }
    }
}
