/*
 * Lays out form fields in a grid that uses the caller's columns when wide and two equal half-width
 * columns when narrower than larguraQuebra. Items are kept in order with one span per mode, and
 * montar rebuilds the children and column constraints from that list. Both the width listener and
 * com lead to montar. estreitoAtual remembers the mode last built, so width changes that stay in
 * the same mode cause no rebuild.
 */
package com.soldetia.desktop.view.ui;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

public final class LinhaCampos extends GridPane {
    private record Item(Node no, int spanLargo, int spanEstreito) {}

    private final List<Item> itens = new ArrayList<>();
    private final ColumnConstraints[] largas;
    private final double larguraQuebra;
    /**
     * Null means nothing has been built yet or the items changed, which forces the next montar to
     * rebuild.
     */
    private Boolean estreitoAtual = null;

    public LinhaCampos(double larguraQuebra, ColumnConstraints... largas) {
        this.larguraQuebra = larguraQuebra;
        this.largas = largas;
        setHgap(16);
        setVgap(16);
        // A width of 0 counts as wide, so a grid that has not been sized yet uses the wide
        // columns. The rebuild runs through runLater, so the grid is not rebuilt while the width
        // change is still being handled.
        widthProperty().addListener((obs, ant, larg) -> {
            boolean estreito = larg.doubleValue() > 0 && larg.doubleValue() < larguraQuebra;
            if (estreitoAtual == null || estreitoAtual != estreito) {
                Platform.runLater(this::montar);
            }
        });
    }

    public static ColumnConstraints fr(double peso) {
        ColumnConstraints c = new ColumnConstraints();
        c.setHgrow(Priority.ALWAYS);
        c.setPercentWidth(-1);
        c.setMinWidth(0);
        // The weight becomes preferred width times 100, so peso 1.5 gives 150. With ALWAYS grow
        // and a minimum of 0, the column can stretch or shrink from there.
        c.setPrefWidth(peso * 100);
        return c;
    }

    public static ColumnConstraints fixa(double largura) {
        ColumnConstraints c = new ColumnConstraints(largura);
        c.setMinWidth(largura);
        c.setMaxWidth(largura);
        return c;
    }

    public LinhaCampos com(Node no, int spanLargo, int spanEstreito) {
        itens.add(new Item(no, spanLargo, spanEstreito));
        // A minimum width of 0 lets the field shrink with its column instead of forcing the grid
        // wider.
        if (no instanceof Region r) r.setMinWidth(0);
        // Clearing the remembered mode makes montar rebuild even when the mode has not changed.
        estreitoAtual = null;
        montar();
        return this;
    }

    public LinhaCampos com(Node no) {
        return com(no, 1, 1);
    }

    private void montar() {
        boolean estreito = getWidth() > 0 && getWidth() < larguraQuebra;
        if (estreitoAtual != null && estreitoAtual == estreito && !getChildren().isEmpty())
            return;
        estreitoAtual = estreito;

        getChildren().clear();
        getColumnConstraints().clear();
        if (estreito) {
            for (int i = 0; i < 2; i++) {
                ColumnConstraints c = new ColumnConstraints();
                c.setPercentWidth(50);
                c.setHgrow(Priority.ALWAYS);
                getColumnConstraints().add(c);
            }
        } else {
            getColumnConstraints().addAll(largas);
        }

        int colunas = estreito ? 2 : largas.length;
        int col = 0, linha = 0;
        for (Item it : itens) {
            // The span is capped at the column count, and a field that does not fit in the rest of
            // the row starts a new row. For example, with three wide columns and spans 2 and 2,
            // the first field sits at column 0. The second would end at 4, which is more than 3,
            // so it moves to row 1, column 0.
            int span = Math.min(estreito ? it.spanEstreito : it.spanLargo, colunas);
            if (col + span > colunas) { col = 0; linha++; }
            GridPane.setConstraints(it.no, col, linha, span, 1);
            GridPane.setHgrow(it.no, Priority.ALWAYS);
            getChildren().add(it.no);
            col += span;
            if (col >= colunas) { col = 0; linha++; }
        }
    }
}
