package com.soldetia.desktop.view.ui;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * Componentes reutilizáveis de UI com estilo unificado.
 */
public final class Componentes {

    private Componentes() {}

    /** Mensagem de erro em vermelho que some, sem ocupar espaço, enquanto {@code erro} está vazio. */
    public static Label rotuloErro(StringProperty erro) {
        Label rotulo = new Label();
        rotulo.getStyleClass().add("hint-danger");
        rotulo.textProperty().bind(erro);
        rotulo.visibleProperty().bind(erro.isNotEmpty());
        rotulo.managedProperty().bind(rotulo.visibleProperty());
        rotulo.setWrapText(true);
        return rotulo;
    }

    /** Se o clique caiu numa linha preenchida de uma lista, e não na barra de rolagem nem abaixo das linhas. */
    public static boolean cliqueEmLinhaPreenchida(MouseEvent clique) {
        Node alvo = clique.getPickResult().getIntersectedNode();
        while (alvo != null && !(alvo instanceof ListCell)) {
            alvo = alvo.getParent();
        }
        return alvo instanceof ListCell<?> celula && !celula.isEmpty();
    }

    /**
     * Cria um campo de texto para dinheiro, alinhado à direita (valores numéricos).
     */
    public static TextField campoDinheiro(String placeholder) {
        TextField campo = new TextField();
        campo.setPromptText(placeholder);
        campo.getStyleClass().add("campo-dinheiro");
        campo.setAlignment(Pos.CENTER_RIGHT);
        return campo;
    }

    /** Atualiza o texto do rótulo de um botão criado por {@link Botao}. */
    public static void definirTextoBotao(Botao botao, String texto) {
        // This assumes the button's graphic is an HBox, and the cast throws otherwise. If no label
        // carries "botao-texto", nothing changes.
        for (Node no : ((HBox) botao.getGraphic()).getChildren()) {
            if (no instanceof Label label
                    && label.getStyleClass().contains("botao-texto")) {
                label.setText(texto);
                return;
            }
        }
    }

    // ── Grade de formulário responsiva (empilha em coluna única encolhendo a janela) ──

    /** Atalho para criar uma ColumnConstraints com largura percentual e crescimento natural. */
    public static ColumnConstraints colunaPercent(double percent) {
        ColumnConstraints c = new ColumnConstraints();
        c.setPercentWidth(percent);
        c.setHgrow(Priority.ALWAYS);
        return c;
    }

    /**
     * Conecta um {@link GridPane} de 2 colunas a um listener de largura.
     * Abaixo do breakpoint padrão (1200 px), empilha os filhos numa coluna
     * única de 100%. Acima do breakpoint, volta às duas colunas originais,
     * com os filhos lado a lado na primeira linha.
     *
     * @param grade      o GridPane a ser ajustado
     * @param original1  ColumnConstraints originais da coluna esquerda
     * @param original2  ColumnConstraints originais da coluna direita
     */
    public static void aplicarEmpilhamentoResponsivo(
            GridPane grade,
            ColumnConstraints original1,
            ColumnConstraints original2) {
        aplicarEmpilhamentoResponsivo(grade, original1, original2, 1200.0);
    }

    /**
     * Variante com breakpoint customizado.
     */
    public static void aplicarEmpilhamentoResponsivo(
            GridPane grade,
            ColumnConstraints original1,
            ColumnConstraints original2,
            double limite) {
        aplicarEmpilhamentoResponsivo(grade, original1, original2, limite, 20.0);
    }

