/*
 * Backs the accounts-payable screen: a form to enter a bill against an active supplier, a list
 * filtered by open or closed status, and payment registration. The constructor reads the
 * permission from the session and starts two asynchronous loads, one for suppliers and one for the
 * list, and both fill their observable lists on the JavaFX thread through runLater. cadastrar and
 * registrarPagamento check their input and call the service. On success they reset their inputs,
 * call carregarLista to refresh the list and run the optional aoConcluir. Both write their
 * failures to erro, while failures from loading the list go to erroLista.
 */
package com.soldetia.desktop.viewmodel;

import com.soldetia.desktop.model.ContaPagar;
import com.soldetia.desktop.model.ContaPagarInput;
import com.soldetia.desktop.model.Fornecedor;
import com.soldetia.desktop.model.SessaoInfo;
import com.soldetia.desktop.service.AuthService;
import com.soldetia.desktop.service.ContasPagarService;
import com.soldetia.desktop.service.FornecedoresService;
import com.soldetia.desktop.view.ui.Formatacao;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.UUID;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/** Estado e comandos da tela Contas a Pagar. */
public final class ContasPagarViewModel {

    private final ContasPagarService contasPagar;
    private final FornecedoresService fornecedoresService;
    /**
     * Computed once at construction from the current session; a null session means false.
     */
    private final boolean podeGerenciar;

    /**
     * Holds only suppliers whose ativo flag is set. It is empty until carregarFornecedores
     * completes, and nomeFornecedor searches only this list.
     */
    private final ObservableList<Fornecedor> fornecedoresAtivos = FXCollections.observableArrayList();
    /**
     * Stays null until the view selects a supplier; cadastrar rejects a null value.
     */
    private final ObjectProperty<UUID> fornecedorId = new SimpleObjectProperty<>(null);
    private final StringProperty descricao = new SimpleStringProperty("");
    private final StringProperty valor = new SimpleStringProperty("");
    private final BooleanProperty aVista = new SimpleBooleanProperty(true);
    /**
     * Starts at today's date and is sent only when aVista is false.
     */
    private final ObjectProperty<LocalDate> vencimento = new SimpleObjectProperty<>(LocalDate.now());
    private final StringProperty erro = new SimpleStringProperty(null);

    /**
     * The filter passed to listar; changing it does not reload anything until carregarLista is
     * called.
     */
    private final BooleanProperty emAberto = new SimpleBooleanProperty(true);
    private final ObservableList<ContaPagar> contas = FXCollections.observableArrayList();
    private final StringProperty erroLista = new SimpleStringProperty(null);
    /**
     * One field serves every account: registrarPagamento reads it for whichever conta it is given.
     */
    private final StringProperty valorPagamento = new SimpleStringProperty("");

    public ContasPagarViewModel(
            ContasPagarService contasPagar, FornecedoresService fornecedoresService, AuthService auth) {
        this.contasPagar = contasPagar;
        this.fornecedoresService = fornecedoresService;
        SessaoInfo sessao = auth.getSessaoAtual();
        this.podeGerenciar = sessao != null && sessao.ehGerenteOuAdmin();
        // Both loads start without waiting, so each new instance sends two requests at once.
        carregarFornecedores();
        carregarLista();
    }

    public ObservableList<Fornecedor> getFornecedoresAtivos() {
        return fornecedoresAtivos;
    }

    public ObjectProperty<UUID> fornecedorIdProperty() {
        return fornecedorId;
    }

    public StringProperty descricaoProperty() {
        return descricao;
    }

    public StringProperty valorProperty() {
        return valor;
    }

    public BooleanProperty aVistaProperty() {
        return aVista;
    }

    public ObjectProperty<LocalDate> vencimentoProperty() {
        return vencimento;
    }

    public StringProperty erroProperty() {
        return erro;
    }

    public boolean isPodeGerenciar() {
        return podeGerenciar;
    }

    public BooleanProperty emAbertoProperty() {
        return emAberto;
    }

    public ObservableList<ContaPagar> getContas() {
        return contas;
    }

    public StringProperty erroListaProperty() {
        return erroLista;
    }

    public StringProperty valorPagamentoProperty() {
        return valorPagamento;
    }

