/*
 * Builds the cashier's payment screen, where the sale total is split across four payment kinds and
 * the sale is closed once the amount paid covers it. The constructor builds the header and the two
 * main panels, then ties listeners on the view model to the view's time in the window. Pressing
 * Enter in a field goes through commitar, which either runs a card-machine charge or refund dialog
 * or adds a manual payment to the view model. Changes to the view model's pending-payment list
 * drive atualizarValores, which recomputes paid, missing and change amounts and caches whether the
 * sale is covered. finalizar reads that cached state, makes sure the drawer can give change, asks
 * about the fiscal receipt and then closes the sale. The per-kind maps and the cached flags are
 * shared across these steps.
 */
package com.soldetia.desktop.view;

import com.soldetia.desktop.model.Comanda;
import com.soldetia.desktop.model.Empresa;
import com.soldetia.desktop.view.ui.Dialogos;
import com.soldetia.desktop.view.ui.Formatacao;
import com.soldetia.desktop.view.ui.Icones;
import com.soldetia.desktop.view.ui.OuvintesDaTela;
import com.soldetia.desktop.view.ui.SimboloAbaku;
import com.soldetia.desktop.viewmodel.PdvViewModel;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

/**
 * Tela de Pagamento do Caixa. Aqui entram as formas e os valores da venda, que pode
 * ser dividida entre várias formas; finalizar só libera quando o valor pago cobre o total.
 */
public final class PagamentoView extends BorderPane {

    /**
     * codigo is the key for every map in this view and is the value passed to the view model;
     * icone is looked up through Icones; nome is shown on the row and in card-machine dialogs.
     */
    private record FormaInfo(String codigo, String icone, String nome) {}

    /**
     * List order sets the row order on screen and the Up/Down cycle. Each entry gets a row, a
     * field and a hint, and counts toward the totals.
     */
    private static final List<FormaInfo> FORMAS_INFO = List.of(
        new FormaInfo("DINHEIRO",       "cash",   "Dinheiro"),
        new FormaInfo("CARTAO_DEBITO",  "cartao", "Débito"),
        new FormaInfo("CARTAO_CREDITO", "cartao", "Crédito"),
        new FormaInfo("PIX",            "pix",    "PIX")
    );

    private final PdvViewModel vm;
    private final Runnable aoVoltar;
    private final Runnable aoFinalizado;

    /**
     * Keyed by forma code and filled once per FORMAS_INFO entry in construirLinhaForma. The update
     * methods call get without null checks, so every code in the list must have an entry here.
     */
    private final Map<String, TextField> campos = new LinkedHashMap<>();
    private final Map<String, HBox> linhas = new LinkedHashMap<>();
    private final Map<String, Label> dicasRestante = new LinkedHashMap<>();

    private Label totalValor;
    private Label pagoValor;
    private Label faltaValor;
    private Label trocoValor;
    private Region statusDot;
    private Label statusTexto;
    private Button botaoFinalizar;
    private HBox statusPill;

    /**
     * ultimoQuitado caches the last result of atualizarValores, for finalizar, commitar and the
     * button style. cobrancaAprovadaAgora is reset at the start of each commitar and set only by
     * an approved card charge. faltaAtual feeds the "payment incomplete" message.
     */
    private boolean ultimoQuitado = false;
    private boolean cobrancaAprovadaAgora = false;
    private BigDecimal faltaAtual = BigDecimal.ZERO;

