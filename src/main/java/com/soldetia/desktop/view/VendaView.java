package com.soldetia.desktop.view;

import com.soldetia.desktop.model.Empresa;
import com.soldetia.desktop.model.PedidoItem;
import com.soldetia.desktop.model.PerfilFiscal;
import com.soldetia.desktop.model.Produto;
import com.soldetia.desktop.model.Secao;
import com.soldetia.desktop.service.ProdutoExterno;
import com.soldetia.desktop.view.ui.Dialogos;
import com.soldetia.desktop.view.ui.Formatacao;
import com.soldetia.desktop.view.ui.Icones;
import com.soldetia.desktop.view.ui.OuvintesDaTela;
import com.soldetia.desktop.view.ui.SimboloAbaku;
import com.soldetia.desktop.view.ui.Sons;
import com.soldetia.desktop.view.ui.Tema;
import com.soldetia.desktop.viewmodel.PdvViewModel;
import com.soldetia.desktop.viewmodel.pdv.Instrucao;
import com.soldetia.desktop.viewmodel.pdv.LeituraComandaOuMesa;
import com.soldetia.desktop.viewmodel.pdv.ParserPdvRapido;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableStringValue;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;

/**
 * Tela de venda do PDV: cabeçalho com os dados do turno, tabela de itens com o
 * campo de leitura, barra lateral com o item marcado e o total da venda, e
 * rodapé com os atalhos de teclado (F2–F12, Esc).
 */
public final class VendaView extends BorderPane {

    private final PdvViewModel vm;
    private final Runnable aoPagamento;
    private final Runnable aoFecharCaixa;

    private TextField campoProduto;
    private VBox linhasItens;
    private ScrollPane scrollItens;
    private BuscaProdutoOverlay overlayBuscaProduto;

    private Label ultimoNome;
    private Label ultimoCodigo;
    private Label ultimoValorUnit;
    private Label ultimoQtd;
    private Label ultimoSubtotal;
    private Label totalValor;
    private Label totalContagem;

    public VendaView(PdvViewModel vm, Runnable aoPagamento, Runnable aoFecharCaixa) {
        this.vm = vm;
        this.aoPagamento = aoPagamento;
        this.aoFecharCaixa = aoFecharCaixa;

        getStyleClass().add("barbosa-pdv");
        setTop(construirHeader());
        setCenter(construirMain());
        setBottom(construirFooter());

        // Every listener on the vm leaves with this view: a trip to payment and back builds a new
        // VendaView over the same vm, and the old one must stop playing sounds, asking and redrawing.
        // Every list change rebuilds all rows from scratch and refreshes the sidebar.
        OuvintesDaTela.enquantoNaJanela(this, vm.getItensAtivos(), (ListChangeListener<Object>) c -> {
            reconstruirLinhas();
            atualizarUltimoETotal();
        });
        // A change of the marked index (arrows, click, the item just launched) moves the "marcada"
        // row too, which only reconstruirLinhas sets, and refreshes the sidebar.
        OuvintesDaTela.enquantoNaJanela(this, vm.indiceMarcadoProperty(), (obs, o, n) -> {
            reconstruirLinhas();
            atualizarUltimoETotal();
        });
        OuvintesDaTela.enquantoNaJanela(this, vm.totalTextoProperty(), (obs, o, n) -> atualizarUltimoETotal());
        OuvintesDaTela.enquantoNaJanela(this, vm.qtdItensTextoProperty(), (obs, o, n) -> atualizarUltimoETotal());
        // Fills the sidebar once at build time, since the listeners only react to later changes.
        atualizarUltimoETotal();

        OuvintesDaTela.enquantoNaJanela(this, vm.erroProperty(), (obs, antigo, novo) -> {
            // Clearing the property after showing the dialog lets the same message fire again next
            // time. The listener sees the null from that reset and ignores it.
            if (novo != null && !novo.isBlank()) {
                Sons.tocarErro();
                Dialogos.erro("Não foi possível", novo);
                vm.erroProperty().set(null);
            }
        });

        // reforço sonoro quando o código lido foi encontrado.
        OuvintesDaTela.enquantoNaJanela(this, vm.codigoEncontradoPulsoProperty(), (obs, a, b) -> Sons.tocarSucesso());

        // Quando o VM reporta um código que não casou com nenhum produto,
        // oferecemos aqui um diálogo perguntando se o atendente quer
        // cadastrar agora.
        OuvintesDaTela.enquantoNaJanela(this, vm.codigoNaoEncontradoProperty(), (obs, a, b) -> {
            // Same reset pattern as the error property. The set(null) below re-enters this
            // listener with a null value, which is skipped.
            if (b != null && !b.isBlank()) {
                Sons.tocarErro();
                oferecerCadastroRapido(b);
                vm.codigoNaoEncontradoProperty().set(null);
            }
        });

        overlayBuscaProduto = new BuscaProdutoOverlay(vm,
                () -> { campoProduto.clear(); campoProduto.requestFocus(); },
                this::produtoEscolhidoNaBusca);
        // `setManaged(false)` tira o overlay do layout do BorderPane; ele é
        // dimensionado manualmente para o tamanho total da VendaView pelos
        // listeners de width/height.
        overlayBuscaProduto.setManaged(false);
        Runnable ajustarTamanhoOverlay = () ->
                overlayBuscaProduto.resizeRelocate(0, 0, getWidth(), getHeight());
        widthProperty().addListener((obs, a, b) -> ajustarTamanhoOverlay.run());
        heightProperty().addListener((obs, a, b) -> ajustarTamanhoOverlay.run());
        // Added after top, center and bottom, so it is the last child and paints above them.
        getChildren().add(overlayBuscaProduto);
        // Runs once now, while the view may still be 0×0. The listeners resize it once the real
        // size is known.
        ajustarTamanhoOverlay.run();

        // A filter runs in the capture phase, before the focused TextField sees the key. That lets
        // F-keys and arrows be consumed here even while the field has focus.
        addEventFilter(KeyEvent.KEY_PRESSED, this::aoPressionarTecla);

        // Deferred because during construction the view is not yet in a scene, so a focus request
        // would have no effect.
        Platform.runLater(() -> campoProduto.requestFocus());
    }

