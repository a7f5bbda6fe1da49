package com.soldetia.desktop.view.ui;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.effect.DropShadow;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

/**
 * Contêiner genérico (classe .cartao):
 *   cabeçalho (título + .card-subtitle + ações) + corpo.
 *
 * Dois modos:
 *  - Normal: padding (16px por padrão) no próprio card; cabeçalho só aparece
 *    quando há título ou subtítulo.
 *  - Flush ({@link #flush}): corpo sem padding; só o cabeçalho tem padding,
 *    com 16px abaixo dele.
 */
public final class Card extends VBox {

    /**
     * Callers add content here. In flush mode this box has no padding at all.
     */
    public final VBox corpo = new VBox(12);
    private final HBox acoes = new HBox(8);
    /** Guardado pra {@link #definirTitulo} poder atualizar sem reconstruir o cabeçalho. */
    private Label tituloLabel;
    /** Container lazy do rodapé — {@code null} até {@link #rodape(Node, Node)} ser chamado. */
    private VBox rodapeContainer;

    public Card() {
        this("", "", false, 16, false);
    }

    public Card(String titulo) {
        this(titulo, "", false, 16, false);
    }

    public Card(String titulo, String subtitulo) {
        this(titulo, subtitulo, false, 16, false);
    }

    /** Cartão plano (sem sombra — .cartao-plano). */
    public static Card plano(double padding) {
        return new Card("", "", true, padding, false);
    }

    /** Cartão com sombra mas padding custom — use quando o corpo já traz seu próprio header. */
    public static Card comPadding(double padding) {
        return new Card("", "", false, padding, false);
    }

    /**
     * Card flush: corpo sem padding — útil quando o corpo é um bloco
     * full-bleed (tabela, grade). Padding padrão do header: 20px.
     */
    public static Card flush(String titulo, String subtitulo) {
        return new Card(titulo, subtitulo, false, 20, true);
    }

    /** Variante com padding customizado no header (corpo sempre flush). */
    public static Card flush(String titulo, String subtitulo, double paddingCabecalho) {
        return new Card(titulo, subtitulo, false, paddingCabecalho, true);
    }

    /**
     * padding means all four sides of the card in normal mode. In flush mode it means the header's
     * top, left and right, with the bottom fixed at 16. For example, flush(t, s) gives header
     * insets of 20, 20, 16, 20.
     */
    private Card(String titulo, String subtitulo, boolean plano, double padding, boolean flush) {
        getStyleClass().add(plano ? "cartao-plano" : "cartao");
        if (!plano) {
            // Plain cards get no effect and only the "cartao-plano" class.
            setEffect(sombraPadrao());
        }

        // The action bar only reaches the scene through the header. Without a title or subtitle,
        // nodes given to acao are never shown.
        boolean temCabecalho = !titulo.isEmpty() || !subtitulo.isEmpty();
        if (flush) {
            // Flush: corpo ocupa o card inteiro (full-bleed); só o header tem padding.
            // Sem título nem subtítulo, o envelope do header é omitido.
            setSpacing(0);
            if (temCabecalho) {
                VBox envelopeCabecalho = new VBox(construirCabecalho(titulo, subtitulo));
                envelopeCabecalho.setPadding(new Insets(padding, padding, 16, padding));
                getChildren().add(envelopeCabecalho);
            }
            getChildren().add(corpo);
        } else {
            setSpacing(12);
            setPadding(new Insets(padding));
            if (temCabecalho) {
                getChildren().add(construirCabecalho(titulo, subtitulo));
            }
            getChildren().add(corpo);
        }
    }

    /** Header do card: rótulo (título + subtítulo opcional) à esquerda, barra de ações à direita. */
    private javafx.scene.Node construirCabecalho(String titulo, String subtitulo) {
        VBox textos = new VBox(2);
        if (!titulo.isEmpty()) {
            // tituloLabel stays null when there is no title, so definirTitulo then does nothing.
            tituloLabel = new Label(titulo);
            tituloLabel.getStyleClass().add("section-title");
            textos.getChildren().add(tituloLabel);
        }
        if (!subtitulo.isEmpty()) {
            Label sub = new Label(subtitulo);
            sub.getStyleClass().add("card-subtitle");
            sub.setWrapText(true);
            textos.getChildren().add(sub);
        }
        // Only textos grows, which pushes the action bar to the right edge.
        HBox cabecalho = new HBox(8, textos, acoes);
        HBox.setHgrow(textos, Priority.ALWAYS);
        return cabecalho;
    }

    /** Adiciona um botão (ou nó) à barra de ações no canto direito do cabeçalho. */
    public void acao(javafx.scene.Node no) {
        acoes.getChildren().add(no);
    }

    /** Atualiza o título do cabeçalho, se houver um. */
    public void definirTitulo(String texto) {
        if (tituloLabel != null) {
            tituloLabel.setText(texto);
        }
    }

    /** Oculta/exibe o rodapé, se já tiver sido criado. */
    public void definirRodapeVisivel(boolean visivel) {
        if (rodapeContainer == null) {
            return;
        }
        rodapeContainer.setVisible(visivel);
        rodapeContainer.setManaged(visivel);
    }

    /**
     * Adiciona/atualiza o rodapé do card: uma linha com nós alinhados
     * à esquerda e/ou à direita (qualquer um pode ser null).
     */
    public void rodape(javafx.scene.Node esquerda, javafx.scene.Node direita) {
        rodape(esquerda, direita, 20);
    }

    /** Variante com padding horizontal customizado na linha do rodapé. */
    public void rodape(javafx.scene.Node esquerda, javafx.scene.Node direita, double paddingHorizontal) {
        if (rodapeContainer == null) {
            rodapeContainer = new VBox();
            rodapeContainer.getStyleClass().add("card-rodape");
            // The footer container is appended once, after corpo, so it stays the last child;
            // later calls replace only its row.
            getChildren().add(rodapeContainer);
        }
        Region espaco = new Region();
        HBox.setHgrow(espaco, Priority.ALWAYS);
        HBox linha = new HBox(espaco);
        // Inserting at 0 gives the order left, spacer, right. The spacer absorbs the free width,
        // so a null side just leaves empty space.
        if (esquerda != null) linha.getChildren().add(0, esquerda);
        if (direita != null) linha.getChildren().add(direita);
        linha.setAlignment(Pos.CENTER_LEFT);
        linha.setPadding(new Insets(12, paddingHorizontal, 12, paddingHorizontal));
        // setAll replaces the previous row, so calling rodape again updates the footer instead of
        // stacking rows.
        rodapeContainer.getChildren().setAll(linha);
    }

    /** Sombra padrão do card: 0 3px 20px rgba(15,23,32,0.13). */
    static DropShadow sombraPadrao() {
        DropShadow sombra = new DropShadow();
        sombra.setRadius(20);
        sombra.setOffsetY(3);
        sombra.setColor(Color.rgb(15, 23, 32, 0.13));
        return sombra;
    }
}