    public PagamentoView(PdvViewModel vm, Runnable aoVoltar, Runnable aoFinalizado) {
        this.vm = vm;
        this.aoVoltar = aoVoltar;
        this.aoFinalizado = aoFinalizado;
        getStyleClass().add("barbosa-pdv");

        // Both panels are built before any listener is registered, because atualizarValores writes
        // into labels created in construirAside.
        setTop(construirHeader());
        setCenter(construirMain());

        // The vm outlives this view (each trip to payment builds a new one): its listeners leave with it.
        OuvintesDaTela.enquantoNaJanela(this, vm.erroProperty(), (o, a, n) -> {
            // Resetting the property to null after the dialog means a later error with the same
            // text still counts as a change and shows again.
            if (n != null && !n.isBlank()) {
                Dialogos.erro("Não foi possível", n);
                vm.erroProperty().set(null);
            }
        });
        // Any add, removal or replacement in the pending-payment list recomputes every amount on
        // screen.
        OuvintesDaTela.enquantoNaJanela(this, vm.getPagamentosPendentes(), (ListChangeListener<Object>) c -> atualizarValores());
        OuvintesDaTela.enquantoNaJanela(this, vm.formaPagamentoSelecionadaProperty(), (o, a, n) -> atualizarSelecao());
        OuvintesDaTela.enquantoNaJanela(this, vm.processandoProperty(), (o, a, n) -> atualizarBotaoFinalizar());

        // Listeners only react to later changes, so the screen is synced once by hand with the
        // current payments and selection.
        atualizarValores();
        atualizarSelecao();
        // A filter runs in the capture phase, so Up, Down and Esc reach this handler before the
        // focused text field gets the key.
        addEventFilter(KeyEvent.KEY_PRESSED, this::aoPressionarTecla);
        // Focus is requested on a later pulse, after the constructor has returned, rather than
        // while the view is still being built.
        Platform.runLater(() -> focar(vm.formaPagamentoSelecionadaProperty().get()));
    }

    // ─── Header (badge + abaku/Caixa + info de turno + pills) ──

    private Node construirHeader() {
        HBox barra = new HBox(20);
        barra.getStyleClass().add("bp-header");
        barra.setAlignment(Pos.CENTER_LEFT);
        barra.setPrefHeight(56);
        barra.setMinHeight(56);

        Region badge = SimboloAbaku.negativo(30);
        HBox titulo = new HBox(6, rotulo("abaku", "bp-header-titulo"), rotulo("Caixa", "bp-header-titulo-sufixo"));
        titulo.setAlignment(Pos.CENTER_LEFT);
        HBox blocoTitulo = new HBox(12, badge, titulo);
        blocoTitulo.setAlignment(Pos.CENTER_LEFT);

        // Caixa + Operador.
        Label caixaValor = new Label();
        caixaValor.textProperty().bind(vm.caixaTextoProperty());
        Node blocoCaixa = infoTurnoPar("Caixa", caixaValor);
        Node blocoOperador = infoTurnoPar("Operador", rotulo(vm.getNomeOperadorLogado(), "bp-header-info-valor"));
        // Formatted once when the header is built. The clock text does not update afterwards.
        Label dataHora = rotulo(
            LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy · HH:mm")),
            "bp-header-info-mono");
        HBox infoTurno = new HBox(28, blocoCaixa, blocoOperador, dataHora);
        infoTurno.setAlignment(Pos.CENTER_LEFT);

        Region espaco = new Region();
        HBox.setHgrow(espaco, Priority.ALWAYS);

        // Fixed text with its dot always carrying the "aberto" style class.
        HBox pillCaixa = pill("Caixa aberto");
        // Pill do modo de venda, atualizada quando a empresa atual muda.
        Label pillVenda = new Label(rotuloModoVenda(vm.empresaAtualProperty().get()));
        pillVenda.getStyleClass().add("bp-pill-modo");
        // The pill text follows changes to the current empresa while the view is in the window.
        OuvintesDaTela.enquantoNaJanela(this, vm.empresaAtualProperty(), (o, a, n) -> pillVenda.setText(rotuloModoVenda(n)));
        // Altura natural (sem crescer dentro do HBox do header).
        pillCaixa.setMaxHeight(Region.USE_PREF_SIZE);
        pillVenda.setMaxHeight(Region.USE_PREF_SIZE);
        barra.getChildren().addAll(blocoTitulo, infoTurno, espaco, pillCaixa, pillVenda);
        return barra;
    }

