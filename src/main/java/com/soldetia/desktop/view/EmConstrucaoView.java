package com.soldetia.desktop.view;

import com.soldetia.desktop.view.ui.CabecalhoPagina;
import com.soldetia.desktop.view.ui.Card;
import com.soldetia.desktop.view.ui.Cores;
import com.soldetia.desktop.view.ui.Icones;
import com.soldetia.desktop.viewmodel.EmConstrucaoViewModel;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/**
 * View do placeholder de seção ainda não construída. Exibe o cabeçalho padrão
 * e um card com ícone informando o status.
 *
 * Lê título/descrição do {@link EmConstrucaoViewModel} recebido.
 */
public final class EmConstrucaoView extends VBox {

    /**
     * Header on top, then the card, 16 apart. Title and description come from the view model.
     */
    public EmConstrucaoView(EmConstrucaoViewModel vm) {
        setSpacing(16);

        getChildren().add(new CabecalhoPagina(vm.titulo, vm.descricao));

        // Placeholder centralizado dentro de um Card.
        Card card = Card.comPadding(48);
        VBox conteudo = new VBox(10);
        conteudo.setAlignment(Pos.CENTER);
        conteudo.getChildren().add(Icones.porNome("layers", Cores.TEXT_FAINT(), 32));
        Label titulo = new Label("Em construção");
        titulo.getStyleClass().add("section-title");
        Label subtitulo = new Label("Essa tela ainda não foi construída — próxima rodada.");
        subtitulo.getStyleClass().add("hint");
        conteudo.getChildren().addAll(titulo, subtitulo);
        // Content goes into the card's corpo, not into the card node itself.
        card.corpo.getChildren().add(conteudo);

        getChildren().add(card);
    }
}
