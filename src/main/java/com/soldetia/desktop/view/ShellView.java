package com.soldetia.desktop.view;

import com.soldetia.desktop.Versao;
import com.soldetia.desktop.view.ui.BotaoIcone;
import com.soldetia.desktop.view.ui.Chip;
import com.soldetia.desktop.view.ui.Cores;
import com.soldetia.desktop.view.ui.Dialogos;
import com.soldetia.desktop.view.ui.Formatacao;
import com.soldetia.desktop.view.ui.Icones;
import com.soldetia.desktop.view.ui.SimboloAbaku;
import com.soldetia.desktop.view.ui.Tema;
import com.soldetia.desktop.viewmodel.CaixaViewModel;
import com.soldetia.desktop.viewmodel.ClientesViewModel;
import com.soldetia.desktop.viewmodel.ComandasViewModel;
import com.soldetia.desktop.viewmodel.ContasPagarViewModel;
import com.soldetia.desktop.viewmodel.EmConstrucaoViewModel;
import com.soldetia.desktop.viewmodel.EmpresaViewModel;
import com.soldetia.desktop.viewmodel.EntradaMercadoriaViewModel;
import com.soldetia.desktop.viewmodel.EstoqueViewModel;
import com.soldetia.desktop.viewmodel.FiscalViewModel;
import com.soldetia.desktop.viewmodel.FornecedoresViewModel;
import com.soldetia.desktop.viewmodel.ImpressorasViewModel;
import com.soldetia.desktop.viewmodel.MesasViewModel;
import com.soldetia.desktop.viewmodel.PainelViewModel;
import com.soldetia.desktop.viewmodel.PerfisFiscaisViewModel;
import com.soldetia.desktop.viewmodel.ProdutosViewModel;
import com.soldetia.desktop.viewmodel.RelatoriosViewModel;
import com.soldetia.desktop.viewmodel.SecoesViewModel;
import com.soldetia.desktop.viewmodel.ShellViewModel;
import com.soldetia.desktop.viewmodel.TelaCacheavel;
import com.soldetia.desktop.viewmodel.UsuariosViewModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Circle;

/**
 * Casca da aplicação autenticada: sidebar + top-bar + conteúdo + barra de status.
 *
 * A sidebar traz o bloco de marca, a navegação e o cartão do usuário logado (com botão
 * de sair); a top-bar mostra a trilha da tela, a busca global, a licença e o turno de caixa;
 * a barra de status mostra a conexão, o tenant, a versão e o relógio.
 */
public final class ShellView extends BorderPane {

    /** [chave-de-navegação, rótulo, ícone em Icones, seção do menu]. */
    private record PaginaInfo(String chave, String titulo, String icone, String secao) {}
    /**
     * Menu unificado. Registrar nova rota = 1 PaginaInfo aqui + 1 caso em construirView
     * (ou EmConstrucaoView se ainda for só casca).
     */
    private static final List<PaginaInfo> PAGINAS = List.of(
            // -- OPERAÇÃO --
            new PaginaInfo("painel", "Painel", "gauge", "OPERAÇÃO"),
            new PaginaInfo("caixa", "Caixa", "cash", "OPERAÇÃO"),
            new PaginaInfo("pdv", "PDV", "cart", "OPERAÇÃO"),
            new PaginaInfo("comandas", "Comandas", "clipboard", "OPERAÇÃO"),
            new PaginaInfo("mesas", "Mesas", "store", "OPERAÇÃO"),
            // -- CADASTROS --
            new PaginaInfo("produtos", "Produtos", "box", "CADASTROS"),
            new PaginaInfo("clientes", "Clientes", "users", "CADASTROS"),
            new PaginaInfo("estoque", "Estoque", "layers", "CADASTROS"),
            new PaginaInfo("secoes", "Seções", "tag", "CADASTROS"),
            new PaginaInfo("fornecedores", "Fornecedores", "users", "CADASTROS"),
            // -- GESTÃO --
            new PaginaInfo("empresa", "Empresa", "store", "GESTÃO"),
            new PaginaInfo("entrada-mercadoria", "Entrada de Mercadoria", "layers", "GESTÃO"),
            new PaginaInfo("contas-pagar", "Contas a Pagar", "wallet", "GESTÃO"),
            new PaginaInfo("perfis-fiscais", "Perfis fiscais", "tag", "GESTÃO"),
            new PaginaInfo("fiscal", "Fiscal", "file", "GESTÃO"),
            new PaginaInfo("impressoras", "Impressoras", "printer", "GESTÃO"),
            new PaginaInfo("relatorios", "Relatórios", "chart", "GESTÃO"),
            new PaginaInfo("usuarios", "Usuários", "users", "GESTÃO")
    );