    @SuppressWarnings("SameParameterValue")
    private HBox pill(String texto) {
        Region ponto = new Region();
        ponto.getStyleClass().addAll("bp-status-dot", "aberto");
        Label label = rotulo(texto, "bp-status-pill-texto");
        HBox caixa = new HBox(8, ponto, label);
        caixa.getStyleClass().add("bp-status-pill");
        caixa.setAlignment(Pos.CENTER_LEFT);
        return caixa;
    }

    private Node infoTurnoPar(String rotuloTexto, Label valor) {
        valor.getStyleClass().add("bp-header-info-valor");
        HBox linha = new HBox(5, rotulo(rotuloTexto, "bp-header-info-rotulo"), valor);
        linha.setAlignment(Pos.CENTER_LEFT);
        return linha;
    }

    /**
     * Only a modoVenda of exactly "BALCAO" gives "Balcão". A null empresa or any other mode gives
     * "Balcão + Comanda".
     */
    private static String rotuloModoVenda(Empresa e) {
        return (e != null && "BALCAO".equals(e.modoVenda)) ? "Balcão" : "Balcão + Comanda";
    }

    // ─── Main ──────────────────────────────────────────────────────────────────────

    private Node construirMain() {
        HBox main = new HBox(24);
        main.setPadding(new Insets(28));
        Node secao = construirSecaoPagamento();
        HBox.setHgrow(secao, Priority.ALWAYS);
        main.getChildren().addAll(secao, construirAside());
        return main;
    }

    private Node construirSecaoPagamento() {
        VBox secao = new VBox(20);
        secao.getStyleClass().add("bp-card");
        VBox.setVgrow(secao, Priority.ALWAYS);

        Label titulo = rotulo("Pagamento", "bp-titulo");
        // Computed once at construction, so later changes to the comanda or the discount do not
        // update the subtitle.
        Label subtitulo = rotulo(cabecalhoVenda(), "bp-subtitulo");
        VBox blocoTitulo = new VBox(4, titulo, subtitulo);
        Region espacoTopo = new Region();
        HBox.setHgrow(espacoTopo, Priority.ALWAYS);
        Label dica = rotulo("Dá para dividir entre várias formas", "bp-rodape-legenda");
        HBox linhaTopo = new HBox(blocoTitulo, espacoTopo, dica);
        linhaTopo.setAlignment(Pos.BOTTOM_LEFT);

        VBox formas = new VBox(12);
        for (FormaInfo info : FORMAS_INFO) formas.getChildren().add(construirLinhaForma(info));

        Region espacoMeio = new Region();
        VBox.setVgrow(espacoMeio, Priority.ALWAYS);

        HBox legenda = new HBox(28,
            dicaAtalho("↑", "↓", "troca a forma"),
            dicaAtalho("Enter", null, "em campo vazio lança o valor que falta"),
            dicaAtalho("Esc", null, "volta à venda"));
        legenda.setAlignment(Pos.CENTER_LEFT);

        secao.getChildren().addAll(linhaTopo, formas, espacoMeio, legenda);
        return secao;
    }

    /**
     * Example: a balcão comanda with qtdItensTexto "3 itens" and a visible discount gives "Venda
     * balcão · 3 itens · com desconto". A null comanda starts the text with "Venda".
     */
    private String cabecalhoVenda() {
        Comanda c = vm.comandaAtualProperty().get();
        String identificador = c == null ? "Venda"
            : (c.balcao() ? "Venda balcão" : c.identificador());
        String desconto = vm.descontoVisivelProperty().get() ? "com desconto" : "sem desconto";
        return identificador + " · " + vm.qtdItensTextoProperty().get() + " · " + desconto;
    }

