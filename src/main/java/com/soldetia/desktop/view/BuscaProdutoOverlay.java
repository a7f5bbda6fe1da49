package com.soldetia.desktop.view;

import com.soldetia.desktop.model.Produto;
import com.soldetia.desktop.view.ui.Formatacao;
import com.soldetia.desktop.view.ui.Icones;
import com.soldetia.desktop.view.ui.OuvintesDaTela;
import com.soldetia.desktop.viewmodel.PdvViewModel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.util.Duration;

/**
 * Modal de BUSCA de produtos:
 * campo grande de busca + tabela de resultados (CÓDIGO | DESCRIÇÃO | ESTOQUE | PREÇO)
 * + rodapé com a legenda das teclas.
 *
 * <p>Navegação por teclado:
 * <ul>
 *   <li><b>Esc</b> fecha o modal.</li>
 *   <li><b>↑ / ↓</b> percorrem a lista de resultados.</li>
 *   <li><b>Enter</b> escolhe o produto selecionado e fecha o modal.</li>
 * </ul>
 *
 * <p>Os resultados vêm de {@link PdvViewModel#getResultadoBusca()}; o estoque atual
 * de cada linha é pedido sob demanda a
 * {@link PdvViewModel#consultarSaldoEstoque(String, java.util.function.Consumer)}
 * e aplicado na linha quando a consulta assíncrona retorna.
 */
public final class BuscaProdutoOverlay extends StackPane {

    /** Altura aproximada de cada linha da tabela — usada para o scroll acompanhar a seleção. */
    private static final double ALTURA_LINHA = 70;

    /** Larguras fixas das colunas: código, descrição (flex), estoque e preço. */
    private static final double[] LARGURAS_COLUNA = {170, -1, 110, 120};

    private final PdvViewModel vm;
    private final Runnable aoFechar;
    /** Recebe o produto escolhido em Enter / duplo-clique. */
    private final Consumer<Produto> aoEscolher;

    private final TextField campoBusca;
    private final Label contador;
    private final VBox linhasResultado;
    private final ScrollPane scrollResultado;
    private final Label estadoLabel;

    /** Atrasa a busca enquanto o operador digita (evita uma busca por tecla). */
    private final PauseTransition debounce = new PauseTransition(Duration.millis(300));

    /** Índice da linha atualmente destacada (-1 = nenhuma). */
    private int indiceSelecionado = -1;
    /** {@code true} depois da primeira busca — libera as mensagens de estado da tabela. */
    private boolean buscaJaExecutada = false;
    /** Silencia o listener do texto enquanto {@code mostrar} injeta o termo inicial. */
    private boolean suprimirListenerTexto = false;
    /** Identifica a busca corrente: callbacks de estoque de buscas antigas são descartados. */
    private int geracaoBusca = 0;

    /**
     * Par interno: a linha de resultado e seu rótulo de estoque, preenchido de forma
     * assíncrona.
     */
    private record LinhaBusca(Node raiz, Label estoque) {}

