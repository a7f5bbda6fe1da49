/*
 * Backs the product registration screen. It keeps the form fields as JavaFX properties, validates
 * them, and turns them into create or update payloads for ProdutosService. It also drives a
 * lookup-by-code panel and the row actions of a CatalogoProdutosLista. Every service call returns
 * a CompletableFuture, and each completion is moved to the FX thread with Platform.runLater before
 * any property is written. Edit mode is nothing more than emEdicaoId being non-null: it switches
 * salvar between atualizar and criar, feeds the title and button bindings, and tells row actions
 * when to reset the form. Barcode and NCM checks run asynchronously and compare per-check
 * generation counters, so only the latest request's reply reaches the screen.
 */
package com.soldetia.desktop.viewmodel;

import com.soldetia.desktop.model.CatalogoProduto;
import com.soldetia.desktop.model.PerfilFiscal;
import com.soldetia.desktop.model.Produto;
import com.soldetia.desktop.model.ProdutoAtualizarInput;
import com.soldetia.desktop.model.ProdutoInput;
import com.soldetia.desktop.model.Secao;
import com.soldetia.desktop.model.SessaoInfo;
import com.soldetia.desktop.service.AuthService;
import com.soldetia.desktop.service.AvisoNcm;
import com.soldetia.desktop.service.CatalogoExternoProdutos;
import com.soldetia.desktop.service.ConsultaNcm;
import com.soldetia.desktop.service.PerfisFiscaisService;
import com.soldetia.desktop.service.ProdutosService;
import com.soldetia.desktop.service.SecoesService;
import com.soldetia.desktop.view.ui.Formatacao;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Its properties and lists are written only from the FX thread. Service callbacks hop back with
 * Platform.runLater before touching them, so listeners and bindings fire there too.
 */
public final class ProdutosViewModel {

    private final ProdutosService produtos;
    /**
     * Computed once in the constructor from the current session; false when there is no session.
     * It gates the inactivate and reactivate actions of the lookup panel.
     */
    private final boolean podeGerenciar;
    /**
     * Filled asynchronously with active profiles only. It stays empty until that load succeeds, or
     * for good if it fails, so limparFormulario then preselects no profile and CEST stays hidden.
     */
    private final ObservableList<PerfilFiscal> perfisFiscaisAtivos = FXCollections.observableArrayList();
    /**
     * Filled the same way as the profile list, keeping only sections whose ativa flag is set.
     */
    private final ObservableList<Secao> secoesAtivas = FXCollections.observableArrayList();

    /**
     * Id of the product being edited; null means the form creates a new product. It drives
     * estaEditando, excludes the product itself from barcode duplicate checks, and lets catalog
     * actions leave edit mode when they touch the same item.
     */
    private final ObjectProperty<UUID> emEdicaoId = new SimpleObjectProperty<>(null);
    private final StringProperty codigo = new SimpleStringProperty("");
    private final StringProperty codigoSecundario = new SimpleStringProperty("");
    private final StringProperty descricao = new SimpleStringProperty("");
    private final StringProperty precoVenda = new SimpleStringProperty("");
    private final StringProperty precoCusto = new SimpleStringProperty("");
    private final StringProperty margem = new SimpleStringProperty("");
    /**
     * These defaults for tipo, unidade and estoqueMinimo are the same values limparFormulario
     * restores after a save.
     */
    private final StringProperty tipo = new SimpleStringProperty("SIMPLES");
    private final StringProperty unidade = new SimpleStringProperty("UN");
    private final BooleanProperty fracionado = new SimpleBooleanProperty(false);
    private final StringProperty estoqueMinimo = new SimpleStringProperty("0");
    private final StringProperty ncm = new SimpleStringProperty("");
    private final StringProperty cest = new SimpleStringProperty("");
    private final StringProperty icmsf = new SimpleStringProperty("");
    private final StringProperty tempoPreparo = new SimpleStringProperty("");
    private final ObjectProperty<UUID> perfilFiscalId = new SimpleObjectProperty<>(null);
    private final ObjectProperty<UUID> secaoId = new SimpleObjectProperty<>(null);
    /**
     * True while a criar or atualizar request is pending. Both save paths set it before the call
     * and reset it first thing in the callback, whatever the outcome.
     */
    private final BooleanProperty salvando = new SimpleBooleanProperty(false);
    private final StringProperty erro = new SimpleStringProperty(null);
    /**
     * Mirrors whether the chosen profile requires CEST; only atualizarCestVisivel writes it.
     */
    private final BooleanProperty cestVisivel = new SimpleBooleanProperty(false);

    /**
     * Recomputed whenever emEdicaoId changes, so setting the id to null is enough to put the title
     * and button back in create mode.
     */
    private final BooleanBinding estaEditando = emEdicaoId.isNotNull();
    private final StringBinding tituloForm =
        Bindings.createStringBinding(() -> estaEditando.get() ? "Editando produto" : "Novo produto", estaEditando);
    /**
     * A pending save takes precedence: while saving an edit the button reads "Salvando…", not
     * "Salvar alterações", and it returns to the edit or create text once salvando drops.
     */
    private final StringBinding textoBotaoSalvar =
        Bindings.createStringBinding(
            () -> salvando.get() ? "Salvando…" : (estaEditando.get() ? "Salvar alterações" : "Cadastrar produto"),
            salvando, estaEditando);

