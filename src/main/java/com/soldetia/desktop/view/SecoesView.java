/*
 * Screen for maintaining sections (Secao). A form card and a table panel sit side by side and
 * share the width. All state lives in SecoesViewModel. The form fields are bound both ways to its
 * properties, the table shows its visible list, and the buttons call salvar, cancelarEdicao,
 * iniciarEdicao, remover and reativar. When isPodeEditar is false, the save, edit, remove and
 * reactivate buttons start disabled and a role warning is added. While editing, the code field is
 * locked, a cancel button appears and the card title follows the view model.
 */
package com.soldetia.desktop.view;

import com.soldetia.desktop.model.Secao;
import com.soldetia.desktop.view.ui.Botao;
import com.soldetia.desktop.view.ui.CabecalhoPagina;
import com.soldetia.desktop.view.ui.Campo;
import com.soldetia.desktop.view.ui.Card;
import com.soldetia.desktop.view.ui.Componentes;
import com.soldetia.desktop.view.ui.Dialogos;
import com.soldetia.desktop.view.ui.PainelTabela;
import com.soldetia.desktop.viewmodel.SecoesViewModel;

import javafx.geometry.Insets;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public final class SecoesView extends VBox {

    /**
     * The page header is added first, then one row that holds both panels.
     */
    public SecoesView(SecoesViewModel vm) {
        setSpacing(16);
        setPadding(Insets.EMPTY);

        getChildren().add(new CabecalhoPagina("Seções", "Agrupa produtos — usada pra isentar categorias inteiras de desconto."));

        HBox colunas = new HBox(16);
        Card cadastro = construirCardCadastro(vm);
        PainelTabela<Secao> lista = construirPainelLista(vm);
        HBox.setHgrow(cadastro, Priority.ALWAYS);
        HBox.setHgrow(lista, Priority.ALWAYS);
        // Hgrow can only widen a node up to its max width, so the max is lifted to unbounded so
        // that both panels split the extra space.
        cadastro.setMaxWidth(Double.MAX_VALUE);
        lista.setMaxWidth(Double.MAX_VALUE);
        colunas.getChildren().addAll(cadastro, lista);
        getChildren().add(colunas);
    }

    private Card construirCardCadastro(SecoesViewModel vm) {
        Card card = new Card("Nova seção", "ex.: bebidas, cigarros, porções.");

        TextField codigoField = new TextField();
        codigoField.setPromptText("ex.: BE");
        // The field and the view model share one value both ways, so vm.salvar reads what was
        // typed, and iniciarEdicao or cancelarEdicao can refill or clear the field.
        codigoField.textProperty().bindBidirectional(vm.codigoProperty());
        // While an existing section is being edited the code cannot be changed; only the
        // description and the exemption flag can.
        codigoField.disableProperty().bind(vm.estaEditandoBinding());
        Campo campoCodigo = new Campo("Código (2 letras)", codigoField);

        TextField descricaoField = new TextField();
        descricaoField.setPromptText("ex.: Bebidas");
        descricaoField.textProperty().bindBidirectional(vm.descricaoProperty());
        Campo campoDescricao = new Campo("Descrição", descricaoField);

        CheckBox isentoCheck = new CheckBox("Isenta de desconto (produtos dessa seção nunca entram na base do desconto)");
        isentoCheck.setWrapText(true);
        isentoCheck.selectedProperty().bindBidirectional(vm.isentoDescontoProperty());

        Botao salvar = new Botao("Cadastrar seção", "plus", Botao.Variante.PRIMARIA);
        // With edit rights the button is disabled only while salvandoProperty is true. Without
        // them it stays disabled for the life of the view.
        if (vm.isPodeEditar()) {
            salvar.disableProperty().bind(vm.salvandoProperty());
        } else {
            salvar.setDisable(true);
        }
        salvar.setOnAction(e -> vm.salvar());
        vm.textoBotaoSalvarBinding().addListener((obs, antigo, novo) -> Componentes.definirTextoBotao(salvar, novo));
        // The listener only reacts to later changes, so the current label is applied once by hand.
        Componentes.definirTextoBotao(salvar, vm.textoBotaoSalvarBinding().get());

        Botao novo = new Botao("Nova seção", "x", Botao.Variante.FANTASMA);
        novo.setOnAction(e -> vm.cancelarEdicao());
        novo.visibleProperty().bind(vm.estaEditandoBinding());
        // Managed follows visible, so the hidden button leaves no gap in the actions row.
        novo.managedProperty().bind(novo.visibleProperty());

        HBox acoes = new HBox(8, salvar, novo);

        // The view model's refusals (repeated code, failed save or removal) show above the buttons.
        card.corpo.getChildren().addAll(campoCodigo, campoDescricao, isentoCheck,
                Componentes.rotuloErro(vm.erroProperty()), acoes);

        // The warning is added only for users without edit rights. It sits at the bottom of the
        // card body, after the buttons.
        if (!vm.isPodeEditar()) {
            Label aviso = new Label("Alterar seções exige papel GERENTE ou ADMIN.");
            aviso.getStyleClass().add("hint-danger");
            aviso.setWrapText(true);
            card.corpo.getChildren().add(aviso);
        }

        // The card keeps its initial "Nova seção" title until tituloFormBinding changes.
        vm.tituloFormBinding().addListener((obs, antigo, titulo) -> card.definirTitulo(titulo));
        return card;
    }

    private PainelTabela<Secao> construirPainelLista(SecoesViewModel vm) {
        // The table is backed directly by the view model's list, so whatever the view model puts
        // in it appears without any refresh here.
        TableView<Secao> tabela = new TableView<>(vm.getVisiveis());
        tabela.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);

        TableColumn<Secao, String> colCodigo = new TableColumn<>("Código");
        // Each call wraps the field's current value once. A cell shows the field as it was when
        // the row was rendered, not later changes to the same object.
        colCodigo.setCellValueFactory(d -> new javafx.beans.property.ReadOnlyObjectWrapper<>(d.getValue().codigo));
        colCodigo.setPrefWidth(70);
        colCodigo.setStyle("-fx-font-family: 'Consolas', monospace;");

        TableColumn<Secao, String> colDescricao = new TableColumn<>("Descrição");
        colDescricao.setCellValueFactory(d -> new javafx.beans.property.ReadOnlyObjectWrapper<>(d.getValue().descricao));

        TableColumn<Secao, String> colIsento = new TableColumn<>("Isenta de desconto");
        // The boolean flags are shown as text, "sim"/"não" here and "Ativa"/"Inativa" for the
        // status.
        colIsento.setCellValueFactory(d -> new javafx.beans.property.ReadOnlyObjectWrapper<>(d.getValue().isentoDesconto ? "sim" : "não"));
        colIsento.setPrefWidth(130);

        TableColumn<Secao, String> colStatus = new TableColumn<>("Status");
        colStatus.setCellValueFactory(d -> new javafx.beans.property.ReadOnlyObjectWrapper<>(d.getValue().ativa ? "Ativa" : "Inativa"));
        colStatus.setPrefWidth(90);

        tabela.getColumns().addAll(colCodigo, colDescricao, colIsento, colStatus);

        PainelTabela<Secao> painel = new PainelTabela<>("Seções cadastradas", tabela, "Nenhuma seção cadastrada");

        FlowPane toolbar = new FlowPane(8, 6);
        // Inserted at index 1, between the panel's first child and the rest, instead of being
        // appended after the table.
        painel.getChildren().add(1, toolbar);

        Botao editar = new Botao("Editar", Botao.Variante.SECUNDARIA, Botao.Tamanho.PEQUENO);
        // Edit rights are checked only once, at construction, for all three toolbar buttons.
        editar.setDisable(!vm.isPodeEditar());
        editar.setOnAction(e -> {
            Secao s = tabela.getSelectionModel().getSelectedItem();
            // Each toolbar action first checks the selection. With nothing selected it shows a
            // warning and returns without calling the view model.
            if (s == null) { Dialogos.avisar("Selecione uma seção da lista primeiro."); return; }
            vm.iniciarEdicao(s);
        });
        toolbar.getChildren().add(editar);

        Botao remover = new Botao("Remover", "trash", Botao.Variante.PERIGO, Botao.Tamanho.PEQUENO);
        remover.setDisable(!vm.isPodeEditar());
        remover.setOnAction(e -> {
            Secao s = tabela.getSelectionModel().getSelectedItem();
            if (s == null) { Dialogos.avisar("Selecione uma seção da lista primeiro."); return; }
            // vm.remover runs only when the confirmation returns true. The text explains that a
            // section with history becomes inactive instead of being deleted.
            if (Dialogos.confirmar("Remover seção",
                    "Remover \"" + s.descricao + "\"?\n\n" +
                            "Se nunca foi usada, é apagada de vez. Se já tem histórico, fica inativa " +
                            "(some da lista, e dá para reativar marcando “Mostrar inativas”).",
                    "Remover")) {
                vm.remover(s);
            }
        });
        toolbar.getChildren().add(remover);

        Botao reativar = new Botao("Reativar", Botao.Variante.SECUNDARIA, Botao.Tamanho.PEQUENO);
        reativar.setDisable(!vm.isPodeEditar());
        reativar.setOnAction(e -> {
            Secao s = tabela.getSelectionModel().getSelectedItem();
            if (s == null) { Dialogos.avisar("Selecione uma seção da lista primeiro."); return; }
            vm.reativar(s);
        });
        toolbar.getChildren().add(reativar);

        CheckBox mostrarInativos = new CheckBox("Mostrar inativas");
        // Bound both ways to mostrarInativosProperty, so the view model decides which sections the
        // list holds.
        mostrarInativos.selectedProperty().bindBidirectional(vm.mostrarInativosProperty());
        toolbar.getChildren().add(mostrarInativos);

        Label aviso = new Label();
        aviso.getStyleClass().add("hint");
        aviso.setWrapText(true);
        aviso.textProperty().bind(vm.avisoListaProperty());
        // The hint is shown only while avisoListaProperty is non-empty, and managed follows
        // visible, so an empty notice takes no space.
        aviso.visibleProperty().bind(vm.avisoListaProperty().isNotEmpty());
        aviso.managedProperty().bind(aviso.visibleProperty());
        painel.getChildren().add(aviso);

        return painel;
    }
}
