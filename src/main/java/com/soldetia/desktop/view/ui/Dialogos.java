package com.soldetia.desktop.view.ui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Optional;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Window;
import javafx.util.Duration;

/** Caixas de diálogo padronizadas, com o tema do app aplicado. */
public final class Dialogos {

    private Dialogos() {
    }

    /** Alerta de aviso com o título repetido como cabeçalho. */
    public static void erro(String titulo, String mensagem) {
        Alert alerta = new Alert(Alert.AlertType.WARNING);
        // The theme is applied before showing, so the first layout already uses the app styles.
        Tema.aplicarEm(alerta.getDialogPane());
        aplicarDono(alerta);
        alerta.setTitle(titulo);
        // Although the method is named erro, it shows a WARNING alert, with the title repeated as
        // the header.
        alerta.setHeaderText(titulo);
        alerta.setContentText(mensagem);
        alerta.showAndWait();
    }

    /** Aviso curto com um único botão OK. */
    public static void avisar(String mensagem) {
        avisar(mensagem, "");
    }

    /** Aviso com texto adicional, separado da mensagem por uma linha em branco. */
    public static void avisar(String mensagem, String detalhe) {
        Alert alerta = new Alert(Alert.AlertType.INFORMATION);
        Tema.aplicarEm(alerta.getDialogPane());
        aplicarDono(alerta);
        alerta.setTitle("Abaku");
        alerta.setHeaderText(null);
        // A null or blank detalhe shows the message alone; otherwise a blank line separates the
        // two.
        alerta.setContentText(detalhe == null || detalhe.isBlank() ? mensagem : mensagem + "\n\n" + detalhe);
        alerta.showAndWait();
    }

    /**
     * Mostra a senha provisória de um usuário recém-criado, num diálogo dedicado,
     * com opção de copiá-la para a área de transferência.
     */
    public static void mostrarSenhaProvisoria(String login, String senha) {
        Alert alerta = new Alert(Alert.AlertType.INFORMATION);
        Tema.aplicarEm(alerta.getDialogPane());
        aplicarDono(alerta);
        alerta.setTitle("Usuário cadastrado");
        // The password appears only in this header text and, on request, on the clipboard.
        alerta.setHeaderText("Login: " + login + "\nSenha provisória: " + senha);
        alerta.setContentText("Repasse ao operador agora — essa senha não fica salva em lugar nenhum. "
                + "O app vai obrigar a troca dela no primeiro login.");

        ButtonType copiar = new ButtonType("Copiar senha");
        // Reusing CLOSE's button data gives the dialog a cancel-type button, so Esc and the window
        // close button map to Fechar.
        ButtonType fechar = new ButtonType("Fechar", ButtonType.CLOSE.getButtonData());
        alerta.getButtonTypes().setAll(copiar, fechar);

        Optional<ButtonType> resultado = alerta.showAndWait();
        // The clipboard is written only when the returned button is this exact copiar instance.
        if (resultado.isPresent() && resultado.get() == copiar) {
            ClipboardContent conteudo = new ClipboardContent();
            conteudo.putString(senha);
            Clipboard.getSystemClipboard().setContent(conteudo);
        }
    }

    /** Mostra uma confirmação e devolve true quando o usuário confirma a ação. */
    public static boolean confirmar(String titulo, String mensagem, String textoConfirmar) {
        Alert alerta = new Alert(Alert.AlertType.CONFIRMATION);
        Tema.aplicarEm(alerta.getDialogPane());
        aplicarDono(alerta);
        alerta.setTitle(titulo);
        alerta.setHeaderText(null);
        alerta.setGraphic(null);
        alerta.setContentText(mensagem);

        ButtonType confirmar = new ButtonType(textoConfirmar);
        // CANCEL's button data lets Esc or the window close button return cancelar, which yields
        // false.
        ButtonType cancelar = new ButtonType("Cancelar", ButtonType.CANCEL.getButtonData());
        alerta.getButtonTypes().setAll(confirmar, cancelar);
        habilitarNavegacaoPorSetas(alerta, confirmar, cancelar);

        Optional<ButtonType> resultado = alerta.showAndWait();
        return resultado.isPresent() && resultado.get() == confirmar;
    }

