/*
 * Builds the user-management screen: a page header above a row holding a registration card and a
 * user table, all driven by one UsuariosViewModel. Form fields are bound both ways to view-model
 * properties, so cadastrar reads what was typed and the view model can clear or reset fields by
 * writing those properties. Error and plan-summary labels show only when their bound text is
 * non-empty. Whether the register, Inativar and Excluir buttons are usable depends on
 * vm.isPodeGerenciar(), read once while the screen is built. Both list actions read the table
 * selection, refuse an empty selection or the logged-in user, and confirm before calling the view
 * model.
 */
package com.soldetia.desktop.view;

import com.soldetia.desktop.model.Usuario;
import com.soldetia.desktop.view.ui.Botao;
import com.soldetia.desktop.view.ui.CabecalhoPagina;
import com.soldetia.desktop.view.ui.Campo;
import com.soldetia.desktop.view.ui.Card;
import com.soldetia.desktop.view.ui.Dialogos;
import com.soldetia.desktop.view.ui.PainelTabela;
import com.soldetia.desktop.viewmodel.UsuariosViewModel;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Tela de cadastro de operadores/gerentes do tenant, em duas colunas: card de cadastro à
 * esquerda e lista de usuários à direita.
 *
 * <p>A lista tem duas ações — {@code Inativar} (o usuário perde o acesso) e {@code Excluir}
 * (apaga de vez, só possível se o usuário não tiver histórico). Ambas exigem papel que possa
 * gerenciar usuários e pedem confirmação antes.
 */
public final class UsuariosView extends VBox {

    public UsuariosView(UsuariosViewModel vm) {
        setSpacing(16);
        getChildren().add(new CabecalhoPagina("Usuários",
                "Operadores e gerentes que acessam este tenant — cada um com login próprio."));

        HBox colunas = new HBox(16);
        Card cardCadastro = construirCardCadastro(vm);
        PainelTabela<Usuario> painelLista = construirPainelLista(vm);
        // Both columns get ALWAYS growth so spare width is split between them, and their max width
        // is lifted so neither stops growing at a computed size.
        HBox.setHgrow(cardCadastro, Priority.ALWAYS);
        HBox.setHgrow(painelLista, Priority.ALWAYS);
        cardCadastro.setMaxWidth(Double.MAX_VALUE);
        painelLista.setMaxWidth(Double.MAX_VALUE);
        colunas.getChildren().addAll(cardCadastro, painelLista);
        getChildren().add(colunas);
    }

    private Card construirCardCadastro(UsuariosViewModel vm) {
        Card card = new Card("Novo usuário", "Gera uma senha provisória — repasse ao operador na hora.");

        TextField username = new TextField();
        username.setPromptText("nome@dominio.com");
        // Bidirectional binding keeps the field and the view model in step both ways, so a value
        // the view model writes, such as an empty string after saving, shows up in the field.
        username.textProperty().bindBidirectional(vm.usernameProperty());
        Campo campoUsername = new Campo("Usuário de acesso (e-mail de login)", username);

        TextField nome = new TextField();
        nome.setPromptText("ex.: João Vitor Santos");
        nome.textProperty().bindBidirectional(vm.nomeProperty());
        Campo campoNome = new Campo("Nome completo", nome);

        ComboBox<String> comboPapel = new ComboBox<>(FXCollections.observableArrayList(vm.papeisDisponiveis()));
        comboPapel.setMaxWidth(Double.MAX_VALUE);
        comboPapel.valueProperty().bindBidirectional(vm.papelProperty());
        // Runs after the binding, so selecting OPERADOR also writes it into vm.papelProperty and
        // overrides whatever role the view model held before.
        comboPapel.getSelectionModel().select("OPERADOR");
        Campo campoPapel = new Campo("Papel", comboPapel,
                "Estornar pagamento, cancelar nota e inativar cliente exigem GERENTE.");

        Label erro = new Label();
        erro.getStyleClass().add("hint-danger");
        erro.textProperty().bind(vm.erroProperty());
        // A label is built whether or not there is an error; binding managed to visible means an
        // empty error takes no vertical space instead of leaving a gap.
        erro.visibleProperty().bind(vm.erroProperty().isNotEmpty());
        erro.managedProperty().bind(erro.visibleProperty());
        erro.setWrapText(true);

        // Resumo do plano: com o teto de usuários atingido, o botão de cadastrar fica
        // desabilitado e esta faixa passa ao estilo de perigo.
        Label planoAviso = new Label();
        planoAviso.textProperty().bind(vm.planoUsuarios().resumoProperty());
        planoAviso.visibleProperty().bind(vm.planoUsuarios().resumoProperty().isNotEmpty());
        planoAviso.managedProperty().bind(planoAviso.visibleProperty());
        planoAviso.setWrapText(true);
        planoAviso.getStyleClass().add("hint");
        // Swaps the plan label between "hint" and "hint-danger" whenever the limit flag changes;
        // removing both classes first keeps exactly one of them on the label.
        vm.planoUsuarios().noLimiteProperty().addListener((o, a, atingido) -> {
            planoAviso.getStyleClass().removeAll("hint", "hint-danger");
            planoAviso.getStyleClass().add(atingido ? "hint-danger" : "hint");
        });

        Botao salvar = new Botao("Cadastrar usuário", "plus", Botao.Variante.PRIMARIA);
        // With permission the button is disabled while a save runs or once the plan limit is hit;
        // without permission it stays disabled for the life of the screen, since the role is not
        // re-checked.
        if (vm.isPodeGerenciar()) {
            salvar.disableProperty().bind(vm.salvandoProperty().or(vm.planoUsuarios().noLimiteProperty()));
        } else {
            salvar.setDisable(true);
        }
        salvar.setOnAction(e -> vm.cadastrar());
        // Mostra a senha provisória do usuário recém-criado.
        vm.addUsuarioCriadoListener(saida -> Dialogos.mostrarSenhaProvisoria(saida.usuario.username, saida.senhaProvisoria));

        // Order on the card: username, name, role, error, plan summary, then the button; the
        // permission notice below is appended last, under the button.
        card.corpo.getChildren().addAll(campoUsername, campoNome, campoPapel, erro, planoAviso, salvar);
        if (!vm.isPodeGerenciar()) {
            Label aviso = new Label("Cadastrar usuário exige papel GERENTE ou ADMIN.");
            aviso.getStyleClass().add("hint-danger");
            aviso.setWrapText(true);
            card.corpo.getChildren().add(aviso);
        }
        return card;
    }

