/*
 * Builds two sets of buttons for the same ordered sections, a fixed-width side menu and a
 * horizontally scrollable tab strip, and highlights one index in both. After instalar, it finds
 * the ScrollPane around the menu's row and listens to its scroll position, viewport and content
 * size. Each change slides the menu down to keep it in view and picks the section nearest the top
 * again. Clicking a button animates the scroll to that section. While the animation runs, the
 * animando flag stops the scroll listener from changing the highlight.
 */
package com.soldetia.desktop.view.ui;

import java.util.ArrayList;
import java.util.List;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

public final class NavegacaoSecoes {
    private static final double MARGEM_TOPO = 16;

    /**
     * The title labels both of the section's buttons. The node is the scroll target, and its
     * position decides whether the section is active.
     */
    public record Secao(String titulo, Node no) {}

    private final List<Secao> secoes;
    private final VBox menu = new VBox(2);
    private final HBox abas = new HBox(6);
    private final ScrollPane abasRolaveis = new ScrollPane(abas);
    private final List<Button> botoesMenu = new ArrayList<>();
    private final List<Button> botoesAbas = new ArrayList<>();

    /**
     * Index into secoes and into both button lists; that entry carries the "ativo" class.
     */
    private int ativa = 0;
    private boolean animando = false;
    private ScrollPane rolagem;
    private Node linhaDoMenu;

    public NavegacaoSecoes(List<Secao> secoes) {
        this.secoes = secoes;

        menu.getStyleClass().add("menu-secoes");
        menu.setMinWidth(220);
        menu.setPrefWidth(220);
        menu.setMaxWidth(220);

        abas.setAlignment(Pos.CENTER_LEFT);
        abas.setPadding(new Insets(2, 0, 6, 0));

        abasRolaveis.setFitToHeight(true);
        abasRolaveis.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        abasRolaveis.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        abasRolaveis.setStyle("-fx-background-color: transparent; -fx-background: transparent; -fx-padding: 0;");

        // Each section gets one menu button and one tab button at the same index, which
        // marcarAtiva relies on.
        for (int i = 0; i < secoes.size(); i++) {
            int indice = i;
            botoesMenu.add(criarBotao(secoes.get(i).titulo(), "menu-secao-item", indice));
            botoesAbas.add(criarBotao(secoes.get(i).titulo(), "aba-secao", indice));
        }
        menu.getChildren().addAll(botoesMenu);
        abas.getChildren().addAll(botoesAbas);
        marcarAtiva();
    }

    public Node menu() {
        return menu;
    }

    public Node abas() {
        return abasRolaveis;
    }

    private Button criarBotao(String titulo, String classe, int indice) {
        Button botao = new Button(titulo);
        botao.getStyleClass().add(classe);
        botao.setAlignment(Pos.CENTER_LEFT);
        botao.setMaxWidth(Double.MAX_VALUE);
        botao.setCursor(Cursor.HAND);
        botao.setFocusTraversable(false);
        botao.setOnAction(e -> irPara(indice));
        return botao;
    }

    public void instalar(Node linhaDoMenu) {
        this.linhaDoMenu = linhaDoMenu;
        linhaDoMenu.sceneProperty().addListener((obs, ant, cena) -> {
            // The search runs each time the node gains a scene, and once right away if it already
            // has one. runLater puts it off until the current event has finished.
            if (cena != null) Platform.runLater(this::procurarRolagem);
        });
        if (linhaDoMenu.getScene() != null) Platform.runLater(this::procurarRolagem);
    }

    private void procurarRolagem() {
        Node n = linhaDoMenu;
        while (n != null && !(n instanceof ScrollPane)) n = n.getParent();
        // Listeners are added only for a ScrollPane different from the current one, so finding the
        // same pane again adds no duplicates.
        if (n instanceof ScrollPane sp && sp != rolagem) {
            rolagem = sp;
            Runnable atualizar = this::aoRolar;
            rolagem.vvalueProperty().addListener((obs, a, b) -> atualizar.run());
            rolagem.viewportBoundsProperty().addListener((obs, a, b) -> atualizar.run());
            if (rolagem.getContent() != null)
                rolagem.getContent().layoutBoundsProperty().addListener((obs, a, b) -> atualizar.run());
            atualizar.run();
        }
    }

