package com.soldetia.desktop.viewmodel;

import com.soldetia.desktop.model.CatalogoPagina;
import com.soldetia.desktop.model.CatalogoProduto;
import com.soldetia.desktop.service.ProdutosService;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Estado de tela da listagem paginada do catálogo de produtos. A paginação é no servidor, então tocar em
 * "Anterior"/"Próxima" busca a página correspondente.
 */
public final class CatalogoProdutosLista {
    /**
     * Page size sent with every request and used to work out which items the current page covers.
     */
    public static final int TAMANHO_PAGINA = 50;
    /** Situação inicial do filtro; a página sempre pergunta ao servidor (nunca filtra no cliente). */
    public static final String SITUACAO_ATIVOS = "ativos";

    private final ProdutosService produtos;

    private final ObservableList<CatalogoProduto> itens = FXCollections.observableArrayList();
    private final StringProperty busca = new SimpleStringProperty("");
    /** Filtro de situação; começa em "ativos" e mudá-lo refaz a busca. */
    private final StringProperty situacao = new SimpleStringProperty(SITUACAO_ATIVOS);
    private final IntegerProperty pagina = new SimpleIntegerProperty(1);
    private final IntegerProperty total = new SimpleIntegerProperty(0);
    private final BooleanProperty carregando = new SimpleBooleanProperty(false);
    private final StringProperty erro = new SimpleStringProperty(null);
    /** Mensagem informativa (não é erro) exibida acima da grade. */
    private final StringProperty aviso = new SimpleStringProperty(null);
    /** A tela mostra o atalho "Ver produtos inativos" quando o aviso aponta que o produto existe só como inativo. */
    private final BooleanProperty sugerirVerInativos = new SimpleBooleanProperty(false);
    private final StringProperty resumo = new SimpleStringProperty("");
    private final BooleanProperty temAnterior = new SimpleBooleanProperty(false);
    private final BooleanProperty temProxima = new SimpleBooleanProperty(false);

    /** Descarta respostas de uma carga mais antiga quando o operador muda o filtro rápido. */
    private long geracao = 0;

    public CatalogoProdutosLista(ProdutosService produtos) {
        this.produtos = produtos;
        // JavaFX fires a change listener only when the value really changes, so setting the same
        // filter again does not search.
        situacao.addListener((obs, antigo, novo) -> buscar());
    }

    public ObservableList<CatalogoProduto> getItens() {
        return itens;
    }

    public StringProperty buscaProperty() {
        return busca;
    }

    public StringProperty situacaoProperty() {
        return situacao;
    }

    public BooleanProperty carregandoProperty() {
        return carregando;
    }

    public StringProperty erroProperty() {
        return erro;
    }

    public StringProperty resumoProperty() {
        return resumo;
    }

    public StringProperty avisoProperty() {
        return aviso;
    }

    public BooleanProperty sugerirVerInativosProperty() {
        return sugerirVerInativos;
    }

    public BooleanProperty temAnteriorProperty() {
        return temAnterior;
    }

    public BooleanProperty temProximaProperty() {
        return temProxima;
    }

    public int getTotal() {
        return total.get();
    }

    /** Nova busca ou novo filtro de situação: volta para a primeira página. */
    public void buscar() {
        // Reset the page before reloading, because recarregar reads the current page number.
        pagina.set(1);
        recarregar();
    }

    public void recarregar() {
        // Each load takes a new generation number. The callback applies its result only if no
        // newer load has started since, and a stale response leaves carregando for the newer load
        // to clear.
        final long minha = ++geracao;
        carregando.set(true);
        // A null search is sent as an empty string, and spaces around the text are trimmed.
        produtos.catalogo(busca.get() == null ? "" : busca.get().trim(), situacao.get(),
                        pagina.get(), TAMANHO_PAGINA)
                .whenComplete((dados, falha) -> Platform.runLater(() -> {
                    if (minha != geracao) {
                        return; // resposta de uma busca mais antiga
                    }
                    carregando.set(false);
                    // On failure only erro changes: the items, summary and page buttons keep the
                    // last page shown.
                    if (falha != null) {
                        erro.set(Erros.mensagem(falha, "Não foi possível carregar a lista de produtos."));
                        return;
                    }
                    erro.set(null);
                    aplicar(dados);
                }));
    }

    /** Usado pelas telas para exibir erros do clique alheios ao carregamento da lista. */
    public void definirErro(String mensagem) {
        erro.set(mensagem);
        if (mensagem != null) {
            definirAviso(null, false);
        }
    }

    /** Usado pelas telas para mostrar uma mensagem informativa (sem tom de erro) acima da grade. */
    public void definirAviso(String mensagem, boolean sugerirVer) {
        aviso.set(mensagem);
        sugerirVerInativos.set(sugerirVer);
    }

    /** Atalho "Ver produtos inativos" do aviso: troca o filtro (e com ele volta à primeira página). */
    public void verInativos() {
        situacao.set("inativos");
    }

    public void proxima() {
        // The flags come from the last applied page, so no request goes out before the first load
        // succeeds.
        if (temProxima.get()) {
            pagina.set(pagina.get() + 1);
            recarregar();
        }
    }

    public void anterior() {
        if (temAnterior.get()) {
            pagina.set(pagina.get() - 1);
            recarregar();
        }
    }

    void aplicar(CatalogoPagina dados) {
        itens.setAll(dados.itens);
        total.set(dados.total);
        // Keep the page number the server reports, which may differ from the one requested.
        pagina.set(dados.pagina);
        resumo.set(resumo(dados.pagina, dados.tamanho, dados.itens.size(), dados.total));
        temAnterior.set(dados.pagina > 1);
        // The cast to long keeps pagina × tamanho from overflowing int. For example, page 6 × 50 =
        // 300 < 312 gives a next page, while page 7 gives 350 ≥ 312, so it does not.
        temProxima.set((long) dados.pagina * dados.tamanho < dados.total);
    }

    /** Resumo exibido acima da lista: "1–50 de 312 produtos", "Nenhum produto encontrado", etc. */
    static String resumo(int pagina, int tamanho, int mostrados, int total) {
        if (total == 0) {
            return "Nenhum produto encontrado";
        }
        // Page 2 with size 50 and 50 items gives 51–100.
        int primeiro = (pagina - 1) * tamanho + 1;
        int ultimo = primeiro + mostrados - 1;
        // The total is above zero but this page came back empty, so show the total instead of a
        // range.
        if (mostrados == 0) {
            return "Nenhum produto nesta página (" + total + " no total)";
        }
        return primeiro + "–" + ultimo + " de " + total + (total == 1 ? " produto" : " produtos");
    }
}
