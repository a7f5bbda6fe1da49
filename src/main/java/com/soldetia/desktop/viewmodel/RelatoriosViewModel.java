/*
 * Holds the observable state behind a reports screen, split into six tab objects built from the
 * services in the AppContext. Every tab follows the same cycle. consultar clears erro, raises
 * carregando and calls an asynchronous service. When the future completes, the tab hops back to
 * the JavaFX thread, lowers carregando, and then either sets an error message or fills its summary
 * strings and observable list. Date-filtered tabs each own a separate Periodo, so changing dates
 * on one tab does not affect another. Summary strings read "—" until a query succeeds, and a
 * failed query leaves the previous successful values in place.
 */
package com.soldetia.desktop.viewmodel;

import com.soldetia.desktop.AppContext;
import com.soldetia.desktop.model.ClienteFiado;
import com.soldetia.desktop.model.CmvProduto;
import com.soldetia.desktop.model.FechamentoCaixaItem;
import com.soldetia.desktop.model.ProdutoMaisVendido;
import com.soldetia.desktop.model.SaldoEstoqueItem;
import com.soldetia.desktop.service.EstoqueService;
import com.soldetia.desktop.service.RelatoriosService;
import com.soldetia.desktop.view.ui.Formatacao;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public final class RelatoriosViewModel {

    public final AbaVendasPeriodo vendasPeriodo;
    public final AbaFechamentoCaixa fechamentoCaixa;
    public final AbaProdutosMaisVendidos produtosMaisVendidos;
    public final AbaSaldoEstoque saldoEstoque;
    public final AbaClientesFiado clientesFiado;
    public final AbaCmv cmv;

    /**
     * Five tabs query ctx.relatorios and the stock tab queries ctx.estoque; each tab is created
     * once here and lives as long as this view model.
     */
    public RelatoriosViewModel(AppContext ctx) {
        this.vendasPeriodo = new AbaVendasPeriodo(ctx.relatorios);
        this.fechamentoCaixa = new AbaFechamentoCaixa(ctx.relatorios);
        this.produtosMaisVendidos = new AbaProdutosMaisVendidos(ctx.relatorios);
        this.saldoEstoque = new AbaSaldoEstoque(ctx.estoque);
        this.clientesFiado = new AbaClientesFiado(ctx.relatorios);
        this.cmv = new AbaCmv(ctx.relatorios);
    }

    /** Período compartilhado por abas que filtram por data. */
    public static final class Periodo {
        /**
         * The defaults are computed when the Periodo is constructed, so the initial window is
         * fixed at that moment and is not refreshed before later queries.
         */
        private final ObjectProperty<LocalDate> inicio = new SimpleObjectProperty<>(LocalDate.now().minusDays(30));
        private final ObjectProperty<LocalDate> fim = new SimpleObjectProperty<>(LocalDate.now());

        public ObjectProperty<LocalDate> inicioProperty() { return inicio; }
        public ObjectProperty<LocalDate> fimProperty() { return fim; }

        /**
         * aplicarPreset(7) sets inicio to seven days before today and fim to today, covering eight
         * calendar days inclusive; aplicarPreset(0) selects only today.
         */
        public void aplicarPreset(int dias) {
            LocalDate hoje = LocalDate.now();
            inicio.set(hoje.minusDays(dias));
            fim.set(hoje);
        }

        /**
         * The two dates become a closed interval: inicio from midnight and fim up to 23:59:59 with
         * no fractional seconds, so the whole of the final day is included.
         */
        public LocalDateTime inicioDateTime() { return inicio.get().atStartOfDay(); }
        public LocalDateTime fimDateTime() { return fim.get().atTime(LocalTime.of(23, 59, 59)); }
    }

    public static final class AbaVendasPeriodo {
        /**
         * One row per payment method, holding the method's name and its total for the period.
         */
        public record LinhaPagamento(String forma, BigDecimal total) {}

        public final Periodo periodo = new Periodo();
        private final RelatoriosService relatorios;
        /**
         * "—" is the placeholder shown until the first successful query replaces it.
         */
        private final StringProperty totalVendas = new SimpleStringProperty("—");
        private final StringProperty comandasRecebidas = new SimpleStringProperty("—");
        private final StringProperty ticketMedio = new SimpleStringProperty("—");
        private final ObservableList<LinhaPagamento> porForma = FXCollections.observableArrayList();
        /**
         * A null value means there is no error; consultar resets it to null at the start of each
         * query.
         */
        private final StringProperty erro = new SimpleStringProperty(null);
        private final BooleanProperty carregando = new SimpleBooleanProperty(false);

        AbaVendasPeriodo(RelatoriosService relatorios) { this.relatorios = relatorios; }

        public StringProperty totalVendasProperty() { return totalVendas; }
        public StringProperty comandasRecebidasProperty() { return comandasRecebidas; }
        public StringProperty ticketMedioProperty() { return ticketMedio; }
        public ObservableList<LinhaPagamento> getPorForma() { return porForma; }
        public StringProperty erroProperty() { return erro; }
        public BooleanProperty carregandoProperty() { return carregando; }

        /**
         * The service receives the range as LocalDateTime values taken from periodo at call time,
         * so date edits made after this call do not affect a query already in flight.
         */
        public void consultar() {
            erro.set(null);
            carregando.set(true);
            relatorios.vendas(periodo.inicioDateTime(), periodo.fimDateTime())
                    .whenComplete((r, falha) -> Platform.runLater(() -> {
                        // carregando is lowered before the failure check so the loading state ends
                        // on both success and failure.
                        carregando.set(false);
                        if (falha != null) {
                            // The fallback text goes to Erros.mensagem together with the failure,
                            // and the method returns without touching the previous results.
                            erro.set(Erros.mensagem(falha, "Não foi possível consultar as vendas do período."));
                            return;
                        }
                        totalVendas.set(Formatacao.moeda(r.totalVendas));
                        comandasRecebidas.set(String.valueOf(r.quantidadeComandas));
                        ticketMedio.set(Formatacao.moeda(r.ticketMedio));
                        // setAll replaces the whole list in one change; row order follows the
                        // iteration order of the map returned by the service.
                        porForma.setAll(r.totalPorFormaPagamento.entrySet().stream()
                                .map(e -> new LinhaPagamento(e.getKey(), e.getValue())).toList());
                    }));
        }
    }

    public static final class AbaFechamentoCaixa {
        public final Periodo periodo = new Periodo();
        private final RelatoriosService relatorios;
        private final StringProperty totalPeriodo = new SimpleStringProperty("—");
        private final StringProperty turnosFechados = new SimpleStringProperty("—");
        private final ObservableList<FechamentoCaixaItem> fechamentos = FXCollections.observableArrayList();
        private final StringProperty erro = new SimpleStringProperty(null);
        private final BooleanProperty carregando = new SimpleBooleanProperty(false);

        AbaFechamentoCaixa(RelatoriosService relatorios) { this.relatorios = relatorios; }

        public StringProperty totalPeriodoProperty() { return totalPeriodo; }
        public StringProperty turnosFechadosProperty() { return turnosFechados; }
        public ObservableList<FechamentoCaixaItem> getFechamentos() { return fechamentos; }
        public StringProperty erroProperty() { return erro; }
        public BooleanProperty carregandoProperty() { return carregando; }

        public void consultar() {
            erro.set(null);
            carregando.set(true);
            relatorios.fechamentoCaixa(periodo.inicioDateTime(), periodo.fimDateTime())
                    .whenComplete((r, falha) -> Platform.runLater(() -> {
                        carregando.set(false);
                        if (falha != null) {
                            erro.set(Erros.mensagem(falha, "Não foi possível consultar o fechamento de caixa."));
                            return;
                        }
                        totalPeriodo.set(Formatacao.moeda(r.totalGeralPeriodo));
                        // The number of closed shifts is the size of the returned list, not a
                        // separate field of the result.
                        turnosFechados.set(String.valueOf(r.fechamentos.size()));
                        fechamentos.setAll(r.fechamentos);
                    }));
        }
    }

    public static final class AbaProdutosMaisVendidos {
        public record LinhaRanking(int posicao, ProdutoMaisVendido produto) {}

        public final Periodo periodo = new Periodo();
        private final RelatoriosService relatorios;
        private final StringProperty produtosNoRanking = new SimpleStringProperty("—");
        private final ObservableList<LinhaRanking> ranking = FXCollections.observableArrayList();
        private final StringProperty erro = new SimpleStringProperty(null);
        private final BooleanProperty carregando = new SimpleBooleanProperty(false);

        AbaProdutosMaisVendidos(RelatoriosService relatorios) { this.relatorios = relatorios; }

        public StringProperty produtosNoRankingProperty() { return produtosNoRanking; }
        public ObservableList<LinhaRanking> getRanking() { return ranking; }
        public StringProperty erroProperty() { return erro; }
        public BooleanProperty carregandoProperty() { return carregando; }

        public void consultar() {
            erro.set(null);
            carregando.set(true);
            relatorios.produtosMaisVendidos(periodo.inicioDateTime(), periodo.fimDateTime(), 50)
                    .whenComplete((r, falha) -> Platform.runLater(() -> {
                        carregando.set(false);
                        if (falha != null) {
                            erro.set(Erros.mensagem(falha, "Não foi possível consultar os produtos mais vendidos."));
                            return;
                        }
                        produtosNoRanking.set(String.valueOf(r.produtos.size()));
                        List<LinhaRanking> lista = new ArrayList<>();
                        // Positions are 1-based and follow the order in which the service returned
                        // the products; for example, three products get positions 1, 2 and 3, so
                        // the ranking depends entirely on that order.
                        int posicao = 1;
                        for (ProdutoMaisVendido produto : r.produtos) {
                            lista.add(new LinhaRanking(posicao++, produto));
                        }
                        ranking.setAll(lista);
                    }));
        }
    }

    public static final class AbaSaldoEstoque {
        private final EstoqueService estoque;
        private final StringProperty produtosComSaldo = new SimpleStringProperty("—");
        private final StringProperty saldosNegativos = new SimpleStringProperty("—");
        private final BooleanProperty temSaldosNegativos = new SimpleBooleanProperty(false);
        private final ObservableList<SaldoEstoqueItem> itens = FXCollections.observableArrayList();
        private final StringProperty erro = new SimpleStringProperty(null);
        private final BooleanProperty carregando = new SimpleBooleanProperty(false);

        AbaSaldoEstoque(EstoqueService estoque) { this.estoque = estoque; }

        public StringProperty produtosComSaldoProperty() { return produtosComSaldo; }
        public StringProperty saldosNegativosProperty() { return saldosNegativos; }
        public BooleanProperty temSaldosNegativosProperty() { return temSaldosNegativos; }
        public ObservableList<SaldoEstoqueItem> getItens() { return itens; }
        public StringProperty erroProperty() { return erro; }
        public BooleanProperty carregandoProperty() { return carregando; }

        public void consultar() {
            erro.set(null);
            carregando.set(true);
            estoque.posicaoConsolidada()
                    .whenComplete((lista, falha) -> Platform.runLater(() -> {
                        carregando.set(false);
                        if (falha != null) {
                            erro.set(Erros.mensagem(falha, "Não foi possível consultar o saldo de estoque."));
                            return;
                        }
                        // Negative balances are counted with signum, so zero counts as
                        // non-negative. For example, quantities 5, 0 and -2 give produtosComSaldo
                        // 3, saldosNegativos 1 and temSaldosNegativos true.
                        long negativos = lista.stream().filter(i -> i.quantidade.signum() < 0).count();
                        produtosComSaldo.set(String.valueOf(lista.size()));
                        saldosNegativos.set(String.valueOf(negativos));
                        // The boolean lets the view flag negative stock by binding to it instead
                        // of parsing the count string.
                        temSaldosNegativos.set(negativos > 0);
                        itens.setAll(lista);
                    }));
        }
    }

    public static final class AbaClientesFiado {
        private final RelatoriosService relatorios;
        private final StringProperty fiadoEmAberto = new SimpleStringProperty("—");
        private final StringProperty clientesDevedores = new SimpleStringProperty("—");
        private final ObservableList<ClienteFiado> clientes = FXCollections.observableArrayList();
        private final StringProperty erro = new SimpleStringProperty(null);
        private final BooleanProperty carregando = new SimpleBooleanProperty(false);

        AbaClientesFiado(RelatoriosService relatorios) { this.relatorios = relatorios; }

        public StringProperty fiadoEmAbertoProperty() { return fiadoEmAberto; }
        public StringProperty clientesDevedoresProperty() { return clientesDevedores; }
        public ObservableList<ClienteFiado> getClientes() { return clientes; }
        public StringProperty erroProperty() { return erro; }
        public BooleanProperty carregandoProperty() { return carregando; }

        public void consultar() {
            erro.set(null);
            carregando.set(true);
            relatorios.clientesFiado()
                    .whenComplete((r, falha) -> Platform.runLater(() -> {
                        carregando.set(false);
                        if (falha != null) {
                            erro.set(Erros.mensagem(falha, "Não foi possível consultar os clientes com fiado."));
                            return;
                        }
                        fiadoEmAberto.set(Formatacao.moeda(r.totalFiadoEmAberto));
                        // The debtor count is the size of the returned client list.
                        clientesDevedores.set(String.valueOf(r.clientes.size()));
                        clientes.setAll(r.clientes);
                    }));
        }
    }

    public static final class AbaCmv {
        public final Periodo periodo = new Periodo();
        private final RelatoriosService relatorios;
        private final StringProperty custoTotal = new SimpleStringProperty("—");
        private final StringProperty valorVendido = new SimpleStringProperty("—");
        private final StringProperty margemBruta = new SimpleStringProperty("—");
        private final StringProperty margemBrutaPercentual = new SimpleStringProperty("—");
        private final ObservableList<CmvProduto> itens = FXCollections.observableArrayList();
        private final StringProperty erro = new SimpleStringProperty(null);
        private final BooleanProperty carregando = new SimpleBooleanProperty(false);

        AbaCmv(RelatoriosService relatorios) { this.relatorios = relatorios; }

        public StringProperty custoTotalProperty() { return custoTotal; }
        public StringProperty valorVendidoProperty() { return valorVendido; }
        public StringProperty margemBrutaProperty() { return margemBruta; }
        public StringProperty margemBrutaPercentualProperty() { return margemBrutaPercentual; }
        public ObservableList<CmvProduto> getItens() { return itens; }
        public StringProperty erroProperty() { return erro; }
        public BooleanProperty carregandoProperty() { return carregando; }

        public void consultar() {
            erro.set(null);
            carregando.set(true);
            relatorios.cmv(periodo.inicioDateTime(), periodo.fimDateTime())
                    .whenComplete((r, falha) -> Platform.runLater(() -> {
                        carregando.set(false);
                        if (falha != null) {
                            erro.set(Erros.mensagem(falha, "Não foi possível consultar o CMV do período."));
                            return;
                        }
                        custoTotal.set(Formatacao.moeda(r.custoTotalPeriodo));
                        valorVendido.set(Formatacao.moeda(r.valorVendidoPeriodo));
                        margemBruta.set(Formatacao.moeda(r.margemBruta));
                        // A null percentage shows "—". Otherwise the value is rounded to one
                        // decimal place with HALF_UP, so 32.45 becomes "32.5%" and 32.44 becomes
                        // "32.4%".
                        margemBrutaPercentual.set(r.margemBrutaPercentual == null ? "—"
                                : r.margemBrutaPercentual.setScale(1, RoundingMode.HALF_UP) + "%");
                        itens.setAll(r.itens);
                    }));
        }
    }
}
