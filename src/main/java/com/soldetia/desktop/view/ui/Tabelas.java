package com.soldetia.desktop.view.ui;

import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.util.Duration;

/**
 * Utilitários compartilhados para tabelas (TableView) do design system.
 *
 * <p>Toda célula de coluna "livre" exibe um tooltip com o conteúdo
 * completo, para auxiliar o usuário quando o texto é truncado na largura da
 * coluna.
 *
 * <p>Colunas com fábrica customizada (botões, toggles ou nós ricos via
 * setGraphic) são deixadas intactas: substituir a fábrica por uma que chama
 * setText quebraria o conteúdo delas.
 */
public final class Tabelas {

    private Tabelas() {
        // classe utilitária: não instanciável
    }

    /**
     * Fábrica padrão atribuída a toda TableColumn recém-criada (sem
     * cellFactory definido). Serve para identificar, por identidade de
     * referência, quais colunas ainda estão no estado "padrão".
     */
    private static final Object CELL_FACTORY_PADRAO = new TableColumn<>().getCellFactory();

    /**
     * Aplica tooltip com o texto completo a todas as células "livres" de uma
     * TableView.
     *
     * <p>Só atua em colunas de primeiro nível que ainda não definiram uma
     * cellFactory customizada (valor padrão nativo do JavaFX).
     *
     * @param tabela a TableView já carregada com suas colunas
     */
    public static void ativarTooltipDeTexto(TableView<?> tabela) {
        // Only top-level columns are visited; nested columns are left as is. A column already
        // handled no longer has the default factory, so calling this again does not wrap it twice.
        for (TableColumn<?, ?> coluna : tabela.getColumns()) {
            if (coluna.getCellFactory() == CELL_FACTORY_PADRAO) {
                aplicar(coluna);
            }
        }
    }

    private static <S, T> void aplicar(TableColumn<S, T> coluna) {
        // Each cell creates its tooltip once and reuses it as the cell is recycled across rows.
        coluna.setCellFactory(col -> new TableCell<S, T>() {
            private Tooltip tooltip;

            @Override
            protected void updateItem(T item, boolean vazio) {
                super.updateItem(item, vazio);
                // Recycled cells must clear both text and tooltip, or an empty row would keep a
                // previous row's values.
                if (vazio || item == null) {
                    setText(null);
                    setTooltip(null);
                    return;
                }
                String texto = item.toString();
                setText(texto);
                // Blank text is still shown but gets no tooltip.
                if (texto.isBlank()) {
                    setTooltip(null);
                    return;
                }
                if (tooltip == null) {
                    tooltip = new Tooltip();
                    tooltip.setShowDelay(Duration.ZERO);
                }
                tooltip.setText(texto);
                setTooltip(tooltip);
            }
        });
    }
}
