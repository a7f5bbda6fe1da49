/*
 * Edits a printer's paper role, its linked sector or register, and its column width, saving
 * through the view model instead of returning a value. A listener on the paper combo shows the
 * sector picker only for COMANDA and the register picker for any other paper. On Salvar, the event
 * filter reads the selections, drops the link that does not apply to the chosen paper, and calls
 * vm.atualizar. The filter does not consume the event, so the dialog then closes; Cancel saves
 * nothing.
 */
package com.soldetia.desktop.view;

import com.soldetia.desktop.model.Caixa;
import com.soldetia.desktop.model.Impressora;
import com.soldetia.desktop.model.Secao;
import com.soldetia.desktop.view.ui.Dialogos;
import com.soldetia.desktop.view.ui.Tema;
import com.soldetia.desktop.viewmodel.ImpressorasViewModel;

import java.util.UUID;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

/** Diálogo de edição de uma Impressora — papel, setor ou caixa vinculado e largura. */
public final class EditarImpressoraDialog {

    private EditarImpressoraDialog() {}

    public static void mostrar(ImpressorasViewModel vm, Impressora impressora) {
        Dialog<Void> dialog = new Dialog<>();
        Tema.aplicarEm(dialog.getDialogPane());
        Dialogos.aplicarDono(dialog);
        dialog.setTitle("Editar " + impressora.nomeExibicao);
        dialog.setHeaderText(null);

        ButtonType salvarType = new ButtonType("Salvar", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(salvarType, ButtonType.CANCEL);

        ComboBox<String> comboPapel = new ComboBox<>(FXCollections.observableArrayList(ImpressorasViewModel.PAPEIS));
        comboPapel.setConverter(new StringConverter<>() {
            // Any value other than COMANDA, null included, is displayed as "Cupom".
            @Override public String toString(String p) { return "COMANDA".equals(p) ? "Comanda" : "Cupom"; }
            @Override public String fromString(String s) { return s; }
        });
        comboPapel.setValue(impressora.papel);
        comboPapel.setMaxWidth(Double.MAX_VALUE);

        ComboBox<Secao> comboSecao = new ComboBox<>();
        // The leading null item stands for "no sector" and is rendered by the converter below.
        comboSecao.getItems().add(null);
        comboSecao.getItems().addAll(vm.getSecoesAtivas());
        comboSecao.setConverter(new StringConverter<>() {
            @Override public String toString(Secao s) { return s == null ? "— nenhuma (comanda geral) —" : s.descricao; }
            // fromString only matters for an editable ComboBox, and this one keeps the default
            // non-editable setting.
            @Override public Secao fromString(String s) { return null; }
        });
        // The current sector is matched by id among the active sectors; a null or inactive secaoId
        // leaves the null "nenhuma" item selected.
        comboSecao.setValue(vm.getSecoesAtivas().stream()
                .filter(s -> s.id.equals(impressora.secaoId)).findFirst().orElse(null));
        comboSecao.setMaxWidth(Double.MAX_VALUE);

        ComboBox<Caixa> comboCaixa = new ComboBox<>();
        comboCaixa.getItems().add(null);
        comboCaixa.getItems().addAll(vm.getCaixasAtivos());
        comboCaixa.setConverter(new StringConverter<>() {
            @Override public String toString(Caixa c) { return c == null ? "— nenhum (qualquer caixa) —" : c.codigo + " — " + c.nome; }
            @Override public Caixa fromString(String s) { return null; }
        });
        // Same id lookup as for sectors; no match leaves the null "qualquer caixa" item selected.
        comboCaixa.setValue(vm.getCaixasAtivos().stream()
                .filter(c -> c.id.equals(impressora.caixaId)).findFirst().orElse(null));
        comboCaixa.setMaxWidth(Double.MAX_VALUE);

        ComboBox<Integer> comboLargura = new ComboBox<>(FXCollections.observableArrayList(ImpressorasViewModel.LARGURAS));
        comboLargura.setValue(impressora.larguraColunas);
        comboLargura.setMaxWidth(Double.MAX_VALUE);
        Label rotuloSecao = new Label("Setor (só pra Comanda)");
        Label rotuloCaixa = new Label("Caixa (só pra Cupom)");
        // setManaged is switched together with visibility, so hidden rows collapse out of the VBox
        // instead of leaving gaps.
        Runnable atualizarVisibilidade = () -> {
            boolean comanda = "COMANDA".equals(comboPapel.getValue());
            rotuloSecao.setVisible(comanda);
            rotuloSecao.setManaged(comanda);
            comboSecao.setVisible(comanda);
            comboSecao.setManaged(comanda);
            rotuloCaixa.setVisible(!comanda);
            rotuloCaixa.setManaged(!comanda);
            comboCaixa.setVisible(!comanda);
            comboCaixa.setManaged(!comanda);
        };
        comboPapel.valueProperty().addListener((obs, antigo, novo) -> atualizarVisibilidade.run());
        // Running this once makes the initial layout match the printer's current paper before any
        // change fires the listener.
        atualizarVisibilidade.run();

        VBox conteudo = new VBox(6,
                new Label("Papel"), comboPapel,
                rotuloSecao, comboSecao,
                rotuloCaixa, comboCaixa,
                new Label("Largura"), comboLargura);
        conteudo.setPadding(new Insets(4, 0, 0, 0));
        conteudo.setPrefWidth(280);
        dialog.getDialogPane().setContent(conteudo);

        Node salvarBotao = dialog.getDialogPane().lookupButton(salvarType);
        salvarBotao.addEventFilter(ActionEvent.ACTION, evento -> {
            String papel = comboPapel.getValue();
            // A link is kept only for its own paper; for example, switching to CUPOM after a
            // sector was picked sends secaoId as null.
            UUID secaoId = "COMANDA".equals(papel) && comboSecao.getValue() != null ? comboSecao.getValue().id : null;
            UUID caixaId = "CUPOM".equals(papel) && comboCaixa.getValue() != null ? comboCaixa.getValue().id : null;
            // With no width selected, the printer keeps its current column count.
            int largura = comboLargura.getValue() == null ? impressora.larguraColunas : comboLargura.getValue();
            // The save happens inside the filter, before the dialog closes.
            vm.atualizar(impressora, papel, secaoId, caixaId, largura);
        });
        // Dialog<Void> has no result converter, so the returned Optional is ignored.
        dialog.showAndWait();
    }
}