    private Node construirHeader() {
        HBox barra = new HBox(20);
        barra.getStyleClass().add("bp-header");
        barra.setAlignment(Pos.CENTER_LEFT);
        barra.setPrefHeight(56);
        barra.setMinHeight(56);

        Region badge = SimboloAbaku.negativo(30);

        HBox titulo = new HBox(6,
                rotulo("abaku", "bp-header-titulo"),
                rotulo("Caixa", "bp-header-titulo-sufixo"));
        titulo.setAlignment(Pos.CENTER_LEFT);

        HBox blocoTitulo = new HBox(12, badge, titulo);
        blocoTitulo.setAlignment(Pos.CENTER_LEFT);

        Label caixaValor = new Label();
        caixaValor.textProperty().bind(vm.caixaTextoProperty());
        Node blocoCaixa = infoTurnoPar("Caixa", caixaValor);

        // The operator name is read once. Unlike the till label, it is not bound.
        Node blocoOperador = infoTurnoPar("Operador",
                rotulo(vm.getNomeOperadorLogado(), "bp-header-info-valor"));

        // Date and time are formatted once at construction and are not refreshed afterwards.
        Label dataHora = rotulo(
                LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy · HH:mm")),
                "bp-header-info-mono");

        // Venda aberta: "Comanda 7", "Venda balcão", ou "Mesa 3" com o subtítulo "comanda 12".
        Label vendaTitulo = rotulo(null, "bp-header-info-valor");
        vendaTitulo.textProperty().bind(vm.vendaTituloProperty());
        Label vendaSubtitulo = rotulo(null, "bp-header-info-rotulo");
        vendaSubtitulo.textProperty().bind(vm.vendaSubtituloProperty());

        HBox blocoVenda = new HBox(5, vendaTitulo, vendaSubtitulo);
        blocoVenda.setAlignment(Pos.CENTER_LEFT);

        HBox infoTurno = new HBox(28, blocoCaixa, blocoOperador, dataHora, blocoVenda);
        infoTurno.setAlignment(Pos.CENTER_LEFT);

        Region espaco = new Region();
        HBox.setHgrow(espaco, Priority.ALWAYS);

        // Always built in the open state with a fixed text.
        HBox pillCaixa = pill("Caixa aberto", true);

        // Pill com o modo de venda da empresa: "Balcão" ou "Balcão + Comanda".
        // Atualiza quando a empresa atual muda.
        Label pillVenda = new Label(
                rotuloModoVenda(vm.empresaAtualProperty().get()));
        pillVenda.getStyleClass().add("bp-pill-modo");
        OuvintesDaTela.enquantoNaJanela(this, vm.empresaAtualProperty(), (obs, antigo, novo) ->
                pillVenda.setText(rotuloModoVenda(novo)));
        // Impede que as pills estiquem na altura do header.
        pillCaixa.setMaxHeight(Region.USE_PREF_SIZE);
        pillVenda.setMaxHeight(Region.USE_PREF_SIZE);

        // Indicador "Emitindo cupom fiscal…" — visível apenas enquanto
        // PdvViewModel.emitindoNotaFiscalProperty está true.
        ProgressIndicator progressoNota = new ProgressIndicator();
        progressoNota.getStyleClass().add("bp-progresso-nota");
        progressoNota.setMaxSize(14, 14);

        HBox pillEmitindo = new HBox(8, progressoNota,
                rotulo("Emitindo cupom fiscal…", "bp-status-pill-texto"));
        pillEmitindo.getStyleClass().add("bp-status-pill");
        pillEmitindo.setAlignment(Pos.CENTER_LEFT);
        pillEmitindo.setMaxHeight(Region.USE_PREF_SIZE);
        pillEmitindo.visibleProperty().bind(vm.emitindoNotaFiscalProperty());
        // Managed follows visible, so a hidden pill takes no space in the header.
        pillEmitindo.managedProperty().bind(pillEmitindo.visibleProperty());

        // Avisos da última venda e do modo offline, cada um visível só enquanto tem texto.
        HBox pillOffline = pillAviso(Bindings.when(vm.offlineProperty()).then("Offline").otherwise(""));
        HBox pillPendentes = pillAviso(Bindings.createStringBinding(() -> {
            int n = vm.pendentesSincronizacaoProperty().get();
            return n > 0 ? Formatacao.plural(n, "operação aguardando envio", "operações aguardando envio") : "";
        }, vm.pendentesSincronizacaoProperty()));

        // When the header is short of room only the long warnings shrink; the rest keeps its width.
        for (Region fixo : List.of(blocoTitulo, infoTurno, pillOffline, pillPendentes, pillCaixa, pillVenda)) {
            fixo.setMinWidth(Region.USE_PREF_SIZE);
        }

        barra.getChildren().addAll(blocoTitulo, infoTurno, espaco, pillEmitindo,
                pillAviso(vm.avisoNotaFiscalProperty()), pillAviso(vm.avisoImpressaoProperty()),
                pillOffline, pillPendentes, pillAviso(vm.erroSincronizacaoProperty()),
                pillAviso(vm.avisoPosVendaSincronizadaProperty()), pillCaixa, pillVenda);
        return barra;
    }

    /** Pill de aviso (ponto vermelho) com o texto ligado; some, sem ocupar espaço, enquanto ele está vazio. */
    private HBox pillAviso(ObservableStringValue texto) {
        HBox pill = pill(null, false);
        Label label = (Label) pill.getChildren().get(1);
        label.textProperty().bind(texto);
        label.getStyleClass().add("bp-erro");
        // A long warning wraps onto a second line instead of running off the header.
        label.setWrapText(true);
        pill.setMaxHeight(Region.USE_PREF_SIZE);
        pill.visibleProperty().bind(Bindings.isNotEmpty(texto));
        pill.managedProperty().bind(pill.visibleProperty());
        return pill;
    }

    /** Traduz o modo de venda da empresa para um rótulo curto. Só {@code BALCAO}
     *  vira "Balcão"; qualquer outro valor, ou empresa ausente, cai em
     *  "Balcão + Comanda". */
    private static String rotuloModoVenda(Empresa e) {
        // An absent company falls back to the broader label.
        if (e == null) return "Balcão + Comanda";
        return "BALCAO".equals(e.modoVenda) ? "Balcão" : "Balcão + Comanda";
    }

    private HBox pill(String texto, boolean aberto) {
        Region ponto = new Region();
        ponto.getStyleClass().addAll("bp-status-dot", aberto ? "aberto" : "fechado");

        Label label = rotulo(texto, "bp-status-pill-texto");
        HBox caixa = new HBox(8, ponto, label);
        caixa.getStyleClass().add("bp-status-pill");
        caixa.setAlignment(Pos.CENTER_LEFT);
        return caixa;
    }