    private double topoRolado() {
        Node conteudo = rolagem.getContent();
        // Converts vvalue (0 to 1) into pixels scrolled. Content 2000 high in a 600 viewport gives
        // an excess of 1400, so a vvalue of 0.5 means the top is 700 px down.
        double excesso = Math.max(0, conteudo.getLayoutBounds().getHeight() - rolagem.getViewportBounds().getHeight());
        return rolagem.getVvalue() * excesso;
    }

    private double yNoConteudo(Node no) {
        return rolagem.getContent().sceneToLocal(no.localToScene(0, 0)).getY();
    }

    private void aoRolar() {
        if (rolagem == null || rolagem.getContent() == null) return;

        if (menu.isVisible() && linhaDoMenu instanceof Region linha) {
            double base = yNoConteudo(linhaDoMenu);
            double folga = Math.max(0, linha.getHeight() - menu.getHeight());
            // The menu is offset by the scrolled top plus the margin minus the row's own top,
            // clamped between 0 and the row's spare height. For example, a row at 100 with the top
            // at 700 gives 616, unless the row leaves less room below the menu.
            menu.setTranslateY(Math.max(0, Math.min(folga, topoRolado() + MARGEM_TOPO - base)));
        }

        if (animando) return;

        double topo = topoRolado();
        int melhor = 0;
        double menorDistancia = Double.MAX_VALUE;
        for (int i = 0; i < secoes.size(); i++) {
            // The active section is the one whose top is nearest the scrolled top plus
            // MARGEM_TOPO. On a tie the earlier section is kept.
            double distancia = Math.abs(yNoConteudo(secoes.get(i).no()) - topo - MARGEM_TOPO);
            if (distancia < menorDistancia) {
                menorDistancia = distancia;
                melhor = i;
            }
        }
        if (melhor != ativa) {
            ativa = melhor;
            marcarAtiva();
        }
    }

    public void irPara(int indice) {
        ativa = indice;
        marcarAtiva();
        rolarPara(secoes.get(indice).no(), MARGEM_TOPO);
    }

    public void rolarPara(Node no, double folgaTopo) {
        if (rolagem == null || rolagem.getContent() == null) return;
        // The excess never goes below 1, so short content never divides by zero, and the target is
        // clamped to 0..1. For example, a node at 900 with a gap of 16 and an excess of 1400 gives
        // 884/1400, about 0.63.
        double excesso = Math.max(1, rolagem.getContent().getLayoutBounds().getHeight()
                - rolagem.getViewportBounds().getHeight());
        double alvo = Math.max(0, Math.min(1, (yNoConteudo(no) - folgaTopo) / excesso));
        animando = true;
        Timeline animação = new Timeline(new KeyFrame(Duration.millis(320),
                new KeyValue(rolagem.vvalueProperty(), alvo, Interpolator.EASE_BOTH)));
        // Clearing the flag and calling aoRolar once more brings the highlight and the menu in
        // line with the final position.
        animação.setOnFinished(e -> { animando = false; aoRolar(); });
        animação.play();
    }

    private void marcarAtiva() {
        for (int i = 0; i < botoesMenu.size(); i++) {
            boolean ativo = i == ativa;
            alternarClasse(botoesMenu.get(i), ativo);
            alternarClasse(botoesAbas.get(i), ativo);
        }
    }

    private static void alternarClasse(Button botao, boolean ativo) {
        // Removing before adding keeps at most one "ativo" entry per button.
        botao.getStyleClass().remove("ativo");
        if (ativo) botao.getStyleClass().add("ativo");
    }
}
