/*
 * Shows the items of a previewed invoice XML in a table and lets the user link unmatched items to
 * newly created products before confirming. Each item is wrapped in a mutable Linha whose
 * produtoId starts as the item's own match. The Situação column shows a chip for linked rows and a
 * button for the others. The button opens the quick product registration dialog, which saves
 * through the view model; on success, the new id is written into the row and the table is
 * refreshed. The result converter turns confirmation into ItemResolvido values for the linked rows
 * only, and turns anything else into an empty list, so mostrar always returns a list.
 */
package com.soldetia.desktop.view;

import com.soldetia.desktop.model.ItemPreVisualizado;
import com.soldetia.desktop.model.PreVisualizarXmlResultado;
import com.soldetia.desktop.view.ui.Botao;
import com.soldetia.desktop.view.ui.Chip;
import com.soldetia.desktop.view.ui.Dialogos;
import com.soldetia.desktop.view.ui.Formatacao;
import com.soldetia.desktop.view.ui.Tabelas;
import com.soldetia.desktop.view.ui.Tema;
import com.soldetia.desktop.viewmodel.EntradaMercadoriaViewModel;

import java.util.List;
import java.util.UUID;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.VBox;

/**
 * Modal mostrando o resultado da pré-visualização do XML. Itens já casados com produtos aparecem
 * com chip "Produto encontrado" (read-only). Itens sem match têm botão inline "Cadastrar produto"
 * que abre o {@link CadastroRapidoProdutoDialog} com os dados do item — depois do cadastro o
 * item ganha o produto recém-criado. Ao fechar com "Adicionar itens resolvidos", devolve a lista
 * final; ao cancelar, devolve lista vazia.
 * Itens ainda sem produto na hora do fechar são descartados (a coluna "Situação" já sinaliza).
 */
public final class RevisaoXmlDialog {

    private RevisaoXmlDialog() {
    }

    /** Mutable row container — produtoId is updated in place após o cadastro rápido. */
    private static final class Linha {
        /**
         * The previewed item, kept as read from the preview; its own produtoId is only copied,
         * never changed.
         */
        final ItemPreVisualizado item;
        /**
         * Null means the row is still unlinked. Only this field changes after a quick
         * registration, and the result and the Situação cell both check it.
         */
        UUID produtoId;

        Linha(ItemPreVisualizado item) {
            this.item = item;
            this.produtoId = item.produtoId;
        }
    }

    /**
     * Blocks until the dialog closes and returns the linked items, or an empty list if the user
     * did not confirm.
     */
    public static List<EntradaMercadoriaViewModel.ItemResolvido> mostrar(EntradaMercadoriaViewModel vm,
                                                                          PreVisualizarXmlResultado previsualizacao) {
        Dialog<List<EntradaMercadoriaViewModel.ItemResolvido>> dialog = new Dialog<>();
        Tema.aplicarEm(dialog.getDialogPane());
        Dialogos.aplicarDono(dialog);
        dialog.setTitle("Revisão da importação");
        dialog.setHeaderText("NFe nº " + previsualizacao.numeroDocumento + " — "
                + previsualizacao.itens.size() + " item(ns)");

        ButtonType confirmarType = new ButtonType("Adicionar itens resolvidos e fechar", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(confirmarType, ButtonType.CANCEL);

        // One Linha per previewed item, in the same order, so the table rows and the returned list
        // follow the invoice's item order.
        ObservableList<Linha> linhas = FXCollections.observableArrayList(
                previsualizacao.itens.stream().map(Linha::new).toList());

        TableView<Linha> tabela = new TableView<>(linhas);
        // Columns share the table's width instead of scrolling horizontally; the preferred widths
        // below act as starting proportions.
        tabela.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);
        tabela.setPrefSize(680, 340);

        TableColumn<Linha, String> colCodigo = new TableColumn<>("Código");
        colCodigo.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(d.getValue().item.codigoFornecedor));
        colCodigo.setPrefWidth(90);
        colCodigo.setStyle("-fx-font-family: 'Consolas', monospace;");

