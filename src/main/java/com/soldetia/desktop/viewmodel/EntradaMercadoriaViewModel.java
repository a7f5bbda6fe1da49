/*
 * Builds a goods-receipt cart in memory and registers it with the backend in one call. The
 * constructor starts loads of suppliers, fiscal profiles and sections; each load keeps only active
 * entries and is applied on the JavaFX thread. Manual items need buscarProduto first, which stores
 * produtoEncontrado; adicionarItem then accepts the line only while the code field still matches
 * that product. XML items come through preVisualizarXml, which also fills supplier and document
 * number, and then adicionarItensImportados. registrar sends the supplier and the cart lines, and
 * each cart change made here calls recalcularTotal so totalTexto stays in step.
 */
package com.soldetia.desktop.viewmodel;

import com.soldetia.desktop.model.EntradaMercadoriaCriarInput;
import com.soldetia.desktop.model.Fornecedor;
import com.soldetia.desktop.model.PerfilFiscal;
import com.soldetia.desktop.model.PreVisualizarXmlResultado;
import com.soldetia.desktop.model.Produto;
import com.soldetia.desktop.model.ProdutoInput;
import com.soldetia.desktop.model.Secao;
import com.soldetia.desktop.model.SessaoInfo;
import com.soldetia.desktop.service.AuthService;
import com.soldetia.desktop.service.EntradasMercadoriaService;
import com.soldetia.desktop.service.FornecedoresService;
import com.soldetia.desktop.service.PerfisFiscaisService;
import com.soldetia.desktop.service.ProdutosService;
import com.soldetia.desktop.service.SecoesService;
import com.soldetia.desktop.view.ui.Formatacao;

import java.math.BigDecimal;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * ViewModel da entrada de mercadoria. Monta um carrinho em memória antes de registrar a
 * entrada: os produtos são adicionados pela busca por código (Tab ou Enter) ou importados
 * de um XML, e o registro acontece numa única chamada ao backend no fim.
 */
public final class EntradaMercadoriaViewModel {

    private final EntradasMercadoriaService entradas;
    private final ProdutosService produtos;
    private final PerfisFiscaisService perfisFiscais;
    private final FornecedoresService fornecedoresService;
    /**
     * Read once from the session in the constructor and false when there is no session; it is not
     * refreshed afterwards.
     */
    private final boolean podeGerenciar;

    /** Uma linha do carrinho: snapshot do produto na hora de adicionar e seu custo informado. */
    public static final class ItemCarrinho {
        public final java.util.UUID produtoId;
        /**
         * For manual items this is the product's code, but adicionarItensImportados puts the
         * supplier's code from the XML here.
         */
        public final String codigo;
        public final String descricao;
        public final BigDecimal quantidade;
        public final BigDecimal custoUnitario;

        public ItemCarrinho(java.util.UUID produtoId, String codigo, String descricao,
                            BigDecimal quantidade, BigDecimal custoUnitario) {
            this.produtoId = produtoId;
            this.codigo = codigo;
            this.descricao = descricao;
            this.quantidade = quantidade;
            this.custoUnitario = custoUnitario;
        }

        /**
         * No rounding is applied: for example 3 × 2.50 gives 7.50, since the scales of the two
         * operands add up.
         */
        public BigDecimal subtotal() {
            return quantidade.multiply(custoUnitario);
        }
    }

    /**
     * Um item importado do XML, já associado a um produto cadastrado.
     */
    public record ItemResolvido(
            java.util.UUID produtoId,
            String codigoFornecedor,
            String descricao,
            BigDecimal quantidade,
            BigDecimal custoUnitario) {}

    /**
     * Each list is replaced wholesale when its load succeeds; a failed load leaves it as it was,
     * which is empty after the constructor.
     */
    private final ObservableList<Fornecedor> fornecedoresAtivos = FXCollections.observableArrayList();
    private final ObservableList<PerfilFiscal> perfisFiscaisAtivos = FXCollections.observableArrayList();
    private final ObservableList<Secao> secoesAtivas = FXCollections.observableArrayList();

    /**
     * Stays null until the user picks a supplier or the XML preview sets one, and registrar
     * refuses to run while it is null.
     */
    private final ObjectProperty<java.util.UUID> fornecedorId = new SimpleObjectProperty<>(null);
    private final StringProperty numeroDocumento = new SimpleStringProperty("");
    private final StringProperty observacao = new SimpleStringProperty("");
    /**
     * Null means no error; adicionarItem and registrar reset it before validating.
     */
    private final StringProperty erro = new SimpleStringProperty(null);

