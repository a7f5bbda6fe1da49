package com.soldetia.desktop.view.ui;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Node;

/**
 * Ouvintes que uma tela pendura num view model que vive mais que ela (o PDV refaz a tela de venda e
 * a de pagamento a cada ida e volta sobre o mesmo view model): saem quando a tela sai da janela,
 * senão cada tela antiga seguiria reagindo (sons, diálogos, consultas) junto com a atual.
 */
public final class OuvintesDaTela {

    private OuvintesDaTela() {
    }

    public static <T> void enquantoNaJanela(Node tela, ObservableValue<T> valor, ChangeListener<? super T> ouvinte) {
        valor.addListener(ouvinte);
        aoSairDaJanela(tela, () -> valor.removeListener(ouvinte));
    }

    public static <E> void enquantoNaJanela(Node tela, ObservableList<E> lista, ListChangeListener<? super E> ouvinte) {
        lista.addListener(ouvinte);
        aoSairDaJanela(tela, () -> lista.removeListener(ouvinte));
    }

    private static void aoSairDaJanela(Node tela, Runnable soltar) {
        tela.sceneProperty().addListener((o, antes, cena) -> {
            if (antes != null && cena == null) soltar.run();
        });
    }
}