    private Node infoTurnoPar(String rotuloTexto, Label valor) {
        valor.getStyleClass().add("bp-header-info-valor");
        HBox linha = new HBox(5,
                rotulo(rotuloTexto, "bp-header-info-rotulo"),
                valor);
        linha.setAlignment(Pos.CENTER_LEFT);
        return linha;
    }

    private Node construirMain() {
        HBox main = new HBox();

        VBox esquerda = new VBox(14);
        esquerda.setPadding(new Insets(20));
        HBox.setHgrow(esquerda, Priority.ALWAYS);
        esquerda.getChildren().addAll(construirTabela(), construirCampoBusca());

        Node direita = construirSidebar();

        main.getChildren().addAll(esquerda, direita);
        return main;
    }

    private Node construirTabela() {
        VBox cartao = new VBox();
        cartao.getStyleClass().add("bp-tabela-cartao");
        VBox.setVgrow(cartao, Priority.ALWAYS);

        HBox cabecalho = linhaTabela(true,
                "#", "CÓDIGO", "DESCRIÇÃO", "QTD", "VL. UNIT.", "TOTAL");
        cabecalho.getStyleClass().add("bp-tabela-cabecalho");

        linhasItens = new VBox();
        scrollItens = new ScrollPane(linhasItens);
        scrollItens.setFitToWidth(true);
        scrollItens.getStyleClass().addAll("bp-tabela-scroll", "bp-tabela-scroll-transparente");
        // Runs before the list listener exists, so items already in the sale show as soon as the
        // view is built.
        reconstruirLinhas();

        // Marca d'água da logo da empresa atrás da área rolável da tabela de
        // itens. Mouse-transparent para não roubar eventos das linhas.
        StackPane corpo = new StackPane(construirMarcaDaguaPdv(), scrollItens);
        VBox.setVgrow(corpo, Priority.ALWAYS);

        cartao.getChildren().addAll(cabecalho, corpo);
        return cartao;
    }

    /** Marca d'água do PDV: a logo da empresa (ou a marca padrão, se não houver
     *  logo) é escalada para cobrir todo o container, centralizada, com 35% de
     *  opacidade. Enquanto a empresa não foi carregada, mostra um spinner no
     *  lugar. O container recebe um clip que arredonda só os cantos inferiores. */
    private Node construirMarcaDaguaPdv() {
        ImageView imagem = new ImageView();
        imagem.setPreserveRatio(true);
        imagem.setSmooth(true);
        imagem.setOpacity(0.35);
        imagem.setMouseTransparent(true);
        imagem.setVisible(false);
        // Unmanaged, so the StackPane neither centers nor resizes the image. Its size and position
        // come only from ajustarCobertura.
        imagem.setManaged(false);

        // Spinner visível enquanto a empresa atual ainda não foi carregada.
        ProgressIndicator carregando = new ProgressIndicator();
        carregando.getStyleClass().add("bp-marca-dagua-carregando");
        carregando.setMaxSize(40, 40);
        carregando.setMouseTransparent(true);
        // Initial state only. Later changes come from atualizar.
        carregando.setVisible(vm.empresaAtualProperty().get() == null);

        StackPane container = new StackPane(imagem, carregando);
        // The whole watermark ignores the mouse so clicks reach the item rows above it.
        container.setMouseTransparent(true);

        // Clip com topo reto e base arredondada. O `clip` é uma Shape que
        // segue o tamanho do container, então reconstruímos toda vez que ele
        // muda de tamanho.
        final double raio = 14;
        Runnable ajustarCobertura = () -> {
            double paneW = container.getWidth();
            double paneH = container.getHeight();
            // Before the first layout the size is 0. Returning here avoids building a zero-size
            // clip and dividing by a zero pane size below. The width and height listeners call
            // again once real sizes arrive.
            if (paneW <= 0 || paneH <= 0) return;

            // Recorte: união de um retângulo reto no topo com um retângulo
            // arredondado — equivale a cortar só os cantos inferiores.
            Rectangle retoEmCima = new Rectangle(
                    paneW, Math.max(0, paneH - raio));
            Rectangle arredondado = new Rectangle(paneW, paneH);
            arredondado.setArcWidth(raio * 2);
            arredondado.setArcHeight(raio * 2);
            container.setClip(Shape.union(retoEmCima, arredondado));

            Image img = imagem.getImage();
            if (img == null) return;
            // Escala de cobertura: a imagem cobre todo o paneW×paneH (o lado
            // que sobra vaza para fora) e fica centralizada nos dois eixos.
            double escala = Math.max(paneW / img.getWidth(), paneH / img.getHeight());
            double imgW = img.getWidth() * escala;
            double imgH = img.getHeight() * escala;
            imagem.setFitWidth(imgW);
            imagem.setFitHeight(imgH);
            imagem.relocate((paneW - imgW) / 2, (paneH - imgH) / 2);
        };
        container.widthProperty().addListener((obs, antigo, novo) -> ajustarCobertura.run());
        container.heightProperty().addListener((obs, antigo, novo) -> ajustarCobertura.run());

        Runnable atualizar = () -> {
            var empresa = vm.empresaAtualProperty().get();
            // Empresa carregada (mesmo que sem logo) — esconde o spinner.
            carregando.setVisible(empresa == null);
            Image logo = EmpresaView.decodificarLogo(
                    empresa != null ? empresa.logoBase64 : null);
            // When the logo does not decode or is absent, the default mark is used. The image is
            // therefore never null once a company has been loaded.
            imagem.setImage(logo != null ? logo : EmpresaView.marcaPadrao());
            imagem.setVisible(empresa != null);
            // Reapplies the scale after the image changes, since the container size may not change
            // and the size listeners would not fire.
            ajustarCobertura.run();
        };
        OuvintesDaTela.enquantoNaJanela(this, vm.empresaAtualProperty(), (obs, antigo, novo) -> atualizar.run());
        atualizar.run();
        return container;
    }

    private void reconstruirLinhas() {
        linhasItens.getChildren().clear();
        ObservableList<PedidoItem> itens = vm.getItensAtivos();
        for (int i = 0; i < itens.size(); i++) {
            PedidoItem item = itens.get(i);
            // The marked row is identified by index, so it follows position, not item identity.
            boolean marcado = i == vm.indiceMarcadoProperty().get();

            HBox linha = linhaTabela(false,
                    String.format("%03d", i + 1),
                    vm.codigoDoItem(item),
                    item.descricaoProduto,
                    numero(item.quantidade),
                    Formatacao.moeda(item.valorUnitario),
                    Formatacao.moeda(item.valorEfetivo));
            linha.getStyleClass().add("bp-tabela-linha");
            if (marcado) linha.getStyleClass().add("marcada");

            int indice = i;
            linha.setOnMouseClicked(e -> vm.indiceMarcadoProperty().set(indice));
            linhasItens.getChildren().add(linha);
        }
    }

