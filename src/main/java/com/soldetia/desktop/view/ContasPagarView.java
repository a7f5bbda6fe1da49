/*
 * Builds the Accounts Payable tab: a narrow card registers a one-off payable for a supplier, and a
 * wide card lists payables and records payments against the selected row. Form fields bind
 * bidirectionally to ContasPagarViewModel, and the table displays the view model's contas list
 * directly. Both cards bind their error label to the same vm.erroProperty, so a failure from
 * registering or paying appears in both. Register and pay are enabled or disabled once, from the
 * role at construction, and both pass the view model a callback that shows a success dialog.
 */
package com.soldetia.desktop.view;

import com.soldetia.desktop.model.ContaPagar;
import com.soldetia.desktop.model.Fornecedor;
import com.soldetia.desktop.view.ui.Botao;
import com.soldetia.desktop.view.ui.CabecalhoPagina;
import com.soldetia.desktop.view.ui.Campo;
import com.soldetia.desktop.view.ui.Card;
import com.soldetia.desktop.view.ui.Componentes;
import com.soldetia.desktop.view.ui.Dialogos;
import com.soldetia.desktop.view.ui.Formatacao;
import com.soldetia.desktop.view.ui.PainelTabela;
import com.soldetia.desktop.viewmodel.ContasPagarViewModel;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

/**
 * Aba "Contas a Pagar": cadastro de conta avulsa (sem recebimento associado),
 * listagem das existentes e registro de pagamento sobre a conta selecionada.
 */
public final class ContasPagarView extends VBox {

    /**
     * Maps the status codes returned by the backend to display labels; the status column shows any
     * code missing from this map unchanged.
     */
    private static final Map<String, String> ROTULO_STATUS = Map.of(
            "ABERTA", "Aberta", "PARCIAL", "Parcial", "PAGA", "Paga");

    private static final DateTimeFormatter FORMATO_DATA = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    public ContasPagarView(ContasPagarViewModel vm) {
        setSpacing(16);

        getChildren().add(new CabecalhoPagina(
                "Contas a Pagar",
                "Obrigações com fornecedor — geradas ou avulsas."));

        HBox colunas = new HBox(16);
        Card cardCadastro = construirCardCadastro(vm);
        Card cardLista = construirCardLista(vm);
        colunas.getChildren().addAll(cardCadastro, cardLista);
        // The row is split one third to two thirds; at 900 px the form asks for 300 px and the
        // list for 600 px.
        cardCadastro.prefWidthProperty().bind(colunas.widthProperty().multiply(1.0 / 3.0));
        cardLista.prefWidthProperty().bind(colunas.widthProperty().multiply(2.0 / 3.0));
        getChildren().add(colunas);
    }

    // ---------------- Cadastro avulso ----------------