    // Linha de adição de item: código, quantidade e custo unitário.
    private final StringProperty codigoProduto = new SimpleStringProperty("");
    private final StringProperty quantidade = new SimpleStringProperty("");
    private final StringProperty custoUnitario = new SimpleStringProperty("");
    private final StringProperty rotuloProdutoEncontrado = new SimpleStringProperty("");
    private final StringProperty rotuloProdutoTom = new SimpleStringProperty("");
    /**
     * Holds the last successful lookup. It is cleared on a blank code, a failed lookup or after an
     * item is added, so each new line needs a fresh lookup.
     */
    private Produto produtoEncontrado;

    private final ObservableList<ItemCarrinho> itens = FXCollections.observableArrayList();
    private final StringProperty totalTexto = new SimpleStringProperty("Total: R$ 0,00");

    public EntradaMercadoriaViewModel(EntradasMercadoriaService entradas, ProdutosService produtos,
                                      FornecedoresService fornecedores, AuthService auth,
                                      PerfisFiscaisService perfisFiscais, SecoesService secoes) {
        this.entradas = entradas;
        this.produtos = produtos;
        this.perfisFiscais = perfisFiscais;
        this.fornecedoresService = fornecedores;
        SessaoInfo sessao = auth.getSessaoAtual();
        this.podeGerenciar = sessao != null && sessao.ehGerenteOuAdmin();
        carregarFornecedores();
        // A failure is ignored and the list stays empty. The update goes through runLater because
        // the future may complete off the JavaFX thread.
        perfisFiscais.listar().whenComplete((dados, falha) -> javafx.application.Platform.runLater(() -> {
            if (falha == null) {
                perfisFiscaisAtivos.setAll(dados.stream().filter(p -> p.ativo).toList());
            }
        }));
        secoes.listar().whenComplete((dados, falha) -> javafx.application.Platform.runLater(() -> {
            if (falha == null) {
                secoesAtivas.setAll(dados.stream().filter(s -> s.ativa).toList());
            }
        }));
    }

    /**
     * Replaces the supplier list with the active suppliers. On failure the previous contents stay.
     */
    private void carregarFornecedores() {
        fornecedoresService.listar().whenComplete((dados, falha) -> javafx.application.Platform.runLater(() -> {
            if (falha == null) {
                fornecedoresAtivos.setAll(dados.stream().filter(f -> f.ativo).toList());
            }
        }));
    }

    public ObservableList<Fornecedor> getFornecedoresAtivos() { return fornecedoresAtivos; }
    public ObservableList<PerfilFiscal> getPerfisFiscaisAtivos() { return perfisFiscaisAtivos; }
    public ObservableList<Secao> getSecoesAtivas() { return secoesAtivas; }
    public javafx.beans.property.ObjectProperty<java.util.UUID> fornecedorIdProperty() { return fornecedorId; }
    public StringProperty numeroDocumentoProperty() { return numeroDocumento; }
    public StringProperty observacaoProperty() { return observacao; }
    public StringProperty erroProperty() { return erro; }
    public boolean isPodeGerenciar() { return podeGerenciar; }

    public StringProperty codigoProdutoProperty() { return codigoProduto; }
    public StringProperty quantidadeProperty() { return quantidade; }
    public StringProperty custoUnitarioProperty() { return custoUnitario; }
    public StringProperty rotuloProdutoEncontradoProperty() { return rotuloProdutoEncontrado; }
    public StringProperty rotuloProdutoTomProperty() { return rotuloProdutoTom; }
    public ObservableList<ItemCarrinho> getItens() { return itens; }
    public StringProperty totalTextoProperty() { return totalTexto; }

    /** Consulta o código do produto do item em edição. Ao concluir (tenha encontrado
     *  produto ou não), chama `aoConcluir`. */
    public void buscarProduto(boolean preencherCusto, Runnable aoConcluir) {
        String codigo = codigoProduto.get();
        // A blank code clears the stored product without a request, leaves the label untouched and
        // calls aoConcluir right away, on the caller's thread.
        if (codigo == null || codigo.isBlank()) {
            produtoEncontrado = null;
            if (aoConcluir != null) {
                aoConcluir.run();
            }
            return;
        }
        // The lookup uses the trimmed code. adicionarItem compares the trimmed field text with
        // the returned product's code.
        produtos.consultarPorCodigo(codigo.trim()).whenComplete((produto, falha) -> javafx.application.Platform.runLater(() -> {
            // Any failure of the lookup is shown as "not found" in the danger tone, and the stored
            // product is cleared.
            if (falha != null) {
                produtoEncontrado = null;
                rotuloProdutoEncontrado.set("Código não encontrado.");
                rotuloProdutoTom.set("danger");
            } else {
                produtoEncontrado = produto;
                rotuloProdutoTom.set("");
                rotuloProdutoEncontrado.set(produto.descricao + " — custo atual " + Formatacao.moeda(produto.precoCusto));
                if (preencherCusto) {
                    // Sugere o custo atual do produto como custo unitário.
                    custoUnitario.set(produto.precoCusto.stripTrailingZeros().toPlainString());
                }
            }
            // Runs on the JavaFX thread after the state is updated, whether or not the lookup
            // succeeded.
            if (aoConcluir != null) {
                aoConcluir.run();
            }
        }));
    }

