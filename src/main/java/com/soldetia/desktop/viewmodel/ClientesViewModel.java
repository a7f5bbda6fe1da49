/*
 * Holds the bindable state for the customer screens: a registration form, a lookup by code, and a
 * result panel with management actions. Each command checks its text fields on the calling thread,
 * calls ClientesService asynchronously, and applies the outcome inside Platform.runLater so that
 * properties change on the JavaFX thread. A lookup loads the whole customer list and picks the
 * matching code. The customer it finds becomes clienteAtual, which inativar, reativar and remover
 * act on and which exibirResultado turns into the text and tone properties. When the server
 * answers 409, remover falls back to inativar.
 */
package com.soldetia.desktop.viewmodel;

import com.soldetia.desktop.model.Cliente;
import com.soldetia.desktop.model.ClienteInput;
import com.soldetia.desktop.model.SessaoInfo;
import com.soldetia.desktop.service.ApiException;
import com.soldetia.desktop.service.AuthService;
import com.soldetia.desktop.service.ClientesService;
import com.soldetia.desktop.view.ui.Formatacao;

import java.math.BigDecimal;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Estado e comandos das telas de Clientes: cadastro, consulta por código e as ações de inativar,
 * reativar e remover. O campo de limite de crédito é texto, parseado com
 * {@link Formatacao#lerDecimalOpcional}. A consulta exibe o bloco de saldo (limite, fiado utilizado,
 * disponível).
 */
public final class ClientesViewModel {

    private final ClientesService clientes;
    /**
     * Set once in the constructor from the session at that moment, so a later change of session
     * does not change it.
     */
    private final boolean podeInativar;

    // Cadastro
    private final StringProperty codigoCadastro = new SimpleStringProperty("");
    private final StringProperty nomeCadastro = new SimpleStringProperty("");
    private final StringProperty limiteCadastro = new SimpleStringProperty("");
    private final BooleanProperty salvando = new SimpleBooleanProperty(false);
    private final StringProperty erroCadastro = new SimpleStringProperty(null);

    // Busca
    private final StringProperty codigoBusca = new SimpleStringProperty("");
    private final BooleanProperty consultando = new SimpleBooleanProperty(false);
    private final StringProperty erroConsulta = new SimpleStringProperty(null);

    // Resultado/gestão
    private final BooleanProperty resultadoVisivel = new SimpleBooleanProperty(false);
    private final StringProperty resultadoNome = new SimpleStringProperty("—");
    private final StringProperty resultadoStatusTexto = new SimpleStringProperty("");
    private final StringProperty resultadoStatusTom = new SimpleStringProperty("neutral");
    private final StringProperty limiteTexto = new SimpleStringProperty("—");
    private final StringProperty utilizadoTexto = new SimpleStringProperty("—");
    private final StringProperty disponivelTexto = new SimpleStringProperty("—");
    private final StringProperty disponivelTom = new SimpleStringProperty("");
    private final BooleanProperty clienteInativo = new SimpleBooleanProperty(false);
    /** Resultado de uma ação (reativar/remover), exibido em destaque independentemente da busca. */
    private final StringProperty avisoConsulta = new SimpleStringProperty(null);

    /**
     * Set by exibirResultado and cleared only by a successful remover. The action methods copy it
     * into a local before their request, so their callbacks update that same instance.
     */
    private Cliente clienteAtual;

    public ClientesViewModel(ClientesService clientes, AuthService auth) {
        this.clientes = clientes;
        SessaoInfo sessao = auth.getSessaoAtual();
        // With no session there is no permission, so a missing login never grants the manager
        // actions.
        this.podeInativar = sessao != null && sessao.ehGerenteOuAdmin();
    }

    /** Gerente e admin podem inativar, reativar e remover cliente. */
    public boolean isPodeInativar() {
        return podeInativar;
    }

    public StringProperty codigoCadastroProperty() {
        return codigoCadastro;
    }

    public StringProperty nomeCadastroProperty() {
        return nomeCadastro;
    }

    public StringProperty limiteCadastroProperty() {
        return limiteCadastro;
    }

    public BooleanProperty salvandoProperty() {
        return salvando;
    }

    public StringProperty erroCadastroProperty() {
        return erroCadastro;
    }

    public StringProperty codigoBuscaProperty() {
        return codigoBusca;
    }

    public BooleanProperty consultandoProperty() {
        return consultando;
    }

    public StringProperty erroConsultaProperty() {
        return erroConsulta;
    }

    public BooleanProperty resultadoVisivelProperty() {
        return resultadoVisivel;
    }

    public StringProperty resultadoNomeProperty() {
        return resultadoNome;
    }

