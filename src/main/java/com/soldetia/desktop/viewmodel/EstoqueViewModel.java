/*
 * Queries, decrements and reverses stock for one product code in one store, and keeps a
 * consolidated stock listing. baixar, estornar and consultar share lerEntrada to read the code and
 * the store; the first two also require a quantity through obrigatorio. Successful replies go to
 * mostrarSaldo, which fills the result properties, and baixar and estornar then reload the
 * consolidated position because they change stock. Every callback is moved to the JavaFX thread
 * with Platform.runLater, and failures become messages in erro or erroPosicao.
 */
package com.soldetia.desktop.viewmodel;

import com.soldetia.desktop.model.MovimentoEstoqueInput;
import com.soldetia.desktop.model.SaldoEstoqueItem;
import com.soldetia.desktop.service.EstoqueService;
import com.soldetia.desktop.view.ui.Formatacao;

import java.math.BigDecimal;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/** ViewModel da tela de estoque (referência por produto + loja). */
public final class EstoqueViewModel {

    private final EstoqueService estoque;

    private final StringProperty codigoProduto = new SimpleStringProperty("");
    /**
     * The store defaults to "1", so an operation can run without the user typing a store.
     */
    private final StringProperty codigoLoja = new SimpleStringProperty("1");
    private final StringProperty quantidade = new SimpleStringProperty("");
    private final StringProperty erro = new SimpleStringProperty(null);

    private final BooleanProperty resultadoVisivel = new SimpleBooleanProperty(false);
    private final StringProperty resultadoProduto = new SimpleStringProperty("—");
    private final StringProperty resultadoSaldo = new SimpleStringProperty("—");
    /**
     * Set by mostrarSaldo to "danger" for a negative balance and to "success" otherwise.
     */
    private final StringProperty resultadoTom = new SimpleStringProperty("");

    // Posição consolidada do estoque, carregada ao abrir.
    private final ObservableList<SaldoEstoqueItem> posicao = FXCollections.observableArrayList();
    private final StringProperty subtituloPosicao = new SimpleStringProperty("");
    /**
     * Kept apart from erro so that a failed listing does not overwrite the message of an
     * operation, or the reverse.
     */
    private final StringProperty erroPosicao = new SimpleStringProperty(null);

    public EstoqueViewModel(EstoqueService estoque) {
        this.estoque = estoque;
        // The listing is requested as soon as the view model is built.
        carregarPosicao();
    }

    public StringProperty codigoProdutoProperty() { return codigoProduto; }
    public StringProperty codigoLojaProperty() { return codigoLoja; }
    public StringProperty quantidadeProperty() { return quantidade; }
    public StringProperty erroProperty() { return erro; }

    public BooleanProperty resultadoVisivelProperty() { return resultadoVisivel; }
    public StringProperty resultadoProdutoProperty() { return resultadoProduto; }
    public StringProperty resultadoSaldoProperty() { return resultadoSaldo; }
    public StringProperty resultadoTomProperty() { return resultadoTom; }

    public ObservableList<SaldoEstoqueItem> getPosicao() { return posicao; }

    public StringProperty subtituloPosicaoProperty() { return subtituloPosicao; }

    public StringProperty erroPosicaoProperty() { return erroPosicao; }

    private record Entrada(String codigo, int loja) {
    }

    /**
     * The blank code is checked before the store is parsed, so when both are invalid the code
     * message is the one shown.
     */
    private Entrada lerEntrada() throws Formatacao.ValorInvalidoException {
        String codigo = codigoProduto.get();
        if (codigo == null || codigo.isBlank()) {
            throw new Formatacao.ValorInvalidoException("Informe o código do produto.");
        }
        int loja = Formatacao.lerInteiro(codigoLoja.get(), "Código da loja");
        return new Entrada(codigo.trim(), loja);
    }

