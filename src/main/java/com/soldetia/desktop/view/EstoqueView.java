/*
 * Builds the stock screen: a header, a banner about the negative-stock setting, a row with a
 * movement card and a balance-query card, and a stock-position table below them. The movement
 * card's fields are bound to EstoqueViewModel properties. The balance card has no inputs of its
 * own, and its button calls consultar on the same view model. Results, the table's subtitle and
 * its error state come back through view-model properties, which the listeners here turn into
 * label, ledger-row and panel updates.
 */
package com.soldetia.desktop.view;

import com.soldetia.desktop.model.SaldoEstoqueItem;
import com.soldetia.desktop.view.ui.Banner;
import com.soldetia.desktop.view.ui.Botao;
import com.soldetia.desktop.view.ui.CabecalhoPagina;
import com.soldetia.desktop.view.ui.Campo;
import com.soldetia.desktop.view.ui.Card;
import com.soldetia.desktop.view.ui.Componentes;
import com.soldetia.desktop.view.ui.LinhaLedger;
import com.soldetia.desktop.view.ui.PainelTabela;
import com.soldetia.desktop.viewmodel.EstoqueViewModel;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public final class EstoqueView extends VBox {

    public EstoqueView(EstoqueViewModel vm) {
        setSpacing(16);

        getChildren().add(new CabecalhoPagina("Estoque",
                "Baixa por venda, estorno por cancelamento e posição por loja."));
        getChildren().add(new Banner(
                "Com PERMITE_ESTOQUE_NEGATIVO=true o saldo pode ficar negativo — comportamento padrão do sistema. "
                        + "Ajuste no arquivo .env para bloquear.",
                "info"));

        // The cards are added before their widths are bound, so both bindings track the row's
        // width from the start.
        HBox colunas = new HBox(16);
        Card cardMovimento = construirCardMovimento(vm);
        Card cardSaldo = construirCardSaldo(vm);
        colunas.getChildren().addAll(cardMovimento, cardSaldo);
        // The preferred widths follow the row's width at 60% and 40%. For a 1000-pixel row that is
        // 600 and 400 pixels, with the 16-pixel spacing coming on top of that.
        cardMovimento.prefWidthProperty().bind(colunas.widthProperty().multiply(0.6));
        cardSaldo.prefWidthProperty().bind(colunas.widthProperty().multiply(0.4));

        getChildren().add(colunas);
        getChildren().add(construirPainelPosicao(vm));
    }

    private Card construirCardMovimento(EstoqueViewModel vm) {
        Card card = new Card("Movimentar estoque", "Informe o produto e a quantidade a movimentar.");

        TextField produto = new TextField();
        produto.setPromptText("ex.: 1041");
        produto.textProperty().bindBidirectional(vm.codigoProdutoProperty());
        Campo campoProduto = new Campo("Código do produto", produto);
        HBox.setHgrow(campoProduto, Priority.ALWAYS);

        TextField loja = new TextField();
        loja.textProperty().bindBidirectional(vm.codigoLojaProperty());
        Campo campoLoja = new Campo("Loja", loja);
        // Setting both the preferred and the max width pins the store and quantity fields, so only
        // the product field grows.
        campoLoja.setPrefWidth(110);
        campoLoja.setMaxWidth(110);

        // Quantity reuses the money-field factory with a "0,00" placeholder, so it takes decimal
        // amounts.
        TextField quantidade = Componentes.campoDinheiro("0,00");
        quantidade.textProperty().bindBidirectional(vm.quantidadeProperty());
        Campo campoQuantidade = new Campo("Quantidade", quantidade);
        campoQuantidade.setPrefWidth(140);
        campoQuantidade.setMaxWidth(140);

        HBox linha = new HBox(12, campoProduto, campoLoja, campoQuantidade);

        // Errors from baixar and estornar appear here. The label only takes up space while the
        // error text is non-empty.
        Label erro = new Label();
        erro.getStyleClass().add("hint-danger");
        erro.textProperty().bind(vm.erroProperty());
        erro.visibleProperty().bind(vm.erroProperty().isNotEmpty());
        erro.managedProperty().bind(erro.visibleProperty());
        erro.setWrapText(true);

        Botao baixar = new Botao("Baixar (venda)", "download", Botao.Variante.PRIMARIA);
        baixar.setOnAction(e -> vm.baixar());

        Botao estornar = new Botao("Estornar (cancelamento)", "refresh", Botao.Variante.SECUNDARIA);
        estornar.setOnAction(e -> vm.estornar());

        HBox acoes = new HBox(8, baixar, estornar);

        card.corpo.getChildren().addAll(linha, erro, acoes);
        return card;
    }

    private Card construirCardSaldo(EstoqueViewModel vm) {
        Card card = new Card("Saldo do produto", "Consulta pontual, usando os campos ao lado.");

        Botao consultar = new Botao("Consultar saldo", "search", Botao.Variante.SECUNDARIA);
        consultar.setOnAction(e -> vm.consultar());

        // The result card stays hidden and takes no space until the view model sets
        // resultadoVisivel.
        Card resultado = Card.plano(14);
        resultado.visibleProperty().bind(vm.resultadoVisivelProperty());
        resultado.managedProperty().bind(resultado.visibleProperty());

        Label produtoLabel = new Label();
        produtoLabel.getStyleClass().add("section-title");
        produtoLabel.textProperty().bind(vm.resultadoProdutoProperty());
        produtoLabel.setWrapText(true);

        LinhaLedger linhaSaldo = new LinhaLedger("Quantidade em estoque", "—", true);
        // Both listeners call this Runnable, so a change to either the balance or the tone
        // repaints the row with the current pair of values. Because it is not run at construction,
        // the row shows "—" until the first change.
        Runnable atualizarSaldo = () -> linhaSaldo.definir(
                vm.resultadoSaldoProperty().get(), vm.resultadoTomProperty().get());
        vm.resultadoSaldoProperty().addListener((obs, antigo, novo) -> atualizarSaldo.run());
        vm.resultadoTomProperty().addListener((obs, antigo, novo) -> atualizarSaldo.run());

        resultado.corpo.getChildren().addAll(produtoLabel, linhaSaldo);

        card.corpo.getChildren().addAll(consultar, resultado);
        return card;
    }

    private PainelTabela<SaldoEstoqueItem> construirPainelPosicao(EstoqueViewModel vm) {
        // The table is backed by the view model's position list; nothing in this constructor loads
        // it, and the Atualizar button does.
        TableView<SaldoEstoqueItem> tabela = new TableView<>(vm.getPosicao());
        tabela.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);

        TableColumn<SaldoEstoqueItem, String> colCodigo = new TableColumn<>("Código");
        colCodigo.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(d.getValue().codigoProduto));
        colCodigo.setPrefWidth(140);
        colCodigo.setStyle("-fx-font-family: 'Consolas', monospace;");

        TableColumn<SaldoEstoqueItem, String> colProduto = new TableColumn<>("Produto");
        colProduto.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(d.getValue().descricaoProduto));

        TableColumn<SaldoEstoqueItem, String> colQuantidade = new TableColumn<>("Quantidade");
        // Trailing zeros are stripped without exponent notation, so 5.000 shows as "5" and 0.250
        // shows as "0.25".
        colQuantidade.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(
                d.getValue().quantidade.stripTrailingZeros().toPlainString()));
        colQuantidade.setPrefWidth(160);
        colQuantidade.setStyle("-fx-font-family: 'Consolas', monospace;");

        tabela.getColumns().addAll(colCodigo, colProduto, colQuantidade);

        PainelTabela<SaldoEstoqueItem> painel = new PainelTabela<>("Posição de estoque", tabela, "Nenhum saldo registrado");
        // The subtitle starts blank, and the view model fills it through the listener below.
        painel.definirSubtitulo("");

        Botao atualizar = new Botao("Atualizar", "refresh", Botao.Variante.FANTASMA, Botao.Tamanho.PEQUENO);
        atualizar.setOnAction(e -> vm.carregarPosicao());
        painel.acao(atualizar);

        vm.subtituloPosicaoProperty().addListener((obs, antigo, novo) -> painel.definirSubtitulo(novo));
        // A non-empty error message replaces the table body with that error, while null or an
        // empty string restores the default empty state ("Nenhum saldo registrado").
        vm.erroPosicaoProperty().addListener((obs, antigo, novo) -> {
            if (novo != null && !novo.isEmpty()) {
                painel.mostrarErro(novo);
            } else {
                painel.restaurarEstadoVazioPadrao();
            }
        });

        // The panel takes the height left below the two cards but never drops under 220 pixels.
        VBox.setVgrow(painel, Priority.ALWAYS);
        painel.setMinHeight(220);
        return painel;
    }
}
