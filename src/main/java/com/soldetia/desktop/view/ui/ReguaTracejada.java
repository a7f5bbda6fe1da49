/*
 * A one-pixel-high horizontal rule whose look comes entirely from the "regua-tracejada" style
 * class.
 */
package com.soldetia.desktop.view.ui;

import javafx.scene.layout.Region;

public final class ReguaTracejada extends Region {
    public ReguaTracejada() {
        getStyleClass().add("regua-tracejada");
        setPrefHeight(1);
        setMinHeight(1);
        setMaxHeight(1);
    }
}