    public void baixar() {
        erro.set(null);
        Entrada entrada;
        BigDecimal qtd;
        try {
            entrada = lerEntrada();
            // Quantity is read only after code and store have passed.
            qtd = obrigatorio(quantidade.get());
        } catch (Formatacao.ValorInvalidoException e) {
            erro.set(e.getMessage());
            return;
        }
        estoque.baixar(new MovimentoEstoqueInput(entrada.codigo(), entrada.loja(), qtd))
                .whenComplete((saida, falha) -> javafx.application.Platform.runLater(() -> {
                    if (falha != null) {
                        erro.set(Erros.mensagem(falha, "Baixa não realizada."));
                    } else {
                        mostrarSaldo(entrada.codigo(), saida.saldoAtual);
                        // The listing is reloaded only after a successful movement, since that is
                        // when balances change; consultar does not reload it.
                        carregarPosicao();
                    }
                }));
    }

    public void estornar() {
        erro.set(null);
        Entrada entrada;
        BigDecimal qtd;
        try {
            entrada = lerEntrada();
            qtd = obrigatorio(quantidade.get());
        } catch (Formatacao.ValorInvalidoException e) {
            erro.set(e.getMessage());
            return;
        }
        estoque.estornar(new MovimentoEstoqueInput(entrada.codigo(), entrada.loja(), qtd))
                .whenComplete((saida, falha) -> javafx.application.Platform.runLater(() -> {
                    if (falha != null) {
                        erro.set(Erros.mensagem(falha, "Estorno não realizado."));
                    } else {
                        mostrarSaldo(entrada.codigo(), saida.saldoAtual);
                        carregarPosicao();
                    }
                }));
    }

    public void consultar() {
        erro.set(null);
        Entrada entrada;
        try {
            entrada = lerEntrada();
        } catch (Formatacao.ValorInvalidoException e) {
            erro.set(e.getMessage());
            return;
        }
        estoque.saldo(entrada.codigo(), entrada.loja())
                .whenComplete((saida, falha) -> javafx.application.Platform.runLater(() -> {
                    if (falha != null) {
                        erro.set(Erros.mensagem(falha, "Consulta não concluída."));
                    } else {
                        mostrarSaldo(entrada.codigo(), saida.saldoAtual);
                    }
                }));
    }

    /**
     * Turns the optional parser's null into an error, so an empty quantity stops baixar and
     * estornar with this message.
     */
    private BigDecimal obrigatorio(String texto) throws Formatacao.ValorInvalidoException {
        BigDecimal valor = Formatacao.lerDecimalOpcional(texto, "Quantidade");
        if (valor == null) {
            throw new Formatacao.ValorInvalidoException("Quantidade não foi informada.");
        }
        return valor;
    }

    private void mostrarSaldo(String codigo, BigDecimal saldo) {
        resultadoProduto.set("Produto " + codigo);
        // For example, 15.000 is shown as "15" and 2.50 as "2.5". 100 stays "100", because
        // toPlainString undoes the exponent that stripTrailingZeros gives it.
        resultadoSaldo.set(saldo.stripTrailingZeros().toPlainString());
        // A zero balance counts as success, since only a negative signum selects danger.
        resultadoTom.set(saldo.signum() < 0 ? "danger" : "success");
        resultadoVisivel.set(true);
    }

    /** Carrega a posição consolidada do estoque. */
    public void carregarPosicao() {
        // On failure the previous list and subtitle stay in place. On success, for example, three
        // rows give "3 produto(s) com saldo registrado" and the error is cleared.
        estoque.posicaoConsolidada().whenComplete((dados, falha) -> Platform.runLater(() -> {
            if (falha != null) {
                erroPosicao.set(Erros.mensagem(falha, "Não foi possível carregar a posição de estoque."));
            } else {
                posicao.setAll(dados);
                subtituloPosicao.set(dados.size() + " produto(s) com saldo registrado");
                erroPosicao.set(null);
            }
        }));
    }
}