    private Card construirCardCadastro(ContasPagarViewModel vm) {
        Card card = new Card("Nova conta avulsa", "Sem recebimento de mercadoria associado.");

        // The combo lists the view model's active-supplier list and shows each entry as "code —
        // corporate name".
        ComboBox<Fornecedor> comboFornecedor = new ComboBox<>(vm.getFornecedoresAtivos());
        comboFornecedor.setConverter(new StringConverter<>() {
            @Override public String toString(Fornecedor f) {
                return f == null ? "" : f.codigo + " — " + f.razaoSocial;
            }
            // The combo is not made editable, so typed text is never converted back into a
            // supplier.
            @Override public Fornecedor fromString(String s) { return null; }
        });
        comboFornecedor.setMaxWidth(Double.MAX_VALUE);
        // Only the supplier id goes to the view model, and clearing the selection sends null. The
        // link is one-way: changing fornecedorId in the view model does not move the combo.
        comboFornecedor.valueProperty().addListener((obs, antigo, novo) ->
                vm.fornecedorIdProperty().set(novo == null ? null : novo.id));
        Campo campoFornecedor = new Campo("Fornecedor", comboFornecedor);

        TextField descricao = new TextField();
        descricao.setPromptText("ex.: Aluguel do depósito");
        descricao.textProperty().bindBidirectional(vm.descricaoProperty());
        Campo campoDescricao = new Campo("Descrição", descricao);

        TextField valor = Componentes.campoDinheiro("0,00");
        valor.textProperty().bindBidirectional(vm.valorProperty());
        Campo campoValor = new Campo("Valor", valor);

        CheckBox aVista = new CheckBox("À vista (sem data de vencimento)");
        aVista.selectedProperty().bindBidirectional(vm.aVistaProperty());

        // The bidirectional binding replaces today's date with the view model's vencimento value
        // right away.
        DatePicker vencimento = new DatePicker(LocalDate.now());
        vencimento.valueProperty().bindBidirectional(vm.vencimentoProperty());
        // Marking the payable as cash disables the due-date picker, but the picker keeps its
        // value.
        vencimento.disableProperty().bind(vm.aVistaProperty());
        vencimento.setMaxWidth(Double.MAX_VALUE);
        Campo campoVencimento = new Campo("Vencimento", vencimento);

        Label erro = new Label();
        erro.getStyleClass().add("hint-danger");
        erro.textProperty().bind(vm.erroProperty());
        erro.visibleProperty().bind(vm.erroProperty().isNotEmpty());
        erro.managedProperty().bind(erro.visibleProperty());
        erro.setWrapText(true);

        Botao cadastrar = new Botao("Cadastrar conta", "plus", Botao.Variante.PRIMARIA);
        // Permission is read once, so the button does not follow later role changes.
        cadastrar.setDisable(!vm.isPodeGerenciar());
        // The success dialog is passed as a callback for the view model to run when the
        // registration succeeds.
        cadastrar.setOnAction(e -> vm.cadastrar(() ->
                Dialogos.avisar("Conta a pagar cadastrada")));

        card.corpo.getChildren().addAll(
                campoFornecedor, campoDescricao, campoValor, aVista, campoVencimento, erro, cadastrar);

        // Users without the role also get a red notice explaining why the buttons are disabled.
        if (!vm.isPodeGerenciar()) {
            Label aviso = new Label("Cadastrar/pagar conta exige papel GERENTE ou ADMIN.");
            aviso.getStyleClass().add("hint-danger");
            aviso.setWrapText(true);
            card.corpo.getChildren().add(aviso);
        }
        return card;
    }

    // ---------------- Lista + pagamento ----------------

    private Card construirCardLista(ContasPagarViewModel vm) {
        Card card = new Card("Contas a pagar");

        CheckBox somenteAberto = new CheckBox("Mostrar só em aberto");
        somenteAberto.selectedProperty().bindBidirectional(vm.emAbertoProperty());
        // Every change of the checkbox reloads the list, including changes pushed from the view
        // model through the bidirectional binding.
        somenteAberto.selectedProperty().addListener((obs, antigo, novo) -> vm.carregarLista());

        TableView<ContaPagar> tabela = new TableView<>(vm.getContas());
        // The constrained resize policy spreads the table width across all columns, so the
        // preferred widths act as proportions and no horizontal scrollbar appears.
        tabela.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);