        TableColumn<Linha, String> colDescricao = new TableColumn<>("Descrição");
        colDescricao.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(d.getValue().item.descricao));

        TableColumn<Linha, String> colQuantidade = new TableColumn<>("Quantidade");
        colQuantidade.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(
                d.getValue().item.quantidade.stripTrailingZeros().toPlainString()));
        colQuantidade.setPrefWidth(90);
        colQuantidade.setStyle("-fx-font-family: 'Consolas', monospace;");

        TableColumn<Linha, String> colCusto = new TableColumn<>("Custo unit.");
        colCusto.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(Formatacao.moeda(d.getValue().item.custoUnitario)));
        colCusto.setPrefWidth(90);
        colCusto.setStyle("-fx-font-family: 'Consolas', monospace;");

        TableColumn<Linha, Linha> colSituacao = new TableColumn<>("Situação");
        // The whole Linha is the cell value, so updateItem reads produtoId each time the cell is
        // drawn; that is what lets a refresh switch a button to a chip.
        colSituacao.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(d.getValue()));
        colSituacao.setPrefWidth(180);
        colSituacao.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(Linha linha, boolean vazio) {
                super.updateItem(linha, vazio);
                // Clears the graphic for empty rows and for cells being reused, so a recycled cell
                // never keeps another row's button or chip.
                if (vazio || linha == null) {
                    setGraphic(null);
                    return;
                }
                if (linha.produtoId != null) {
                    setGraphic(new Chip("Produto encontrado", "success"));
                    return;
                }
                // A new button is created on each render, and its handler captures this particular
                // row.
                Botao botao = new Botao("Cadastrar produto", Botao.Variante.SECUNDARIA, Botao.Tamanho.PEQUENO);
                botao.setOnAction(e -> {
                    CadastroRapidoProdutoDialog.Prefill prefill = new CadastroRapidoProdutoDialog.Prefill(
                            linha.item.codigoFornecedor, linha.item.descricao,
                            linha.item.ncm, linha.item.cest, linha.item.ean, null);
                    // Hands the dialog copies of the view model's active fiscal profiles and
                    // sections, and a callback that passes the form data to
                    // vm.cadastrarProdutoRapido. The Optional is present only when a product came
                    // back.
                    CadastroRapidoProdutoDialog.mostrar(
                            List.copyOf(vm.getPerfisFiscaisAtivos()),
                            List.copyOf(vm.getSecoesAtivas()),
                            prefill,
                            dados -> vm.cadastrarProdutoRapido(
                                    dados.codigo, dados.descricao, dados.precoVenda, dados.perfilFiscalId,
                                    dados.ncm, dados.cest, dados.codigoSecundario, dados.secaoId))
                            .ifPresent(produto -> {
                                // Writing the id makes the row count as resolved in the result.
                                // The refresh is needed because produtoId is a plain field that
                                // the table cannot observe.
                                linha.produtoId = produto.id;
                                getTableView().refresh();
                            });
                });
                setGraphic(botao);
            }
        });

        tabela.getColumns().addAll(colCodigo, colDescricao, colQuantidade, colCusto, colSituacao);

        Tabelas.ativarTooltipDeTexto(tabela);

        VBox conteudo = new VBox(10, tabela);
        conteudo.setPadding(new Insets(4, 0, 0, 0));
        dialog.getDialogPane().setContent(conteudo);

        // Cancel or closing the window gives an empty list. Confirming keeps only rows with a
        // produtoId, so any item still unlinked is dropped.
        dialog.setResultConverter(botao -> {
            if (botao != confirmarType) {
                return List.of();
            }
            return linhas.stream()
                    .filter(l -> l.produtoId != null)
                    .map(l -> new EntradaMercadoriaViewModel.ItemResolvido(
                            l.produtoId, l.item.codigoFornecedor, l.item.descricao,
                            l.item.quantidade, l.item.custoUnitario))
                    .toList();
        });

        // The orElse covers an empty Optional, so callers never receive null.
        return dialog.showAndWait().orElse(List.of());
    }
}