    private HBox construirLinhaForma(FormaInfo info) {
        Node icone = Icones.porNome(info.icone(), Color.web("#0F2E4C"), 26);

        Label nome = rotulo(info.nome(), "bp-pag-forma-nome");
        // Hidden and unmanaged, so it takes no layout space until atualizarDicasRestante shows it
        // for the selected empty row.
        Label dicaRestante = rotulo("Enter completou o restante", "bp-pag-hint-pill");
        dicaRestante.setVisible(false);
        dicaRestante.setManaged(false);
        dicasRestante.put(info.codigo(), dicaRestante);
        HBox blocoNome = new HBox(12, nome, dicaRestante);
        blocoNome.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(blocoNome, Priority.ALWAYS);

        // Starts at zero with the "vazio" class. atualizarValores then rewrites the text and class
        // from the pending payments.
        TextField campo = new TextField(semPrefixo(BigDecimal.ZERO));
        campo.getStyleClass().addAll("bp-pag-forma-input", "vazio");
        campo.setPrefWidth(260);
        campos.put(info.codigo(), campo);

        // Focus by click, Tab, arrow keys or focar marks this forma as selected in the view model,
        // which in turn fires atualizarSelecao.
        campo.focusedProperty().addListener((o, a, n) -> {
            if (n) vm.selecionarForma(info.codigo());
        });
        campo.setOnAction(e -> commitar(info.codigo()));

        HBox linha = new HBox(16, icone, blocoNome, campo);
        linha.getStyleClass().add("bp-pag-forma");
        linha.setAlignment(Pos.CENTER_LEFT);
        linha.setPrefHeight(84);
        linha.setMinHeight(84);
        // Clicking anywhere on the row, not just the field, focuses that forma's field.
        linha.setOnMouseClicked(e -> focar(info.codigo()));
        linhas.put(info.codigo(), linha);
        return linha;
    }

    private Node dicaAtalho(String tecla1, String tecla2, String texto) {
        HBox linha = new HBox(6);
        linha.setAlignment(Pos.CENTER_LEFT);
        linha.getChildren().add(teclaHint(tecla1));
        // The second key is optional. Only the arrow hint passes two keys.
        if (tecla2 != null) linha.getChildren().add(teclaHint(tecla2));
        linha.getChildren().add(rotulo(texto, "bp-rodape-texto"));
        return linha;
    }

    // ─── Aside (TOTAL/PAGO/FALTA/TROCO + status + botão finalizar + voltar) ────────