        TableColumn<ContaPagar, String> colFornecedor = new TableColumn<>("Fornecedor");
        // The supplier name is looked up by id from the view model for each cell, because the row
        // stores only fornecedorId.
        colFornecedor.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(vm.nomeFornecedor(d.getValue().fornecedorId)));
        colFornecedor.setPrefWidth(140);

        TableColumn<ContaPagar, String> colDescricao = new TableColumn<>("Descrição");
        colDescricao.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(d.getValue().descricao));

        TableColumn<ContaPagar, String> colTotal = new TableColumn<>("Total");
        colTotal.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(Formatacao.moeda(d.getValue().valorTotal)));
        colTotal.setPrefWidth(90);
        colTotal.setStyle("-fx-font-family: 'Consolas', monospace;");

        TableColumn<ContaPagar, String> colPago = new TableColumn<>("Pago");
        colPago.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(Formatacao.moeda(d.getValue().valorPago)));
        colPago.setPrefWidth(90);
        colPago.setStyle("-fx-font-family: 'Consolas', monospace;");

        TableColumn<ContaPagar, String> colSaldo = new TableColumn<>("Saldo devedor");
        colSaldo.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(Formatacao.moeda(d.getValue().saldoDevedor)));
        colSaldo.setPrefWidth(100);
        colSaldo.setStyle("-fx-font-family: 'Consolas', monospace;");

        TableColumn<ContaPagar, String> colVencimento = new TableColumn<>("Vencimento");
        colVencimento.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(formatarVencimento(d.getValue().dataVencimento)));
        colVencimento.setPrefWidth(100);
        colVencimento.setStyle("-fx-font-family: 'Consolas', monospace;");

        TableColumn<ContaPagar, String> colStatus = new TableColumn<>("Status");
        // For example, PARCIAL is shown as "Parcial".
        colStatus.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(
                ROTULO_STATUS.getOrDefault(d.getValue().status, d.getValue().status)));
        colStatus.setPrefWidth(80);

        tabela.getColumns().addAll(colFornecedor, colDescricao, colTotal, colPago, colSaldo, colVencimento, colStatus);

        // Estados vazio/erro da tabela via PainelTabela.
        PainelTabela<ContaPagar> painel = new PainelTabela<>("Contas", tabela, "Nenhuma conta a pagar");

        // Registro de pagamento sobre a conta selecionada.
        TextField valorPagamento = Componentes.campoDinheiro("0,00");
        // The payment value field binds to its own property, separate from the registration value,
        // so the two forms do not overwrite each other.
        valorPagamento.textProperty().bindBidirectional(vm.valorPagamentoProperty());
        Campo campoValorPagamento = new Campo("Valor do pagamento", valorPagamento);
        HBox.setHgrow(campoValorPagamento, Priority.ALWAYS);

        Botao pagar = new Botao("Registrar pagamento", "check", Botao.Variante.PRIMARIA);
        pagar.setDisable(!vm.isPodeGerenciar());
        // Checks run in order: a selected row, a non-blank value, then confirmation; failing any
        // step returns early without calling the view model. The view checks only that the value
        // is not blank.
        pagar.setOnAction(e -> {
            ContaPagar selecionada = tabela.getSelectionModel().getSelectedItem();
            if (selecionada == null) {
                Dialogos.avisar("Selecione uma conta da lista primeiro.");
                return;
            }
            if (vm.valorPagamentoProperty().get() == null || vm.valorPagamentoProperty().get().isBlank()) {
                Dialogos.erro("Valor inválido", "Informe o valor do pagamento.");
                return;
            }
            // The confirmation quotes the field text as typed, together with the payable's
            // description.
            boolean confirmou = Dialogos.confirmar("Registrar pagamento",
                    "Pagar " + valorPagamento.getText() + " da conta \"" + selecionada.descricao + "\"?",
                    "Registrar");
            if (confirmou) {
                // The selected row object is passed as it is, and the success dialog runs only
                // through the view model's callback.
                vm.registrarPagamento(selecionada, () -> Dialogos.avisar("Pagamento registrado"));
            }
        });

        HBox linhaPagamento = new HBox(12, campoValorPagamento, pagar);

        Label erro = new Label();
        erro.getStyleClass().add("hint-danger");
        // This label shares vm.erroProperty with the registration card, so it shows the same
        // message.
        erro.textProperty().bind(vm.erroProperty());
        erro.visibleProperty().bind(vm.erroProperty().isNotEmpty());
        erro.managedProperty().bind(erro.visibleProperty());
        erro.setWrapText(true);

        // List loading errors go to the table panel, not to the label. An empty or null value
        // restores the panel's default empty state, and the listener reacts only to changes made
        // after construction.
        vm.erroListaProperty().addListener((obs, antigo, novo) -> {
            if (novo != null && !novo.isEmpty()) {
                painel.mostrarErro(novo);
            } else {
                painel.restaurarEstadoVazioPadrao();
            }
        });

        card.corpo.getChildren().addAll(somenteAberto, painel, linhaPagamento, erro);
        return card;
    }

    /**
     * Formats an ISO-8601 timestamp with offset as dd/MM/yyyy; a null or blank due date means a
     * cash payable.
     */
    private static String formatarVencimento(String iso) {
        if (iso == null || iso.isBlank()) return "à vista";
        try {
            return OffsetDateTime.parse(iso).format(FORMATO_DATA);
        } catch (Exception e) {
            // Text that does not parse, such as a plain date without time and offset, is shown
            // unchanged instead of failing the cell.
            return iso;
        }
    }
}
