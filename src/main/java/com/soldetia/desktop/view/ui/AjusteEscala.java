package com.soldetia.desktop.view.ui;

import javafx.scene.Node;
import javafx.scene.layout.Region;
import javafx.scene.transform.Scale;

/**
 * Container de escala uniforme: o conteúdo é diminuído por igual até caber na área disponível,
 * nunca ampliado além do tamanho natural (fator no máximo 1). O conteúdo é dimensionado na área
 * dividida pelo fator, respeitando seus tamanhos mínimos.
 */
public final class AjusteEscala extends Region {

    private final Node conteudo;
    private final Scale escala = new Scale(1, 1, 0, 0);

    public AjusteEscala(Node conteudo) {
        this.conteudo = conteudo;
        conteudo.getTransforms().add(escala);
        getChildren().add(conteudo);
        getStyleClass().add("ajuste-escala");
    }

    public Node conteudo() {
        return conteudo;
    }

    /**
     * A minimum of 0 lets the parent shrink this region below the content's minimum, and scaling
     * absorbs the difference.
     */
    @Override
    protected double computeMinWidth(double altura) {
        return 0;
    }

    @Override
    protected double computeMinHeight(double largura) {
        return 0;
    }

    /**
     * The preferred size is the content's unscaled size, so with enough room the factor stays 1.
     */
    @Override
    protected double computePrefWidth(double altura) {
        return conteudo.prefWidth(altura);
    }

    @Override
    protected double computePrefHeight(double largura) {
        return conteudo.prefHeight(largura);
    }

    @Override
    protected void layoutChildren() {
        double w = getWidth();
        double h = getHeight();
        // A zero size is skipped so that w / lw and h / lh never divide by zero.
        if (w <= 0 || h <= 0) {
            return;
        }
        // Itera até o fator estabilizar: o mínimo de altura depende da largura usada no layout.
        double fator = 1.0;
        for (int i = 0; i < 6; i++) {
            double lw = Math.max(w / fator, conteudo.minWidth(-1));
            double lh = Math.max(h / fator, conteudo.minHeight(lw));
            double novo = Math.min(1.0, Math.min(w / lw, h / lh));
            if (Math.abs(novo - fator) < 0.0005) {
                fator = novo;
                break;
            }
            fator = novo;
        }
        // The size is recomputed with the final factor so the layout size matches the applied
        // scale.
        double larguraLayout = Math.max(w / fator, conteudo.minWidth(-1));
        double alturaLayout = Math.max(h / fator, conteudo.minHeight(larguraLayout));
        escala.setX(fator);
        escala.setY(fator);
        conteudo.resize(larguraLayout, alturaLayout);
        conteudo.relocate(0, 0);
    }
}