    /**
     * Indexed by column position. Data rows need an entry for every column passed to linhaTabela.
     */
    private static final String[] CLASSE_POR_COLUNA = {
            "bp-tabela-indice", "bp-tabela-indice", "bp-tabela-descricao",
            "bp-tabela-numero", "bp-tabela-numero", "bp-tabela-total"
    };

    private HBox linhaTabela(boolean cabecalho, String... colunas) {
        HBox linha = new HBox(12);
        linha.setPadding(new Insets(12, 20, 12, 20));
        linha.setAlignment(Pos.CENTER_LEFT);

        // Larguras em px: as colunas fixas têm largura definida. A coluna
        // DESCRIÇÃO é a única com `-1` e absorve o espaço livre via
        // HBox.setHgrow ALWAYS, mantendo as colunas numéricas alinhadas à
        // direita independente do comprimento da descrição.
        double[] larguras = { 48, 160, -1, 90, 120, 130 };

        for (int i = 0; i < colunas.length; i++) {
            Label label = new Label(colunas[i]);
            label.getStyleClass().add(cabecalho ? "bp-tabela-cabecalho-texto" : CLASSE_POR_COLUNA[i]);
            // Columns from index 3 on (QTD, VL. UNIT., TOTAL) are the numeric ones and are
            // right-aligned below.
            if (i >= 3) {
                label.setMaxWidth(Double.MAX_VALUE); // preenche a coluna para alinhar à direita
                HBox.setHgrow(label, Priority.NEVER);
            }
            if (larguras[i] < 0) {
                // Coluna flex
                label.setMaxWidth(Double.MAX_VALUE);
                HBox.setHgrow(label, Priority.ALWAYS);
            } else {
                label.setPrefWidth(larguras[i]);
                label.setMinWidth(larguras[i]);
                if (i >= 3) label.setAlignment(Pos.CENTER_RIGHT);
            }
            linha.getChildren().add(label);
        }
        return linha;
    }

    private Node construirCampoBusca() {
        campoProduto = new TextField();
        campoProduto.setPromptText("Código de barras, código interno ou nome");
        campoProduto.getStyleClass().add("bp-campo-produto-input");
        campoProduto.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(campoProduto, Priority.ALWAYS);
        // Enter no campo passa a linha por executarComando.
        campoProduto.setOnAction(e -> executarComando());

        Node iconeBusca = Icones.porNome("barcode", Color.web("#0F2E4C"), 24);

        HBox containerCampo = new HBox(14,
                iconeBusca,
                campoProduto,
                teclaHint("F2"));
        containerCampo.getStyleClass().add("bp-campo-produto");
        containerCampo.setAlignment(Pos.CENTER_LEFT);
        containerCampo.setPrefHeight(72);
        containerCampo.setMinHeight(72);

        Label dica = rotulo("ADICIONAR OU PESQUISAR PRODUTO", "bp-campo-produto-rotulo");

        FlowPane legenda = new FlowPane(24, 4, new Node[] {
                dicaAtalho("2*0,25", "+ Enter → venda diversa (se o gerente habilitou)"),
                dicaAtalho("6*código", "→ multiplica a quantidade"),
                dicaAtalho("nome", "+ Enter → abre a busca")
        });

        return new VBox(8, dica, containerCampo, legenda);
    }

    private Node dicaAtalho(String destaque, String resto) {
        HBox linha = new HBox(6,
                rotulo(destaque, "bp-dica-destaque"),
                rotulo(resto, "bp-dica-texto"));
        linha.setAlignment(Pos.CENTER_LEFT);
        return linha;
    }

    /** Interpreta o conteúdo do campo e roteia: ir para o pagamento, desconto rápido,
     *  busca em lista, ou o resto (delegado ao {@link PdvViewModel#executarComando}). */
    private void executarComando() {
        String texto = campoProduto.getText();
        // A null text is treated as empty, so none of the checks below can throw on it.
        String bruto = texto == null ? "" : texto.strip();

        // "p" ou "/" vai direto para o pagamento.
        if (bruto.equalsIgnoreCase("p") || bruto.equals("/")) {
            campoProduto.clear();
            if (aoPagamento != null) aoPagamento.run();
            return;
        }

        // Desconto rápido: "-valor" aplica um desconto desse valor na venda.
        if (bruto.length() > 1 && bruto.charAt(0) == '-') {
            BigDecimal valor = paraDecimalOuNull(bruto.substring(1));
            if (valor != null) {
                campoProduto.clear();
                aplicarDescontoRapido(valor);
                return;
            }
        }

        // Texto que o parser lê como busca por nome abre a busca em lista.
        var instrucao = ParserPdvRapido.interpretar(bruto);
        if (instrucao instanceof Instrucao.BuscarPorNome busca) {
            campoProduto.clear();
            overlayBuscaProduto.mostrar(busca.texto());
            return;
        }

        // Default: delega ao VM.
        vm.executarComando(texto, () -> campoProduto.clear());
        campoProduto.requestFocus();
    }

