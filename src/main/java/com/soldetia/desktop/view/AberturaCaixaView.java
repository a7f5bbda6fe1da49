package com.soldetia.desktop.view;

import com.soldetia.desktop.model.Caixa;
import com.soldetia.desktop.view.ui.Formatacao;
import com.soldetia.desktop.view.ui.SimboloAbaku;
import com.soldetia.desktop.viewmodel.CaixaViewModel;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * Tela de abertura de caixa. Tudo via teclado: 1-9 escolhe o caixa, ← → navegam entre os caixas
 * livres, Enter leva ao campo do fundo de troco e, nele, abre o caixa; Esc sai.
 */
public final class AberturaCaixaView extends BorderPane {

    /**
     * Formatador do valor de fundo: ponto para milhar e vírgula para decimal, à brasileira.
     */
    private static final DecimalFormat FORMATO_VALOR_FUNDO =
            new DecimalFormat("#,##0.00", new DecimalFormatSymbols(new Locale("pt", "BR")));

    private final CaixaViewModel vm;
    private final Runnable aoAbrir;
    private final Runnable aoSair;

    /** Refs visuais do botão de um caixa na grade, mantidas para alternar os estilos de seleção. */
    private record BotaoCaixa(UUID caixaId, Node raiz, Label badge, Label nome, Label status, boolean emUso) {}

    private final List<BotaoCaixa> botoesCaixa = new ArrayList<>();
    private HBox gradeCaixas;
    private TextField campoFundo;
    private HBox campoFundoContainer;
    private Label labelErro;

    /** Estado do campo de fundo de caixa: valor em centavos, máscara automática à brasileira. */
    private long centavosFundo = 0;
    private boolean valorFundoDigitado = false;
    /** Sinaliza que o valor atual do campo veio da sugestão automática da sobra, não de uma digitação,
     * para a próxima tecla trocar o sugerido pelo que o operador começou a digitar. */
    private boolean fundoSugerido = false;
    /** A tecla 1-9 que acabou de escolher um caixa; o KEY_TYPED dela não vai para o campo de fundo. */
    private boolean digitoEscolheuCaixa = false;

    public AberturaCaixaView(CaixaViewModel vm, Runnable aoAbrir, Runnable aoSair) {
        this.vm = vm;
        this.aoAbrir = aoAbrir;
        this.aoSair = aoSair;
        getStyleClass().add("barbosa-pdv");

        setTop(construirHeader());
        StackPane centro = new StackPane(construirCartao());
        centro.setPadding(new Insets(24));
        setCenter(centro);

        // labelErro already exists at this point because construirCartao ran in setCenter above.
        // Registering this listener before building the card would hit a null label.
        vm.erroProperty().addListener((o, antigo, novo) -> labelErro.setText(novo == null ? "" : novo));
        // The move to the next screen happens only when a turno appears in the model, not directly
        // in abrirCaixa. A failed opening leaves the view in place, with the error shown through
        // erroProperty.
        // The turno property is the session's, shared by every opening screen. A screen that has
        // left the window lets go of it, or a later opening would run each old screen's aoAbrir too.
        com.soldetia.desktop.view.ui.OuvintesDaTela.enquantoNaJanela(this, vm.turnoAtualProperty(), (o, antigo, novo) -> {
            if (novo != null && aoAbrir != null) aoAbrir.run();
        });

        // A grade é refeita a cada mudança dos dados de que ela depende: quem está usando cada caixa (turnosAbertos), os caixas cadastrados (caixasAtivos) e o saldo que ficou em espécie no último fechamento de cada caixa (sobras), usado para sugerir o fundo de troco.
        vm.getTurnosAbertos().addListener((javafx.collections.ListChangeListener<Object>) c -> reconstruirGrade());
        vm.getCaixasAtivos().addListener((javafx.collections.ListChangeListener<Object>) c -> reconstruirGrade());
        vm.getSobras().addListener((javafx.collections.ListChangeListener<Object>) c -> reconstruirGrade());

        // Teclado entra no filtro da própria view: o evento passa por aqui ANTES de chegar ao campo de
        // fundo e, com consume(), é bloqueado de continuar.
        addEventFilter(javafx.scene.input.KeyEvent.KEY_PRESSED, this::aoPressionarTecla);
        // The digit that picked a caixa also arrives as a KEY_TYPED, after the focus moved to the
        // float field; it is dropped here so it doesn't become the float's first digit.
        addEventFilter(javafx.scene.input.KeyEvent.KEY_TYPED, e -> {
            if (digitoEscolheuCaixa) e.consume();
            digitoEscolheuCaixa = false;
        });
        // The view itself must be able to take focus so key events reach its filter before the
        // field is focused. The focus request is deferred because the node is not yet in a scene
        // while the constructor runs.
        setFocusTraversable(true);
        Platform.runLater(this::requestFocus);
    }