    public BuscaProdutoOverlay(PdvViewModel vm, Runnable aoFechar, Consumer<Produto> aoEscolher) {
        this.vm = vm;
        this.aoFechar = aoFechar;
        this.aoEscolher = aoEscolher;

        getStyleClass().add("bp-modal-fundo");
        // Starts hidden; mostrar shows the overlay and fechar hides it again.
        setVisible(false);
        setManaged(false);

        // --- campo grande de busca ---------------------------------------------------
        campoBusca = new TextField();
        // Uma única dica: o campo atende código de barras e nome do item.
        campoBusca.setPromptText("Buscar por nome, código de barras ou código interno");
        campoBusca.getStyleClass().add("bp-modal-busca-campo-input");
        campoBusca.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(campoBusca, Priority.ALWAYS);
        // Busca enquanto digita: o debounce agrupa tecladas em 300 ms.
        campoBusca.textProperty().addListener((obs, antigo, novo) -> {
            if (!suprimirListenerTexto) {
                debounce.playFromStart();
            }
        });
        // Searches with the field text at the moment the pause ends, not the text from the
        // keystroke that started it.
        debounce.setOnFinished(e -> dispararBusca(campoBusca.getText()));

        Node iconeBusca = Icones.porNome("search", Color.web("#0F2E4C"), 20);
        HBox campoContainer = new HBox(12, iconeBusca, campoBusca);
        campoContainer.getStyleClass().add("bp-modal-busca-campo");
        campoContainer.setAlignment(Pos.CENTER_LEFT);
        campoContainer.setPrefHeight(62);
        campoContainer.setMinHeight(62);
        campoBusca.focusedProperty().addListener(
                (obs, antes, focado) -> alternarClasse(campoContainer, "focado", focado));

        // --- cabeçalho: título + contagem de resultados ------------------------------
        Label titulo = rotulo("Pesquisar produto", "bp-modal-busca-titulo");
        contador = rotulo("", "bp-modal-busca-contador");

        HBox cabecalhoTopo = new HBox(titulo, espacador(), contador);
        cabecalhoTopo.setAlignment(Pos.CENTER_LEFT);

        VBox topo = new VBox(16, cabecalhoTopo, campoContainer);
        topo.setPadding(new Insets(24, 24, 20, 24));

        // --- cabeçalho das colunas da tabela -----------------------------------------
        // ESTOQUE é a quantidade ATUAL em estoque (não o mínimo).
        HBox colunasCabecalho = linhaColunas(true, "CÓDIGO", "DESCRIÇÃO", "ESTOQUE", "PREÇO");
        colunasCabecalho.getStyleClass().add("bp-modal-busca-cabecalho");

        linhasResultado = new VBox();
        scrollResultado = new ScrollPane(linhasResultado);
        scrollResultado.setFitToWidth(true);
        scrollResultado.getStyleClass().add("bp-tabela-scroll");

        // Mensagens de estado (sem busca / sem resultado / buscando) sobrepostas à tabela.
        estadoLabel = rotulo("", "bp-modal-busca-estado");
        estadoLabel.setPadding(new Insets(40, 24, 40, 24));

        StackPane corpo = new StackPane(scrollResultado, estadoLabel);
        corpo.setPrefHeight(280);
        VBox.setVgrow(corpo, Priority.ALWAYS);

        // --- rodapé: legenda de teclas -----------------------------------------------
        HBox rodape = new HBox(28,
                dicaTeclas("navegar", "↑", "↓"),
                dicaTeclas("escolher o produto", "Enter"),
                dicaTeclas("fechar", "Esc"));
        rodape.getStyleClass().add("bp-modal-busca-rodape");
        rodape.setPadding(new Insets(14, 24, 14, 24));
        rodape.setAlignment(Pos.CENTER_LEFT);

        VBox card = new VBox(topo, colunasCabecalho, corpo, rodape);
        card.getStyleClass().add("bp-modal-busca-card");
        card.setMaxWidth(1050);
        card.setPrefWidth(1050);
        // Altura natural do conteúdo, sem esticar o card até o fim do modal.
        card.setMaxHeight(Region.USE_PREF_SIZE);

        getChildren().add(card);

        // --- teclas de navegação (filtrar ANTES de qualquer node consumir) -----------
        addEventFilter(KeyEvent.KEY_PRESSED, this::aoPressionarTecla);

        // --- reações ao estado em cache do VM ----------------------------------------
        // Saem com a tela de venda, senão o overlay de cada tela antiga também consultaria o estoque.
        OuvintesDaTela.enquantoNaJanela(this, vm.getResultadoBusca(), (ListChangeListener<Produto>) c -> reconstruirLinhas());
        OuvintesDaTela.enquantoNaJanela(this, vm.buscandoProdutoProperty(), (obs, antigo, novo) -> atualizarEstadoVisual());
    }

    // --------------------------------------------------------------------------------
    // Ciclo de vida do modal
    // --------------------------------------------------------------------------------

    /**
     * Abre o modal. Com {@code termoInicial} o campo já nasce preenchido e a busca
     * dispara na hora; com {@code null} ou em branco o campo abre limpo e mostra a
     * mensagem de instrução.
     */
    public void mostrar(String termoInicial) {
        setVisible(true);
        toFront();
        // Stops a pending debounce from typing in the previous session, so it cannot fire a stale
        // search right after reopening.
        debounce.stop();
        // Invalidates stock callbacks still pending from the previous opening, even when the
        // result list is not rebuilt.
        geracaoBusca++;
        buscaJaExecutada = false;
        indiceSelecionado = -1;

        // setText/clear fire the text listener. Without this flag a typed-in initial term would
        // start the debounce and search a second time 300 ms after the direct dispararBusca below.
        suprimirListenerTexto = true;
        if (termoInicial != null && !termoInicial.isBlank()) {
            campoBusca.setText(termoInicial);
            campoBusca.positionCaret(termoInicial.length());
        } else {
            campoBusca.clear();
        }
        suprimirListenerTexto = false;

        if (termoInicial != null && !termoInicial.isBlank()) {
            dispararBusca(termoInicial);
        } else {
            // Sem texto: tabela zerada até o operador digitar.
            vm.limparResultadoBusca();
        }

        // Foco com o cursor no fim do texto — o operador já pode seguir digitando.
        Platform.runLater(campoBusca::requestFocus);
    }