    private final ShellViewModel vm;
    private final StackPane conteudo = new StackPane();

    // -- estado do colapso da sidebar --
    private VBox sidebarRaiz;
    private boolean recolhido = false;
    private static final double LARGURA_SIDEBAR = 248;
    private static final double LARGURA_SIDEBAR_RECOLHIDA = 68;
    private Label nomeMarca;
    private Label tagMarca;
    private VBox colunaNav;
    private BotaoIcone botaoTema;
    private VBox textosUsuario;
    private BotaoIcone botaoSair;

    public ShellView(ShellViewModel vm) {
        this.vm = vm;

        setLeft(construirSidebar());

        VBox coluna = new VBox();
        coluna.getChildren().add(construirTopBar());
        // The padding sits inside the scroll pane, so it scrolls together with the screen.
        conteudo.setPadding(new Insets(32));
        // Rolagem vertical para telas mais altas que a janela.
        ScrollPane scrollConteudo = new ScrollPane(conteudo);
        // Fit-to-width makes the content follow the viewport width, so only vertical scrolling
        // happens.
        scrollConteudo.setFitToWidth(true);
        VBox.setVgrow(scrollConteudo, Priority.ALWAYS);
        coluna.getChildren().add(scrollConteudo);
        coluna.getChildren().add(construirStatusBar());
        setCenter(coluna);

        vm.currentViewModelProperty().addListener((obs, antigo, novo) -> {
            // Ao SAIR de uma tela cacheável: avisa a tela que ela deixou de ser exibida.
            if (antigo instanceof TelaCacheavel sai) sai.aoOcultar();
            atualizarConteudo(novo);
        });
        // The listener fires only on later changes, so the current view-model is rendered here
        // explicitly. This first screen has no predecessor, so no aoOcultar runs.
        atualizarConteudo(vm.currentViewModelProperty().get());

        // Sair de uma tela com alterações não salvas pede consentimento.
        vm.definirConfirmadorSaida(() -> Dialogos.confirmar(
                "Alterações não salvas",
                "Há mudanças não salvas nesta tela. Descartar e sair?", "Descartar"));

        // Atalhos globais: Ctrl+K / F1 = paleta de comandos; Ctrl+B = recolher sidebar.
        // Filtro no nó raiz = pegam de qualquer lugar da tela, independentemente do foco.
        addEventFilter(javafx.scene.input.KeyEvent.KEY_PRESSED, this::aoPressionarTecla);
    }

    private void aoPressionarTecla(javafx.scene.input.KeyEvent e) {
        // Key handling is an event filter on the root, so it runs in the capture phase before the
        // focused control sees the key. consume() keeps Ctrl+K and Ctrl+B from also reaching that
        // control.
        if (e.isControlDown() && e.getCode() == javafx.scene.input.KeyCode.K) {
            abrirPaletaComandos(); e.consume();
        } else if (e.isControlDown() && e.getCode() == javafx.scene.input.KeyCode.B) {
            alternarRecolhimento(); e.consume();
        } else if (e.getCode() == javafx.scene.input.KeyCode.F1) {
            abrirPaletaComandos(); e.consume();
        }
    }

    /** Cache de conteúdo: a View guarda o NÓ de cada tela cacheável. Voltar = reattach do
     *  mesmo nó via setAll, sem reconstruir e sem perder posição. */
    private final Map<Object, Node> viewsEmCache = new java.util.IdentityHashMap<>();
    /** View-models já mostrados ao menos uma vez — a primeira exibição é sinalizada em aoMostrar. */
    private final Set<Object> jaMostradas =
            java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

