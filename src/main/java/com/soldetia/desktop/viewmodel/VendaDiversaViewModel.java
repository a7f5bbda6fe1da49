package com.soldetia.desktop.viewmodel;

import com.soldetia.desktop.AppContext;
import com.soldetia.desktop.model.Empresa;
import com.soldetia.desktop.view.ui.Formatacao;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.util.Duration;

/**
 * ViewModel da venda diversa: a configuração fica na empresa — habilitação
 * {@code vendaDiversaHabilitada}, teto por venda {@code vendaDiversaLimite} e o
 * produto de referência {@code vendaDiversaProdutoId}.
 *
 * <p>O estado vem da {@link EmpresaViewModel}; este só guarda os campos da
 * tela, a busca do produto e a gravação.
 */
public final class VendaDiversaViewModel {

    /** Formato brasileiro com duas casas decimais. */
    private static final DecimalFormat FORMATO = new DecimalFormat(
            "#,##0.00", new DecimalFormatSymbols(new Locale("pt", "BR")));

    private final AppContext ctx;
    private final EmpresaViewModel empresaVm;

    private final BooleanProperty habilitada = new SimpleBooleanProperty(false);
    /** Teto por venda em texto editável (formato brasileiro) — vazio = sem teto. */
    private final StringProperty limite = new SimpleStringProperty("");
    private final StringProperty produtoCodigo = new SimpleStringProperty("");
    /** Resumo do produto de referência exibido na tela (“descrição · NCM x”). */
    private final StringProperty produtoResumo = new SimpleStringProperty("");

    private final StringProperty erro = new SimpleStringProperty(null);
    private final StringProperty confirmacao = new SimpleStringProperty(null);
    private final BooleanProperty salvando = new SimpleBooleanProperty(false);
    private final BooleanProperty buscandoProduto = new SimpleBooleanProperty(false);
    /**
     * True quando a tela diverge do que está salvo — marcador “alterações
     * pendentes”.
     */
    private final BooleanProperty alterado = new SimpleBooleanProperty(false);

    // Referência SALVA (base para detectar alterações):
    private boolean salvaHabilitada;
    private String salvoLimite = "";
    private UUID salvoProdutoId;
    // Produto de referência escolhido na tela (null = sem referência).
    private UUID produtoId;
    /**
     * Set while aplicarDaEmpresa fills the fields, so listener-driven recalculation never compares
     * against half-updated saved values; a single recalculation runs once it is done.
     */
    private boolean aplicando;

    /** Temporizador que apaga a confirmação (um por vez). */
    private PauseTransition limparConfirmacao;

    public VendaDiversaViewModel(AppContext ctx, EmpresaViewModel empresaVm) {
        this.ctx = ctx;
        this.empresaVm = empresaVm;
        // produtoCodigo has no listener. Typing only counts through codigoDigitado, and every
        // produtoId change recalculates explicitly.
        Runnable recalcular = this::recalcularAlterado;
        habilitada.addListener((o, a, n) -> recalcular.run());
        limite.addListener((o, a, n) -> recalcular.run());
        // Mudança da empresa → refletir na tela, se não houver alterações pendentes.
        empresaVm.empresaAtualProperty().addListener((o, a, n) -> aplicarDaEmpresa(n));
        aplicarDaEmpresa(empresaVm.empresaAtualProperty().get());
    }

    public BooleanProperty habilitadaProperty() { return habilitada; }
    public StringProperty limiteProperty() { return limite; }
    public StringProperty produtoCodigoProperty() { return produtoCodigo; }
    public StringProperty produtoResumoProperty() { return produtoResumo; }
    public StringProperty erroProperty() { return erro; }
    public StringProperty confirmacaoProperty() { return confirmacao; }
    public BooleanProperty salvandoProperty() { return salvando; }
    public BooleanProperty buscandoProdutoProperty() { return buscandoProduto; }
    public BooleanProperty alteradoProperty() { return alterado; }

    /** Espelha a permissão de edição da empresa. */
    public boolean isPodeEditar() {
        return empresaVm.isPodeEditar();
    }

    /** True quando há empresa cadastrada. */
    public boolean temEmpresa() {
        return empresaVm.empresaAtualProperty().get() != null;
    }

    /**
     * Null becomes an empty string, the same text that means no ceiling.
     */
    private static String formatar(BigDecimal valor) {
        return valor == null ? "" : FORMATO.format(valor);
    }

    private void aplicarDaEmpresa(Empresa e) {
        // Não sobrescreve a tela enquanto houver alterações pendentes.
        if (e == null || alterado.get()) {
            return;
        }
        aplicando = true;
        try {
            salvaHabilitada = e.vendaDiversaHabilitada;
            salvoLimite = formatar(e.vendaDiversaLimite);
            salvoProdutoId = e.vendaDiversaProdutoId;
            habilitada.set(salvaHabilitada);
            limite.set(salvoLimite);
            produtoId = salvoProdutoId;
            // When there is no saved code but there is a saved product id, the code and summary
            // already on screen are kept.
            if (e.vendaDiversaProdutoCodigo != null) {
                produtoCodigo.set(e.vendaDiversaProdutoCodigo);
                produtoResumo.set(e.vendaDiversaProdutoDescricao == null
                        ? "" : e.vendaDiversaProdutoDescricao);
            } else if (salvoProdutoId == null) {
                produtoCodigo.set("");
                produtoResumo.set("");
            }
        } finally {
            aplicando = false;
        }
        recalcularAlterado();
    }