    /** Fecha o modal, esvazia o cache do VM e avisa o chamador. */
    public void fechar() {
        debounce.stop();
        vm.limparResultadoBusca();
        setVisible(false);
        // aoFechar may be null; the close still happens without a notification.
        if (aoFechar != null) {
            aoFechar.run();
        }
    }

    /** Dispara a consulta no VM e sinaliza que a tabela já pode mostrar mensagens de estado. */
    private void dispararBusca(String texto) {
        // Set before the VM call, so state refreshes triggered by the search already show "no
        // result" instead of the typing instruction.
        buscaJaExecutada = true;
        vm.buscarProdutoModal(texto);
    }

    // --------------------------------------------------------------------------------
    // Teclado
    // --------------------------------------------------------------------------------

    /** Esc fecha, ↑/↓ navegam a lista, Enter confirma a escolha — mesmo com o foco no campo. */
    private void aoPressionarTecla(KeyEvent evento) {
        switch (evento.getCode()) {
            case ESCAPE -> {
                fechar();
                evento.consume();
            }
            case UP -> {
                moverSelecao(-1);
                evento.consume();
            }
            case DOWN -> {
                moverSelecao(1);
                evento.consume();
            }
            case ENTER -> {
                confirmarSelecao();
                evento.consume();
            }
            // Consuming Tab keeps focus from leaving the field to controls behind the overlay.
            case TAB -> evento.consume(); // mantém o foco preso no modal
            default -> {
                // demais teclas seguem normais para o campo de texto
            }
        }
    }

    /** Desloca a seleção {@code direcao} linhas, travada nos limites da lista. */
    private void moverSelecao(int direcao) {
        // With no results the keys do nothing and the selection stays as it is.
        int total = vm.getResultadoBusca().size();
        if (total == 0) {
            return;
        }
        // Starting from -1 (no selection), both ↑ and ↓ land on row 0. At the ends the index stays
        // put instead of wrapping.
        indiceSelecionado = Math.clamp(indiceSelecionado + direcao, 0, total - 1);
        atualizarSelecaoVisual();
    }

    /** Enter escolhe a linha selecionada (fechando o modal) e avisa o chamador. */
    private void confirmarSelecao() {
        ObservableList<Produto> lista = vm.getResultadoBusca();
        // Covers -1 (empty list or nothing selected) and an index left over from a list that has
        // since shrunk.
        if (indiceSelecionado < 0 || indiceSelecionado >= lista.size()) {
            return;
        }
        Produto produto = lista.get(indiceSelecionado);
        // fechar calls limparResultadoBusca, so the product must be read from the list before
        // closing. aoEscolher then runs with the modal already hidden.
        fechar();
        aoEscolher.accept(produto);
    }

    // --------------------------------------------------------------------------------
    // Resultados
    // --------------------------------------------------------------------------------

    /**
     * Reconstrói a tabela a partir do resultado em cache. O estoque de cada linha sai
     * como "…" e é preenchido de forma assíncrona; uma "geração" invalida callbacks de
     * consultas de estoque de buscas anteriores.
     */
    private void reconstruirLinhas() {
        // Bumped before the rows are cleared, so every callback captured for the old rows is
        // already stale.
        geracaoBusca++;
        final int minhaGeracao = geracaoBusca;

        linhasResultado.getChildren().clear();
        ObservableList<Produto> lista = vm.getResultadoBusca();
        // Every rebuild resets the selection to the first row, or to -1 when the list is empty.
        indiceSelecionado = lista.isEmpty() ? -1 : 0;

        for (int i = 0; i < lista.size(); i++) {
            final Produto produto = lista.get(i);
            LinhaBusca linha = construirLinha(produto);
            linhasResultado.getChildren().add(linha.raiz());

            // Clique seleciona a linha; duplo-clique confirma (mesmo Enter).
            final int indiceLinha = i;
            // A double click also delivers a single-click event first, so the row is already
            // selected when confirmarSelecao reads the index.
            linha.raiz().setOnMouseClicked(e -> {
                indiceSelecionado = indiceLinha;
                atualizarSelecaoVisual();
                if (e.getClickCount() == 2) {
                    confirmarSelecao();
                }
            });

            // One stock query per row on every rebuild. Replies may arrive in any order, and each
            // one touches only its own row's label.
            vm.consultarSaldoEstoque(produto.codigo, saldo -> {
                // Rows hold a reference to their own label, so a late reply from an older search
                // would overwrite a reused or discarded row. Both reconstruirLinhas and mostrar
                // bump geracaoBusca, so any callback whose captured generation differs is dropped.
                if (minhaGeracao != geracaoBusca) {
                    return; // linha já substituída por outra busca
                }
                // No balance shows a dash and leaves the "baixo" class as is.
                if (saldo == null) {
                    linha.estoque().setText("—");
                    return;
                }
                linha.estoque().setText(formatarEstoque(saldo));
                // "Baixo" (não zero): destaca quando o estoque já está no mínimo ou abaixo dele.
                boolean baixo = produto.estoqueMinimo != null
                        && saldo.compareTo(produto.estoqueMinimo) <= 0;
                alternarClasse(linha.estoque(), "baixo", baixo);
            });
        }

        atualizarSelecaoVisual();
        atualizarEstadoVisual();
    }