    /**
     * From here on the fields back the lookup-by-code panel, which is separate from the form. "—"
     * is the placeholder each result field shows before the first successful lookup.
     */
    private final StringProperty codigoBusca = new SimpleStringProperty("");
    private final BooleanProperty consultando = new SimpleBooleanProperty(false);
    private final StringProperty erroConsulta = new SimpleStringProperty(null);
    private final BooleanProperty resultadoVisivel = new SimpleBooleanProperty(false);
    private final StringProperty resultadoDescricao = new SimpleStringProperty("—");
    private final StringProperty resultadoChipTexto = new SimpleStringProperty("");
    private final StringProperty resultadoChipTom = new SimpleStringProperty("neutral");
    private final BooleanProperty resultadoNcmPendente = new SimpleBooleanProperty(false);
    private final StringProperty resultadoCodigo = new SimpleStringProperty("—");
    private final StringProperty resultadoPreco = new SimpleStringProperty("—");
    private final StringProperty resultadoEstoqueMinimo = new SimpleStringProperty("—");
    private final StringProperty resultadoPerfilFiscal = new SimpleStringProperty("—");
    private final StringProperty resultadoId = new SimpleStringProperty("—");
    private final BooleanProperty podeEditarResultado = new SimpleBooleanProperty(false);
    private final BooleanProperty podeInativarResultado = new SimpleBooleanProperty(false);
    private final BooleanProperty podeReativarResultado = new SimpleBooleanProperty(false);
    /**
     * Product currently shown in the lookup panel. It becomes null after a failed lookup, or after
     * a catalog action succeeds on the same item.
     */
    private Produto produtoConsultado;

    /**
     * Created in the constructor around the same ProdutosService. Every successful save or state
     * change here calls its recarregar so the list reflects it.
     */
    private final CatalogoProdutosLista catalogo;

    private final CatalogoExternoProdutos catalogoExterno;
    private final ConsultaNcm consultaNcm;
    /**
     * Text shown under the barcode field. A null value means no warning; the alert flag below
     * marks it as an error-style notice.
     */
    private final StringProperty avisoCodigoBarras = new SimpleStringProperty(null);
    private final BooleanProperty avisoCodigoBarrasAlerta = new SimpleBooleanProperty(false);

    /**
     * Holds a duplicate only when that product is active, so the view can offer to open it. An
     * inactive duplicate gets a textual hint instead and leaves this null.
     */
    private final ObjectProperty<CatalogoProduto> produtoJaCadastrado = new SimpleObjectProperty<>(null);

    /**
     * NCM status notice under the NCM field; it never blocks salvar.
     */
    private final StringProperty avisoNcm = new SimpleStringProperty(null);
    private final BooleanProperty avisoNcmAlerta = new SimpleBooleanProperty(false);

    /** Geração das consultas assíncronas (EAN e NCM): só vale a resposta da última. */
    private long geracaoCodigoBarras = 0;
    /**
     * Advanced on every NCM change, even while the code is incomplete, so a reply for an earlier
     * 8-digit code is ignored as soon as the field changes.
     */
    private long geracaoNcm = 0;

    /**
     * Registers the listeners before starting the initial loads. Any edit of the barcode field
     * cancels a pending barcode check and clears its warning. Each NCM change starts a new status
     * check.
     */
    public ProdutosViewModel(
        ProdutosService produtos, PerfisFiscaisService perfisFiscais, SecoesService secoes, AuthService auth,
        CatalogoExternoProdutos catalogoExterno, ConsultaNcm consultaNcm
    ) {
        this.produtos = produtos;
        this.catalogoExterno = catalogoExterno;
        this.consultaNcm = consultaNcm;
        this.catalogo = new CatalogoProdutosLista(produtos);
        this.codigoSecundario.addListener((obs, antigo, novo) -> limparAvisoCodigoBarras());
        this.ncm.addListener((obs, antigo, novo) -> verificarNcm());
        SessaoInfo sessao = auth.getSessaoAtual();
        this.podeGerenciar = sessao != null && sessao.ehGerenteOuAdmin();

        // "Exige CEST" do perfil fiscal escolhido decide se o campo CEST aparece.
        perfilFiscalId.addListener((obs, antigo, novo) -> atualizarCestVisivel());

        // A failed load is ignored and the list stays empty. setAll runs inside runLater so
        // observers of these observable lists are notified on the FX thread.
        perfisFiscais.listar().whenComplete((dados, falha) -> Platform.runLater(() -> {
            if (falha == null) {
                perfisFiscaisAtivos.setAll(dados.stream().filter(p -> p.ativo).toList());
            }
        }));
        secoes.listar().whenComplete((dados, falha) -> Platform.runLater(() -> {
            if (falha == null) {
                secoesAtivas.setAll(dados.stream().filter(s -> s.ativa).toList());
            }
        }));
        // Starts the first catalog search as soon as the view model is built, without waiting for
        // profiles or sections.
        catalogo.buscar();
    }