    private void atualizarConteudo(Object viewModel) {
        long t0 = System.nanoTime();
        // Views are looked up in the cache only for TelaCacheavel view-models, and the map
        // compares keys by identity, not equals. Two equal but distinct view-model instances
        // therefore get separate nodes, and every other view-model gets a fresh View on each
        // visit.
        Node view = viewModel instanceof TelaCacheavel ? viewsEmCache.get(viewModel) : null;
        boolean cacheHit = view != null;
        // construirView always returns a node, falling back to a label, so view is non-null from
        // here on.
        if (view == null) view = construirView(viewModel);
        // On a cache hit this stores the same node again, which changes nothing.
        if (viewModel instanceof TelaCacheavel) viewsEmCache.put(viewModel, view);
        // setAll detaches whatever was shown. A cached node stays alive through viewsEmCache, so
        // reattaching it keeps its scroll position and field state.
        conteudo.getChildren().setAll(view);
        // Ao ENTRAR numa tela cacheável: avisa a tela, indicando se é a primeira exibição.
        if (viewModel instanceof TelaCacheavel entra) entra.aoMostrar(jaMostradas.add(viewModel));
        if (com.soldetia.desktop.diag.Diagnostico.ativo()) diagnosticarMontagem(view, t0, cacheHit);
    }

    /** Fábrica de Views caso a caso, conforme o tipo do view-model. */
    private Node construirView(Object viewModel) {
        Node view;
        // The first matching instanceof branch wins. Any view-model type not listed falls through
        // to the placeholder label.
        if (viewModel instanceof CaixaViewModel caixaVm) view = new CaixaView(caixaVm);
        else if (viewModel instanceof EmpresaViewModel empresaVm) view = new EmpresaView(empresaVm);
        else if (viewModel instanceof ImpressorasViewModel impressorasVm) view = new ImpressorasView(impressorasVm);
        else if (viewModel instanceof PainelViewModel painelVm) view = new PainelView(painelVm);
        else if (viewModel instanceof MesasViewModel mesasVm) view = new MesasView(mesasVm);
        else if (viewModel instanceof ComandasViewModel comandasVm) view = new ComandasView(comandasVm);
        else if (viewModel instanceof RelatoriosViewModel relatoriosVm) view = new RelatoriosView(relatoriosVm);
        else if (viewModel instanceof EmConstrucaoViewModel construcaoVm) view = new EmConstrucaoView(construcaoVm);
        else if (viewModel instanceof SecoesViewModel secoesVm) view = new SecoesView(secoesVm);
        else if (viewModel instanceof FornecedoresViewModel fornecedoresVm) view = new FornecedoresView(fornecedoresVm);
        else if (viewModel instanceof ClientesViewModel clientesVm) view = new ClientesView(clientesVm);
        else if (viewModel instanceof UsuariosViewModel usuariosVm) view = new UsuariosView(usuariosVm);
        else if (viewModel instanceof PerfisFiscaisViewModel perfisVm) view = new PerfisFiscaisView(perfisVm);
        else if (viewModel instanceof ProdutosViewModel produtosVm) view = new ProdutosView(produtosVm);
        else if (viewModel instanceof EstoqueViewModel estoqueVm) view = new EstoqueView(estoqueVm);
        else if (viewModel instanceof FiscalViewModel fiscalVm) view = new FiscalView(fiscalVm);
        else if (viewModel instanceof EntradaMercadoriaViewModel entradaVm) view = new EntradaMercadoriaView(entradaVm);
        else if (viewModel instanceof ContasPagarViewModel contasVm) view = new ContasPagarView(contasVm);
        else view = new Label("Tela não implementada: " + viewModel);
        return view;
    }

    /** Diagnóstico da montagem: tempo de construção (ou reaproveitamento do cache), total de nós,
     *  nós com efeito/sombra e uma marca no primeiro quadro desenhado depois da troca. */
    private static void diagnosticarMontagem(Node view, long t0, boolean cacheHit) {
        // Integer division truncates, so a build taking 0.9 ms is reported as 0 ms.
        long construirMs = (System.nanoTime() - t0) / 1_000_000;
        // n[0] holds the total node count and n[1] the count of nodes with an effect. An array
        // lets the recursion accumulate both.
        int[] n = new int[2];
        contarNos(view, n);
        com.soldetia.desktop.diag.Diagnostico.marcar(
                (cacheHit ? "tela reaproveitada do cache (" : "tela montada (construção da View: ")
                        + construirMs + " ms; " + n[0] + " nós, " + n[1] + " com efeito/sombra)");
        // The timer's handle runs on the next animation pulse, after the swapped content has been
        // laid out and drawn. Calling stop() inside the first handle limits this to a single mark
        // per screen change.
        new javafx.animation.AnimationTimer() {
            @Override public void handle(long agora) {
                stop(); // um quadro só
                com.soldetia.desktop.diag.Diagnostico.marcar("primeiro quadro desenhado depois da montagem");
            }
        }.start(); // dispara no próximo pulso de animação
    }