    /** Valida os campos da linha de item e, se estiver tudo certo, acrescenta uma linha
     *  ao carrinho. Só permite adicionar se o código atual já foi consultado. */
    public void adicionarItem() {
        erro.set(null);
        String codigoAtual = codigoProduto.get();
        // The trimmed field must still hold the code of the last successful lookup, compared
        // case-sensitively. Editing the code after the lookup forces a new Tab/Enter.
        boolean codigoBate = produtoEncontrado != null && codigoAtual != null
                && produtoEncontrado.codigo.equals(codigoAtual.trim());
        if (!codigoBate) {
            erro.set("Confira o código do produto (Tab ou Enter no campo) antes de adicionar o item.");
            return;
        }
        BigDecimal qtd;
        BigDecimal custo;
        try {
            // Quantity is parsed first, so if both fields are malformed only the quantity message
            // is shown; a null result is handled below.
            qtd = Formatacao.lerDecimalOpcional(quantidade.get(), "Quantidade");
            custo = Formatacao.lerDecimalOpcional(custoUnitario.get(), "Custo unitário");
        } catch (Formatacao.ValorInvalidoException e) {
            erro.set(e.getMessage());
            return;
        }
        // Quantity is required and must be positive, so "0" or "-1" is rejected here.
        if (qtd == null || qtd.signum() <= 0) {
            erro.set("A quantidade precisa ser maior que zero.");
            return;
        }
        // A missing cost becomes zero, which allows zero-cost items; only a negative cost is
        // refused.
        if (custo == null) {
            custo = BigDecimal.ZERO;
        }
        if (custo.signum() < 0) {
            erro.set("O custo unitário não pode ser negativo.");
            return;
        }
        // Code and description are copied at this moment. Adding the same product again creates a
        // separate line instead of merging it with the first one.
        itens.add(new ItemCarrinho(produtoEncontrado.id, produtoEncontrado.codigo, produtoEncontrado.descricao, qtd, custo));
        codigoProduto.set("");
        quantidade.set("");
        custoUnitario.set("");
        rotuloProdutoEncontrado.set("");
        produtoEncontrado = null;
        recalcularTotal();
    }

    public void removerItem(ItemCarrinho item) {
        // ItemCarrinho does not override equals, so only this exact instance is removed, even if
        // another line holds the same product and values.
        itens.remove(item);
        recalcularTotal();
    }

    private void recalcularTotal() {
        BigDecimal total = itens.stream().map(ItemCarrinho::subtotal).reduce(BigDecimal.ZERO, BigDecimal::add);
        totalTexto.set("Total: " + Formatacao.moeda(total));
    }

    /** Total atual do carrinho formatado como moeda. */
    public String totalFormatado() {
        // Repeats the sum done by recalcularTotal but returns it without touching totalTexto.
        BigDecimal total = itens.stream().map(ItemCarrinho::subtotal).reduce(BigDecimal.ZERO, BigDecimal::add);
        return Formatacao.moeda(total);
    }

