/*
 * Builds the Clients tab as two side-by-side cards: one registers a client by code, name and
 * credit limit, and the other looks up a client's credit and offers remove and reactivate actions.
 * Every control is bound to properties of ClientesViewModel, so the view holds no state of its
 * own. Text fields write straight into the view model, and labels, visibility and button
 * enablement follow its properties. Button clicks and Enter in the search field call vm.cadastrar,
 * vm.consultar, vm.remover and vm.reativar. The view model then fills the result properties that
 * this view observes.
 */
package com.soldetia.desktop.view;

import com.soldetia.desktop.model.Cliente;
import com.soldetia.desktop.view.ui.Botao;
import com.soldetia.desktop.view.ui.CabecalhoPagina;
import com.soldetia.desktop.view.ui.Campo;
import com.soldetia.desktop.view.ui.Card;
import com.soldetia.desktop.view.ui.Chip;
import com.soldetia.desktop.view.ui.Componentes;
import com.soldetia.desktop.view.ui.Dialogos;
import com.soldetia.desktop.view.ui.LinhaLedger;
import com.soldetia.desktop.view.ui.ReguaTracejada;
import com.soldetia.desktop.viewmodel.ClientesViewModel;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/** Aba Clientes — cadastro (código + nome + limite) e consulta de crédito (limite/utilizado/disponível). */
public final class ClientesView extends VBox {

    public ClientesView(ClientesViewModel vm) {
        setSpacing(16);

        getChildren().add(new CabecalhoPagina(
                "Clientes",
                "Cadastro e limite de crédito para vendas no fiado."));

        // --------- Linha 1: cadastro + consulta de crédito ---------
        HBox colunas = new HBox(16);
        Card cardCadastro = construirCardCadastro(vm);
        Card cardCredito = construirCardCredito(vm);
        colunas.getChildren().addAll(cardCadastro, cardCredito);
        // The two cards share the row width 60/40 through bindings, so they resize with the
        // window; at a 1000 px row they ask for 600 and 400 px.
        cardCadastro.prefWidthProperty().bind(colunas.widthProperty().multiply(0.60));
        cardCredito.prefWidthProperty().bind(colunas.widthProperty().multiply(0.40));
        getChildren().add(colunas);
    }

    // ---------------- Cadastro ----------------

    private Card construirCardCadastro(ClientesViewModel vm) {
        Card card = new Card("Novo cliente",
                "O código é o número usado no balcão para identificar o cliente.");

        TextField codigo = new TextField();
        codigo.setPromptText("ex.: 1042");
        // The binding is bidirectional, so the field starts with the view model's current value,
        // and clearing the property from the view model also empties the field.
        codigo.textProperty().bindBidirectional(vm.codigoCadastroProperty());
        Campo campoCodigo = new Campo("Código", codigo);
        campoCodigo.setPrefWidth(160);
        campoCodigo.setMaxWidth(160);

        TextField nome = new TextField();
        nome.setPromptText("ex.: Maria Souza");
        nome.textProperty().bindBidirectional(vm.nomeCadastroProperty());
        Campo campoNome = new Campo("Nome", nome);
        // Only the name field takes the spare row width; the code field stays fixed at 160 px.
        HBox.setHgrow(campoNome, Priority.ALWAYS);

        HBox linha = new HBox(12, campoCodigo, campoNome);

        TextField limite = Componentes.campoDinheiro("0,00");
        limite.textProperty().bindBidirectional(vm.limiteCadastroProperty());
        Campo campoLimite = new Campo("Limite de crédito", limite,
                "Deixe em branco para usar o limite padrão definido no .env.");

        Label erro = new Label();
        erro.getStyleClass().add("hint-danger");
        erro.textProperty().bind(vm.erroCadastroProperty());
        // The error label shows only while the message is non-empty, and binding managed to
        // visible makes the hidden label take no layout space.
        erro.visibleProperty().bind(vm.erroCadastroProperty().isNotEmpty());
        erro.managedProperty().bind(erro.visibleProperty());
        erro.setWrapText(true);

        Botao cadastrar = new Botao("Cadastrar cliente", "plus", Botao.Variante.PRIMARIA);
        // The button stays disabled while the view model reports a save in progress, which blocks
        // double submissions from repeated clicks.
        cadastrar.disableProperty().bind(vm.salvandoProperty());
        cadastrar.setOnAction(e -> vm.cadastrar());

        card.corpo.getChildren().addAll(linha, campoLimite, erro, cadastrar);
        return card;
    }

    // ---------------- Consulta de crédito ----------------