    /**
     * Oferece o cadastro rápido de um produto cujo código não foi encontrado. As três consultas
     * (sugestão externa, perfis fiscais, seções) são disparadas em paralelo antes da confirmação;
     * se o usuário aceitar, o dialog abre quando as três terminarem, pré-preenchido com o código e,
     * se houver, a descrição sugerida pelo Open Food Facts. Falha em qualquer consulta não impede o
     * dialog — a lista correspondente fica vazia ou a sugestão é omitida.
     */
    private void oferecerCadastroRapido(String codigo) {
        // (1) Sugestão externa de descrição.
        CompletableFuture<Optional<ProdutoExterno>> buscaExterna =
                vm.buscarProdutoExterno(codigo);
        // (2) Catálogos da empresa (perfis fiscais e seções) para preencher os
        //     combos do dialog.
        CompletableFuture<List<PerfilFiscal>> buscaPerfis =
                vm.listarPerfisFiscaisAtivos();
        CompletableFuture<List<Secao>> buscaSecoes =
                vm.listarSecoesAtivas();

        // Diálogo de confirmação fica imediato — não dependemos dos catálogos pra perguntar.
        boolean cadastrar = Dialogos.confirmar(
                "Produto não encontrado",
                "Nenhum produto cadastrado com o código “" + codigo + "”. Cadastrar agora?",
                "Cadastrar");
        if (!cadastrar) {
            // Volta o foco pro campo de leitura pra próxima bipada cair no lugar certo.
            campoProduto.requestFocus();
            return;
        }

        // Aguarda perfis, seções e a sugestão externa, nessa ordem, e então abre o dialog.
        buscaPerfis.whenComplete((perfis, e1) -> Platform.runLater(() -> {
            // A failed lookup becomes an empty list, so the dialog still opens with an empty combo
            // instead of aborting the registration.
            List<PerfilFiscal> perfisAtivos =
                    e1 != null ? List.of() : perfis;
            // The three lookups were started before the confirmation, so they may already be done.
            // Chaining perfis → seções → sugestão fixes the order the results are read in, not the
            // order they finish. Each step hops back to the FX thread with Platform.runLater
            // because whenComplete may run on a pool thread. The dialog must only open on the FX
            // thread.
            buscaSecoes.whenComplete((secoes, e2) -> Platform.runLater(() -> {
                List<Secao> secoesAtivas =
                        e2 != null ? List.of() : secoes;

                // (3) Sugestão externa: usada só se a consulta deu certo e trouxe resultado.
                buscaExterna.whenComplete((sugestao, e3) -> Platform.runLater(() -> {
                    // The suggestion is used only when the lookup did not fail, returned a
                    // non-null Optional and that Optional holds a value. Otherwise the dialog is
                    // prefilled with the code alone.
                    CadastroRapidoProdutoDialog.Prefill prefill = e3 == null && sugestao != null && sugestao.isPresent()
                            ? CadastroRapidoProdutoDialog.Prefill.comSugestaoExterna(
                                    codigo,
                                    sugestao.get().descricaoSugerida(),
                                    "Open Food Facts")
                            : CadastroRapidoProdutoDialog.Prefill.comCodigo(codigo);
                    Optional<Produto> criado =
                            CadastroRapidoProdutoDialog.mostrar(
                                    perfisAtivos, secoesAtivas, prefill, vm::cadastrarProdutoRapido);
                    criado.ifPresent(p -> {
                        Sons.tocarSucesso();
                        vm.lancarProdutoEscolhido(p);
                    });
                    // Runs whether the product was created or the dialog was cancelled, so the
                    // next scan always lands in an empty, focused field.
                    campoProduto.clear();
                    campoProduto.requestFocus();
                }));
            }));
        }));
    }

    /**
     * Recebe o produto escolhido na busca por nome. Se o código do produto é lido pelo
     * parser como lançamento por código, ele é posto no campo para o operador confirmar;
     * caso contrário, o produto é lançado direto.
     */
    private void produtoEscolhidoNaBusca(Produto produto) {
        // A product without a code becomes "", which is parsed like any other text and normally
        // ends in a direct launch.
        String parteCodigo = produto.codigo == null ? "" : produto.codigo.strip();
        var instrucao = ParserPdvRapido.interpretar(parteCodigo);
        // A code the parser would launch by code is put in the field instead of being launched.
        // The caret at position 0 lets the operator add a prefix, such as the "6*" quantity syntax
        // in the legend, before pressing Enter.
        if (instrucao instanceof Instrucao.LancarPorCodigo) {
            campoProduto.setText(parteCodigo);
            campoProduto.requestFocus();
            campoProduto.deselect();
            campoProduto.positionCaret(0);
        } else {
            vm.lancarProdutoEscolhido(produto);
            campoProduto.requestFocus();
        }
    }

    private static BigDecimal paraDecimalOuNull(String s) {
        try {
            BigDecimal valor = Formatacao.lerDecimalOpcional(s, "valor");
            // Zero and negative values count as not-a-discount, the same as unparseable text.
            // Example: "-0" gives null, "-5,00" gives 5,00.
            return (valor != null && valor.signum() > 0) ? valor : null;
        } catch (Formatacao.ValorInvalidoException e) {
            return null;
        }
    }

    /** Aplica desconto rápido pela sintaxe {@code -valor}. Exige venda aberta; quem não
     *  pode gerenciar precisa da senha de autorização. Sempre pede o motivo. */
    private void aplicarDescontoRapido(BigDecimal valor) {
        // Discounts need an open sale. The hint depends on whether comandas are enabled.
        if (!vm.isComandaAtiva()) {
            Dialogos.erro("Nenhuma venda aberta",
                    vm.isComandasHabilitadas()
                            ? "Aperte F6 (comanda) antes de aplicar desconto."
                            : "Lance um item antes de aplicar desconto.");
            return;
        }
        // Stays null for managers, so no password is sent for them.
        String senhaAutorizacao = null;
        if (!vm.isPodeGerenciar()) {
            Optional<String> senha = SenhaAutorizacaoDialog.mostrar(
                    "Aplicar desconto de " + Formatacao.moeda(valor)
                            + " na venda");
            // Cancelling the password dialog aborts before the reason is asked.
            if (senha.isEmpty()) {
                campoProduto.requestFocus();
                return;
            }
            senhaAutorizacao = senha.get();
        }
        Optional<String> motivo = MotivoDialog.desconto(
                "Desconto de " + Formatacao.moeda(valor));
        if (motivo.isEmpty()) {
            campoProduto.requestFocus();
            return;
        }
        vm.aplicarDesconto(null, valor, senhaAutorizacao, motivo.get(),
                () -> Dialogos.avisar("Desconto aplicado",
                        "Total: " + vm.totalTextoProperty().get()));
        campoProduto.requestFocus();
    }