    private void recalcularAlterado() {
        if (aplicando) {
            return;
        }
        // The ceiling is compared as text against the formatted saved value. A saved 1500 shows as
        // "1.500,00", so typing "1500" still counts as a change.
        alterado.set(habilitada.get() != salvaHabilitada
                || !Objects.equals((limite.get() == null ? "" : limite.get().strip()), salvoLimite)
                || !Objects.equals(produtoId, salvoProdutoId));
    }

    /** Busca o produto pelo código digitado e mostra o resumo para conferência. */
    public void buscarProduto() {
        erro.set(null);
        String codigo = produtoCodigo.get() == null ? "" : produtoCodigo.get().strip();
        if (codigo.isEmpty()) {
            erro.set("Digite o código do produto de referência.");
            return;
        }
        buscandoProduto.set(true);
        ctx.produtos.consultarPorCodigo(codigo)
                .whenComplete((produto, falha) -> Platform.runLater(() -> {
                    buscandoProduto.set(false);
                    if (falha != null) {
                        produtoId = null;
                        produtoResumo.set("");
                        erro.set(Erros.mensagem(falha, "Produto não encontrado."));
                        recalcularAlterado();
                        return;
                    }
                    produtoId = produto.id;
                    produtoResumo.set(produto.descricao
                            + (produto.ncm == null || produto.ncm.isBlank()
                            ? " · sem NCM" : " · NCM " + produto.ncm)
                            + (produto.ativo ? "" : " · INATIVO"));
                    recalcularAlterado();
                }));
    }

    /** Digitar o código derruba a referência anterior até uma nova busca. */
    public void codigoDigitado() {
        if (aplicando) {
            return;
        }
        // Only a held reference is dropped. Typing again when none is set changes nothing.
        if (produtoId != null) {
            produtoId = null;
            produtoResumo.set("");
            recalcularAlterado();
        }
    }

    /** Grava a configuração da venda diversa na empresa. */
    public void salvar() {
        erro.set(null);
        confirmacao.set(null);
        Empresa empresa = empresaVm.empresaAtualProperty().get();
        if (empresa == null) {
            erro.set("Cadastre os dados da empresa antes de configurar a venda diversa.");
            return;
        }
        BigDecimal teto;
        try {
            teto = Formatacao.lerDecimalOpcional(limite.get(), "Teto");
        } catch (Formatacao.ValorInvalidoException e) {
            erro.set(e.getMessage());
            return;
        }
        // Habilitar exige um teto POSITIVO e um produto de referência.
        if (habilitada.get()) {
            if (teto == null || teto.signum() <= 0) {
                erro.set("Informe o teto por venda (maior que zero) para habilitar.");
                return;
            }
            if (produtoId == null) {
                erro.set("Escolha o produto de referência: digite o código e clique em Buscar.");
                return;
            }
        }
        // Validation failures return before this point, so salvando turns on only when a request
        // is actually made.
        salvando.set(true);
        ctx.empresa.atualizarVendaDiversa(empresa.id, habilitada.get(), teto, produtoId)
                .whenComplete((salva, falha) -> Platform.runLater(() -> {
                    salvando.set(false);
                    if (falha != null) {
                        erro.set(Erros.mensagem(falha,
                                "Não foi possível salvar a venda diversa."));
                        return;
                    }
                    // Atualiza a empresa com o que foi salvo, zera as alterações
                    // pendentes e ressincroniza a tela.
                    empresa.vendaDiversaHabilitada = salva.vendaDiversaHabilitada;
                    empresa.vendaDiversaLimite = salva.vendaDiversaLimite;
                    empresa.vendaDiversaProdutoId = salva.vendaDiversaProdutoId;
                    empresa.vendaDiversaProdutoCodigo = salva.vendaDiversaProdutoCodigo;
                    empresa.vendaDiversaProdutoDescricao = salva.vendaDiversaProdutoDescricao;
                    // This must come before aplicarDaEmpresa, which returns early while alterado
                    // is true and would otherwise leave the old values on screen.
                    alterado.set(false);
                    aplicarDaEmpresa(empresa);
                    confirmar("Venda diversa salva.");
                }));
    }

    /** Mensagem que se apaga sozinha após alguns segundos. */
    private void confirmar(String texto) {
        confirmacao.set(texto);
        // Stopping the previous timer keeps it from clearing a newer message early.
        if (limparConfirmacao != null) {
            limparConfirmacao.stop();
        }
        // Each confirmation stays four seconds from the latest call.
        limparConfirmacao = new PauseTransition(Duration.seconds(4));
        limparConfirmacao.setOnFinished(e -> confirmacao.set(null));
        limparConfirmacao.play();
    }
}