    /** Conta recursivamente os nós: c[0] = total, c[1] = com efeito. */
    private static void contarNos(Node no, int[] c) {
        // The root node itself is counted, so a lone Label yields 1 node. The recursion goes as
        // deep as the scene tree.
        c[0]++;
        if (no.getEffect() != null) c[1]++;
        if (no instanceof javafx.scene.Parent pai) {
            for (Node filho : pai.getChildrenUnmodifiable()) contarNos(filho, c);
        }
    }

    private Node construirSidebar() {
        sidebarRaiz = new VBox();
        sidebarRaiz.getStyleClass().add("sidebar");
        // Pinning the minimum width to the preferred width stops BorderPane from squeezing the
        // sidebar when the window narrows.
        sidebarRaiz.setPrefWidth(LARGURA_SIDEBAR);
        sidebarRaiz.setMinWidth(LARGURA_SIDEBAR);

        // Cabeçalho de marca: símbolo 34x34 + nome + tag.
        HBox marca = new HBox(12);
        marca.getStyleClass().add("sidebar-cabecalho");
        marca.setPrefHeight(64);
        marca.setMinHeight(64);
        marca.setPadding(new Insets(0, 20, 0, 20));
        marca.setAlignment(Pos.CENTER_LEFT);
        StackPane marcaIcone = new StackPane(SimboloAbaku.negativo(30));
        marcaIcone.setPrefSize(34, 34);
        marcaIcone.setMinSize(34, 34);
        marcaIcone.setMaxSize(34, 34);
        marcaIcone.setAlignment(Pos.CENTER);
        marca.getChildren().add(marcaIcone);
        VBox textosMarca = new VBox(0);
        nomeMarca = new Label("abaku");
        nomeMarca.getStyleClass().add("brand-name");
        tagMarca = new Label("Gestão");
        tagMarca.getStyleClass().add("brand-tag");
        textosMarca.getChildren().addAll(nomeMarca, tagMarca);
        marca.getChildren().add(textosMarca);
        sidebarRaiz.getChildren().add(marca);

        colunaNav = new VBox(2);
        colunaNav.setPadding(new Insets(0, 12, 20, 12));
        String secaoAtual = null;
        // A header is emitted whenever the section changes from the previous page. PAGINAS must
        // keep each section contiguous, or a split section gets a second header.
        for (PaginaInfo pagina : paginasPermitidas()) {
            // The first page always gets a header, because the section is compared against null.
            if (!pagina.secao().equals(secaoAtual)) {
                secaoAtual = pagina.secao();
                colunaNav.getChildren().add(rotuloSecao(secaoAtual));
            }
            colunaNav.getChildren().add(
                    itemNav(pagina.titulo(), pagina.icone(), pagina.chave(), () -> vm.navegar(pagina.chave())));
        }
        // Rolagem: o menu inteiro pode não caber na janela; cabeçalho e rodapé ficam fixos.
        ScrollPane scrollNav = new ScrollPane(colunaNav);
        scrollNav.setFitToWidth(true);
        VBox.setVgrow(scrollNav, Priority.ALWAYS);
        sidebarRaiz.getChildren().add(scrollNav);

        sidebarRaiz.getChildren().add(construirRodapeSidebar());
        return sidebarRaiz;
    }

    private static PaginaInfo paginaPorChave(String chave) {
        // Returns the first page with this key, or null for an unknown key; the breadcrumb then
        // shows two empty labels.
        return PAGINAS.stream().filter(p -> p.chave().equals(chave)).findFirst().orElse(null);
    }

    /** Páginas que o usuário pode ver: admin/gerente veem todas; os demais só as de
     *  OPERAÇÃO, sem Painel e Caixa. */
    private List<PaginaInfo> paginasPermitidas() {
        // When sessao is null, the restricted list is used. Non-managers end up with PDV, Comandas
        // and Mesas.
        if (vm.sessao != null && vm.sessao.ehGerenteOuAdmin()) return PAGINAS;
        return PAGINAS.stream()
                .filter(p -> "OPERAÇÃO".equals(p.secao()) && !"painel".equals(p.chave())
                        && !"caixa".equals(p.chave()))
                .toList();
    }