    private Node construirSidebar() {
        VBox sidebar = new VBox(14);
        sidebar.getStyleClass().add("bp-sidebar");
        sidebar.setPadding(new Insets(24));
        // Fixed width: the sidebar does not shrink as the window narrows.
        sidebar.setPrefWidth(430);
        sidebar.setMinWidth(430);

        VBox blocoUltimo = new VBox(4);
        ultimoNome = rotulo("—", "bp-sidebar-ultimo-nome");
        ultimoNome.setWrapText(true);
        ultimoCodigo = rotulo("—", "bp-sidebar-ultimo-codigo");
        blocoUltimo.getChildren().addAll(
                rotulo("ÚLTIMO ITEM", "bp-sidebar-eyebrow"),
                ultimoNome,
                ultimoCodigo);

        GridPane grade = new GridPane();
        grade.setHgap(10);
        grade.setVgap(10);
        // Two equal 50% columns, so the two stat boxes always share the width evenly.
        for (int i = 0; i < 2; i++) {
            ColumnConstraints col = new ColumnConstraints();
            col.setPercentWidth(50);
            grade.getColumnConstraints().add(col);
        }
        ultimoValorUnit = rotulo("—", "bp-sidebar-stat-valor");
        ultimoQtd = rotulo("—", "bp-sidebar-stat-valor");
        grade.add(statBox("VALOR UNIT.", ultimoValorUnit), 0, 0);
        grade.add(statBox("QUANTIDADE", ultimoQtd), 1, 0);

        ultimoSubtotal = rotulo("—", "bp-sidebar-stat-valor");
        HBox subtotalBox = new HBox(rotulo("SUBTOTAL DO ITEM", "bp-sidebar-stat-rotulo"),
                espacador(),
                ultimoSubtotal);
        subtotalBox.setAlignment(Pos.CENTER_LEFT);
        subtotalBox.getStyleClass().add("bp-sidebar-caixa");
        subtotalBox.setPadding(new Insets(14, 16, 14, 16));

        // Caixa "Desconto" usa rótulo e valor dinâmicos do ViewModel e só
        // aparece quando o ViewModel indica desconto visível.
        Label descontoRotuloLabel = rotulo("Desconto", "bp-sidebar-stat-rotulo");
        descontoRotuloLabel.textProperty().bind(vm.descontoRotuloProperty());
        Label descontoValorLabel = rotulo("", "bp-sidebar-stat-valor");
        descontoValorLabel.textProperty().bind(vm.descontoValorTextoProperty());
        HBox descontoBox = new HBox(descontoRotuloLabel, espacador(), descontoValorLabel);
        descontoBox.setAlignment(Pos.CENTER_LEFT);
        descontoBox.getStyleClass().add("bp-sidebar-caixa");
        descontoBox.setPadding(new Insets(14, 16, 14, 16));
        // Managed follows the same flag, so a hidden box leaves no gap in the sidebar.
        descontoBox.visibleProperty().bind(vm.descontoVisivelProperty());
        descontoBox.managedProperty().bind(vm.descontoVisivelProperty());

        // Caixa "Taxa de serviço" — análoga à do desconto, em caixa própria
        // fora do TOTAL DA VENDA.
        Label taxaRotuloLabel = rotulo("Taxa de serviço", "bp-sidebar-stat-rotulo");
        taxaRotuloLabel.textProperty().bind(vm.taxaServicoRotuloProperty());
        Label taxaValorLabel = rotulo("", "bp-sidebar-stat-valor");
        taxaValorLabel.textProperty().bind(vm.taxaServicoValorTextoProperty());
        HBox taxaBox = new HBox(taxaRotuloLabel, espacador(), taxaValorLabel);
        taxaBox.setAlignment(Pos.CENTER_LEFT);
        taxaBox.getStyleClass().add("bp-sidebar-caixa");
        taxaBox.setPadding(new Insets(14, 16, 14, 16));
        taxaBox.visibleProperty().bind(vm.taxaServicoVisivelProperty());
        taxaBox.managedProperty().bind(vm.taxaServicoVisivelProperty());

        Region espacoFlex = new Region();
        VBox.setVgrow(espacoFlex, Priority.ALWAYS);

        totalValor = rotulo("R$ 0,00", "bp-sidebar-total-valor");
        totalContagem = rotulo("0 itens · 0 linhas", "bp-sidebar-total-contagem");
        VBox blocoTotal = new VBox(4,
                rotulo("TOTAL DA VENDA", "bp-sidebar-total-eyebrow"),
                totalValor,
                totalContagem);
        blocoTotal.getStyleClass().add("bp-sidebar-divisor");

        Button botaoPagamento = new Button();
        botaoPagamento.getStyleClass().add("bp-btn-pagamento");
        botaoPagamento.setMaxWidth(Double.MAX_VALUE);
        botaoPagamento.setAlignment(Pos.CENTER);
        HBox conteudoPagamento = new HBox(12,
                rotulo("Ir para pagamento", "bp-btn-pagamento-texto"),
                teclaHintSobrePrimario("F12"));
        conteudoPagamento.setAlignment(Pos.CENTER);
        botaoPagamento.setGraphic(conteudoPagamento);
        botaoPagamento.setOnAction(e -> {
            if (aoPagamento != null) aoPagamento.run();
        });

        sidebar.getChildren().addAll(blocoUltimo, grade, subtotalBox,
                descontoBox, taxaBox,
                espacoFlex, blocoTotal, botaoPagamento);
        return sidebar;
    }

    private Node statBox(String rotuloTexto, Label valor) {
        VBox caixa = new VBox(6, rotulo(rotuloTexto, "bp-sidebar-stat-rotulo"), valor);
        caixa.getStyleClass().add("bp-sidebar-caixa");
        caixa.setPadding(new Insets(14, 16, 14, 16));
        return caixa;
    }

    private void atualizarUltimoETotal() {
        PedidoItem ultimo = vm.itemMarcado();
        // With no marked item every sidebar field shows "—", but the total is still refreshed
        // below.
        if (ultimo == null) {
            ultimoNome.setText("—");
            ultimoCodigo.setText("—");
            ultimoValorUnit.setText("—");
            ultimoQtd.setText("—");
            ultimoSubtotal.setText("—");
        } else {
            ultimoNome.setText(ultimo.descricaoProduto);
            ultimoCodigo.setText(vm.codigoDoItem(ultimo));
            ultimoValorUnit.setText(Formatacao.moeda(ultimo.valorUnitario));
            ultimoQtd.setText(numero(ultimo.quantidade));
            ultimoSubtotal.setText(Formatacao.moeda(ultimo.valorEfetivo));
        }
        totalValor.setText(vm.totalTextoProperty().get());
        int linhas = vm.getItensAtivos().size();
        // The count of lines is the number of active rows. Example: 3 rows give "<qtd text> · 3
        // linhas", while exactly 1 gives "· 1 linha".
        totalContagem.setText(vm.qtdItensTextoProperty().get() + " · " + linhas + (linhas == 1 ? " linha" : " linhas"));
    }