    private Node construirAside() {
        VBox aside = new VBox(18);
        aside.getStyleClass().add("bp-sidebar");
        aside.setPadding(new Insets(32));
        aside.setPrefWidth(440);
        aside.setMinWidth(440);

        // Total
        totalValor = rotulo("R$ 0,00", "bp-pag-total-valor");
        VBox blocoTotal = new VBox(4, rotulo("TOTAL", "bp-pag-total-eyebrow"), totalValor);

        Region divisor = new Region();
        divisor.getStyleClass().add("bp-pag-divisor");

        pagoValor = rotulo("R$ 0,00", "bp-pag-linha-valor");
        pagoValor.getStyleClass().add("pago");
        Node linhaPago = linhaResumo("Pago", pagoValor);

        faltaValor = rotulo("R$ 0,00", "bp-pag-linha-valor");
        Node linhaFalta = linhaResumo("Falta", faltaValor);

        trocoValor = rotulo("R$ 0,00", "bp-pag-linha-valor");
        Node linhaTroco = linhaResumo("Troco", trocoValor);

        // Status pill (ponto conforme quitado)
        statusDot = new Region();
        // Starts as "fechado". atualizarValores swaps it for "aberto" once the sale is covered.
        statusDot.getStyleClass().addAll("bp-status-dot", "fechado");
        statusTexto = rotulo("Falta receber", "bp-status-pill-texto");
        statusPill = new HBox(8, statusDot, statusTexto);
        statusPill.getStyleClass().addAll("bp-status-pill", "bp-pag-status");
        statusPill.setAlignment(Pos.CENTER_LEFT);
        statusPill.setMaxWidth(Region.USE_PREF_SIZE);

        Region espaco = new Region();
        VBox.setVgrow(espaco, Priority.ALWAYS);

        // Botão finalizar venda
        botaoFinalizar = new Button();
        botaoFinalizar.getStyleClass().add("bp-btn-pagamento");
        botaoFinalizar.setMaxWidth(Double.MAX_VALUE);
        botaoFinalizar.setPrefHeight(72);
        HBox conteudoFinalizar = new HBox(12, rotulo("Finalizar venda", "bp-btn-pagamento-texto"),
            teclaHintSobrePrimario("Enter"));
        conteudoFinalizar.setAlignment(Pos.CENTER);
        botaoFinalizar.setGraphic(conteudoFinalizar);
        botaoFinalizar.setOnAction(e -> finalizar());

        // Botão voltar
        Button botaoVoltar = new Button();
        botaoVoltar.getStyleClass().add("bp-pag-btn-voltar");
        botaoVoltar.setMaxWidth(Double.MAX_VALUE);
        HBox conteudoVoltar = new HBox(10, rotulo("Voltar à venda", "bp-pag-btn-voltar-texto"),
            voltarTeclaHint("Esc"));
        conteudoVoltar.setAlignment(Pos.CENTER);
        botaoVoltar.setGraphic(conteudoVoltar);
        // aoVoltar may be null, in which case the button does nothing.
        botaoVoltar.setOnAction(e -> { if (aoVoltar != null) aoVoltar.run(); });

        Label obs = rotulo("Finalizar só libera quando o valor pago cobre o total.", "bp-pag-obs");
        obs.setWrapText(true);

        aside.getChildren().addAll(
            blocoTotal, divisor, linhaPago, linhaFalta, linhaTroco,
            statusPill, espaco, botaoFinalizar, botaoVoltar, obs);
        return aside;
    }

    private Node linhaResumo(String rotuloTexto, Label valor) {
        HBox linha = new HBox(rotulo(rotuloTexto, "bp-pag-linha-rotulo"), espacador(), valor);
        linha.setAlignment(Pos.BOTTOM_LEFT);
        return linha;
    }

    // ─── Lógica ────────────────────────────────────────────────────────────────────

    private void commitar(String forma) {
        // The forma is selected first so the view model's manual and card-machine calls act on it.
        vm.selecionarForma(forma);
        cobrancaAprovadaAgora = false;
        // Forma com maquininha é tratada em commitarNaMaquininha; sem TEF, lança o valor digitado.
        if (!commitarNaMaquininha(forma)) {
            // The raw field text goes to the view model for parsing. ultimoQuitado below reflects
            // the new payment only if the list changed during this call, since its listener is
            // what refreshes the flag.
            vm.adicionarPagamentoManual(campos.get(forma).getText());
        }
        // A card charge approved in this same Enter that covers the total closes the sale
        // automatically. runLater lets the current Enter handling return first.
        if (cobrancaAprovadaAgora && ultimoQuitado) { Platform.runLater(this::finalizar); return; }
        // Out of the field, it shows the amount Enter put there (a blank Enter paid what was missing).
        if (ultimoQuitado) { botaoFinalizar.requestFocus(); atualizarValores(); }
        else focar(vm.formaPagamentoSelecionadaProperty().get());
    }