    private Label rotuloSecao(String texto) {
        Label l = new Label(texto);
        l.getStyleClass().add("nav-section-label");
        l.setPadding(new Insets(20, 0, 6, 12));
        return l;
    }

    private Button itemNav(String texto, String icone, String chave, Runnable acao) {
        StackPane envelopeIcone = new StackPane();
        HBox linha = new HBox(12);
        linha.setAlignment(Pos.CENTER_LEFT);
        linha.getChildren().add(envelopeIcone);
        Label label = new Label(texto);
        label.getStyleClass().add("botao-texto");
        linha.getChildren().add(label);

        Button botao = new Button();
        botao.setGraphic(linha);
        botao.setMaxWidth(Double.MAX_VALUE);
        botao.setAlignment(Pos.CENTER_LEFT);
        botao.setPadding(new Insets(9, 12, 9, 13));
        botao.getStyleClass().add("item-nav");
        botao.setCursor(Cursor.HAND);

        // The active class is removed before it may be added, so it is never duplicated. The icon
        // node is rebuilt because its color is fixed when Icones.porNome creates it.
        Runnable atualizarEstilo = () -> {
            boolean ativo = chave.equals(vm.paginaAtivaProperty().get());
            botao.getStyleClass().removeAll("item-nav-ativo");
            if (ativo) botao.getStyleClass().add("item-nav-ativo");
            // Ícone na cor de item ativo ou na cor do texto da navegação.
            envelopeIcone.getChildren().setAll(
                    Icones.porNome(icone, ativo ? Cores.NAV_ICON_ATIVO() : Cores.NAV_TEXT(), 18));
        };
        // Each nav item registers its own listener, so one page change restyles every item.
        vm.paginaAtivaProperty().addListener((obs, antigo, novo) -> atualizarEstilo.run());
        atualizarEstilo.run();

        botao.setOnAction(e -> acao.run());
        return botao;
    }

    /** Cartão do usuário logado + botão de sair. */
    private Node construirRodapeSidebar() {
        VBox rodape = new VBox(8);
        rodape.getStyleClass().add("sidebar-rodape");
        rodape.setPadding(new Insets(14, 16, 14, 16));

        // Linha do usuário: avatar + nome/papel + botão de sair.
        HBox linhaUsuario = new HBox(10);
        linhaUsuario.setAlignment(Pos.CENTER_LEFT);
        Label avatar = new Label(iniciais(vm.sessao.nome));
        avatar.getStyleClass().add("avatar");
        avatar.setPrefSize(36, 36);
        avatar.setMinSize(36, 36);
        avatar.setMaxSize(36, 36);
        avatar.setAlignment(Pos.CENTER);
        textosUsuario = new VBox(0);
        Label nome = new Label(vm.sessao.nome);
        nome.getStyleClass().add("nome-usuario");
        Label papel = new Label(papelPorExtenso(vm.sessao.papel));
        papel.getStyleClass().add("papel-usuario");
        textosUsuario.getChildren().addAll(nome, papel);
        HBox.setHgrow(textosUsuario, Priority.ALWAYS);
        botaoSair = new BotaoIcone("logout", "Encerrar sessão", true);
        botaoSair.getStyleClass().add("sidebar-botao-sair");
        botaoSair.setPrefSize(34, 34);
        botaoSair.setMinSize(34, 34);
        botaoSair.setMaxSize(34, 34);
        botaoSair.setOnAction(e -> vm.sair());
        linhaUsuario.getChildren().addAll(avatar, textosUsuario, botaoSair);
        rodape.getChildren().add(linhaUsuario);

        return rodape;
    }

    /** Iniciais do nome do operador para o avatar (ex.: "Operador Demo" → "OD"). */
    private static String iniciais(String nome) {
        if (nome == null || nome.isBlank()) return "—";
        String[] partes = nome.trim().split("\\s+");
        // After trim and the blank check, partes[0] is non-empty, so substring(0, 1) cannot fail.
        // For example, "  ana maria souza " becomes "AS", and a single name gives one letter.
        String primeira = partes[0].substring(0, 1);
        String ultima = partes.length > 1 ? partes[partes.length - 1].substring(0, 1) : "";
        return (primeira + ultima).toUpperCase();
    }