    private PainelTabela<Usuario> construirPainelLista(UsuariosViewModel vm) {
        // The table is backed by the view model's list itself, so additions and removals the view
        // model makes show up without a manual refresh.
        TableView<Usuario> tabela = new TableView<>(vm.getLista());
        tabela.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);

        TableColumn<Usuario, String> colUsuario = new TableColumn<>("Usuário");
        // Each cell value is a fixed snapshot of the field taken when the cell is filled; a later
        // in-place change to the Usuario field is not observed by the table.
        colUsuario.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(d.getValue().username));
        colUsuario.setPrefWidth(180);

        TableColumn<Usuario, String> colNome = new TableColumn<>("Nome");
        colNome.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(d.getValue().nome));

        TableColumn<Usuario, String> colPapel = new TableColumn<>("Papel");
        colPapel.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(d.getValue().papel));
        colPapel.setPrefWidth(90);

        tabela.getColumns().addAll(colUsuario, colNome, colPapel);
        PainelTabela<Usuario> painel = new PainelTabela<>("Usuários ativos", tabela, "Nenhum usuário cadastrado ainda");
        Botao inativar = new Botao("Inativar", "ban", Botao.Variante.SECUNDARIA, Botao.Tamanho.PEQUENO);
        // mesmo gate de papel do cadastro
        inativar.setDisable(!vm.isPodeGerenciar());
        // Validation order: first a selection must exist, then it must not be the logged-in user,
        // and only then is confirmation asked; each failed check shows its own dialog and returns
        // without touching the view model.
        inativar.setOnAction(e -> {
            Usuario selecionado = tabela.getSelectionModel().getSelectedItem();
            if (selecionado == null) {
                Dialogos.avisar("Selecione um usuário da lista primeiro.");
                return;
            }
            if (vm.ehUsuarioAtual(selecionado)) {
                Dialogos.erro("Não é possível", "Você não pode inativar seu próprio usuário.");
                return;
            }
            // Dialogos.confirmar returns true only on the confirm button labelled "Inativar"; any
            // other answer leaves the user untouched.
            if (Dialogos.confirmar("Inativar usuário",
                    "“" + selecionado.nome + "” não vai mais conseguir acessar o sistema. Confirmar?", "Inativar")) {
                vm.inativar(selecionado);
            }
        });
        // Actions are added to the panel in call order, so Inativar appears before Excluir.
        painel.acao(inativar);

        // Exclusão é irreversível: pede confirmação antes de chamar o VM.
        Botao excluir = new Botao("Excluir", "trash", Botao.Variante.PERIGO, Botao.Tamanho.PEQUENO);
        excluir.setDisable(!vm.isPodeGerenciar());
        excluir.setOnAction(e -> {
            Usuario selecionado = tabela.getSelectionModel().getSelectedItem();
            if (selecionado == null) {
                Dialogos.avisar("Selecione um usuário da lista primeiro.");
                return;
            }
            if (vm.ehUsuarioAtual(selecionado)) {
                Dialogos.erro("Não é possível", "Você não pode excluir seu próprio usuário.");
                return;
            }
            // Same checks as Inativar; the message states deletion only works for users with no
            // history, but whether it succeeds is decided by vm.excluir, not here.
            if (Dialogos.confirmar("Excluir usuário",
                "“" + selecionado.nome + "” será APAGADO do sistema, sem volta. Só é possível se ele nunca"
                    + " abriu comanda, caixa, compra nem pagamento — se já tem histórico, use Inativar."
                    + " Confirmar?",
                "Excluir")) {
                vm.excluir(selecionado);
            }
        });
        // Excluir is gated only by the role check at construction, just like Inativar and the
        // register button.
        painel.acao(excluir);
        return painel;
    }

}