    private Node construirHeader() {
        HBox barra = new HBox(12);
        barra.getStyleClass().add("bp-header");
        barra.setAlignment(Pos.CENTER_LEFT);
        barra.setPrefHeight(56);
        barra.setMinHeight(56);

        Region badge = SimboloAbaku.negativo(30);

        HBox titulo = new HBox(6,
                rotulo("abaku", "bp-header-titulo"),
                rotulo("Caixa", "bp-header-titulo-sufixo"));
        titulo.setAlignment(Pos.CENTER_LEFT);

        Region espaco = new Region();
        HBox.setHgrow(espaco, Priority.ALWAYS);

        Region ponto = new Region();
        ponto.getStyleClass().addAll("bp-status-dot", "fechado");
        Label statusTexto = rotulo("Caixa fechado", "bp-status-pill-texto");
        HBox pill = new HBox(8, ponto, statusTexto);
        pill.getStyleClass().add("bp-status-pill");
        pill.setAlignment(Pos.CENTER_LEFT);
        pill.setMaxHeight(Region.USE_PREF_SIZE);

        barra.getChildren().addAll(badge, titulo, espaco, pill);
        return barra;
    }

    private Node construirCartao() {
        VBox cartao = new VBox(20);
        cartao.getStyleClass().add("bp-card");
        cartao.setMaxWidth(860);
        cartao.setPrefWidth(860);

        VBox cabecalho = new VBox(6,
                rotulo("Abertura de caixa", "bp-titulo"),
                rotulo("Escolha o caixa e informe o valor inicial. Só isso.", "bp-subtitulo"));

        cartao.getChildren().addAll(cabecalho, construirInfoBoxes(), construirSecaoCaixas(), construirCampoFundo());

        labelErro = new Label();
        labelErro.getStyleClass().add("bp-erro");
        labelErro.setWrapText(true);
        cartao.getChildren().add(labelErro);

        cartao.getChildren().add(construirRodape());
        return cartao;
    }