    public ObservableList<PerfilFiscal> getPerfisFiscaisAtivos() {
        return perfisFiscaisAtivos;
    }

    public ObservableList<Secao> getSecoesAtivas() {
        return secoesAtivas;
    }

    public boolean isPodeGerenciar() {
        return podeGerenciar;
    }

    public CatalogoProdutosLista catalogo() {
        return catalogo;
    }

    public StringProperty avisoCodigoBarrasProperty() {
        return avisoCodigoBarras;
    }

    public BooleanProperty avisoCodigoBarrasAlertaProperty() {
        return avisoCodigoBarrasAlerta;
    }

    public ObjectProperty<CatalogoProduto> produtoJaCadastradoProperty() {
        return produtoJaCadastrado;
    }

    public StringProperty avisoNcmProperty() {
        return avisoNcm;
    }

    public ConsultaNcm consultaNcm() {
        return consultaNcm;
    }

    public BooleanProperty avisoNcmAlertaProperty() {
        return avisoNcmAlerta;
    }

    /**
     * Removes every non-digit character: "789-123 456" gives "789123456" and null gives "". Both
     * the barcode and the NCM are normalised this way before any check.
     */
    static String somenteDigitos(String texto) {
        return texto == null ? "" : texto.replaceAll("\\D", "");
    }

    /**
     * Bumping the generation makes any barcode check still in flight drop its reply. A warning for
     * an old code therefore never reappears after the field changed, and neither callback runs
     * aoConcluir.
     */
    private void limparAvisoCodigoBarras() {
        geracaoCodigoBarras++;
        avisoCodigoBarras.set(null);
        avisoCodigoBarrasAlerta.set(false);
        produtoJaCadastrado.set(null);
    }

    /**
     * Sets text, alert flag and duplicate link together so they never disagree. Callers pass a
     * duplicate only for an active match.
     */
    private void definirAvisoCodigoBarras(String texto, boolean alerta, CatalogoProduto duplicado) {
        avisoCodigoBarras.set(texto);
        avisoCodigoBarrasAlerta.set(alerta);
        produtoJaCadastrado.set(duplicado);
    }

    /**
     * Confere o código de barras lido contra o catálogo local e, se for novo e a
     * descrição estiver em branco, sugere o nome pelo Open Food Facts.
     * {@code aoConcluir} roda ao fim de cada conferência (duplicado, erro,
     * descrição já preenchida ou consulta online concluída); com o campo sem
     * dígitos nada é feito.
     */
    public void lerCodigoBarras(Runnable aoConcluir) {
        String ean = somenteDigitos(codigoSecundario.get());
        if (ean.isEmpty()) {
            return; // campo apagado: nada a conferir
        }
        // Claims a new generation before the request. Both nested callbacks compare against it, so
        // a newer read or any field edit makes them return without touching the UI.
        long minha = ++geracaoCodigoBarras;
        definirAvisoCodigoBarras("Conferindo o código de barras…", false, null);
        // Searches the catalog with the digits as the term, page 1 with up to 20 items. Only the
        // items of that page are tested below for an exact match on either code.
        produtos.catalogo(ean, "todos", 1, 20).whenComplete((pagina, falha) -> Platform.runLater(() -> {
            if (minha != geracaoCodigoBarras) {
                return; // outra leitura veio depois
            }
            if (falha != null) {
                definirAvisoCodigoBarras(
                    Erros.mensagem(falha, "Não foi possível conferir se o código de barras já existe."),
                    true, null);
                if (aoConcluir != null) {
                    aoConcluir.run();
                }
                return;
            }
            // Correspondência EXATA por EAN (não por substring): "12" não acha "123456".
            CatalogoProduto duplicado = pagina.itens.stream()
                .filter(p -> ean.equals(p.codigoSecundario) || ean.equals(p.codigo))
                .filter(p -> !p.id.equals(emEdicaoId.get())) // em edição, achar o próprio é normal
                .findFirst().orElse(null);
            // Example: reading a code owned by the product being edited finds nothing, because its
            // own id is filtered out. The same code on another active product gives an alert with
            // the open link. On an inactive product it gives only the longer text pointing to the
            // Inativos filter.
            if (duplicado != null) {
                String texto = "Este código de barras já é do produto “" + duplicado.descricao + "” (código "
                    + duplicado.codigo + ")" + (duplicado.ativo
                        ? "."
                        : " e ele está inativo — reative-o na lista abaixo (filtro Inativos).");
                definirAvisoCodigoBarras(texto, true, duplicado.ativo ? duplicado : null);
                if (aoConcluir != null) {
                    aoConcluir.run();
                }
                return;
            }
            // When the operator already typed a description, the code is accepted as free and no
            // online lookup is made. limparAvisoCodigoBarras also bumps the generation, which ends
            // this check.
            if (descricao.get() != null && !descricao.get().isBlank()) {
                // Descrição já preenchida: código livre, sem aviso e sem consulta online.
                limparAvisoCodigoBarras();
                if (aoConcluir != null) {
                    aoConcluir.run();
                }
                return;
            }
            // The external lookup reuses the same generation value, so editing the barcode while
            // it runs discards its result.
            definirAvisoCodigoBarras("Código livre. Buscando a descrição no catálogo online…", false, null);
            catalogoExterno.buscarPorCodigoBarras(ean).whenComplete((achado, falhaExterna) -> Platform.runLater(() -> {
                if (minha != geracaoCodigoBarras) {
                    return;
                }
                // A failure, a null reply and an empty Optional all take the else branch, and none
                // of them raises an alert. The description is tested again here because the
                // operator may have typed one while the lookup ran.
                if (falhaExterna == null && achado != null && achado.isPresent()) {
                    // Sugere a descrição SEM sobrescrever o que o operador já digitou.
                    if (descricao.get() == null || descricao.get().isBlank()) {
                        descricao.set(achado.get().descricaoSugerida());
                    }
                    definirAvisoCodigoBarras(
                        "Descrição sugerida pelo Open Food Facts — confira e ajuste antes de salvar.", false, null);
                } else {
                    definirAvisoCodigoBarras(
                        "Código livre, mas não achei esse produto no catálogo online — preencha a descrição.",
                        false, null);
                }
                // On every path that reaches a verdict, aoConcluir runs once. It does not run when
                // the field has no digits or when a stale reply is dropped.
                if (aoConcluir != null) {
                    aoConcluir.run();
                }
            }));
        }));
    }