    private Node construirFooter() {
        FlowPane barra = new FlowPane(22, 8);
        barra.getStyleClass().add("bp-rodape");
        barra.setPadding(new Insets(10, 20, 10, 20));
        barra.setAlignment(Pos.CENTER_LEFT);

        Node legendaCadeado = Icones.porNome("lock", Color.web("#B7791F"), 13);
        HBox legenda = new HBox(6,
                legendaCadeado,
                rotulo("pede senha do gerente", "bp-rodape-legenda"));
        legenda.setAlignment(Pos.CENTER_LEFT);

        barra.getChildren().addAll(
                atalhoRodape("F2", "Pesquisar", false),
                atalhoRodape("F3", "Quantidade", false),
                atalhoRodape("F4", "Cancelar item", true),
                atalhoRodape("F5", "Desconto", true),
                atalhoRodape("F6", "Comanda", false),
                atalhoRodape("F7", "Receber fiado", false),
                atalhoRodape("F8", "Sangria", true),
                atalhoRodape("F10", "Fechar caixa", false),
                atalhoRodape("Esc", "Remover item", true),
                legenda);
        return barra;
    }

    private Node atalhoRodape(String tecla, String texto, boolean pedeGerente) {
        HBox linha = new HBox(7, teclaHint(tecla), rotulo(texto, "bp-rodape-texto"));
        if (pedeGerente) {
            linha.getChildren().add(Icones.porNome("lock", Color.web("#B7791F"), 13));
        }
        linha.setAlignment(Pos.CENTER_LEFT);
        return linha;
    }

    /**
     * Atalhos de teclado do PDV, tratados como filtro de eventos da tela inteira.
     */
    private void aoPressionarTecla(KeyEvent evento) {
        // Quando a busca por lista está aberta, o overlay serve as teclas — evitando
        // disparo de atalhos que iriam atropelar a busca atual.
        if (overlayBuscaProduto.isVisible()) return;
        switch (evento.getCode()) {
            // null opens the search with no initial text.
            case F2 -> { overlayBuscaProduto.mostrar(null); evento.consume(); }
            case F3 -> { f3AlterarQuantidade(); evento.consume(); }
            case F4 -> { f4CancelarItem(); evento.consume(); }
            case F5 -> { f5Desconto(); evento.consume(); }
            case F6 -> { f6Comanda(); evento.consume(); }
            case F7 -> { f7ReceberFiado(); evento.consume(); }
            case F8 -> { f8Sangria(); evento.consume(); }
            case F10 -> {
                if (aoFecharCaixa != null) aoFecharCaixa.run();
                evento.consume();
            }
            case F12 -> {
                if (aoPagamento != null) aoPagamento.run();
                evento.consume();
            }
            case ESCAPE -> { escRemoverItem(); evento.consume(); }
            // Consumed so the arrows only move the marked row and never reach the focused field.
            case UP -> { vm.mover(-1); evento.consume(); }
            case DOWN -> { vm.mover(1); evento.consume(); }
            // Not consumed, so typing reaches campoProduto normally.
            default -> { /* demais teclas seguem para o campo */ }
        }
    }

    /**
     * F3: com um item marcado, põe "*" no campo e deixa o cursor depois dele para o
     * operador digitar a nova quantidade.
     */
    private void f3AlterarQuantidade() {
        // No-op without a marked item.
        if (vm.itemMarcado() == null) return;
        // Replaces whatever was typed with "*", with the caret after it.
        campoProduto.setText("*");
        campoProduto.positionCaret(1);
        campoProduto.requestFocus();
    }

    /**
     * F4: cancela o item marcado, se o ViewModel não apontar impedimento.
     */
    private void f4CancelarItem() {
        String motivo = vm.validarCancelamentoMarcado();
        // The VM's impediment is checked before the marked item, so its message is shown even when
        // nothing is marked.
        if (motivo != null) {
            Dialogos.avisar(motivo);
            return;
        }
        PedidoItem item = vm.itemMarcado();
        if (item == null) return;
        removerItem(item);
    }

    /**
     * Remove uma linha da venda. Pede confirmação, marca a linha e pede o motivo do
     * cancelamento. Quem pode gerenciar cancela sem senha; quem não pode precisa da senha
     * de autorização.
     */
    private void removerItem(PedidoItem item) {
        if (!Dialogos.confirmar("Remover item",
                "Remover \"" + item.descricaoProduto + "\"?", "Remover item")) {
            return;
        }
        // Looked up again after the confirmation. If the item has left the list in the meantime,
        // nothing is cancelled. Marking it is required because confirmarCancelarMarcado acts on
        // the marked row, and Esc can pass an item other than the current one.
        int indice = vm.getItensAtivos().indexOf(item);
        if (indice < 0) return;
        vm.indiceMarcadoProperty().set(indice);
        Optional<String> motivo = MotivoDialog.cancelamento(
                "Remover \"" + item.descricaoProduto + "\"");
        if (motivo.isEmpty()) return;
        // Managers cancel without a password (null). Others must supply one; closing the password
        // dialog cancels nothing.
        if (vm.isPodeGerenciar()) {
            vm.confirmarCancelarMarcado(null, motivo.get());
        } else {
            Optional<String> senha = SenhaAutorizacaoDialog.mostrar(
                    "Remover \"" + item.descricaoProduto + "\"");
            senha.ifPresent(s -> vm.confirmarCancelarMarcado(s, motivo.get()));
        }
    }

    /**
     * F5: aplica ou remove o desconto da venda inteira. Exige venda aberta; pede a senha de
     * autorização se o operador não pode gerenciar; o {@link DescontoDialog} coleta o desconto
     * a partir do subtotal elegível e do desconto atual, e toda alteração pede um motivo.
     */
    private void f5Desconto() {
        if (!vm.isComandaAtiva()) {
            Dialogos.erro("Nenhuma venda aberta",
                    vm.isComandasHabilitadas()
                            ? "Aperte F6 (comanda) antes de aplicar desconto."
                            : "Lance um item antes de aplicar desconto.");
            return;
        }
        String senhaAutorizacao = null;
        if (!vm.isPodeGerenciar()) {
            Optional<String> senha = SenhaAutorizacaoDialog.mostrar(
                    "Aplicar desconto na venda");
            if (senha.isEmpty()) return;
            senhaAutorizacao = senha.get();
        }
        // O dialog mostra o desconto já aplicado (se houver) e permite removê-lo.
        String senhaFinal = senhaAutorizacao;
        Optional<DescontoDialog.Resultado> resultado =
                DescontoDialog.mostrar(vm.subtotalElegivelDesconto(), vm.descontoAtual());
        resultado.ifPresent(r -> {
            if (r instanceof DescontoDialog.Resultado.Remover) {
                MotivoDialog.desconto("Remover o desconto").ifPresent(motivo ->
                        vm.removerDesconto(motivo, () -> Dialogos.avisar("Desconto removido")));
            } else if (r instanceof DescontoDialog.Resultado.Aplicar aplicar) {
                // Novo desconto: pede o motivo, depois aplica com a senha se precisou.
                Optional<String> motivo = MotivoDialog.desconto(
                        "Desconto de " + Formatacao.moeda(aplicar.valor()));
                // Returns only from this lambda. No discount is applied when no reason is given.
                if (motivo.isEmpty()) return;
                vm.aplicarDesconto(null, aplicar.valor(), senhaFinal, motivo.get(),
                        () -> Dialogos.avisar("Desconto aplicado",
                                "Total: " + vm.totalTextoProperty().get()));
            }
        });
    }

