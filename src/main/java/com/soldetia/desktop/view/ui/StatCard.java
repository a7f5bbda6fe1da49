package com.soldetia.desktop.view.ui;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Cartão de uma métrica (rótulo em eyebrow + valor em destaque + nota
 * opcional), atualizado via {@link #definir(String, String, String)}.
 */
public final class StatCard extends VBox {

    private final Label valorLabel;
    private final Label notaLabel;

    /**
     * @param rotulo rótulo pequeno em caixa alta (ex.: "Total a Receber")
     * @param valorInicial valor exibido inicialmente (ex.: "R$ 0,00")
     * @param icone glifo opcional exibido à direita do rótulo (pode ser null/vazio)
     */
    public StatCard(String rotulo, String valorInicial, String icone) {
        getStyleClass().add("cartao");
        setSpacing(6);
        setPadding(new Insets(14, 18, 14, 18));
        setEffect(Card.sombraPadrao());

        HBox topo = new HBox(8);
        topo.setAlignment(Pos.CENTER_LEFT);
        // The label must not be null, since toUpperCase is called on it directly.
        Label rotuloLabel = new Label(rotulo.toUpperCase());
        rotuloLabel.getStyleClass().add("eyebrow");
        Region espaco = new Region();
        HBox.setHgrow(espaco, Priority.ALWAYS);
        topo.getChildren().addAll(rotuloLabel, espaco);
        if (icone != null && !icone.isBlank()) {
            // Added after the growing spacer, so the icon sits at the right edge. It is skipped
            // for a null or blank name.
            topo.getChildren().add(Icones.porNome(icone, Cores.TEXT_FAINT(), 16));
        }
        getChildren().add(topo);

        valorLabel = new Label(valorInicial);
        valorLabel.getStyleClass().add("money-total");
        getChildren().add(valorLabel);

        notaLabel = new Label("");
        notaLabel.getStyleClass().add("hint");
        notaLabel.setWrapText(true);
        // Hidden and unmanaged, so the note takes no layout space until a non-blank note is set.
        notaLabel.setVisible(false);
        notaLabel.setManaged(false);
        getChildren().add(notaLabel);
    }

    /** Atualiza só o valor, sem nota (use {@link #definir(String, String, String)} para nota/tom). */
    public void definir(String valor) {
        definir(valor, "", "");
    }

    /** Atualiza o valor e a nota (texto auxiliar como contagem/qualificador), em tom neutro. */
    public void definir(String valor, String nota) {
        definir(valor, nota, "");
    }

    /**
     * Atualiza o valor e a nota (texto auxiliar como contagem/qualificador).
     *
     * @param tom "danger" para aplicar à nota a classe de alerta "hint-danger", vazio/null para neutro
     */
    public void definir(String valor, String nota, String tom) {
        valorLabel.setText(valor);
        notaLabel.setText(nota);
        // A null or blank note hides the label again and frees its space.
        boolean temNota = nota != null && !nota.isBlank();
        notaLabel.setVisible(temNota);
        notaLabel.setManaged(temNota);
        // Removes any earlier alert class before deciding again. Repeated calls then never stack
        // duplicates, and a neutral call clears a previous alert.
        notaLabel.getStyleClass().removeIf(c -> c.equals("hint-danger"));
        // Only the exact string "danger" applies the alert; null or any other value stays neutral.
        if ("danger".equals(tom)) {
            notaLabel.getStyleClass().add("hint-danger");
        }
    }
}