    /** Carrega o item já cadastrado (duplicidade de código de barras) para edição. */
    public void abrirProdutoJaCadastrado(Runnable aoAbrir) {
        // Only an active duplicate is ever stored here, so nothing opens when the duplicate was
        // inactive or the warning has since been cleared.
        CatalogoProduto item = produtoJaCadastrado.get();
        if (item == null) {
            return;
        }
        // Clears the warning before loading, so the form does not keep saying the code is taken
        // while it now shows the product that owns it. This also cancels any pending barcode
        // check.
        limparAvisoCodigoBarras();
        editarDoCatalogo(item, aoAbrir);
    }

    /**
     * Consulta a situação do NCM digitado e, se houver aviso, mostra-o sob o
     * campo. Não bloqueia o salvar.
     */
    private void verificarNcm() {
        // Runs from the ncm listener on every change, including the programmatic ones made by
        // iniciarEdicao and limparFormulario.
        String digitos = somenteDigitos(ncm.get());
        long minha = ++geracaoNcm;
        // The old warning is hidden and the generation advanced before the length test, so erasing
        // or adding a digit both clears the notice and voids a pending reply.
        avisoNcm.set(null);
        avisoNcmAlerta.set(false);
        // Example: "8471.30.12" yields 8 digits and is checked, while "8471.30" yields 6 and stops
        // here.
        if (digitos.length() != 8) {
            return; // ainda digitando: nada a consultar
        }
        consultaNcm.consultar(digitos).whenComplete((resultado, falha) -> Platform.runLater(() -> {
            if (minha != geracaoNcm) {
                return;
            }
            if (falha != null || resultado == null) {
                return; // consulta independente: NCM indisponível nunca atrapalha o cadastro
            }
            // AvisoNcm.para decides from the digits, the reply and today's date whether a warning
            // applies. An empty result leaves the field with no notice.
            AvisoNcm.para(digitos, resultado, LocalDate.now()).ifPresent(aviso -> {
                avisoNcm.set(aviso.texto());
                avisoNcmAlerta.set(aviso.alerta());
            });
        }));
    }

    /**
     * Live properties the view binds to. Writing codigoSecundario, ncm or perfilFiscalId through
     * them fires the listeners registered in the constructor, exactly as the form's own setters
     * do.
     */
    public StringProperty codigoProperty() { return codigo; }
    public StringProperty codigoSecundarioProperty() { return codigoSecundario; }
    public StringProperty descricaoProperty() { return descricao; }
    public StringProperty precoVendaProperty() { return precoVenda; }
    public StringProperty precoCustoProperty() { return precoCusto; }
    public StringProperty margemProperty() { return margem; }
    public StringProperty tipoProperty() { return tipo; }
    public StringProperty unidadeProperty() { return unidade; }
    public BooleanProperty fracionadoProperty() { return fracionado; }
    public StringProperty estoqueMinimoProperty() { return estoqueMinimo; }
    public StringProperty ncmProperty() { return ncm; }
    public StringProperty cestProperty() { return cest; }
    public StringProperty icmsfProperty() { return icmsf; }
    public StringProperty tempoPreparoProperty() { return tempoPreparo; }
    public ObjectProperty<UUID> perfilFiscalIdProperty() { return perfilFiscalId; }
    public ObjectProperty<UUID> secaoIdProperty() { return secaoId; }
    public BooleanProperty salvandoProperty() { return salvando; }
    public StringProperty erroProperty() { return erro; }
    public BooleanProperty cestVisivelProperty() { return cestVisivel; }
    public BooleanBinding estaEditandoBinding() { return estaEditando; }
    public StringBinding tituloFormBinding() { return tituloForm; }
    public StringBinding textoBotaoSalvarBinding() { return textoBotaoSalvar; }
    public StringProperty codigoBuscaProperty() { return codigoBusca; }
    public BooleanProperty consultandoProperty() { return consultando; }
    public StringProperty erroConsultaProperty() { return erroConsulta; }
    public BooleanProperty resultadoVisivelProperty() { return resultadoVisivel; }
    public StringProperty resultadoDescricaoProperty() { return resultadoDescricao; }
    public StringProperty resultadoChipTextoProperty() { return resultadoChipTexto; }
    public StringProperty resultadoChipTomProperty() { return resultadoChipTom; }
    public BooleanProperty resultadoNcmPendenteProperty() { return resultadoNcmPendente; }
    public StringProperty resultadoCodigoProperty() { return resultadoCodigo; }
    public StringProperty resultadoPrecoProperty() { return resultadoPreco; }
    public StringProperty resultadoEstoqueMinimoProperty() { return resultadoEstoqueMinimo; }
    public StringProperty resultadoPerfilFiscalProperty() { return resultadoPerfilFiscal; }
    public StringProperty resultadoIdProperty() { return resultadoId; }
    public BooleanProperty podeEditarResultadoProperty() { return podeEditarResultado; }
    public BooleanProperty podeInativarResultadoProperty() { return podeInativarResultado; }
    public BooleanProperty podeReativarResultadoProperty() { return podeReativarResultado; }
    public Produto getProdutoConsultado() { return produtoConsultado; }

