/*
 * Draws a horizontal stem with three round beads on a 64-unit canvas and returns it scaled into a
 * fixed square. The colours are either one fixed pair or a single colour chosen by the caller.
 */
package com.soldetia.desktop.view.ui;

import javafx.scene.Group;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Line;
import javafx.scene.shape.StrokeLineCap;

public final class SimboloAbaku {

    private static final Color NEVE = Color.web("#F5F7FA");
    private static final Color AZUL_CONTAS = Color.web("#2F7BE0");

    private SimboloAbaku() {
    }

    public static Region negativo(double tamanhoPx) {
        return desenhar(NEVE, AZUL_CONTAS, tamanhoPx);
    }

    public static Region mono(Color cor, double tamanhoPx) {
        return desenhar(cor, cor, tamanhoPx);
    }

    private static Region desenhar(Color haste, Color contas, double tamanhoPx) {
        Line linha = new Line(6, 32, 58, 32);
        linha.setStroke(haste);
        linha.setStrokeWidth(4);
        linha.setStrokeLineCap(StrokeLineCap.ROUND);

        Group desenho = new Group(
                linha,
                new Circle(15, 32, 7.5, contas),
                new Circle(30, 32, 7.5, contas),
                new Circle(52, 32, 7.5, contas)
        );
        // The scale maps the 64-unit design onto the requested size, so 32 px gives 0.5 and 128 px
        // gives 2.
        double escala = tamanhoPx / 64.0;
        desenho.setScaleX(escala);
        desenho.setScaleY(escala);

        Pane caixa = new Pane(desenho);
        caixa.setPrefSize(tamanhoPx, tamanhoPx);
        caixa.setMinSize(tamanhoPx, tamanhoPx);
        caixa.setMaxSize(tamanhoPx, tamanhoPx);
        // Mouse-transparent, so clicks pass through to whatever holds the symbol.
        caixa.setMouseTransparent(true);
        // Shifts the design so its coordinate midpoint (32, 32) is placed at the centre of the
        // box; for a 32 px box the shift is -16.
        desenho.setLayoutX(tamanhoPx / 2.0 - 32);
        desenho.setLayoutY(tamanhoPx / 2.0 - 32);
        return caixa;
    }
}