    /** Razão social do fornecedor ativo com o id informado, ou "—" se não houver. */
    public String nomeFornecedor(UUID id) {
        // A linear search over the active suppliers. An inactive supplier, or any supplier before
        // the list has loaded, yields "—".
        return fornecedoresAtivos.stream()
                .filter(f -> f.id.equals(id))
                .findFirst()
                .map(f -> f.razaoSocial)
                .orElse("—");
    }

    private void carregarFornecedores() {
        fornecedoresService.listar().whenComplete((dados, falha) -> Platform.runLater(() -> {
            // A failure is ignored: the list keeps its previous contents and no error is set.
            if (falha == null) {
                fornecedoresAtivos.setAll(
                        dados.stream().filter(f -> f.ativo).toList());
            }
        }));
    }

    /** Recarrega a lista do filtro atual. */
    public void carregarLista() {
        // The filter is read when the call is made; a reply is applied to contas even if emAberto
        // has changed since.
        contasPagar.listar(emAberto.get()).whenComplete((dados, falha) -> Platform.runLater(() -> {
            if (falha != null) {
                erroLista.set(Erros.mensagem(falha, "Não foi possível carregar as contas a pagar."));
                return;
            }
            // The list is replaced as a whole, and erroLista is cleared only after a successful
            // load.
            contas.setAll(dados);
            erroLista.set(null);
        }));
    }

    public void cadastrar(Runnable aoConcluir) {
        erro.set(null);
        // The supplier is checked first; its message assumes a missing selection means no supplier
        // has been registered yet.
        if (fornecedorId.get() == null) {
            erro.set("Cadastre um fornecedor antes de lançar uma conta a pagar.");
            return;
        }
        if (descricao.get() == null || descricao.get().isBlank()) {
            erro.set("Informe a descrição da conta.");
            return;
        }
        BigDecimal valorDecimal;
        try {
            // The parser can return null for a field left empty, which the check below treats as a
            // missing required value.
            valorDecimal = Formatacao.lerDecimalOpcional(valor.get(), "Valor");
        } catch (Formatacao.ValorInvalidoException e) {
            erro.set(e.getMessage());
            return;
        }
        if (valorDecimal == null) {
            erro.set("Informe o valor da conta.");
            return;
        }
        // Só envia data de vencimento quando a conta não é à vista.
        String vencimentoIso = null;
        // A checked aVista, or no date, sends null, so the server gets no due date.
        if (!aVista.get() && vencimento.get() != null) {
            // The local date becomes midnight UTC, and Instant.toString renders it as an ISO-8601
            // text ending in Z, whatever the machine's time zone.
            vencimentoIso = vencimento.get().atStartOfDay(ZoneOffset.UTC).toInstant().toString();
        }
        ContaPagarInput dados = new ContaPagarInput(fornecedorId.get(), descricao.get(), valorDecimal, vencimentoIso);
        contasPagar.criar(dados).whenComplete((resultado, falha) -> Platform.runLater(() -> {
            if (falha != null) {
                erro.set(Erros.mensagem(falha, "Não foi possível cadastrar a conta."));
                return;
            }
            // Only the description, value and aVista are reset; the chosen supplier and the due
            // date stay for the next entry.
            descricao.set("");
            valor.set("");
            aVista.set(true);
            carregarLista();
            if (aoConcluir != null) {
                aoConcluir.run();
            }
        }));
    }

    /**
     * Registra um pagamento na conta informada, pelo valor do campo "Valor do pagamento".
     */
    public void registrarPagamento(ContaPagar conta, Runnable aoConcluir) {
        // Payment errors share erro with the registration form, not erroLista.
        erro.set(null);
        BigDecimal valorDecimal;
        try {
            valorDecimal = Formatacao.lerDecimalOpcional(valorPagamento.get(), "Valor do pagamento");
        } catch (Formatacao.ValorInvalidoException e) {
            erro.set(e.getMessage());
            return;
        }
        // An empty field is refused before any request is sent.
        if (valorDecimal == null) {
            erro.set("Informe o valor do pagamento.");
            return;
        }
        // conta must be non-null, because its id is read directly.
        contasPagar.pagar(conta.id, valorDecimal).whenComplete((resultado, falha) -> Platform.runLater(() -> {
            if (falha != null) {
                erro.set(Erros.mensagem(falha, "Não foi possível registrar o pagamento."));
                return;
            }
            // The field is cleared only on success, and the list is reloaded so the view shows the
            // account's updated state.
            valorPagamento.set("");
            carregarLista();
            if (aoConcluir != null) {
                aoConcluir.run();
            }
        }));
    }
}