    /**
     * Looks the chosen profile up among the loaded active ones. If none matches (no selection,
     * list not loaded yet, or profile not active), CEST is hidden and its text erased, so salvar
     * sends no value for it.
     */
    private void atualizarCestVisivel() {
        PerfilFiscal perfil = perfisFiscaisAtivos.stream()
            .filter(p -> p.id.equals(perfilFiscalId.get())).findFirst().orElse(null);
        boolean exige = perfil != null && perfil.exigeCest;
        cestVisivel.set(exige);
        if (!exige) {
            cest.set("");
        }
    }

    /** Recalcula a margem (%) a partir de custo e venda quando ambos estão preenchidos. */
    public void recalcularMargem() {
        // Example: sale 15 and cost 10 give (15 − 10) / 10 = 0.500000, times 100 = 50.000000,
        // scaled to "50.00". Sale 4 and cost 3 give 0.333333 → 33.33. Invalid text returns
        // silently and leaves margem as it was.
        BigDecimal venda;
        BigDecimal custo;
        try {
            venda = Formatacao.lerDecimalOpcional(precoVenda.get(), "Preço de venda");
            custo = Formatacao.lerDecimalOpcional(precoCusto.get(), "Preço de custo");
        } catch (Formatacao.ValorInvalidoException e) {
            return; // o erro será exibido no salvar
        }
        // A zero cost would make divide throw ArithmeticException, so the margin is left unchanged
        // in that case, as it is when either price is missing.
        if (venda == null || custo == null || custo.signum() == 0) {
            return;
        }
        BigDecimal calculada = venda.subtract(custo)
            .divide(custo, 6, java.math.RoundingMode.HALF_UP)
            .multiply(BigDecimal.valueOf(100))
            .setScale(2, java.math.RoundingMode.HALF_UP);
        margem.set(calculada.toPlainString());
    }

    /**
     * Writing codigoSecundario and ncm here fires their listeners, so both the barcode and NCM
     * warnings end up cleared and any pending checks voided.
     */
    private void limparFormulario() {
        limparAvisoCodigoBarras();
        codigo.set("");
        codigoSecundario.set("");
        descricao.set("");
        precoVenda.set("");
        precoCusto.set("");
        margem.set("");
        tipo.set("SIMPLES");
        unidade.set("UN");
        fracionado.set(false);
        estoqueMinimo.set("0");
        ncm.set("");
        cest.set("");
        icmsf.set("");
        tempoPreparo.set("");
        // Preselects the first active profile so a new product already passes the profile check in
        // salvar; it is null if the list has not loaded. atualizarCestVisivel is called directly
        // because the listener fires only when the id actually changes.
        perfilFiscalId.set(perfisFiscaisAtivos.isEmpty() ? null : perfisFiscaisAtivos.get(0).id);
        secaoId.set(null);
        atualizarCestVisivel();
    }

    /** Sai da edição e volta o formulário para "novo produto". */
    public void sairModoEdicao() {
        // Clearing the id first flips estaEditando, so the title and button text return to create
        // mode before the fields are reset.
        emEdicaoId.set(null);
        limparFormulario();
        erro.set(null);
    }

    /**
     * Needs a product whose prices, margin and minimum stock are non-null, since toPlainString is
     * called on them directly; null optional text fields become "". Setting codigoSecundario
     * clears the barcode warning, and setting ncm starts a status check for the loaded code.
     */
    public void iniciarEdicao(Produto p) {
        emEdicaoId.set(p.id);
        codigo.set(p.codigo);
        codigoSecundario.set(p.codigoSecundario != null ? p.codigoSecundario : "");
        descricao.set(p.descricao);
        precoVenda.set(p.precoVenda.toPlainString());
        precoCusto.set(p.precoCusto.toPlainString());
        margem.set(p.margemPercentual.toPlainString());
        tipo.set(p.tipo);
        unidade.set(p.unidade);
        fracionado.set(p.fracionado);
        estoqueMinimo.set(p.estoqueMinimo.toPlainString());
        tempoPreparo.set(p.tempoPreparoMinutos != null ? p.tempoPreparoMinutos.toString() : "");
        ncm.set(p.ncm != null ? p.ncm : "");
        perfilFiscalId.set(p.perfilFiscalId);
        // cest is written after perfilFiscalId, and atualizarCestVisivel then runs explicitly
        // because the listener does not fire when the id is unchanged. If the profile does not
        // require CEST, the loaded value is erased here.
        cest.set(p.cest != null ? p.cest : "");
        atualizarCestVisivel();
        icmsf.set(p.icmsf != null ? p.icmsf.toPlainString() : "");
        secaoId.set(p.secaoId);
        erro.set(null);
    }