    public StringProperty resultadoStatusTextoProperty() {
        return resultadoStatusTexto;
    }

    public StringProperty resultadoStatusTomProperty() {
        return resultadoStatusTom;
    }

    public StringProperty limiteTextoProperty() {
        return limiteTexto;
    }

    public StringProperty utilizadoTextoProperty() {
        return utilizadoTexto;
    }

    public StringProperty disponivelTextoProperty() {
        return disponivelTexto;
    }

    public StringProperty disponivelTomProperty() {
        return disponivelTom;
    }

    public BooleanProperty clienteInativoProperty() {
        return clienteInativo;
    }

    public StringProperty avisoConsultaProperty() {
        return avisoConsulta;
    }

    public void cadastrar() {
        // Cleared first so that a run that gets through leaves no earlier error on the form.
        erroCadastro.set(null);
        int codigo;
        BigDecimal limite;
        try {
            // Both fields are parsed in one try block, so only the message for the first invalid
            // field (code before limit) is shown.
            codigo = Formatacao.lerInteiro(codigoCadastro.get(), "Código");
            // Whatever lerDecimalOpcional yields for this optional field is passed to ClienteInput
            // without further checks.
            limite = Formatacao.lerDecimalOpcional(limiteCadastro.get(), "Limite de crédito");
        } catch (Formatacao.ValorInvalidoException e) {
            erroCadastro.set(e.getMessage());
            return;
        }
        // The name is checked only after both numbers parse, so a bad code is reported ahead of a
        // missing name.
        if (nomeCadastro.get() == null || nomeCadastro.get().isBlank()) {
            erroCadastro.set("Informe o nome do cliente.");
            return;
        }
        // Stays true until the callback runs, which lets the view block double submissions while
        // the request is open.
        salvando.set(true);
        clientes.criar(new ClienteInput(codigo, nomeCadastro.get(), limite))
                .whenComplete((resultado, falha) -> Platform.runLater(() -> {
                    // Reset before branching, so it is cleared on both success and failure.
                    salvando.set(false);
                    if (falha != null) {
                        erroCadastro.set(Erros.mensagem(falha, "Cliente não cadastrado."));
                        return;
                    }
                    // The form is emptied only on success, so after a failure the operator can
                    // correct the typed values.
                    codigoCadastro.set("");
                    nomeCadastro.set("");
                    limiteCadastro.set("");
                }));
    }

    public void consultar() {
        erroConsulta.set(null);
        int codigo;
        try {
            codigo = Formatacao.lerInteiro(codigoBusca.get(), "Código do cliente");
        } catch (Formatacao.ValorInvalidoException e) {
            erroConsulta.set(e.getMessage());
            return;
        }
        // Cleared only once the code parses, so an invalid code keeps the notice from the last
        // action on screen.
        avisoConsulta.set(null);
        consultando.set(true);
        // There is no lookup by code here: the full list is fetched and filtered locally, so each
        // lookup costs one whole listing.
        clientes.listar()
                .whenComplete((lista, falha) -> Platform.runLater(() -> {
                    consultando.set(false);
                    if (falha != null) {
                        erroConsulta.set(Erros.mensagem(falha, "Consulta não concluída."));
                        return;
                    }
                    // Matches on the int code with ==; if several customers share a code, the
                    // first one in the list is shown.
                    Cliente encontrado = lista.stream()
                            .filter(c -> c.codigo == codigo)
                            .findFirst()
                            .orElse(null);
                    if (encontrado == null) {
                        // Only the panel is hidden; clienteAtual still holds the customer shown
                        // before.
                        resultadoVisivel.set(false);
                        erroConsulta.set("Nenhum cliente cadastrado com o código " + codigo + ".");
                        return;
                    }
                    exibirResultado(encontrado);
                }));
    }

    /**
     * The single place that derives every result property from a Cliente; the actions call it
     * again after changing the ativo flag to refresh the panel.
     */
    private void exibirResultado(Cliente cliente) {
        clienteAtual = cliente;
        resultadoNome.set(cliente.nome);
        resultadoStatusTexto.set(cliente.ativo ? "Ativo" : "Inativo");
        resultadoStatusTom.set(cliente.ativo ? "success" : "danger");
        clienteInativo.set(!cliente.ativo);
        limiteTexto.set(Formatacao.moeda(cliente.limiteCredito));
        utilizadoTexto.set(Formatacao.moeda(cliente.saldoUtilizado));
        // Available credit is the limit minus the amount used, for example 500.00 − 120.00 =
        // 380.00. Both fields must be non-null, because subtract is called on them directly.
        BigDecimal disponivel = cliente.limiteCredito.subtract(cliente.saldoUtilizado);
        disponivelTexto.set(Formatacao.moeda(disponivel));
        // Only a strictly positive balance gets "success"; with a limit of 500.00 and 500.00 used,
        // signum is 0, so zero available is shown as "danger".
        disponivelTom.set(disponivel.signum() > 0 ? "success" : "danger");
        resultadoVisivel.set(true);
    }