    /**
     * Fluxo por maquininha. Retorna true se tratou a forma (cobrança/estorno);
     * false deixa o {@code Enter} seguir o caminho manual.
     */
    private boolean commitarNaMaquininha(String forma) {
        // Forma já com linha TEF aprovada → Enter abre o estorno na maquininha.
        PdvViewModel.ItemPagamentoLocal linhaTef = vm.linhaTefDaForma(forma);
        // A forma that already has an approved card-machine line opens a refund on Enter instead
        // of charging again.
        if (linhaTef != null) {
            AguardandoMaquininhaDialog.estornar(vm, linhaTef, nomeDaForma(forma));
            return true;
        }
        // Kinds that do not use the card machine return false, so commitar adds the typed amount
        // manually.
        if (!vm.usaTef(forma)) return false;
        BigDecimal valor = vm.valorParaMaquininha(forma, campos.get(forma).getText());
        // A null amount means the view model refused the value. Returning true still keeps the
        // manual path from adding it.
        if (valor == null) return true;
        // An empty result, from a declined or cancelled charge, changes nothing. An approval is
        // applied to the view model and flagged for commitar.
        AguardandoMaquininhaDialog.cobrar(vm, forma, valor, nomeDaForma(forma))
            .ifPresent(t -> { vm.aplicarCobrancaAprovada(t); cobrancaAprovadaAgora = true; });
        return true;
    }

    /**
     * An unknown code falls back to the code itself as the display name.
     */
    private static String nomeDaForma(String forma) {
        for (FormaInfo info : FORMAS_INFO) if (info.codigo().equals(forma)) return info.nome();
        return forma;
    }

    private void finalizar() {
        // Uses the flag cached by the last atualizarValores instead of recomputing from the list.
        if (!ultimoQuitado) {
            Dialogos.erro("Pagamento incompleto", "Falta " + Formatacao.moeda(faltaAtual) + " para fechar a venda.");
            return;
        }
        // Se o troco passa do saldo em dinheiro do caixa, pede o reforço antes de fechar.
        garantirTrocoDisponivel(() -> {
            if (!perguntarFinalizacao()) return;
            vm.fecharVenda(() -> { if (aoFinalizado != null) aoFinalizado.run(); });
        });
    }

    /** Consulta o troco e o saldo em dinheiro do caixa. Se o troco passa do saldo, pede o
     *  reforço (operador sem permissão precisa de senha de autorização). Sem troco, troco
     *  coberto ou saldo nulo: segue sem perguntar nada. */
    private void garantirTrocoDisponivel(Runnable aoPronto) {
        BigDecimal troco = vm.getTrocoAtual();
        // No change to give, null or not positive, skips the balance query entirely.
        if (troco == null || troco.signum() <= 0) { aoPronto.run(); return; }
        vm.consultarSaldoDinheiro(saldo -> {
            // Runs when the view model delivers the drawer balance. Example: change 50 with
            // balance 30 needs a cash reinforcement; with balance 60 it proceeds at once.
            if (saldo == null || troco.compareTo(saldo) <= 0) { aoPronto.run(); return; }
            String senhaAutorizacao = null;
            // Only operators without management permission are asked for an authorization
            // password. Cancelling it aborts without a message.
            if (!vm.isPodeGerenciar()) {
                Optional<String> senha = SenhaAutorizacaoDialog.mostrar("Registrar reforço de caixa");
                if (senha.isEmpty()) return;
                senhaAutorizacao = senha.get();
            }
            var valor = ReforcoCaixaDialog.mostrar(troco, saldo);
            if (valor.isEmpty()) return;
            // aoPronto is handed to the view model, so finalization goes on only when the view
            // model calls it after registering the reinforcement.
            vm.registrarReforcoCaixa(valor.get(), senhaAutorizacao, aoPronto);
        });
    }