    /**
     * Example: "  789 " becomes "789", while null, "" and "   " become null, so blank optional
     * codes go out as absent.
     */
    private static String ouNulo(String valor) {
        return valor == null || valor.isBlank() ? null : valor.trim();
    }

    /**
     * Validates in a fixed order and reports only the first problem through erro: decimals,
     * preparation time, sale price, description, profile, then the code, which is checked for new
     * products only. Nothing is sent unless all of them pass.
     */
    public void salvar() {
        erro.set(null);
        BigDecimal venda;
        BigDecimal custo;
        BigDecimal margemDecimal;
        BigDecimal estoqueMin;
        BigDecimal icmsfDecimal;
        try {
            venda = Formatacao.lerDecimalOpcional(precoVenda.get(), "Preço de venda");
            custo = Formatacao.lerDecimalOpcional(precoCusto.get(), "Preço de custo");
            margemDecimal = Formatacao.lerDecimalOpcional(margem.get(), "Margem");
            estoqueMin = Formatacao.lerDecimalOpcional(estoqueMinimo.get(), "Estoque mínimo");
            icmsfDecimal = Formatacao.lerDecimalOpcional(icmsf.get(), "ICMSF");
        } catch (Formatacao.ValorInvalidoException e) {
            // The label passed to each lerDecimalOpcional call lets the exception message name the
            // field that failed to parse.
            erro.set(e.getMessage());
            return;
        }

        // Tempo de preparo: inteiro opcional de 0 a 1440 min; 0 vira vazio.
        Integer tempoPreparoMin = null;
        String textoTempo = tempoPreparo.get() == null ? "" : tempoPreparo.get().trim();
        if (!textoTempo.isEmpty()) {
            try {
                tempoPreparoMin = Integer.parseInt(textoTempo);
            } catch (NumberFormatException e) {
                // Examples: "abc" and a number too large for int both become -1 and get the range
                // message, "1441" is rejected by the upper bound, and "0" ends up null below.
                tempoPreparoMin = -1; // falha os limites abaixo com a mensagem certa
            }
            if (tempoPreparoMin < 0 || tempoPreparoMin > 1440) {
                erro.set("Tempo de preparo: informe minutos inteiros entre 0 e 1440 (ou deixe vazio).");
                return;
            }
            if (tempoPreparoMin == 0) {
                tempoPreparoMin = null;
            }
        }

        if (venda == null) {
            erro.set("Informe o preço de venda.");
            return;
        }
        if (descricao.get() == null || descricao.get().isBlank()) {
            erro.set("Informe ao menos a descrição do produto.");
            return;
        }
        if (perfilFiscalId.get() == null) {
            erro.set("Escolha um perfil fiscal antes de salvar.");
            return;
        }

        // Example: " kg " is sent as "KG", and a blank unit falls back to "UN".
        String unidadeFinal = unidade.get() == null || unidade.get().isBlank()
            ? "UN"
            : unidade.get().trim().toUpperCase();

        // The update payload takes neither codigo nor tipo, so code and type of an existing
        // product are not changed from this form.
        if (estaEditando.get()) {
            ProdutoAtualizarInput dados = new ProdutoAtualizarInput();
            dados.descricao = descricao.get();
            dados.precoVenda = venda;
            dados.perfilFiscalId = perfilFiscalId.get();
            // Missing cost, margin and minimum stock are sent as zero, while an empty ICMSF stays
            // null.
            dados.precoCusto = custo != null ? custo : BigDecimal.ZERO;
            dados.margemPercentual = margemDecimal != null ? margemDecimal : BigDecimal.ZERO;
            dados.unidade = unidadeFinal;
            dados.fracionado = fracionado.get();
            dados.estoqueMinimo = estoqueMin != null ? estoqueMin : BigDecimal.ZERO;
            dados.codigoSecundario = ouNulo(codigoSecundario.get());
            dados.ncm = ouNulo(ncm.get());
            dados.cest = ouNulo(cest.get());
            dados.icmsf = icmsfDecimal;
            dados.secaoId = secaoId.get();
            dados.tempoPreparoMinutos = tempoPreparoMin;

            salvando.set(true);
            produtos.atualizar(emEdicaoId.get(), dados).whenComplete((resultado, falha) -> Platform.runLater(() -> {
                salvando.set(false);
                if (falha != null) {
                    erro.set(Erros.mensagem(falha, "Produto não atualizado."));
                    return;
                }
                // Leaving edit mode also resets the form. The list is reloaded so the new values
                // show.
                sairModoEdicao();
                catalogo.recarregar();
            }));
            return;
        }

        // The code is required only when creating, after the validations both paths share.
        if (codigo.get() == null || codigo.get().isBlank()) {
            erro.set("Informe o código do produto.");
            return;
        }
        ProdutoInput dados = new ProdutoInput();
        dados.codigo = codigo.get().trim();
        dados.descricao = descricao.get();
        dados.precoVenda = venda;
        dados.perfilFiscalId = perfilFiscalId.get();
        dados.tipo = tipo.get();
        dados.codigoSecundario = ouNulo(codigoSecundario.get());
        dados.precoCusto = custo != null ? custo : BigDecimal.ZERO;
        dados.margemPercentual = margemDecimal != null ? margemDecimal : BigDecimal.ZERO;
        dados.unidade = unidadeFinal;
        dados.fracionado = fracionado.get();
        dados.estoqueMinimo = estoqueMin != null ? estoqueMin : BigDecimal.ZERO;
        dados.ncm = ouNulo(ncm.get());
        dados.cest = ouNulo(cest.get());
        dados.icmsf = icmsfDecimal;
        dados.secaoId = secaoId.get();
        dados.tempoPreparoMinutos = tempoPreparoMin;

        salvando.set(true);
        produtos.criar(dados).whenComplete((resultado, falha) -> Platform.runLater(() -> {
            salvando.set(false);
            if (falha != null) {
                erro.set(Erros.mensagem(falha, "Produto não cadastrado."));
                return;
            }
            // emEdicaoId is already null on this path, so only the fields and warnings need
            // resetting.
            limparFormulario(); // fica pronto para o próximo produto
            catalogo.recarregar();
        }));
    }