    /** Envia o XML para a pré-visualização no backend. Se um fornecedor foi criado nesse passo,
     *  recarrega a lista de fornecedores antes de concluir. Seleciona o fornecedor da nota,
     *  preenche o número do documento se ainda estiver vazio e entrega o resultado a `aoConcluir`. */
    public void preVisualizarXml(String conteudoXml, Consumer<PreVisualizarXmlResultado> aoConcluir, Consumer<String> aoFalhar) {
        // On failure, aoFalhar receives the API's own message or the generic one, and supplier and
        // document number are left unchanged.
        entradas.preVisualizarXml(conteudoXml).whenComplete((resultado, falha) -> javafx.application.Platform.runLater(() -> {
            if (falha != null) {
                aoFalhar.accept(Erros.mensagem(falha, "Não foi possível importar o XML."));
                return;
            }
            // Shared by both paths so the supplier is selected only after any list reload; when
            // the supplier was just created, its id is then already in fornecedoresAtivos.
            Runnable finalizar = () -> {
                fornecedorId.set(resultado.fornecedorId);
                // A document number the user already typed is kept; only a blank one is filled
                // from the XML.
                if (numeroDocumento.get() == null || numeroDocumento.get().isBlank()) {
                    numeroDocumento.set(resultado.numeroDocumento);
                }
                aoConcluir.accept(resultado);
            };
            if (resultado.fornecedorCriadoAgora) {
                fornecedoresService.listar().whenComplete((dados, falhaFornecedores) ->
                        javafx.application.Platform.runLater(() -> {
                            // A failed reload is ignored, and finalizar still runs, so the
                            // supplier id is set even if the list lacks that supplier.
                            if (falhaFornecedores == null) {
                                fornecedoresAtivos.setAll(dados.stream().filter(f -> f.ativo).toList());
                            }
                            finalizar.run();
                        }));
            } else {
                finalizar.run();
            }
        }));
    }

    /**
     * Fills only the fields passed in and returns the service's future as is; completion is not
     * moved to the JavaFX thread, so callers must do that before touching the UI.
     */
    public CompletableFuture<Produto> cadastrarProdutoRapido(
            String codigo, String descricao, BigDecimal precoVenda,
            java.util.UUID perfilFiscalId, String ncm, String cest, String codigoSecundario,
            java.util.UUID secaoId) {
        ProdutoInput dados = new ProdutoInput();
        dados.codigo = codigo;
        dados.descricao = descricao;
        dados.precoVenda = precoVenda;
        dados.perfilFiscalId = perfilFiscalId;
        dados.ncm = ncm;
        dados.cest = cest;
        dados.codigoSecundario = codigoSecundario;
        dados.secaoId = secaoId;
        return produtos.criar(dados);
    }

    /** Acrescenta ao carrinho os itens importados do XML, sem registrar a entrada.
     *  Retorna quantos itens foram adicionados.
     */
    public int adicionarItensImportados(List<ItemResolvido> resolvidos) {
        // No validation is done: quantities and costs are taken exactly as resolved, and an empty
        // list adds nothing and returns 0.
        for (ItemResolvido r : resolvidos) {
            itens.add(new ItemCarrinho(r.produtoId(), r.codigoFornecedor(), r.descricao(), r.quantidade(), r.custoUnitario()));
        }
        recalcularTotal();
        return resolvidos.size();
    }

    /** Monta o payload com fornecedor + todos os itens do carrinho e registra a entrada
     *  numa única chamada ao backend. Em caso de sucesso, o carrinho é esvaziado. */
    public void registrar(Runnable aoConcluir) {
        erro.set(null);
        // The supplier is checked before the items, so with both missing only the supplier message
        // appears.
        if (fornecedorId.get() == null) {
            erro.set("Cadastre e escolha um fornecedor antes de registrar uma entrada.");
            return;
        }
        if (itens.isEmpty()) {
            erro.set("Adicione pelo menos um item antes de registrar.");
            return;
        }
        // Only product id, quantity and cost are sent; the code and description in the cart are
        // for display.
        java.util.List<com.soldetia.desktop.model.ItemEntradaInput> itensInput = new java.util.ArrayList<>();
        for (ItemCarrinho item : itens) {
            itensInput.add(new com.soldetia.desktop.model.ItemEntradaInput(item.produtoId, item.quantidade, item.custoUnitario));
        }
        EntradaMercadoriaCriarInput dados = new EntradaMercadoriaCriarInput(
                fornecedorId.get(),
                itensInput,
                ouNulo(numeroDocumento.get()),
                ouNulo(observacao.get()));
        // The payload is built before the call, so items added while the request runs are not
        // sent, but the clear on success removes them too.
        entradas.registrar(dados).whenComplete((resultado, falha) -> javafx.application.Platform.runLater(() -> {
            if (falha != null) {
                erro.set(Erros.mensagem(falha, "Não foi possível registrar a entrada."));
                return;
            }
            // The selected supplier is kept after success; only items, document number and note
            // are reset.
            itens.clear();
            recalcularTotal();
            numeroDocumento.set("");
            observacao.set("");
            if (aoConcluir != null) {
                aoConcluir.run();
            }
        }));
    }

    /**
     * For example, "  NF 123 " becomes "NF 123", and a blank or null value becomes null.
     */
    private static String ouNulo(String valor) {
        return (valor == null || valor.isBlank()) ? null : valor.trim();
    }
}