    /** Decide a emissão fiscal antes do fechamento da venda e grava o resultado no vm.
     *  false = operador cancelou. */
    private boolean perguntarFinalizacao() {
        // Yes turns on both the NFC-e and printing, then requires the consumer's CPF/CNPJ.
        if (Dialogos.perguntarSimNao("Emitir cupom fiscal?",
            "Emitir a nota fiscal (NFC-e) desta venda?")) {
            vm.emitirNotaFiscalProperty().set(true);
            vm.imprimirCupomProperty().set(true);
            // CPF/CNPJ do consumidor na nota; cancelar o diálogo cancela a finalização.
            Optional<String> cpf = CpfNotaDialog.mostrar();
            if (cpf.isEmpty()) return false;
            vm.cpfCnpjDestinatarioProperty().set(cpf.get());
            return true;
        }
        // No clears the fiscal flag and the CPF. Printing a plain receipt depends on the second
        // question, and this branch always returns true.
        vm.emitirNotaFiscalProperty().set(false);
        vm.cpfCnpjDestinatarioProperty().set("");
        vm.imprimirCupomProperty().set(Dialogos.perguntarSimNao("Emitir cupom?",
            "Imprimir um cupom simples (sem NFC-e) desta venda?"));
        return true;
    }

    /**
     * An unknown forma is ignored. selectAll makes the next keystroke replace the shown amount.
     */
    private void focar(String forma) {
        TextField campo = campos.get(forma);
        if (campo == null) return;
        vm.selecionarForma(forma);
        campo.requestFocus();
        campo.selectAll();
    }

    private void atualizarValores() {
        // Soma o valor por forma a partir dos pagamentos pendentes.
        Map<String, BigDecimal> porForma = new HashMap<>();
        // merge sums repeated kinds: PIX payments of 30 and 20 show 50 in the PIX field.
        for (PdvViewModel.ItemPagamentoLocal p : vm.getPagamentosPendentes())
            porForma.merge(p.forma(), p.valor(), BigDecimal::add);

        for (FormaInfo info : FORMAS_INFO) {
            BigDecimal valor = porForma.getOrDefault(info.codigo(), BigDecimal.ZERO);
            TextField campo = campos.get(info.codigo());
            // A focused field is left alone so a refresh does not overwrite what the operator is
            // typing.
            if (!campo.isFocused()) campo.setText(semPrefixo(valor));
            boolean vazio = valor.signum() == 0;
            // The "vazio" class follows the stored amount, not the typed text, and is added only
            // once because style classes are a list.
            if (vazio && !campo.getStyleClass().contains("vazio")) campo.getStyleClass().add("vazio");
            if (!vazio) campo.getStyleClass().remove("vazio");
        }

        Comanda c = vm.comandaAtualProperty().get();
        // A null comanda counts as a total of zero.
        BigDecimal total = c != null ? c.aReceber() : BigDecimal.ZERO;
        BigDecimal pago = porForma.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal saldo = total.subtract(pago);
        // Example: total 100 and paid 120 give saldo -20, so quitado, falta 0, troco 20; paid 70
        // gives falta 30 and troco 0.
        boolean quitado = saldo.signum() <= 0;
        BigDecimal falta = quitado ? BigDecimal.ZERO : saldo;
        BigDecimal troco = saldo.signum() < 0 ? saldo.negate() : BigDecimal.ZERO;

        totalValor.setText(Formatacao.moeda(total));
        pagoValor.setText(Formatacao.moeda(pago));
        faltaValor.setText(Formatacao.moeda(falta));
        trocoValor.setText(Formatacao.moeda(troco));
        statusTexto.setText(quitado ? "Pronto para finalizar" : "Falta receber");
        statusDot.getStyleClass().removeAll("aberto", "fechado");
        statusDot.getStyleClass().add(quitado ? "aberto" : "fechado");
        alternarClasse(statusPill, "badge-ok", quitado);

        ultimoQuitado = quitado;
        faltaAtual = falta;
        atualizarBotaoFinalizar();
        atualizarDicasRestante(quitado);
    }

    private void atualizarBotaoFinalizar() {
        // Returns without effect if the aside and its button have not been built yet.
        if (botaoFinalizar == null) return;
        botaoFinalizar.setDisable(vm.processandoProperty().get());
        alternarClasse(botaoFinalizar, "aguardando", !ultimoQuitado);
    }