    /** Confirmação neutra Sim/Não. */
    public static boolean perguntarSimNao(String titulo, String mensagem) {
        Alert alerta = new Alert(Alert.AlertType.CONFIRMATION);
        Tema.aplicarEm(alerta.getDialogPane());
        aplicarDono(alerta);
        alerta.setTitle(titulo);
        alerta.setHeaderText(null);
        alerta.setGraphic(null);
        alerta.setContentText(mensagem);

        ButtonType sim = new ButtonType("Sim");
        ButtonType nao = new ButtonType("Não");
        alerta.getButtonTypes().setAll(sim, nao);
        habilitarNavegacaoPorSetas(alerta, sim, nao);

        Optional<ButtonType> resultado = alerta.showAndWait();
        return resultado.isPresent() && resultado.get() == sim;
    }

    /**
     * Faz ← / → (e ↑ / ↓) mudarem o botão focado, na ordem em que aparecem na tela,
     * e torna o botão focado o default — assim Enter ativa o botão em foco.
     * Foca o primeiro botão ao abrir o diálogo. Não faz nada se algum
     * {@link ButtonType} não estiver no diálogo.
     */
    public static void habilitarNavegacaoPorSetas(Dialog<?> dialogo, ButtonType... tipos) {
        ArrayList<Button> botoes = new ArrayList<>();
        for (ButtonType tipo : tipos) {
            Button b = (Button) dialogo.getDialogPane().lookupButton(tipo);
            // The method returns before registering any handler if a type is missing, so a partial
            // setup never happens.
            if (b == null) return;
            botoes.add(b);
        }
        // O botão focado passa a ser o default.
        Runnable sincronizarDefaultComFoco = () -> botoes.forEach(b -> b.setDefaultButton(b.isFocused()));
        botoes.forEach(b -> b.focusedProperty().addListener((obs, antigo, novo) -> sincronizarDefaultComFoco.run()));

        dialogo.getDialogPane().addEventFilter(KeyEvent.KEY_PRESSED, evento -> {
            KeyCode codigo = evento.getCode();
            boolean anterior = codigo == KeyCode.LEFT || codigo == KeyCode.UP;
            boolean proximo = codigo == KeyCode.RIGHT || codigo == KeyCode.DOWN;
            if (!anterior && !proximo) return;

            ArrayList<Button> naTela = new ArrayList<>(botoes);
            // Buttons are sorted by scene x on every key press, because the platform's button bar
            // decides the screen order, not the order of tipos.
            naTela.sort(Comparator.comparingDouble(
                    b -> b.localToScene(b.getBoundsInLocal()).getMinX()));
            // If no button is focused, the current index is 0.
            int atual = 0;
            for (int i = 0; i < naTela.size(); i++) {
                if (naTela.get(i).isFocused()) atual = i;
            }
            // Adding size - 1 moves backwards without a negative modulo. With 2 buttons, going
            // back from index 0 gives (0 + 1) % 2 = 1.
            int destino = (atual + (proximo ? 1 : naTela.size() - 1)) % naTela.size();
            naTela.get(destino).requestFocus();
            // Consuming the event stops the default arrow traversal from also moving focus.
            evento.consume();
        });
        // Focusing is deferred so the request runs after showAndWait has put the dialog on screen.
        Platform.runLater(botoes.get(0)::requestFocus);
    }

    /**
     * Devolve a {@link Window} da aplicação que está em foco no momento, ou
     * {@code null} se nenhuma estiver ativa.
     */
    public static Window janelaAtiva() {
        // This returns the first focused window, or null if the app has none in focus.
        for (Window janela : Window.getWindows()) {
            if (janela.isFocused()) {
                return janela;
            }
        }
        return null;
    }

    /**
     * Define a janela ativa como dona do diálogo e o centraliza nela ao ser
     * exibido — na hora, de novo em {@code runLater} e após 150 ms. Sem janela
     * ativa, deixa o JavaFX decidir a posição.
     */
    public static void aplicarDono(Dialog<?> dialog) {
        Window dono = janelaAtiva();
        // A null owner leaves the dialog unowned, and it must be set before the dialog is shown.
        dialog.initOwner(dono);
        if (dono == null) return;
        Runnable reposicionar = () -> {
            // For example, an owner at x 100 with width 1000 and a dialog width of 400 gives x =
            // 100 + 300 = 400.
            dialog.setX(dono.getX() + (dono.getWidth() - dialog.getWidth()) / 2);
            dialog.setY(dono.getY() + (dono.getHeight() - dialog.getHeight()) / 2);
        };
        dialog.setOnShown(evento -> {
            // Each pass reads the current sizes, so the later passes correct the position if the
            // dialog resizes after its first layout.
            reposicionar.run();
            Platform.runLater(reposicionar);
            PauseTransition espera = new PauseTransition(Duration.millis(150));
            espera.setOnFinished(e -> reposicionar.run());
            espera.play();
        });
    }

}