    /**
     * Looks the product up by the trimmed code text and fills the result panel. On failure the
     * panel is hidden and every action is disabled, so no button keeps pointing at the previous
     * product.
     */
    public void consultar() {
        erroConsulta.set(null);
        String codigoTexto = codigoBusca.get();
        if (codigoTexto == null || codigoTexto.isBlank()) {
            erroConsulta.set("Digite o código do produto que deseja consultar.");
            return;
        }
        consultando.set(true);
        produtos.consultarPorCodigo(codigoTexto.trim())
            .whenComplete((produto, falha) -> Platform.runLater(() -> {
                consultando.set(false);
                if (falha != null) {
                    resultadoVisivel.set(false);
                    produtoConsultado = null;
                    podeEditarResultado.set(false);
                    podeInativarResultado.set(false);
                    podeReativarResultado.set(false);
                    erroConsulta.set(Erros.mensagem(falha, "Consulta não concluída."));
                    return;
                }
                exibirResultado(produto);
            }));
    }

    /**
     * Chip rule: an inactive product shows "Inativo" in danger tone whatever its type. An active
     * COMPOSTO shows "Composto" in info tone, and any other type shows "Simples" in neutral tone.
     */
    private void exibirResultado(Produto produto) {
        produtoConsultado = produto;
        resultadoDescricao.set(produto.descricao);
        boolean composto = "COMPOSTO".equals(produto.tipo);
        if (!produto.ativo) {
            resultadoChipTexto.set("Inativo");
            resultadoChipTom.set("danger");
        } else {
            resultadoChipTexto.set(composto ? "Composto" : "Simples");
            resultadoChipTom.set(composto ? "info" : "neutral");
        }
        // A product without NCM is flagged as pending so the view can highlight it.
        resultadoNcmPendente.set(produto.ncm == null);
        resultadoCodigo.set(produto.codigo);
        resultadoPreco.set(Formatacao.moeda(produto.precoVenda));
        // stripTrailingZeros with toPlainString turns 10.00 into "10", giving "10 UN".
        resultadoEstoqueMinimo.set(produto.estoqueMinimo.stripTrailingZeros().toPlainString() + " " + produto.unidade);
        PerfilFiscal perfil = perfisFiscaisAtivos.stream()
            .filter(p -> p.id.equals(produto.perfilFiscalId)).findFirst().orElse(null);
        // The profile name comes only from the active list, so an inactive or not-yet-loaded
        // profile shows "—".
        resultadoPerfilFiscal.set(perfil != null ? perfil.nome : "—");
        // Shows the first 8 characters of the UUID's text, which is its first hex group.
        resultadoId.set(produto.id.toString().substring(0, 8));
        resultadoVisivel.set(true);

        // Editing is offered for active products. Inactivating needs an active product and a
        // manager, reactivating an inactive product and a manager.
        podeEditarResultado.set(produto.ativo);
        podeInativarResultado.set(produto.ativo && podeGerenciar);
        podeReativarResultado.set(!produto.ativo && podeGerenciar);
    }