    /** Constrói uma linha de resultado (código, descrição, estoque "…" e preço). */
    private LinhaBusca construirLinha(Produto produto) {
        Label codigo = new Label(produto.codigo);
        codigo.getStyleClass().add("bp-modal-busca-codigo");

        Label descricao = new Label(produto.descricao);
        descricao.getStyleClass().add("bp-modal-busca-descricao");

        Label estoque = new Label("…"); // preenchido de forma assíncrona
        estoque.getStyleClass().add("bp-modal-busca-estoque");

        // Coluna Preço sem o prefixo "R$".
        Label preco = new Label(Formatacao.moeda(produto.precoVenda).replace("R$ ", ""));
        preco.getStyleClass().add("bp-modal-busca-preco");

        HBox raiz = montarLinha(false, codigo, descricao, estoque, preco);
        raiz.getStyleClass().add("bp-modal-busca-linha");
        return new LinhaBusca(raiz, estoque);
    }

    /** Monta uma linha-cabeçalho com os textos informados nas colunas fixas. */
    private HBox linhaColunas(boolean cabecalho, String... textos) {
        List<Label> labels = new ArrayList<>();
        for (String t : textos) {
            Label l = new Label(t);
            l.getStyleClass().add("bp-modal-busca-cabecalho-texto");
            labels.add(l);
        }
        return montarLinha(cabecalho, labels.toArray(new Label[0]));
    }

    /**
     * Dispõe a linha: colunas com largura fixa (a segunda, DESCRIÇÃO, cresce e empurra
     * estoque/preço para a direita) e, nas linhas de dados, altura mínima fixa — o cálculo
     * do scroll depende dessa altura. Recebe os rótulos já prontos de cada coluna.
     */
    private HBox montarLinha(boolean cabecalho, Label... colunas) {
        HBox linha = new HBox(16);
        linha.setPadding(cabecalho ? new Insets(14, 24, 14, 24) : new Insets(0, 24, 0, 24));
        linha.setAlignment(Pos.CENTER_LEFT);
        if (!cabecalho) {
            linha.setMinHeight(ALTURA_LINHA);
        }

        for (int i = 0; i < colunas.length; i++) {
            Label label = colunas[i];
            // Widths are looked up by column position; more than four columns would throw
            // ArrayIndexOutOfBoundsException. A negative width marks the flexible column.
            double largura = LARGURAS_COLUNA[i];
            if (largura < 0) {
                // DESCRIÇÃO: a coluna flexível
                label.setMaxWidth(Double.MAX_VALUE);
                HBox.setHgrow(label, Priority.ALWAYS);
            } else {
                label.setPrefWidth(largura);
                label.setMinWidth(largura);
            }
            // Positions 2 and 3 are the numeric columns, in both the header and the data rows.
            if (i >= 2) {
                // Colunas numéricas (ESTOQUE, PREÇO) alinhadas à direita.
                label.setAlignment(Pos.CENTER_RIGHT);
            }
            linha.getChildren().add(label);
        }
        return linha;
    }

    /** "8" para 8.000, "8,5" para 8.500 — remove os zeros à direita da escala. */
    private static String formatarEstoque(BigDecimal saldo) {
        BigDecimal limpo = saldo.stripTrailingZeros();
        // After stripTrailingZeros a whole number can get a negative scale (100 becomes 1E+2).
        // toBigInteger prints it as "100" instead of scientific notation.
        if (limpo.scale() <= 0) {
            return limpo.toBigInteger().toString();
        }
        // Fractional part keeps only significant digits with a comma: 8.500 becomes "8,5".
        return limpo.toPlainString().replace(".", ",");
    }

    /** Marca (ou desmarca) a classe da linha indicada pelo índice da seleção e a mantém visível. */
    private void atualizarSelecaoVisual() {
        ObservableList<Node> filhos = linhasResultado.getChildren();
        for (int i = 0; i < filhos.size(); i++) {
            alternarClasse(filhos.get(i), "selecionada", i == indiceSelecionado);
        }
        if (indiceSelecionado >= 0) {
            garantirVisivel(indiceSelecionado);
        }
    }

