package com.soldetia.desktop.view;

import com.soldetia.desktop.view.ui.Campo;
import com.soldetia.desktop.view.ui.Dialogos;
import com.soldetia.desktop.view.ui.Tema;

import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.layout.VBox;

/**
 * Diálogo pra registrar o motivo de ações sensíveis do caixa: cancelar e dar
 * um desconto. No cancelamento o motivo é obrigatório; no desconto é opcional.
 *
 * <p>Os motivos são uma lista de sugestões com opção de digitar um outro (combo
 * editável).</p>
 */
public final class MotivoDialog {

    private MotivoDialog() {
    }

    /** Motivos sugeridos pro cancelamento. */
    public static final List<String> MOTIVOS_CANCELAMENTO = List.of(
            "Lançado errado",
            "Cliente desistiu",
            "Produto em falta",
            "Demora no preparo",
            "Produto com problema");

    /** Motivos sugeridos pro desconto. */
    public static final List<String> MOTIVOS_DESCONTO = List.of(
            "Cliente fiel",
            "Cortesia da casa",
            "Produto com problema",
            "Demora no atendimento",
            "Negociação no caixa");

    public static Optional<String> cancelamento(String acao) {
        return mostrar(acao, MOTIVOS_CANCELAMENTO, true);
    }

    public static Optional<String> desconto(String acao) {
        return mostrar(acao, MOTIVOS_DESCONTO, false);
    }

    /**
     * @param acao       o que está sendo motivado, mostrado na dica do campo
     * @param opcoes     motivos sugeridos no combo
     * @param obrigatorio se o botão de confirmar só habilita com texto
     * @return o motivo escolhido/digitado; vazio se o diálogo foi cancelado
     */
    private static Optional<String> mostrar(String acao, List<String> opcoes, boolean obrigatorio) {
        Dialog<String> dialog = new Dialog<>();
        Tema.aplicarEm(dialog.getDialogPane());
        Dialogos.aplicarDono(dialog);
        dialog.setTitle("Motivo");
        dialog.setHeaderText(null);

        ButtonType confirmarType = new ButtonType("Confirmar (Enter)", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(confirmarType, ButtonType.CANCEL);

        ComboBox<String> combo = new ComboBox<>();
        combo.getItems().setAll(opcoes);
        combo.setEditable(true);
        combo.setMaxWidth(Double.MAX_VALUE);
        if (obrigatorio) {
            // Preselecting the first reason fills the editor, so confirm starts enabled.
            combo.getSelectionModel().selectFirst();
        }

        Campo campo = new Campo(obrigatorio ? "Motivo" : "Motivo (opcional)", combo,
                acao + " — fica registrado pro gerente conferir depois.");

        VBox conteudo = new VBox(10, campo);
        conteudo.setPadding(new Insets(6, 4, 4, 4));
        conteudo.setPrefWidth(360);
        dialog.getDialogPane().setContent(conteudo);

        // Only valid after the button types are added above.
        Node botaoConfirmar = dialog.getDialogPane().lookupButton(confirmarType);
        if (obrigatorio) {
            // Checks raw editor text, so the button enables as soon as anything is typed.
            botaoConfirmar.disableProperty().bind(combo.getEditor().textProperty().isEmpty());
        }
        dialog.setResultConverter(botao -> {
            // Cancel and closing the window both yield null, so showAndWait returns an empty
            // Optional.
            if (botao != confirmarType) {
                return null;
            }
            // Reads the editor instead of the combo value, because an editable combo only commits
            // typed text to its value on Enter or focus loss.
            String texto = combo.getEditor().getText();
            // Returns "" rather than null, so confirming with nothing typed still gives a present
            // Optional, unlike Cancel.
            return texto == null ? "" : texto.strip();
        });

        // Deferred until the dialog is showing, since focusing the editor before its window exists
        // has no effect. Selecting all lets typing replace the suggestion.
        Platform.runLater(() -> {
            combo.getEditor().requestFocus();
            combo.getEditor().selectAll();
        });

        return dialog.showAndWait();
    }
}