    // Operador, data e hora em três quadros informativos; a data e a hora ficam fixas no momento em
    // que a tela é montada.
    private Node construirInfoBoxes() {
        java.time.LocalDateTime agora = java.time.LocalDateTime.now();
        String data = agora.format(java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        String hora = agora.format(java.time.format.DateTimeFormatter.ofPattern("HH:mm:ss"));
        HBox linha = new HBox(16,
                infoBox("OPERADOR", vm.getOperadorLogadoNome(), false),
                infoBox("DATA", data, true),
                infoBox("HORA DE ENTRADA", hora, true));
        for (Node no : linha.getChildren()) HBox.setHgrow(no, Priority.ALWAYS);
        return linha;
    }

    private Node infoBox(String rotuloTexto, String valor, boolean mono) {
        VBox caixa = new VBox(4, rotulo(rotuloTexto, "bp-info-rotulo"), rotulo(valor, "bp-info-valor"));
        // Child 1 is the value label, created second in the VBox above.
        if (mono) caixa.getChildren().get(1).getStyleClass().add("bp-info-valor-mono");
        caixa.getStyleClass().add("bp-info-box");
        caixa.setMaxWidth(Double.MAX_VALUE);
        return caixa;
    }

    private Node construirSecaoCaixas() {
        VBox secao = new VBox(10);
        secao.getChildren().add(rotulo("Caixa", "bp-legenda"));
        gradeCaixas = new HBox(12);
        secao.getChildren().add(gradeCaixas);
        // gradeCaixas must be assigned before this first build.
        reconstruirGrade();
        return secao;
    }

    /** Reconstrói a grade de caixas a partir do estado atual dos dados (caixasAtivos, turnosAbertos e sobras),
     *  descartando e recriando os botões em vez de mutá-los um a um. */
    private void reconstruirGrade() {
        botoesCaixa.clear();
        gradeCaixas.getChildren().clear();
        // O índice exibido no badge é a tecla numérica que escolhe o caixa.
        ObservableList<Caixa> caixas = vm.getCaixasAtivos();
        for (int i = 0; i < caixas.size(); i++) {
            // The badge position is 1-based. Only positions 1 to 9 have a key, so a caixa beyond
            // the ninth can only be picked with the mouse.
            BotaoCaixa b = construirBotaoCaixa(caixas.get(i), i + 1);
            HBox.setHgrow(b.raiz(), Priority.ALWAYS);
            gradeCaixas.getChildren().add(b.raiz());
            botoesCaixa.add(b);
        }
        atualizarSelecaoCaixas();
    }

    private BotaoCaixa construirBotaoCaixa(Caixa caixa, int posicao) {
        // Caixa que outro operador já está usando não pode ser escolhido.
        boolean emUso = vm.operadorUsandoCaixa(caixa.id) != null;

        // Zero-pads the code to two digits: codigo 3 shows as "Caixa 03".
        Label nome = rotulo("Caixa " + String.format("%02d", caixa.codigo), "bp-caixa-nome");
        Label badge = rotulo(String.valueOf(posicao), "bp-caixa-tecla");
        HBox topo = new HBox(nome, espacador(), badge);
        topo.setAlignment(Pos.CENTER_LEFT);

        Label status = rotulo(rotuloStatus(caixa), "bp-caixa-status");

        VBox raiz = new VBox(10, topo, status);
        // Dinheiro que ficou na gaveta no último fechamento desse caixa; mostrado só em caixas livres.
        java.math.BigDecimal sobra = emUso ? null : vm.sobraDoCaixa(caixa.id);
        // Only a positive sobra is shown; zero or negative shows nothing.
        if (sobra != null && sobra.signum() > 0) {
            raiz.getChildren().add(rotulo("Ficaram " + Formatacao.moeda(sobra) + " no último fechamento", "bp-caixa-sobra"));
        }
        raiz.getStyleClass().add("bp-caixa-btn");
        raiz.setPadding(new Insets(12, 14, 12, 14));
        raiz.setMaxWidth(Double.MAX_VALUE);

        BotaoCaixa botao = new BotaoCaixa(caixa.id, raiz, badge, nome, status, emUso);
        // A caixa in use gets no click handler, so the mouse cannot select it either.
        if (!emUso) raiz.setOnMouseClicked(e -> selecionarCaixaGrade(caixa.id));
        return botao;
    }

    private String rotuloStatus(Caixa caixa) {
        String operador = vm.operadorUsandoCaixa(caixa.id);
        return operador != null ? "Em uso · " + operador : "Livre";
    }

    /** Seleciona um caixa pela grade: marca ele no modelo (persistindo a escolha), atualiza os estilos e a
     *  sugestão de fundo de troco, move o foco para o campo de fundo e seleciona o conteúdo. Chamado pelo
     *  clique no botão e pelas teclas numéricas. */
    private void selecionarCaixaGrade(UUID caixaId) {
        selecionarCaixa(caixaId);
        atualizarSelecaoCaixas();
        campoFundo.requestFocus();
        campoFundo.selectAll();
    }

    /** Acesso direto pelas teclas numéricas. Posição fora da grade ou caixa em uso por outro operador é
     * ignorado sem mensagem. */
    private void selecionarCaixaPorPosicao(int posicao) {
        // The bounds check also covers a grid with fewer than 9 caixas.
        if (posicao < 1 || posicao > botoesCaixa.size()) return;
        BotaoCaixa b = botoesCaixa.get(posicao - 1);
        if (b.emUso()) return;
        selecionarCaixaGrade(b.caixaId());
    }

    /** A navegação por ← → passeia pelos caixas livres e pula os que outro operador está usando.
     * Direita avança um caixa livre; esquerda volta um; sem seleção, começa pelo primeiro. */
    private void moverSelecaoGrade(int direcao) {
        List<BotaoCaixa> livres = botoesCaixa.stream().filter(b -> !b.emUso()).toList();
        if (livres.isEmpty()) return;
        // If the stored caixa is now in use, it is not in livres, so atual stays -1.
        UUID selecionadoId = vm.esteCaixaIdProperty().get();
        int atual = -1;
        for (int i = 0; i < livres.size(); i++) {
            if (livres.get(i).caixaId().equals(selecionadoId)) { atual = i; break; }
        }
        // The index is clamped, not wrapped, so at either end the selection stays where it is.
        // With no current selection (atual = -1), both arrows land on index 0. For example, with 3
        // free caixas and atual 2, right gives min(2, 3) = 2.
        int novo = Math.max(0, Math.min(livres.size() - 1, atual + direcao));
        selecionarCaixa(livres.get(novo).caixaId());
        atualizarSelecaoCaixas();
    }

    /** Sugere o fundo de troco a partir do saldo que ficou em espécie no último fechamento do caixa
     * escolhido. Um valor que o operador digitou nunca é tocado por aqui, mesmo trocando de caixa; um
     * valor que veio de uma sugestão anterior é substituído. Caixa sem sobra, ou com sobra zero, zera o
     * campo. */
    private void sugerirFundoDaSobra(UUID caixaId) {
        // The null check is required because construirCartao builds the grid, which calls
        // reconstruirGrade, before construirCampoFundo creates the field. A value the operator
        // typed stays put. A suggested value may be replaced.
        if (campoFundo == null || (valorFundoDigitado && !fundoSugerido)) return;
        java.math.BigDecimal sobra = caixaId == null ? null : vm.sobraDoCaixa(caixaId);
        if (sobra != null && sobra.signum() > 0) {
            // Converts to centavos: 150.50 becomes 15050. Any digits beyond the second decimal
            // place are truncated, not rounded.
            centavosFundo = sobra.movePointRight(2).longValue();
            valorFundoDigitado = true;
            fundoSugerido = true;
        } else {
            centavosFundo = 0;
            valorFundoDigitado = false;
            fundoSugerido = false;
        }
        atualizarTextoMascaraFundo(campoFundo);
    }

    /** Reflete no estilo de cada botão se é o caixa selecionado neste computador e se está em uso, e
     * aplica a sugestão de fundo de troco do caixa selecionado. */
    private void atualizarSelecaoCaixas() {
        UUID selecionadoId = vm.esteCaixaIdProperty().get();
        // This runs on every rebuild, so a change in sobras refreshes the suggestion unless the
        // operator has typed a value.
        sugerirFundoDaSobra(selecionadoId);
        for (BotaoCaixa b : botoesCaixa) {
            // A stored selection that points to a caixa now in use is not highlighted.
            boolean selecionado = !b.emUso() && b.caixaId().equals(selecionadoId);
            alternarClasse(b.raiz(), "selecionada", selecionado);
            alternarClasse(b.badge(), "selecionada", selecionado);
            alternarClasse(b.raiz(), "desabilitada", b.emUso());
            alternarClasse(b.nome(), "desabilitada", b.emUso());
            alternarClasse(b.badge(), "desabilitada", b.emUso());
            alternarClasse(b.status(), "desabilitada", b.emUso());
        }
    }

    /** Liga ou desliga uma classe CSS idempotentemente: checa antes de adicionar para a mesma classe não
     * aparecer duas vezes na lista. */
    private static void alternarClasse(Node node, String classe, boolean presente) {
        if (presente) {
            if (!node.getStyleClass().contains(classe)) node.getStyleClass().add(classe);
        } else {
            node.getStyleClass().remove(classe);
        }
    }

    /** Marca o caixa deste computador no modelo e persiste a escolha. */
    private void selecionarCaixa(UUID caixaId) {
        // The property is set before saving so that salvarEsteCaixa sees the new id.
        vm.esteCaixaIdProperty().set(caixaId);
        vm.salvarEsteCaixa();
    }

    private Node construirCampoFundo() {
        campoFundo = new TextField();
        campoFundo.setPromptText("0,00");
        campoFundo.getStyleClass().add("bp-campo-grande-input");
        campoFundo.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(campoFundo, Priority.ALWAYS);
        // Enter in the field ends up here, because aoPressionarTecla lets Enter through when the
        // field has focus.
        campoFundo.setOnAction(e -> abrirCaixa());
        aplicarMascaraMoeda(campoFundo);
        // The grid was built before this field existed, so the stored caixa's suggestion is applied now.
        sugerirFundoDaSobra(vm.esteCaixaIdProperty().get());

        Label prefixo = rotulo("R$", "bp-campo-grande-prefixo");
        campoFundoContainer = new HBox(10, prefixo, campoFundo);
        campoFundoContainer.getStyleClass().add("bp-campo-grande");
        campoFundoContainer.setAlignment(Pos.CENTER_LEFT);
        campoFundoContainer.setPrefHeight(64);
        campoFundoContainer.setMinHeight(64);
        campoFundo.focusedProperty().addListener((o, antes, focado) ->
                alternarClasse(campoFundoContainer, "focado", focado));

        return new VBox(8, rotulo("Valor inicial no caixa (fundo de troco)", "bp-campo-rotulo"), campoFundoContainer);
    }

    /**
     * Máscara monetária automática à brasileira: dígitos entram por centavos (`25` vira `0,25`), e
     * `BACK_SPACE` ou `DELETE` tira o último. Qualquer outro caractere digitado é descartado; o
     * separador de milhar e a vírgula vêm sempre da formatação.
     */
    private void aplicarMascaraMoeda(TextField campo) {
        campo.addEventFilter(javafx.scene.input.KeyEvent.KEY_TYPED, e -> {
            String caractere = e.getCharacter();
            if (caractere.length() == 1 && Character.isDigit(caractere.charAt(0))) {
                int digito = caractere.charAt(0) - '0';
                // The first digit after an automatic suggestion starts a new value instead of
                // being appended to the suggestion. With 15000 suggested, typing 5 gives "0,05",
                // not "150.000,05".
                if (fundoSugerido) centavosFundo = 0;
                fundoSugerido = false;
                // The cap is 999_999_999 centavos, which shows as "9.999.999,99". It keeps the
                // shift-left-and-add from overflowing the long. Once the cap is reached, more
                // digits leave the value at the cap. Typing 2 then 5 gives 2 and then 25 centavos,
                // shown as "0,25".
                centavosFundo = Math.min(centavosFundo * 10 + digito, 999_999_999L);
                valorFundoDigitado = true;
                atualizarTextoMascaraFundo(campo);
            }
            // Every typed character is consumed, digits included, so the TextField never inserts
            // text itself. The field's text only ever comes from atualizarTextoMascaraFundo.
            e.consume();
        });
        campo.addEventFilter(javafx.scene.input.KeyEvent.KEY_PRESSED, e -> {
            if (e.getCode() == KeyCode.BACK_SPACE || e.getCode() == KeyCode.DELETE) {
                fundoSugerido = false;
                // Integer division drops the last digit: 12345 (123,45) becomes 1234 (12,34).
                // Editing a suggested value also clears fundoSugerido, so the result counts as
                // typed and later suggestions leave it alone.
                centavosFundo = centavosFundo / 10;
                // At zero the field goes blank and shows the "0,00" prompt instead of a formatted
                // zero.
                if (centavosFundo == 0) valorFundoDigitado = false;
                atualizarTextoMascaraFundo(campo);
                // This is consumed so the TextField's own deletion doesn't remove a character from
                // the formatted text.
                e.consume();
            }
        });
    }

    private void atualizarTextoMascaraFundo(TextField campo) {
        if (!valorFundoDigitado) {
            campo.setText("");
            return;
        }
        // BigDecimal.valueOf(123456789, 2) is 1234567.89, formatted as "1.234.567,89".
        campo.setText(FORMATO_VALOR_FUNDO.format(BigDecimal.valueOf(centavosFundo, 2)));
        // The caret is kept at the end, since digits are always appended on the right.
        campo.positionCaret(campo.getText().length());
    }

    private Node construirRodape() {
        // Só dois botões: sair (Esc) e abrir o caixa (Enter).
        Button sair = botaoRodape("Sair", "Esc", "bp-btn-secundario", "bp-btn-secundario-texto", false);
        sair.setOnAction(e -> { if (aoSair != null) aoSair.run(); });
        Button abrir = botaoRodape("Abrir caixa", "Enter", "bp-btn-primario", "bp-btn-primario-texto", true);
        abrir.setOnAction(e -> abrirCaixa());
        HBox rodape = new HBox(12, sair, abrir);
        rodape.setAlignment(Pos.CENTER_RIGHT);
        return rodape;
    }

    private static Button botaoRodape(String texto, String tecla, String classeBotao, String classeTexto,
                                      boolean chipPrimario) {
        Button botao = new Button();
        botao.getStyleClass().addAll("bp-btn", classeBotao);
        botao.setMinHeight(48);
        botao.setPrefHeight(48);
        botao.setMaxHeight(48);
        botao.setAlignment(Pos.CENTER);
        HBox conteudo = new HBox(8, rotulo(texto, classeTexto), chipRodape(tecla, chipPrimario));
        conteudo.setAlignment(Pos.CENTER);
        botao.setGraphic(conteudo);
        return botao;
    }

    /** Quadradinho com o nome da tecla de atalho dentro do botão; é só visual. */
    private static Node chipRodape(String texto, boolean primario) {
        Label label = rotulo(texto, "bp-rodape-chip");
        if (primario) label.getStyleClass().add("bp-rodape-chip-primario");
        return label;
    }

    private void abrirCaixa() {
        // Sem caixa escolhido não há o que abrir.
        if (vm.esteCaixaIdProperty().get() == null) {
            vm.erroProperty().set("Escolha um caixa antes de abrir.");
            return;
        }
        // Centavos become a scale-2 BigDecimal: 15050 becomes 150.50. An empty field opens with
        // 0.00.
        vm.abrirTurno(BigDecimal.valueOf(centavosFundo, 2));
    }

    private void aoPressionarTecla(javafx.scene.input.KeyEvent evento) {
        KeyCode codigo = evento.getCode();
        // Esc is checked before the focus test, so it leaves the screen even while the value field
        // has focus.
        if (codigo == KeyCode.ESCAPE) {
            if (aoSair != null) aoSair.run();
            evento.consume();
            return;
        }
        if (codigo == KeyCode.ENTER) {
            // Enter com o foco no campo do valor segue para o setOnAction do campo, que abre o caixa.
            // Fora do campo, Enter leva o foco até ele.
            if (campoFundo.isFocused()) return;
            if (vm.esteCaixaIdProperty().get() == null) {
                vm.erroProperty().set("Escolha um caixa antes de abrir.");
            } else {
                campoFundo.requestFocus();
                campoFundo.selectAll();
            }
            evento.consume();
            return;
        }
        // Setas e números só navegam a grade quando o foco não está no campo do valor; nele, as setas
        // movem o cursor e os números são dígitos do valor.
        if (campoFundo.isFocused()) return;
        if (codigo == KeyCode.LEFT || codigo == KeyCode.RIGHT) {
            moverSelecaoGrade(codigo == KeyCode.LEFT ? -1 : 1);
            evento.consume();
            return;
        }
        int posicao = 0;
        switch (codigo) {
            case DIGIT1, NUMPAD1 -> posicao = 1;
            case DIGIT2, NUMPAD2 -> posicao = 2;
            case DIGIT3, NUMPAD3 -> posicao = 3;
            case DIGIT4, NUMPAD4 -> posicao = 4;
            case DIGIT5, NUMPAD5 -> posicao = 5;
            case DIGIT6, NUMPAD6 -> posicao = 6;
            case DIGIT7, NUMPAD7 -> posicao = 7;
            case DIGIT8, NUMPAD8 -> posicao = 8;
            case DIGIT9, NUMPAD9 -> posicao = 9;
            default -> { }
        }
        if (posicao > 0) {
            digitoEscolheuCaixa = true;
            selecionarCaixaPorPosicao(posicao);
            evento.consume();
        }
    }


    private static Label rotulo(String texto, String estilo) {
        Label label = new Label(texto);
        // A null style gives a label with no style class.
        if (estilo != null) label.getStyleClass().add(estilo);
        return label;
    }

    private static Region espacador() {
        Region r = new Region();
        HBox.setHgrow(r, Priority.ALWAYS);
        return r;
    }
}