    private void atualizarDicasRestante(boolean quitado) {
        String selecionada = vm.formaPagamentoSelecionadaProperty().get();
        for (FormaInfo info : FORMAS_INFO) {
            // The hint shows only on the selected row, while the sale is still uncovered and that
            // row's stored amount is zero.
            boolean mostrar = !quitado && info.codigo().equals(selecionada)
                && campos.get(info.codigo()).getStyleClass().contains("vazio");
            Label dica = dicasRestante.get(info.codigo());
            dica.setVisible(mostrar);
            dica.setManaged(mostrar);
        }
    }

    private void atualizarSelecao() {
        String selecionada = vm.formaPagamentoSelecionadaProperty().get();
        for (FormaInfo info : FORMAS_INFO) {
            boolean sel = info.codigo().equals(selecionada);
            alternarClasse(linhas.get(info.codigo()), "selecionada", sel);
        }
        // A selection change does not recompute totals, so the cached flag from the last refresh
        // is used.
        atualizarDicasRestante(ultimoQuitado);
    }

    /**
     * Adds the class at most once and removes it when absent from the condition, keeping the style
     * list free of duplicates.
     */
    private static void alternarClasse(Node node, String classe, boolean presente) {
        if (presente) { if (!node.getStyleClass().contains(classe)) node.getStyleClass().add(classe); }
        else node.getStyleClass().remove(classe);
    }

    private void aoPressionarTecla(KeyEvent evento) {
        switch (evento.getCode()) {
            case UP -> { moverSelecao(-1); evento.consume(); }
            case DOWN -> { moverSelecao(1); evento.consume(); }
            // Esc is consumed even when aoVoltar is null.
            case ESCAPE -> { if (aoVoltar != null) aoVoltar.run(); evento.consume(); }
            default -> {}
        }
    }

    private void moverSelecao(int delta) {
        int i = indiceDaForma(vm.formaPagamentoSelecionadaProperty().get());
        // floorMod wraps both ways: index 0 with -1 gives 3 (PIX); index 3 with +1 gives 0
        // (Dinheiro).
        int novo = Math.floorMod(i + delta, FORMAS_INFO.size());
        focar(FORMAS_INFO.get(novo).codigo());
    }

    private int indiceDaForma(String forma) {
        for (int i = 0; i < FORMAS_INFO.size(); i++)
            if (FORMAS_INFO.get(i).codigo().equals(forma)) return i;
        // A null or unknown forma counts as index 0, so the arrows move from Dinheiro's
        // neighbours.
        return 0;
    }

    private static String semPrefixo(BigDecimal valor) {
        // Drops the first three characters of the formatted amount. For the "R$ 0,00" form used in
        // the labels, that is the "R$ " prefix, leaving "0,00" in the field.
        return Formatacao.moeda(valor).substring(3);
    }

    // ─── Helpers ───────────────────────────────────────────────────────────────────

    private static Label rotulo(String texto, String estilo) {
        Label label = new Label(texto);
        // A null style gives a label with no extra class.
        if (estilo != null) label.getStyleClass().add(estilo);
        return label;
    }

    private static Node teclaHint(String texto) {
        return rotulo(texto, "bp-tecla-hint");
    }

    @SuppressWarnings("SameParameterValue")
    private static Node teclaHintSobrePrimario(String texto) {
        Label label = rotulo(texto, "bp-tecla-hint");
        // Extra class for the key hint drawn on top of the primary finalize button.
        label.getStyleClass().add("no-primario");
        return label;
    }

    private static Node voltarTeclaHint(String texto) {
        return rotulo(texto, "bp-pag-btn-voltar-tecla");
    }

    /**
     * Grows to take the free width, pushing the value label to the right edge of its row.
     */
    private static Region espacador() {
        Region r = new Region();
        HBox.setHgrow(r, Priority.ALWAYS);
        return r;
    }
}