    /**
     * Variante completa: além do breakpoint, permite ajustar o {@code vgap}
     * aplicado quando o grid empilha.
     */
    public static void aplicarEmpilhamentoResponsivo(
            GridPane grade,
            ColumnConstraints original1,
            ColumnConstraints original2,
            double limite,
            double vgapEmpilhado) {
        grade.widthProperty().addListener((obs, antigo, novo) -> {
            // A previous width of 0 marks the first layout. It counts as not stacked, so the first
            // pass always applies a layout.
            boolean eraEmpilhado = antigo.doubleValue() > 0 && antigo.doubleValue() < limite;
            // A width exactly equal to limite counts as wide. With limite 1200, going from 1300 to
            // 1100 stacks the grid, while going from 1100 to 1000 returns early.
            boolean agoraEmpilhado = novo.doubleValue() < limite;
            // Só reorganiza ao cruzar o breakpoint ou no primeiro layout (largura anterior 0).
            if (eraEmpilhado == agoraEmpilhado && antigo.doubleValue() != 0) return;

            if (agoraEmpilhado) {
                // Estreito: 1 coluna de 100%.
                grade.getColumnConstraints().setAll(colunaPercent(100));
                for (Node filho : grade.getChildren()) {
                    // Every child moves to column 0, then rows follow child-list order. Three
                    // children get rows 0, 1 and 2.
                    GridPane.setColumnIndex(filho, 0);
                }
                int linha = 0;
                for (Node filho : grade.getChildren()) {
                    GridPane.setRowIndex(filho, linha++);
                }
                // The wide branch leaves vgap as it is; with a single row there, the gap has no
                // visible effect.
                grade.setVgap(vgapEmpilhado);
            } else {
                // Largo: 2 colunas originais.
                grade.getColumnConstraints().setAll(original1, original2);
                int coluna = 0;
                for (Node filho : grade.getChildren()) {
                    // Child i goes to column i of row 0. This matches the two original constraints
                    // only when there are two children.
                    GridPane.setColumnIndex(filho, coluna++);
                    GridPane.setRowIndex(filho, 0);
                }
            }
        });
    }

    // ── Estados de carregamento / erro ──

    /**
     * Troca um conteúdo (tabela etc.) por um placeholder de carregamento ou uma
     * mensagem de erro com botão "Tentar de novo". Quando ambos
     * {@code carregando} e {@code erro} estão limpos, o {@code conteudo} original
     * aparece. Mantém o conteúdo pronto pra exibir — não apaga nem reconstrói.
     *
     * @param conteudo          o nó a exibir quando não há carregamento nem erro
     * @param carregando        enquanto {@code true}, mostra o placeholder
     * @param erro              se não vazio, mostra a mensagem de erro
     * @param aoTentarDeNovo    ação do botão "Tentar de novo" no estado de erro
     * @param alturaPlaceholder altura do placeholder e da caixa de erro
     */
    public static StackPane envolverComEstados(
            Node conteudo,
            BooleanProperty carregando,
            StringProperty erro,
            Runnable aoTentarDeNovo,
            double alturaPlaceholder) {
        // Placeholder com forma (estilo .placeholder-bloco).
        Region placeholder = new Region();
        placeholder.getStyleClass().add("placeholder-bloco");
        placeholder.setPrefHeight(alturaPlaceholder);
        // The minimum height is set as well, so the placeholder cannot shrink below
        // alturaPlaceholder inside the stack.
        placeholder.setMinHeight(alturaPlaceholder);

        // Estado de erro: ícone + mensagem + botão "Tentar de novo".
        Node erroIcone = Icones.porNome("alert", Cores.DANGER(), 22);
        Label erroTexto = new Label();
        erroTexto.getStyleClass().add("hint-danger");
        // The label is bound, so its text can only change through erro.
        erroTexto.textProperty().bind(erro);
        erroTexto.setWrapText(true);
        Botao tentarDeNovo = new Botao("Tentar de novo", "refresh",
                Botao.Variante.SECUNDARIA, Botao.Tamanho.PEQUENO);
        // aoTentarDeNovo runs on every click. The retry action must reset erro or carregando,
        // otherwise the error box stays visible.
        tentarDeNovo.setOnAction(e -> aoTentarDeNovo.run());
        VBox erroBox = new VBox(10, erroIcone, erroTexto, tentarDeNovo);
        erroBox.setAlignment(Pos.CENTER);
        erroBox.setPadding(new Insets(24));
        erroBox.setPrefHeight(alturaPlaceholder);

        // The stack order is content, placeholder, then the error box on top. The updater keeps
        // only one of them visible and managed.
        StackPane pilha = new StackPane(conteudo, placeholder, erroBox);

        Runnable atualizar = () -> {
            boolean estaCarregando = carregando.get();
            // A null or blank error counts as no error.
            boolean temErro = erro.get() != null && !erro.get().isBlank();
            placeholder.setVisible(estaCarregando);
            placeholder.setManaged(estaCarregando);
            // Loading takes priority: while carregando is true, the error stays hidden even if
            // erro has text.
            erroBox.setVisible(!estaCarregando && temErro);
            erroBox.setManaged(!estaCarregando && temErro);
            conteudo.setVisible(!estaCarregando && !temErro);
            conteudo.setManaged(!estaCarregando && !temErro);
        };
        carregando.addListener((o, a, n) -> atualizar.run());
        erro.addListener((o, a, n) -> atualizar.run());
        // This initial run applies the starting state, because listeners fire only on later
        // changes.
        atualizar.run();
        return pilha;
    }

}
