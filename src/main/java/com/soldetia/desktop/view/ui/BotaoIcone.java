package com.soldetia.desktop.view.ui;

import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;

/** Botão só com ícone, com a dica num tooltip. */
public final class BotaoIcone extends Button {

    /**
     * The icon name and size are kept so definirCor can rebuild the icon. A new node is created
     * instead of recoloring the old one.
     */
    private final String icone;
    private final double tamanhoIcone;
    private final StackPane envelope = new StackPane();

    /**
     * Botão-ícone compacto (32×32, ícone de 16) com texto acessível; o ícone fica na cor de
     * perigo quando {@code perigo} é verdadeiro.
     */
    public static BotaoIcone compacto(String icone, String rotuloAcessivel, boolean perigo) {
        // This is built with the ghost style, and the default muted color is then replaced by the
        // requested one.
        BotaoIcone botao = new BotaoIcone(icone, rotuloAcessivel, false, 32, 16);
        botao.setAccessibleText(rotuloAcessivel);
        botao.definirCor(perigo ? Cores.DANGER() : Cores.TEXT_MUTED());
        return botao;
    }

    /** Estilo padrão (botao-icone-ghost, 41×41). */
    public BotaoIcone(String icone, String dica) {
        this(icone, dica, false);
    }

    /** navGhost = true → estilo botao-icone-nav, para a navegação. */
    public BotaoIcone(String icone, String dica, boolean navGhost) {
        this(icone, dica, navGhost, 41, 22);
    }

    private BotaoIcone(String icone, String dica, boolean navGhost, double lado, double tamanhoIcone) {
        this.icone = icone;
        this.tamanhoIcone = tamanhoIcone;
        getStyleClass().add("botao-icone");
        getStyleClass().add(navGhost ? "botao-icone-nav" : "botao-icone-ghost");
        setCursor(Cursor.HAND);
        setTooltip(new Tooltip(dica));
        // Pref, min and max are all set to the same side length, so layouts can neither stretch
        // nor shrink the button.
        setPrefSize(lado, lado);
        setMinSize(lado, lado);
        setMaxSize(lado, lado);
        envelope.setAlignment(Pos.CENTER);
        setGraphic(envelope);
        definirCor(navGhost ? Cores.NAV_TEXT() : Cores.TEXT_MUTED());
    }

    public void definirCor(Color cor) {
        // setAll keeps exactly one icon in the wrapper.
        envelope.getChildren().setAll(new Node[] {Icones.porNome(icone, cor, tamanhoIcone)});
    }
}