    private Card construirCardCredito(ClientesViewModel vm) {
        Card card = new Card("Crédito do cliente",
                "Consulte o saldo antes de autorizar uma venda no fiado.");

        TextField busca = new TextField();
        busca.setPromptText("ex.: 1042");
        busca.textProperty().bindBidirectional(vm.codigoBuscaProperty());
        Campo campoBusca = new Campo("Código do cliente", busca);
        HBox.setHgrow(campoBusca, Priority.ALWAYS);

        Botao consultar = new Botao("Consultar", "search", Botao.Variante.SECUNDARIA);
        consultar.disableProperty().bind(vm.consultandoProperty());
        consultar.setOnAction(e -> vm.consultar());
        // Pressing Enter in the search field runs the same lookup as the button.
        busca.setOnAction(e -> vm.consultar());

        HBox linhaBusca = new HBox(8, campoBusca, consultar);
        linhaBusca.setAlignment(Pos.BOTTOM_LEFT);

        Label erro = new Label();
        erro.getStyleClass().add("hint-danger");
        erro.textProperty().bind(vm.erroConsultaProperty());
        erro.visibleProperty().bind(vm.erroConsultaProperty().isNotEmpty());
        erro.managedProperty().bind(erro.visibleProperty());
        erro.setWrapText(true);

        // Bloco de resultado — ledger só aparece após consulta bem-sucedida.
        Card resultado = Card.plano(14);
        // The whole ledger block appears only when the view model says a result is visible, and it
        // collapses otherwise.
        resultado.visibleProperty().bind(vm.resultadoVisivelProperty());
        resultado.managedProperty().bind(resultado.visibleProperty());

        javafx.scene.control.Label nomeLabel = new javafx.scene.control.Label();
        nomeLabel.getStyleClass().add("section-title");
        nomeLabel.textProperty().bind(vm.resultadoNomeProperty());
        nomeLabel.setWrapText(true);

        javafx.scene.layout.Region espaco = new javafx.scene.layout.Region();
        HBox.setHgrow(espaco, Priority.ALWAYS);

        Chip chip = new Chip();
        HBox topo = new HBox(8, nomeLabel, espaco, chip);
        // The chip needs both text and tone, so either property changing redraws it with the
        // current pair read from the view model. Nothing runs at construction, so the chip keeps
        // its initial look until the first change.
        Runnable atualizarChip = () -> chip.definir(
                vm.resultadoStatusTextoProperty().get(),
                vm.resultadoStatusTomProperty().get());
        vm.resultadoStatusTextoProperty().addListener((o, a, n) -> atualizarChip.run());
        vm.resultadoStatusTomProperty().addListener((o, a, n) -> atualizarChip.run());

        LinhaLedger linhaLimite = new LinhaLedger("Limite", "—");
        // The ledger rows are plain nodes, not bindings, so these listeners push each new text in;
        // a row shows the dash until its property first changes.
        vm.limiteTextoProperty().addListener((o, a, n) -> linhaLimite.definir(n, ""));
        LinhaLedger linhaUtilizado = new LinhaLedger("Utilizado", "—");
        vm.utilizadoTextoProperty().addListener((o, a, n) -> linhaUtilizado.definir(n, ""));
        LinhaLedger linhaDisponivel = new LinhaLedger("Disponível", "—", true);
        // The available row takes both text and tone, such as a colour for a low or negative
        // balance, and is refreshed when either changes.
        Runnable atualizarDisponivel = () -> linhaDisponivel.definir(
                vm.disponivelTextoProperty().get(), vm.disponivelTomProperty().get());
        vm.disponivelTextoProperty().addListener((o, a, n) -> atualizarDisponivel.run());
        vm.disponivelTomProperty().addListener((o, a, n) -> atualizarDisponivel.run());

        resultado.corpo.getChildren().addAll(
                topo,
                linhaLimite,
                linhaUtilizado,
                new ReguaTracejada(),
                linhaDisponivel);

        // --------- Ações de inativação / reativação ---------
        Botao remover = new Botao("Remover cliente", "trash", Botao.Variante.PERIGO);
        // Permission is read once when the card is built, so the enabled state does not follow
        // later changes of role.
        remover.setDisable(!vm.isPodeInativar());
        remover.setOnAction(e -> {
            Cliente c = vm.getClienteAtual();
            // Nothing is removed if no client has been looked up.
            if (c == null) return;
            boolean confirmou = Dialogos.confirmar(
                    "Remover cliente",
                    "Remover \"" + c.nome + "\"?\n\n"
                            + "Se nunca teve venda nem fiado, é apagado de vez. Se já "
                            + "tem histórico, fica inativo (deixa de aparecer nas vendas "
                            + "no fiado, e dá para reativar depois).",
                    "Remover");
            // Removal runs only after the operator confirms the dialog; cancelling leaves the
            // client untouched.
            if (confirmou) vm.remover();
        });

        Botao reativar = new Botao("Reativar cliente", Botao.Variante.SECUNDARIA);
        reativar.setDisable(!vm.isPodeInativar());
        reativar.setOnAction(e -> vm.reativar());
        // Reactivate is shown only for an inactive client, and it uses the same permission check
        // as remove.
        reativar.visibleProperty().bind(vm.clienteInativoProperty());
        reativar.managedProperty().bind(reativar.visibleProperty());

        FlowPane linhaAcoes = new FlowPane(8, 6);
        linhaAcoes.getChildren().addAll(remover, reativar);
        // The action row appears and disappears together with the ledger block, so the buttons are
        // only offered for a looked-up client.
        linhaAcoes.visibleProperty().bind(vm.resultadoVisivelProperty());
        linhaAcoes.managedProperty().bind(linhaAcoes.visibleProperty());

        Label aviso = new Label();
        aviso.getStyleClass().add("hint");
        aviso.setWrapText(true);
        aviso.textProperty().bind(vm.avisoConsultaProperty());
        // The informational notice, unlike the error label, uses the neutral hint style and
        // collapses when empty.
        aviso.visibleProperty().bind(vm.avisoConsultaProperty().isNotEmpty());
        aviso.managedProperty().bind(aviso.visibleProperty());

        // Hint preventiva (sempre visível quando o papel não permite)
        Label avisoPermissao = new Label(
                "Remover e reativar cliente exigem papel GERENTE ou ADMIN.");
        avisoPermissao.getStyleClass().add("hint");
        // The permission hint is set once from the role at construction and is not bound.
        avisoPermissao.setVisible(!vm.isPodeInativar());
        avisoPermissao.setManaged(!vm.isPodeInativar());

        card.corpo.getChildren().addAll(linhaBusca, erro, resultado, linhaAcoes, aviso, avisoPermissao);
        return card;
    }
}