    /** Papel técnico da API → rótulo por extenso (ex.: ADMIN → "Administrador"). */
    private static String papelPorExtenso(String papel) {
        if (papel == null) return "";
        return switch (papel) {
            case "ADMIN" -> "Administrador";
            case "GERENTE" -> "Gerente";
            case "OPERADOR" -> "Operador";
            // Roles not listed here are shown exactly as received.
            default -> papel;
        };
    }

    /**
     * Recolhe/expande a sidebar.
     * Some textos (marca, labels de seção, textos dos itens, nome do usuário, botão de sair);
     * os itens de navegação ficam só com o ícone.
     */
    private void alternarRecolhimento() {
        recolhido = !recolhido;
        double largura = recolhido ? LARGURA_SIDEBAR_RECOLHIDA : LARGURA_SIDEBAR;
        // The minimum width moves with the preferred width. Otherwise BorderPane could not shrink
        // the sidebar below 248 when it is collapsed to 68.
        sidebarRaiz.setPrefWidth(largura);
        sidebarRaiz.setMinWidth(largura);
        nomeMarca.setVisible(!recolhido);
        // setManaged(false) takes the node out of layout so its space is reclaimed.
        // setVisible(false) alone would leave an empty gap.
        nomeMarca.setManaged(!recolhido);
        tagMarca.setVisible(!recolhido);
        tagMarca.setManaged(!recolhido);
        // This loop depends on the layout built in construirSidebar and itemNav. Section headers
        // are direct Label children, and each item is a Button whose graphic is an HBox holding
        // the icon at index 0 and the text at index 1. Reordering that HBox would hide the icon
        // instead of the text.
        for (Node no : colunaNav.getChildren()) {
            if (no instanceof javafx.scene.control.Label l) {
                l.setVisible(!recolhido);
                l.setManaged(!recolhido);
            } else if (no instanceof Button b && b.getGraphic() instanceof HBox box && box.getChildren().size() > 1) {
                box.getChildren().get(1).setVisible(!recolhido);
                box.getChildren().get(1).setManaged(!recolhido);
            }
        }
        textosUsuario.setVisible(!recolhido);
        textosUsuario.setManaged(!recolhido);
        botaoSair.setVisible(!recolhido);
        botaoSair.setManaged(!recolhido);
    }

    /**
     * Top-bar do shell: botão de recolher o menu + trilha de contexto à esquerda; busca global,
     * chip de licença (contagem regressiva até a expiração), chip do turno de caixa e
     * alternador de tema à direita.
     *
     * A busca global abre a Paleta de Comandos, que navega pelas telas permitidas do menu.
     */
    private Node construirTopBar() {
        HBox barra = new HBox(16);
        barra.getStyleClass().add("topbar");
        barra.setPrefHeight(64);
        barra.setMinHeight(64);
        barra.setPadding(new Insets(0, 32, 0, 32));
        barra.setAlignment(Pos.CENTER_LEFT);

        BotaoIcone recolher = new BotaoIcone("menu", "Recolher menu (Ctrl+B)");
        recolher.setPrefSize(36, 36);
        recolher.setMinSize(36, 36);
        recolher.setMaxSize(36, 36);
        recolher.setOnAction(e -> alternarRecolhimento());

        // Trilha de contexto Seção ▸ Tela — acompanha a página ativa.
        Label rotuloGrupo = new Label();
        rotuloGrupo.getStyleClass().add("breadcrumb-grupo");
        Node separador = Icones.porNome("chevron-right", Cores.TEXT_FAINT(), 14);
        Label rotuloTela = new Label();
        rotuloTela.getStyleClass().add("breadcrumb-tela");
        HBox trilha = new HBox(6, rotuloGrupo, separador, rotuloTela);
        trilha.setAlignment(Pos.CENTER_LEFT);
        Runnable atualizarTrilha = () -> {
            String chave = vm.paginaAtivaProperty().get();
            PaginaInfo pagina = paginaPorChave(chave);
            rotuloGrupo.setText(pagina != null ? tituloCapitalizado(pagina.secao()) : "");
            rotuloTela.setText(pagina != null ? pagina.titulo() : "");
        };
        vm.paginaAtivaProperty().addListener((obs, antigo, novo) -> atualizarTrilha.run());
        atualizarTrilha.run();

        Region espaco = new Region();
        HBox.setHgrow(espaco, Priority.ALWAYS);

        Node busca = construirCampoBuscaGlobal();

        // Licença: contagem regressiva até a expiração.
        Node chipLicenca = construirChipLicenca();

        // Estado do turno de caixa.
        Chip chipTurno = new Chip();
        Runnable atualizarTurno = () -> {
            // A non-null current shift means the till is open.
            boolean aberto = vm.turnoAtualProperty().get() != null;
            chipTurno.definir(aberto ? "Caixa aberto" : "Caixa fechado", aberto ? "success" : "warning");
        };
        vm.turnoAtualProperty().addListener((obs, antigo, novo) -> atualizarTurno.run());
        atualizarTurno.run();

        botaoTema = new BotaoIcone(Tema.escuro() ? "sun" : "moon", "Alternar tema (claro/escuro)");
        botaoTema.setPrefSize(36, 36);
        botaoTema.setMinSize(36, 36);
        botaoTema.setMaxSize(36, 36);
        botaoTema.setOnAction(e -> Tema.alternar());

        barra.getChildren().addAll(recolher, trilha, espaco, busca, chipLicenca, chipTurno, botaoTema);
        return barra;
    }