    /** Cliente exibido pela última consulta ou ação (null antes da primeira consulta ou depois de removido). */
    public Cliente getClienteAtual() {
        return clienteAtual;
    }

    /**
     * Inativa o cliente do resultado atual (gerente/admin) e atualiza o status na tela. {@code aoConcluir}
     * roda após o sucesso.
     */
    public void inativar(Runnable aoConcluir) {
        // Without a current customer nothing is sent and no message is shown.
        if (clienteAtual == null) {
            return;
        }
        final Cliente cliente = clienteAtual;
        // Unlike reativar and remover, this does not clear avisoConsulta or erroConsulta before
        // the request.
        clientes.inativar(cliente.id)
                .whenComplete((resultado, falha) -> Platform.runLater(() -> {
                    if (falha != null) {
                        erroConsulta.set(Erros.mensagem(falha, "Cliente não inativado."));
                        return;
                    }
                    // The flag is flipped locally instead of fetching the customer again. The same
                    // object returned by getClienteAtual is changed in place.
                    cliente.ativo = false;
                    exibirResultado(cliente);
                    // aoConcluir runs only after a successful inactivation, never on failure.
                    if (aoConcluir != null) {
                        aoConcluir.run();
                    }
                }));
    }

    /** Reativa o cliente do resultado atual (gerente/admin) e volta a exibi-lo na tela. */
    public void reativar() {
        if (clienteAtual == null) {
            return;
        }
        final Cliente cliente = clienteAtual;
        // Both messages are cleared before the request, so the panel never shows an old notice
        // next to the new outcome.
        avisoConsulta.set(null);
        erroConsulta.set(null);
        clientes.reativar(cliente.id)
                .whenComplete((resultado, falha) -> Platform.runLater(() -> {
                    if (falha != null) {
                        erroConsulta.set(Erros.mensagem(falha, "Cliente não reativado."));
                        return;
                    }
                    // After success the flag is set locally and the panel is redrawn before the
                    // notice is set.
                    cliente.ativo = true;
                    exibirResultado(cliente);
                    avisoConsulta.set("“" + cliente.nome + "” foi reativado.");
                }));
    }

    /**
     * Remove o cliente do resultado atual (gerente/admin). Se o servidor recusa com 409 (cliente com
     * histórico de vendas ou fiado), o cliente é inativado em vez de apagado.
     */
    public void remover() {
        if (clienteAtual == null) {
            return;
        }
        final Cliente cliente = clienteAtual;
        avisoConsulta.set(null);
        erroConsulta.set(null);
        clientes.excluir(cliente.id)
                .whenComplete((resultado, falha) -> Platform.runLater(() -> {
                    // On success the panel is hidden and clienteAtual is set to null, so later
                    // action calls do nothing until a new lookup.
                    if (falha == null) {
                        resultadoVisivel.set(false);
                        clienteAtual = null;
                        avisoConsulta.set("“" + cliente.nome + "” foi removido.");
                        return;
                    }
                    // The failure handed to whenComplete can be a wrapper; causaReal is used to
                    // reach the ApiException whose status is checked.
                    Throwable causa = ApiException.causaReal(falha);
                    // Only an ApiException with status 409 triggers the fallback; any other
                    // failure goes to the generic message at the end.
                    if (causa instanceof ApiException api && api.statusCode == 409) {
                        // A second request that inactivates the customer; its callback is also
                        // posted through runLater.
                        clientes.inativar(cliente.id)
                                .whenComplete((r2, falha2) -> Platform.runLater(() -> {
                                    if (falha2 != null) {
                                        // The message still says "not removed", since removal is
                                        // what the operator asked for.
                                        erroConsulta.set(Erros.mensagem(falha2, "Cliente não removido."));
                                        return;
                                    }
                                    cliente.ativo = false;
                                    exibirResultado(cliente);
                                    avisoConsulta.set("“" + cliente.nome + "” tem vendas ou fiado, ent"
                                            + "ão foi inativado (não dá para apagar o histórico). Para "
                                            + "voltar a usar, clique em “Reativar cliente”.");
                                }));
                        return;
                    }
                    erroConsulta.set(Erros.mensagem(falha, "Cliente não removido."));
                }));
    }
}