    /**
     * Executa uma ação sobre uma linha do catálogo: limpa erro e aviso e, no
     * sucesso, sai da edição e oculta o resultado da consulta quando forem do
     * mesmo item, recarrega a lista e mostra {@code sucesso} como aviso
     * (com {@code sugerirVerInativos} repassado ao aviso). Na falha, mostra o erro.
     */
    private void executarNoCatalogo(CompletableFuture<?> chamada, CatalogoProduto item,
                                    String mensagemPadrao, String sucesso, boolean sugerirVerInativos) {
        // Clears the previous error and notice at once, so the catalog does not show a stale
        // message while the request runs.
        catalogo.definirErro(null);
        catalogo.definirAviso(null, false);
        chamada.whenComplete((resultado, falha) -> Platform.runLater(() -> {
            if (falha != null) {
                catalogo.definirErro(Erros.mensagem(falha, mensagemPadrao));
                return;
            }
            // Leaves edit mode only when the affected row is the one being edited, so an unrelated
            // edit in progress is kept.
            if (item.id.equals(emEdicaoId.get())) {
                sairModoEdicao();
            }
            // The lookup panel is hidden when it shows the same product, since its chip and
            // buttons would no longer match the product's state.
            if (produtoConsultado != null && item.id.equals(produtoConsultado.id)) {
                produtoConsultado = null;
                resultadoVisivel.set(false);
            }
            catalogo.recarregar();
            catalogo.definirAviso(sucesso, sugerirVerInativos);
        }));
    }

    /** "Editar" de uma linha do catálogo: carrega o item no formulário e depois roda {@code aoAbrir}. */
    public void editarDoCatalogo(CatalogoProduto item, Runnable aoAbrir) {
        // Fetches the full Produto by the row's code because iniciarEdicao takes a Produto. On
        // failure the message goes to the catalog's error slot and aoAbrir does not run.
        catalogo.definirErro(null);
        produtos.consultarPorCodigo(item.codigo)
            .whenComplete((produto, falha) -> Platform.runLater(() -> {
                if (falha != null) {
                    catalogo.definirErro(Erros.mensagem(falha, "Não foi possível abrir o produto para edição."));
                    return;
                }
                iniciarEdicao(produto);
                if (aoAbrir != null) {
                    aoAbrir.run();
                }
            }));
    }

    public void inativarDoCatalogo(CatalogoProduto item) {
        // Passes true for sugerirVerInativos because the inactivated product leaves the list the
        // notice is shown on.
        executarNoCatalogo(produtos.inativar(item.id), item, "Produto não inativado.",
            "“" + item.descricao + "” foi inativado e saiu desta lista. Para reativar: filtro “Inativos”, "
                + "selecione o produto e clique em Reativar.", true);
    }

    public void reativarDoCatalogo(CatalogoProduto item) {
        executarNoCatalogo(produtos.reativar(item.id), item, "Produto não reativado.",
            "“" + item.descricao + "” foi reativado e voltou a aparecer no PDV.", false);
    }

    /**
     * Shares the catalog action flow, so deleting the product under edit or in the lookup panel
     * also resets that form or panel.
     */
    public void excluirDoCatalogo(CatalogoProduto item) {
        executarNoCatalogo(produtos.excluir(item.id), item, "Produto não excluído.",
            "“" + item.descricao + "” foi excluído.", false);
    }

    /** "Carregar para editar" do produto mostrado no resultado da consulta. */
    public void editarConsultado() {
        // Loads the product kept from the last lookup as is, without fetching it again.
        if (produtoConsultado != null) {
            iniciarEdicao(produtoConsultado);
        }
    }

    /**
     * Unlike the catalog actions, keeps the lookup panel open and updates it in place; errors go
     * to erroConsulta. The ativo flag of produtoConsultado is flipped locally so later reads match
     * the new state without another lookup.
     */
    public void inativarConsultado(Runnable aoConcluir) {
        if (produtoConsultado == null) {
            return;
        }
        produtos.inativar(produtoConsultado.id)
            .whenComplete((resultado, falha) -> Platform.runLater(() -> {
                if (falha != null) {
                    erroConsulta.set(Erros.mensagem(falha, "Produto não inativado."));
                    return;
                }
                // Mantém o item visível, agora como inativo, e oferece a reativação.
                resultadoChipTexto.set("Inativo");
                resultadoChipTom.set("danger");
                podeEditarResultado.set(false);
                podeInativarResultado.set(false);
                // Reactivation is offered only to managers; for anyone else all three actions end
                // up disabled.
                podeReativarResultado.set(podeGerenciar);
                produtoConsultado.ativo = false;
                // The null check on emEdicaoId comes first because equals is called on it.
                if (emEdicaoId.get() != null && emEdicaoId.get().equals(produtoConsultado.id)) {
                    sairModoEdicao();
                }
                catalogo.recarregar();
                if (aoConcluir != null) {
                    aoConcluir.run();
                }
            }));
    }

    /**
     * Clears any earlier lookup error before the call. On success it redisplays the product
     * returned by reativar, so exibirResultado recomputes the chip and the action flags.
     */
    public void reativarConsultado() {
        if (produtoConsultado == null) {
            return;
        }
        erroConsulta.set(null);
        produtos.reativar(produtoConsultado.id)
            .whenComplete((reativado, falha) -> Platform.runLater(() -> {
                if (falha != null) {
                    erroConsulta.set(Erros.mensagem(falha, "Produto não reativado."));
                    return;
                }
                exibirResultado(reativado);
                catalogo.recarregar();
            }));
    }
}