    /** "CAIXA" → "Caixa", com locale pt-BR. */
    private static String tituloCapitalizado(String s) {
        if (s == null || s.isBlank()) return "";
        // A fixed pt-BR locale keeps case mapping independent of the machine's default locale. For
        // example, "OPERAÇÃO" becomes "Operação" and "GESTÃO" becomes "Gestão".
        java.util.Locale br = new java.util.Locale("pt", "BR");
        return s.substring(0, 1).toUpperCase(br) + s.substring(1).toLowerCase(br);
    }

    /** Campo de busca global: parece campo (lupa + placeholder + KeyCap F1),
     *  mas é um alvo de clique que abre a paleta de comandos. */
    private Node construirCampoBuscaGlobal() {
        HBox caixa = new HBox(8);
        caixa.getStyleClass().add("campo-busca-global");
        // Fixed at 280x36 so the fake field keeps its size however wide the top bar is.
        caixa.setPrefSize(280, 36);
        caixa.setMinSize(280, 36);
        caixa.setMaxSize(280, 36);
        caixa.setAlignment(Pos.CENTER_LEFT);
        caixa.setCursor(Cursor.HAND);
        Node lupa = Icones.porNome("search", Cores.TEXT_FAINT(), 15);
        Label placeholder = new Label("Buscar produto, cliente, nota…");
        placeholder.getStyleClass().add("campo-busca-placeholder");
        HBox.setHgrow(placeholder, Priority.ALWAYS);
        Label f1 = new Label("F1");
        f1.getStyleClass().add("keycap");
        caixa.getChildren().addAll(lupa, placeholder, f1);
        // Only mouse clicks open the palette from here; the keyboard path is F1 through the root
        // filter.
        caixa.setOnMouseClicked(e -> abrirPaletaComandos());
        return caixa;
    }

    /** Chip de licença: "Licença · N dias" a partir da data de expiração; sem expiração
     *  conhecida (ou com data inválida) não mostra nada. */
    private Node construirChipLicenca() {
        Chip chip = new Chip();
        Runnable atualizar = () -> {
            // The chip is hidden first, so a missing date, a blank date or a parse failure all
            // leave it hidden.
            chip.setVisible(false); chip.setManaged(false);
            String iso = vm.licencaExpiraEmProperty().get();
            if (iso == null || iso.isBlank()) return;
            try {
                // Expects an ISO yyyy-MM-dd date. Any other shape throws and is swallowed below.
                java.time.LocalDate exp = java.time.LocalDate.parse(iso);
                // This counts whole days from today to the expiry date. Expiry three days ahead
                // gives 3 ("danger"), 14 days ahead gives "warning", and 15 or more gives
                // "success". On the expiry day the value is 0, and after it the value is negative;
                // both show as "danger".
                long dias = java.time.temporal.ChronoUnit.DAYS.between(java.time.LocalDate.now(), exp);
                String texto = "Licença · " + Formatacao.plural(dias, "dia", "dias");
                String tom = dias <= 3 ? "danger" : dias <= 14 ? "warning" : "success";
                chip.definir(texto, tom);
                chip.setVisible(true); chip.setManaged(true);
            } catch (Exception ignorado) { /* data inesperada: melhor omitir que inventar */ }
        };
        vm.licencaExpiraEmProperty().addListener((obs, antigo, novo) -> atualizar.run());
        atualizar.run();
        return chip;
    }