    /**
     * F6: abre uma comanda (ou mesa, com prefixo M) pelo número digitado. Exige turno aberto;
     * não faz nada se já há uma comanda em andamento.
     */
    private void f6Comanda() {
        if (!vm.isTurnoAberto()) {
            Dialogos.erro("Caixa fechado",
                    "Abra o turno de caixa antes de iniciar uma venda.");
            return;
        }
        // An open comanda makes F6 do nothing, with no message.
        if (vm.isComandaAtiva()) return;
        TextInputDialog dialogo = new TextInputDialog();
        Tema.aplicarEm(dialogo.getDialogPane());
        dialogo.setTitle("Abrir comanda");
        dialogo.setHeaderText(null);
        dialogo.setContentText("Nº da comanda (ou M + nº da mesa, ex.: M12):");
        Optional<String> resultado = dialogo.showAndWait();
        if (resultado.isEmpty()) return;
        LeituraComandaOuMesa entrada =
                LeituraComandaOuMesa.ler(resultado.get());
        // Input that cannot be read as comanda or table number is dropped silently.
        if (entrada == null) return;
        // The VM may call back off the FX thread, so focus is requested through runLater.
        Runnable aoConcluir = () -> Platform.runLater(() -> campoProduto.requestFocus());
        if (entrada.mesa()) {
            vm.abrirMesa(entrada.numero(), aoConcluir);
        } else {
            vm.abrirComanda(entrada.numero(), aoConcluir);
        }
    }

    /**
     * F8: sangria — retirada de dinheiro do caixa. Pede a senha de autorização se o operador não
     * pode gerenciar, consulta o saldo em dinheiro, abre o {@link SangriaDialog} e, confirmado,
     * registra a sangria. Exige turno aberto.
     */
    private void f8Sangria() {
        if (!vm.isTurnoAberto()) {
            Dialogos.erro("Caixa fechado", "Abra o turno de caixa antes de registrar uma sangria.");
            return;
        }
        String senhaAutorizacao = null;
        if (!vm.isPodeGerenciar()) {
            Optional<String> senha = SenhaAutorizacaoDialog.mostrar("Registrar sangria");
            if (senha.isEmpty()) return;
            senhaAutorizacao = senha.get();
        }
        // Effectively final copy for capture in the nested callbacks.
        String senhaFinal = senhaAutorizacao;
        // The dialog opens only after the balance arrives, inside the VM callback.
        vm.consultarSaldoDinheiro(saldo ->
                SangriaDialog.mostrar(saldo).ifPresent(r ->
                        vm.registrarSangria(r.valor(), r.motivo(), senhaFinal,
                                () -> Dialogos.avisar("Sangria registrada",
                                        "Retirada de " + Formatacao.moeda(r.valor()) + " registrada."),
                                msg -> Dialogos.erro("Sangria", msg))));
    }

    /**
     * F7: recebimento de fiado, em dialog à parte.
     */
    private void f7ReceberFiado() {
        ReceberFiadoDialog.mostrar(vm);
    }

    /**
     * Esc na tela de venda, com venda aberta: sem itens, fecha a comanda vazia; com um item,
     * remove esse item; com mais de um, abre o {@link RemoverItemDialog} para o operador escolher
     * qual remover. Sem venda aberta não faz nada.
     */
    private void escRemoverItem() {
        if (!vm.isComandaAtiva()) return;
        ObservableList<PedidoItem> itens = vm.getItensAtivos();
        if (itens.isEmpty()) {
            sairComandaVazia();
        } else if (itens.size() == 1) {
            removerItem(itens.get(0));
        } else {
            RemoverItemDialog.mostrar(itens).ifPresent(this::removerItem);
        }
    }

    /** Cancela a comanda vazia, pedindo a senha de autorização se o operador não pode
     *  gerenciar. */
    private void sairComandaVazia() {
        if (vm.isPodeGerenciar()) {
            // Managers cancel without a password (null). Others cancel only if a password is
            // entered.
            vm.cancelarComandaAtual(null, MOTIVO_COMANDA_VAZIA,
                    () -> Platform.runLater(() -> campoProduto.requestFocus()));
        } else {
            Optional<String> senha = SenhaAutorizacaoDialog.mostrar("Fechar a comanda vazia");
            senha.ifPresent(s -> vm.cancelarComandaAtual(s, MOTIVO_COMANDA_VAZIA,
                    () -> Platform.runLater(() -> campoProduto.requestFocus())));
        }
    }

    /** Motivo fixo usado quando uma comanda vazia é fechada pelo PDV. */
    private static final String MOTIVO_COMANDA_VAZIA = "Comanda vazia fechada no PDV";

    private static Label rotulo(String texto, String estilo) {
        Label label = new Label(texto);
        if (estilo != null) label.getStyleClass().add(estilo);
        return label;
    }

    private static Node teclaHint(String texto) {
        return rotulo(texto, "bp-tecla-hint");
    }

    private static Node teclaHintSobrePrimario(String texto) {
        Label label = rotulo(texto, "bp-tecla-hint");
        label.getStyleClass().add("no-primario");
        return label;
    }

    private static Region espacador() {
        Region r = new Region();
        HBox.setHgrow(r, Priority.ALWAYS);
        return r;
    }

    private static String numero(BigDecimal v) {
        // Trailing zeros are dropped and exponent notation is avoided. Example: 2.500 → "2.5",
        // 10.00 → "10". The separator is a dot, not locale-formatted. v must not be null.
        return v.stripTrailingZeros().toPlainString();
    }
}
