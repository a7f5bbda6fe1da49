/*
 * Builds a Button whose graphic is an HBox of an optional icon, an optional label and an optional
 * keycap, in that order. Variant and size each add one CSS class, size also sets inline padding
 * and icon size, and variant chooses the icon colour. The shorter constructors all delegate to the
 * five-argument one, defaulting to SECUNDARIA, MEDIO, no icon and no shortcut.
 */
package com.soldetia.desktop.view.ui;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;

/**
 * Botão da aplicação com ícone, texto e atalho opcionais. Variantes/tamanhos mapeiam nas
 * classes CSS .botao-*.
 */
public final class Botao extends Button {

    public enum Variante {
        PRIMARIA, SECUNDARIA, PERIGO, FANTASMA, LINK
    }

    public enum Tamanho {
        PEQUENO, MEDIO, GRANDE
    }

    public Botao(String texto) {
        this(texto, null, null, Variante.SECUNDARIA, Tamanho.MEDIO);
    }

    public Botao(String texto, Variante variante) {
        this(texto, null, null, variante, Tamanho.MEDIO);
    }

    public Botao(String texto, Variante variante, Tamanho tamanho) {
        this(texto, null, null, variante, tamanho);
    }

    public Botao(String texto, String icone, Variante variante) {
        this(texto, icone, null, variante, Tamanho.MEDIO);
    }

    public Botao(String texto, String icone, Variante variante, Tamanho tamanho) {
        this(texto, icone, null, variante, tamanho);
    }

    public Botao(String texto, String icone, String atalho, Variante variante, Tamanho tamanho) {
        getStyleClass().add("botao");
        getStyleClass().add(cssVariante(variante));
        getStyleClass().add(cssTamanho(tamanho));
        setCursor(Cursor.HAND);
        HBox linha = new HBox(8);
        linha.setAlignment(Pos.CENTER);
        // PEQUENO gets a 16px icon; MEDIO and GRANDE both use 19px.
        double tamIcone = tamanho == Tamanho.PEQUENO ? 16 : 19;
        if (icone != null) {
            linha.getChildren().add(Icones.porNome(icone, corIcone(variante), tamIcone));
        }
        // Null or empty text adds no label, which gives an icon-only button when an icon is
        // passed.
        if (texto != null && !texto.isEmpty()) {
            Label rotulo = new Label(texto);
            rotulo.getStyleClass().add("botao-texto");
            linha.getChildren().add(rotulo);
        }
        if (atalho != null) {
            Label chave = new Label(atalho);
            chave.getStyleClass().add("keycap");
            linha.getChildren().add(chave);
        }
        setGraphic(linha);
        // Padding is set in code per size, e.g. PEQUENO gives 6px top/bottom and 12px left/right,
        // alongside the size CSS class.
        setPadding(paddingDe(tamanho));
    }

    private static Insets paddingDe(Tamanho t) {
        return switch (t) {
            case PEQUENO -> new Insets(6, 12, 6, 12);
            case MEDIO -> new Insets(10, 17, 10, 17);
            case GRANDE -> new Insets(14, 22, 14, 22);
        };
    }

    private static String cssVariante(Variante v) {
        return switch (v) {
            case PRIMARIA -> "botao-primaria";
            case SECUNDARIA -> "botao-secundaria";
            case PERIGO -> "botao-perigo";
            case FANTASMA -> "botao-fantasma";
            case LINK -> "botao-link";
        };
    }

    private static String cssTamanho(Tamanho t) {
        return switch (t) {
            case PEQUENO -> "botao-sm";
            case MEDIO -> "botao-md";
            case GRANDE -> "botao-lg";
        };
    }

    /**
     * PRIMARIA uses the on-accent text colour so the icon reads on the accent fill; PERIGO uses
     * the danger colour, and every other variant uses the muted text colour.
     */
    private static Color corIcone(Variante v) {
        return switch (v) {
            case PRIMARIA -> Cores.TEXT_ON_ACCENT();
            case PERIGO -> Cores.DANGER();
            default -> Cores.TEXT_MUTED();
        };
    }
}