    /** Paleta de Comandos com as telas permitidas do menu unificado.
     *  A ação é trocar a página ativa (vm.navegar) — mesmo caminho da sidebar. */
    private void abrirPaletaComandos() {
        // Uses the same permission filter as the sidebar, so the palette never offers a page the
        // menu hides.
        List<PaletaComandosDialog.Item> itens = paginasPermitidas().stream()
                .map(p -> new PaletaComandosDialog.Item(p.chave(), p.titulo(), p.secao(), p.icone()))
                .toList();
        // An empty Optional means the dialog closed without a choice, and navigation is left
        // unchanged.
        PaletaComandosDialog.mostrar(new ArrayList<>(itens)).ifPresent(vm::navegar);
    }

    /**
     * Barra de status inferior: conexão e tenant à esquerda; versão e relógio à direita.
     */
    private Node construirStatusBar() {
        HBox barra = new HBox(6);
        barra.getStyleClass().add("statusbar");
        barra.setPrefHeight(36);
        barra.setMinHeight(36);
        barra.setPadding(new Insets(0, 32, 0, 32));
        barra.setAlignment(Pos.CENTER_LEFT);

        // Conexão com o backend — ponto + texto, conforme o estado online do VM.
        Circle pontoConexao = new Circle(3.5);
        Label textoConexao = new Label();
        textoConexao.getStyleClass().add("status-text");
        Runnable atualizarConexao = () -> {
            boolean online = vm.onlineProperty().get();
            // Both dot classes are removed before one is added, so exactly one is ever present.
            pontoConexao.getStyleClass().removeAll("status-dot-on", "status-dot-off");
            pontoConexao.getStyleClass().add(online ? "status-dot-on" : "status-dot-off");
            textoConexao.setText(online ? "Conectado" : "Offline — sincronização pendente");
        };
        vm.onlineProperty().addListener((obs, antigo, novo) -> atualizarConexao.run());
        atualizarConexao.run();
        barra.getChildren().addAll(pontoConexao, textoConexao);

        Label separador1 = new Label("·");
        separador1.getStyleClass().add("status-text");
        Label rotuloTenant = new Label("Tenant");
        rotuloTenant.getStyleClass().add("status-text");
        // A null tenant slug is shown as an empty label.
        Label tenant = new Label(vm.sessao.tenantSlug != null ? vm.sessao.tenantSlug : "");
        tenant.getStyleClass().add("status-mono");
        barra.getChildren().addAll(separador1, rotuloTenant, tenant);

        Region espaco = new Region();
        HBox.setHgrow(espaco, Priority.ALWAYS);
        barra.getChildren().add(espaco);

        Label versao = new Label("Abaku ERP " + Versao.atual() + " · um produto Orvalho Software");
        versao.getStyleClass().add("status-text");
        barra.getChildren().add(versao);

        Label separador2 = new Label("·");
        separador2.getStyleClass().add("status-text");
        barra.getChildren().add(separador2);

        // Relógio local, atualizado a cada segundo.
        Label relogio = new Label();
        relogio.getStyleClass().add("status-mono");
        java.time.format.DateTimeFormatter fmt = java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");
        // Set immediately because the first KeyFrame fires only after one second. The pattern
        // shows minutes, so a change appears within a second of each minute boundary.
        relogio.setText(java.time.LocalDateTime.now().format(fmt));
        javafx.animation.Timeline tique = new javafx.animation.Timeline(
                new javafx.animation.KeyFrame(javafx.util.Duration.seconds(1),
                        e -> relogio.setText(java.time.LocalDateTime.now().format(fmt))));
        // Repeats the one-second tick without end.
        tique.setCycleCount(javafx.animation.Animation.INDEFINITE);
        tique.play();
        barra.getChildren().add(relogio);

        return barra;
    }
}
