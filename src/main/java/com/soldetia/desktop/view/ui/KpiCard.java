package com.soldetia.desktop.view.ui;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * Cartão de indicador: quadrado-ícone, rótulo, valor grande e legenda. Um pill
 * opcional é injetado via {@link #definirPill} no fim da linha do rótulo.
 *
 * Layout: ícone + rótulo numa linha; valor abaixo; legenda por último.
 */
public final class KpiCard extends VBox {

    private final HBox linha1;
    private final Label rotuloLabel;
    private final Label valorLabel;
    private final Label legendaLabel;
    private Node pillAtual;

    public KpiCard(String icone, String rotulo) {
        getStyleClass().add("cartao");
        setSpacing(12);
        setPadding(new Insets(22, 20, 22, 20));
        setEffect(Card.sombraPadrao());

        // The icon is 16px inside a fixed 30px box. Because its envelope has a fixed size, the
        // StackPane centers it with 7px on each side.
        StackPane iconeCaixa = new StackPane(Icones.porNome(icone, Cores.PRIMARY(), 16));
        iconeCaixa.getStyleClass().add("kpi-icone");
        iconeCaixa.setPrefSize(30, 30);
        iconeCaixa.setMinSize(30, 30);
        iconeCaixa.setMaxSize(30, 30);
        iconeCaixa.setAlignment(Pos.CENTER);

        rotuloLabel = new Label(rotulo);
        rotuloLabel.getStyleClass().add("kpi-rotulo");

        Region espaco = new Region();
        // The spacer takes all free width, so a pill appended after it sits at the right end of
        // the row.
        HBox.setHgrow(espaco, Priority.ALWAYS);

        linha1 = new HBox(10, iconeCaixa, rotuloLabel, espaco);
        linha1.setAlignment(Pos.CENTER_LEFT);

        // The dash is shown until definir is called.
        valorLabel = new Label("—");
        valorLabel.getStyleClass().add("kpi-valor");

        legendaLabel = new Label("");
        legendaLabel.getStyleClass().add("kpi-legenda");
        legendaLabel.setWrapText(true);

        getChildren().addAll(linha1, valorLabel, legendaLabel);
    }

    /** Define o valor grande (já formatado) e a legenda. */
    public void definir(String valor, String legenda) {
        valorLabel.setText(valor);
        legendaLabel.setText(legenda);
    }

    /** Permite ajustar o rótulo. */
    public void definirTitulo(String rotulo) {
        rotuloLabel.setText(rotulo);
    }

    /** Injeta um pill; substitui o anterior, se houver. */
    public void definirPill(Node pill) {
        // Passing null only removes the current pill and adds nothing.
        if (pillAtual != null) {
            linha1.getChildren().remove(pillAtual);
        }
        pillAtual = pill;
        if (pill != null) {
            linha1.getChildren().add(pill);
        }
    }
}
