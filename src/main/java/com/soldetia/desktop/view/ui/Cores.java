package com.soldetia.desktop.view.ui;

import javafx.scene.paint.Color;

/** Paleta de cores do Abaku — claro ou escuro conforme o {@link Tema} ativo. */
public final class Cores {

    private Cores() {
    }

    // Texto — varia com o tema.
    public static Color TEXT() {
        // Every color method checks Tema.escuro() on each call. A theme switch affects only colors
        // read afterwards, not those already given to nodes.
        return Tema.escuro() ? Color.web("#F5F7FA") : Color.web("#0F2E4C");
    }
    public static Color TEXT_MUTED() {
        return Tema.escuro() ? Color.web("#9DB0C6") : Color.web("#4B5867");
    }
    public static Color TEXT_FAINT() {
        // This currently returns the same values as TEXT_MUTED in both themes.
        return Tema.escuro() ? Color.web("#9DB0C6") : Color.web("#4B5867");
    }

    // Texto sobre superfície de acento (PRIMARY) — sempre branco.
    public static Color TEXT_ON_ACCENT() {
        return Color.web("#FFFFFF");
    }

    public static Color PRIMARY() {
        // The same value is used in both themes.
        return Color.web("#1D5FBF");
    }
    public static Color OK() {
        return Tema.escuro() ? Color.web("#3FBF86") : Color.web("#1A8C5A");
    }
    public static Color DANGER() {
        return Tema.escuro() ? Color.web("#F87171") : Color.web("#B42318");
    }

    // Navegação lateral — constantes nos dois temas.
    public static Color NAV_TEXT() {
        return Color.web("#9DB0C6");
    }
    public static Color NAV_TEXT_ACTIVE() {
        return Color.web("#F5F7FA");
    }
    public static Color NAV_ICON_ATIVO() {
        return Color.web("#7FB0F0");
    }

    // Estados semânticos — variam com o tema.
    public static Color WARNING() {
        return Tema.escuro() ? Color.web("#FBBF24") : Color.web("#B7791F");
    }
    public static Color INFO() {
        return Tema.escuro() ? Color.web("#7FB0F0") : Color.web("#164A96");
    }

}