    /** Ajusta o scroll o mínimo necessário para a linha {@code indice} aparecer por inteiro. */
    private void garantirVisivel(int indice) {
        int total = linhasResultado.getChildren().size();
        if (total == 0) {
            return;
        }
        // Assumes every data row is exactly ALTURA_LINHA tall; setMinHeight only guarantees the
        // minimum, so taller rows would make the scroll drift. Example: 10 rows and a 280 px
        // viewport give 700 px of content and 420 px of max scroll. Selecting index 5 from the top
        // gives a row bottom of 420 > 280, so it scrolls to 140 px, vvalue 140/420 ≈ 0.33.
        double alturaConteudo = total * ALTURA_LINHA;
        double alturaViewport = scrollResultado.getViewportBounds().getHeight();
        // Also keeps maxScrollPx positive, so the division on the last line never divides by zero.
        if (alturaConteudo <= alturaViewport) {
            scrollResultado.setVvalue(0);     // tudo já cabe: sem rolagem
            return;
        }
        double maxScrollPx = alturaConteudo - alturaViewport;
        double topoLinha = indice * ALTURA_LINHA;
        double fundoLinha = topoLinha + ALTURA_LINHA;
        double atualPx = scrollResultado.getVvalue() * maxScrollPx;

        double novoPx = atualPx;
        if (topoLinha < atualPx) {
            novoPx = topoLinha;                     // seleção subiu além do topo visível
        } else if (fundoLinha > atualPx + alturaViewport) {
            novoPx = fundoLinha - alturaViewport;   // seleção desceu além do fundo visível
        }
        scrollResultado.setVvalue(novoPx / maxScrollPx);
    }

    /** Decide qual mensagem (ou a própria tabela) aparece no corpo do modal. */
    private void atualizarEstadoVisual() {
        boolean buscando = vm.buscandoProdutoProperty().get();
        ObservableList<Produto> lista = vm.getResultadoBusca();
        boolean temResultado = !lista.isEmpty();

        // While searching or with no rows, the table is removed from layout so the state label
        // fills the body.
        scrollResultado.setVisible(!buscando && temResultado);
        scrollResultado.setManaged(!buscando && temResultado);

        String mensagem = null;
        if (buscando) {
            mensagem = "Buscando…";
        } else if (!buscaJaExecutada) {
            mensagem = "Digite pelo menos 2 letras, ou o código de barras, para buscar.";
        } else if (!temResultado) {
            mensagem = "Nenhum resultado encontrado.";
        }
        estadoLabel.setText(mensagem == null ? "" : mensagem);
        estadoLabel.setVisible(mensagem != null);
        estadoLabel.setManaged(mensagem != null);

        if (buscando) {
            contador.setText("Buscando…");
        } else if (!buscaJaExecutada) {
            contador.setText("");
        } else {
            int n = lista.size();
            // Example: "1 resultado", "3 resultados".
            contador.setText(n + (n == 1 ? " resultado" : " resultados"));
        }
    }

    // --------------------------------------------------------------------------------
    // Blocos de apoio (rodapé)
    // --------------------------------------------------------------------------------

    /** Monta o bloco "chip(s) de tecla(s) + descrição": {@code dicaTeclas("navegar","↑","↓")}. */
    private Node dicaTeclas(String texto, String... teclas) {
        HBox linha = new HBox(6);
        linha.setAlignment(Pos.CENTER_LEFT);
        for (String tecla : teclas) {
            linha.getChildren().add(chip(tecla));
        }
        linha.getChildren().add(rotulo(texto, "bp-modal-busca-chip-texto"));
        return linha;
    }

    // ----- utilitários visuais ------------------------------------------------------------

    private static Label chip(String texto) {
        return rotulo(texto, "bp-modal-busca-chip");
    }

    private static Label rotulo(String texto, String estilo) {
        Label label = new Label(texto);
        label.getStyleClass().add(estilo);
        return label;
    }

    private static Region espacador() {
        Region r = new Region();
        HBox.setHgrow(r, Priority.ALWAYS);
        return r;
    }

    private static void alternarClasse(Node node, String classe, boolean presente) {
        if (presente) {
            // Style classes form a list that accepts duplicates. Adding only when absent means a
            // single remove always clears the class.
            if (!node.getStyleClass().contains(classe)) {
                node.getStyleClass().add(classe);
            }
        } else {
            node.getStyleClass().remove(classe);
        }
    }
}
