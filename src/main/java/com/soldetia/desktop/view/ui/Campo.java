package com.soldetia.desktop.view.ui;

import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

/**
 * Campo de formulário:
 *   .field-label + controle + .hint
 * Título acima, controle no meio, dica/erro abaixo.
 */
public final class Campo extends VBox {

    /**
     * Null when the field was built with comEntrada, so callers must check it before use; the
     * layout always shows the entrada node instead.
     */
    public final Control controle;
    private final Label dica;

    public Campo(String rotulo) {
        this(rotulo, new TextField(), "");
    }

    public Campo(String rotulo, Control controle) {
        this(rotulo, controle, "");
    }

    public Campo(String rotulo, Control controle, String dicaTexto) {
        this(rotulo, controle, controle, dicaTexto);
    }

    /**
     * Atalho: nó de entrada customizado, sem expô-lo como controle
     * ({@code controle} fica null).
     */
    public static Campo comEntrada(String rotulo, Node entrada, String dicaTexto) {
        // No Control is exposed here; entrada is the node placed between the label and the hint.
        return new Campo(rotulo, null, entrada, dicaTexto, false);
    }

    public static Campo comEntrada(String rotulo, boolean obrigatorio, Node entrada, String dicaTexto) {
        return new Campo(rotulo, null, entrada, dicaTexto, obrigatorio);
    }

    /** Rótulo com asterisco quando {@code obrigatorio} → campo obrigatório. */
    public static Campo obrigatorio(String rotulo, boolean obrigatorio, Control controle, String dicaTexto) {
        return new Campo(rotulo, controle, controle, dicaTexto, obrigatorio);
    }

    /** Construtor base. {@code controle} pode ser null se {@code entrada} não for um Control. */
    private Campo(String rotulo, Control controle, Node entrada, String dicaTexto) {
        this(rotulo, controle, entrada, dicaTexto, false);
    }

    private Campo(String rotulo, Control controle, Node entrada, String dicaTexto, boolean obrigatorio) {
        setSpacing(5);

        Label label = new Label(rotulo);
        label.getStyleClass().add("field-label");

        // Rótulo composto: texto + "*" quando obrigatório.
        if (obrigatorio) {
            Label asterisco = new Label("*");
            asterisco.getStyleClass().addAll("field-label", "campo-asterisco");
            HBox linha = new HBox(3, label, asterisco);
            linha.setAlignment(Pos.CENTER_LEFT);
            getChildren().add(linha);
        } else {
            getChildren().add(label);
        }

        this.controle = controle;
        getChildren().add(entrada);

        dica = new Label(dicaTexto);
        dica.getStyleClass().add("hint");
        dica.setWrapText(true);
        // An empty hint is hidden and unmanaged, so it takes no vertical space. dicaTexto must not
        // be null, because isEmpty would throw.
        dica.setVisible(!dicaTexto.isEmpty());
        dica.setManaged(!dicaTexto.isEmpty());
        getChildren().add(dica);
    }

    /**
     * Variante com dica COMPACTA: a explicação vira um ícone ao lado do
     * rótulo, abrindo o texto num tooltip ao passar o mouse — em vez de uma
     * linha embaixo do campo.
     */
    public static Campo comDicaCompacta(String rotulo, Control controle, String dicaTexto) {
        // An empty hint keeps the row below the field hidden; the text goes only into the tooltip.
        Campo campo = new Campo(rotulo, controle, "");
        StackPane icone = new StackPane(Icones.porNome("alert", Cores.TEXT_FAINT(), 13));
        icone.setCursor(Cursor.HAND);
        Tooltip tooltip = new Tooltip(dicaTexto);
        tooltip.setWrapText(true);
        tooltip.setMaxWidth(260);
        tooltip.setShowDelay(Duration.millis(150));
        Tooltip.install(icone, tooltip);
        // This cast holds because this constructor path always passes obrigatorio false. With the
        // asterisk, child 0 would be an HBox and the cast would fail.
        Label rotuloLabel = (Label) campo.getChildren().remove(0); // sem asterisco, o primeiro filho é o Label
        HBox cabecalho = new HBox(4, rotuloLabel, icone);
        cabecalho.setAlignment(Pos.CENTER_LEFT);
        // The header goes back at index 0, so the order stays header, control, hint.
        campo.getChildren().add(0, cabecalho);
        return campo;
    }

    /** Texto da dica; {@code comErro == true} aplica o estilo de erro. */
    public void definirDica(String texto, boolean comErro) {
        dica.setText(texto);
        // A null texto throws here, as in the constructor.
        dica.setVisible(!texto.isEmpty());
        dica.setManaged(!texto.isEmpty());
        // removeAll drops every occurrence, so repeated calls with comErro true never stack the
        // error class.
        dica.getStyleClass().removeAll("hint-danger");
        if (comErro) {
            dica.getStyleClass().add("hint-danger");
        }
    }
}
