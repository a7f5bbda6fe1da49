/*
 * Builds the printers screen as a vertical stack: a header, then a two-column row with the
 * discovery/registration card and the configured-printers card, then the production-station card
 * and the print-queue card. Every card reads and writes through the one ImpressorasViewModel.
 * Tables are backed by its observable lists, combos and checkboxes are bound to its properties,
 * and buttons call its methods. The search, test and reprint actions return futures, and each
 * completion is moved back onto the JavaFX thread with Platform.runLater before any dialog opens.
 * Management controls check vm.isPodeGerenciar() once, while each card is built.
 */
package com.soldetia.desktop.view;

import com.soldetia.desktop.model.Caixa;
import com.soldetia.desktop.model.Impressora;
import com.soldetia.desktop.model.ImpressoraCandidata;
import com.soldetia.desktop.model.Secao;
import com.soldetia.desktop.model.TrabalhoImpressao;
import com.soldetia.desktop.service.EstacaoProducaoService;
import com.soldetia.desktop.view.ui.Botao;
import com.soldetia.desktop.view.ui.CabecalhoPagina;
import com.soldetia.desktop.view.ui.Campo;
import com.soldetia.desktop.view.ui.Card;
import com.soldetia.desktop.view.ui.Dialogos;
import com.soldetia.desktop.view.ui.PainelTabela;
import com.soldetia.desktop.viewmodel.Erros;
import com.soldetia.desktop.viewmodel.ImpressorasViewModel;

import java.util.Map;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

/**
 * Tela "Impressoras": busca as impressoras do sistema operacional, cadastra uma por vez
 * (cupom ou comanda), testa e gerencia, além da estação de produção e da fila de impressão.
 */
public final class ImpressorasView extends VBox {

    /**
     * The single source of data and actions, shared by every card builder and by rotuloVinculo for
     * its lookups.
     */
    private final ImpressorasViewModel vm;

    public ImpressorasView(ImpressorasViewModel vm) {
        this.vm = vm;

        setSpacing(16);
        getChildren().add(new CabecalhoPagina(
                "Impressoras", "Descoberta, cadastro, teste e fila de impressão."));

        // Two 50% column constraints split the width evenly whatever the content, with discovery
        // in column 0 and configured printers in column 1.
        GridPane colunas = new GridPane();
        colunas.setHgap(16);
        ColumnConstraints c1 = new ColumnConstraints();
        c1.setPercentWidth(50);
        ColumnConstraints c2 = new ColumnConstraints();
        c2.setPercentWidth(50);
        colunas.getColumnConstraints().addAll(c1, c2);
        colunas.add(construirCardDescoberta(), 0, 0);
        colunas.add(construirCardConfiguradas(), 1, 0);
        getChildren().add(colunas);

        getChildren().add(construirCardEstacao());
        getChildren().add(construirCardFila());
    }

    /** Config da estação desta máquina (toggle + momento). */
    private Card construirCardEstacao() {
        Card card = new Card("Estação de produção",
                "Imprime as vias de cozinha/bar (inclusive o que o garçom lança pelo app) nas impressoras de papel Comanda.");

        // The station service holds the enabled flag and status text for this machine; the
        // checkbox and status label below talk to it directly, not through view-model properties.
        EstacaoProducaoService estacao = vm.getEstacao();

        CheckBox ligar = new CheckBox("Este computador imprime as vias de produção");
        // The initial state is set before the listener is attached, so loading the current value
        // does not call setHabilitada back. This checkbox has no permission check, unlike the
        // moment combo.
        ligar.setSelected(estacao.habilitadaProperty().get());
        ligar.selectedProperty().addListener((o, a, b) -> estacao.setHabilitada(b));

        Label status = new Label();
        status.getStyleClass().add("hint");
        // One-way binding, so the label follows whatever status text the service publishes.
        status.textProperty().bind(estacao.statusProperty());

        // Momento (valor → rótulo).
        Map<String, String> momentos = Map.of(
                "AO_LANCAR", "Ao lançar o item (restaurante)",
                "AO_FECHAR", "Ao fechar a venda",
                "NAO_IMPRIMIR", "Não imprimir");
        // The item list fixes the display order, because Map.of has no iteration order. The map is
        // used only to turn each code into its label.
        ComboBox<String> comboMomento = new ComboBox<>(FXCollections.observableArrayList(
                "AO_LANCAR", "AO_FECHAR", "NAO_IMPRIMIR"));
        comboMomento.setConverter(new StringConverter<>() {
            // A code missing from the map is shown raw, and null is shown as an empty string.
            @Override public String toString(String m) { return m == null ? "" : momentos.getOrDefault(m, m); }
            @Override public String fromString(String s) { return s; }
        });
        // Without manage permission the combo still shows the current moment but cannot be
        // changed.
        comboMomento.setDisable(!vm.isPodeGerenciar());
        // The value is set before the value listener below is registered, so showing the stored
        // moment does not trigger a save.
        comboMomento.setValue(vm.momentoViaProducaoProperty().get());
        // Refletir mudanças externas (refresh após salvar).
        vm.momentoViaProducaoProperty().addListener((o, a, b) -> {
            if (b != null && !b.equals(comboMomento.getValue())) comboMomento.setValue(b);
        });
        // Seleção do combo → gravar (só se mudou de fato).
        comboMomento.valueProperty().addListener((o, a, b) -> {
            // Both guards keep the save from firing on its own echoes. A null old value (the first
            // real selection) still saves. Values pushed in from the view model already equal the
            // property, so they are skipped.
            if (b != null && !b.equals(vm.momentoViaProducaoProperty().get())) {
                // The previous value is captured before the property is overwritten, so
                // salvarMomentoViaProducao receives both the new and the old moment. Setting the
                // property first keeps the later equality checks true, for example combo AO_FECHAR
                // with property AO_FECHAR, so no second save fires.
                String anterior = vm.momentoViaProducaoProperty().get();
                vm.momentoViaProducaoProperty().set(b);
                vm.salvarMomentoViaProducao(b, anterior);
            }
        });

        card.corpo.getChildren().addAll(
                new Campo("Quando a via sai", comboMomento,
                        vm.isPodeGerenciar() ? "Vale pra loja toda." : "Só gerente ou admin muda."),
                ligar, status);
        return card;
    }

    private Card construirCardDescoberta() {
        Card card = new Card("Impressoras encontradas",
                "Busca automática — CUPS/USB no Linux, spooler no Windows.");

        Botao botaoBuscar = new Botao("Buscar impressoras", "search", Botao.Variante.SECUNDARIA);
        botaoBuscar.setMaxWidth(Double.MAX_VALUE);
        // The search button stays disabled while buscandoProperty is true, so a second search
        // cannot start over a running one.
        botaoBuscar.disableProperty().bind(vm.buscandoProperty());
        card.corpo.getChildren().add(botaoBuscar);

        // The table shows vm.getCandidatas() directly, so rows appear as soon as the view model
        // fills that list.
        TableView<ImpressoraCandidata> tabelaCandidatas = new TableView<>(vm.getCandidatas());
        tabelaCandidatas.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);

        TableColumn<ImpressoraCandidata, String> colNome = new TableColumn<>("NOME");
        // Each cell wraps a plain field value at render time. A later change to that field shows
        // only when the table re-renders the row.
        colNome.setCellValueFactory(
                d -> new ReadOnlyObjectWrapper<>(d.getValue().nomeExibicao));
        TableColumn<ImpressoraCandidata, String> colAdapter = new TableColumn<>("ADAPTER");
        colAdapter.setCellValueFactory(
                d -> new ReadOnlyObjectWrapper<>(d.getValue().adapter));
        colAdapter.setPrefWidth(90);
        TableColumn<ImpressoraCandidata, String> colEndereco = new TableColumn<>("ENDEREÇO");
        colEndereco.setCellValueFactory(
                d -> new ReadOnlyObjectWrapper<>(d.getValue().endereco));
        colEndereco.setStyle("-fx-font-family: 'Consolas', monospace;");

        tabelaCandidatas.getColumns().addAll(colNome, colAdapter, colEndereco);

        PainelTabela<ImpressoraCandidata> painelCandidatas = new PainelTabela<>(
                "Candidatas", tabelaCandidatas, "Nenhuma busca feita ainda");

        // whenComplete may run off the FX thread, so dialogs are opened inside Platform.runLater.
        // On failure the method returns before dados is read. A successful search with an empty
        // list only warns, and a non-empty result needs no dialog because the table is already
        // bound to the list.
        botaoBuscar.setOnAction(e -> vm.buscarCandidatas()
                .whenComplete((dados, erro) -> Platform.runLater(() -> {
                    if (erro != null) {
                        Dialogos.erro("Busca falhou",
                                Erros.mensagem(erro, "Não foi possível buscar impressoras."));
                        return;
                    }
                    if (dados.isEmpty()) {
                        Dialogos.avisar("Nenhuma impressora encontrada",
                                "Verifique se está ligada e conectada.");
                    }
                })));

        ComboBox<String> comboPapel = new ComboBox<>(vm.getPapeisDisponiveis());
        comboPapel.setConverter(new StringConverter<>() {
            @Override public String toString(String p) {
                // Only "COMANDA" is labelled Comanda; any other value is labelled Cupom.
                return "COMANDA".equals(p) ? "Comanda" : "Cupom";
            }
            @Override public String fromString(String s) { return s; }
        });
        comboPapel.setMaxWidth(Double.MAX_VALUE);
        comboPapel.valueProperty().bindBidirectional(vm.papelNovoProperty());

        ComboBox<Secao> comboSecao = new ComboBox<>(vm.getSecoesAtivas());
        comboSecao.setConverter(new StringConverter<>() {
            @Override public String toString(Secao s) {
                return s == null ? "" : s.codigo + " — " + s.descricao;
            }
            @Override public Secao fromString(String s) { return null; }
        });
        comboSecao.setMaxWidth(Double.MAX_VALUE);
        // The selection flows one way into the view model as just the id. Clearing the combo
        // stores a null id, which the hint treats as the general comanda printer.
        comboSecao.valueProperty().addListener((obs, antigo, novo) ->
                vm.secaoIdNovoProperty().set(novo == null ? null : novo.id));
        Campo campoSecao = new Campo("Setor (só pra comanda)", comboSecao,
                "Vazio = comanda geral, usada quando o setor do item não tem impressora própria.");

        ComboBox<Caixa> comboCaixa = new ComboBox<>(vm.getCaixasAtivos());
        comboCaixa.setConverter(new StringConverter<>() {
            @Override public String toString(Caixa c) {
                return c == null ? "" : c.codigo + " — " + c.nome;
            }
            @Override public Caixa fromString(String s) { return null; }
        });
        comboCaixa.setMaxWidth(Double.MAX_VALUE);
        // Same one-way pattern as the section combo: only the cashier id reaches the view model,
        // and null when nothing is picked.
        comboCaixa.valueProperty().addListener((obs, antigo, novo) ->
                vm.caixaIdNovoProperty().set(novo == null ? null : novo.id));
        Campo campoCaixa = new Campo("Caixa (só pra cupom)", comboCaixa,
                "Impressora de cupom pertence a um caixa — cada caixa emite na própria série.");

        // Visible and managed are switched together so the hidden field also gives up its layout
        // space. Comanda shows the section field and hides the cashier field, and cupom does the
        // reverse.
        Runnable atualizarVisibilidade = () -> {
            boolean comanda = vm.isPapelComanda();
            campoSecao.setVisible(comanda);
            campoSecao.setManaged(comanda);
            campoCaixa.setVisible(!comanda);
            campoCaixa.setManaged(!comanda);
        };
        vm.papelNovoProperty().addListener((obs, antigo, novo) -> atualizarVisibilidade.run());
        // Runs once by hand because the listener fires only on later changes, and the initial
        // paper also needs the right field shown.
        atualizarVisibilidade.run();

        ComboBox<Integer> comboLargura = new ComboBox<>(
                FXCollections.observableArrayList(ImpressorasViewModel.LARGURAS));
        Map<Integer, String> rotulosLargura = Map.of(
                48, "48 colunas (fonte A)", 64, "64 colunas (fonte B)");
        comboLargura.setConverter(new StringConverter<>() {
            @Override public String toString(Integer l) {
                // Widths with a label show it, e.g. 64 becomes "64 colunas (fonte B)", and any
                // other width such as 80 shows as "80 colunas".
                return l == null ? "" : rotulosLargura.getOrDefault(l, l + " colunas");
            }
            @Override public Integer fromString(String s) { return null; }
        });
        comboLargura.setMaxWidth(Double.MAX_VALUE);
        // Bidirectional, so the view model's default width shows here and the user's choice goes
        // back to larguraNovoProperty.
        comboLargura.valueProperty().bindBidirectional(vm.larguraNovoProperty());

        Label erro = new Label();
        erro.getStyleClass().add("hint-danger");
        erro.textProperty().bind(vm.erroProperty());
        // The label shows only while the error text is non-empty, and managed follows visible so
        // it takes no space when hidden.
        erro.visibleProperty().bind(vm.erroProperty().isNotEmpty());
        erro.managedProperty().bind(erro.visibleProperty());
        erro.setWrapText(true);

        Botao cadastrar = new Botao("Cadastrar selecionada", "plus", Botao.Variante.PRIMARIA);
        cadastrar.setMaxWidth(Double.MAX_VALUE);
        // A bound property cannot be set in JavaFX, so the branch either binds disable to the
        // saving flag or disables the button permanently. It never does both.
        if (vm.isPodeGerenciar()) {
            cadastrar.disableProperty().bind(vm.salvandoProperty());
        } else {
            cadastrar.setDisable(true);
        }
        cadastrar.setOnAction(e -> {
            // Registration uses the table's current selection, not the last search result; with no
            // row selected it warns and calls nothing.
            ImpressoraCandidata selecionada =
                    tabelaCandidatas.getSelectionModel().getSelectedItem();
            if (selecionada == null) {
                Dialogos.avisar("Selecione uma impressora",
                        "Busque e clique numa linha da lista primeiro.");
                return;
            }
            vm.cadastrarCandidataSelecionada(selecionada);
        });

        // The children are added in this order, which is their top-to-bottom order on screen, with
        // the error label last.
        card.corpo.getChildren().addAll(
                painelCandidatas,
                new Campo("Papel", comboPapel),
                campoSecao,
                campoCaixa,
                new Campo("Largura", comboLargura),
                cadastrar,
                erro);

        // Added only for users without manage permission, below the disabled controls, to explain
        // why they are off.
        if (!vm.isPodeGerenciar()) {
            Label aviso = new Label("Configurar impressora exige papel GERENTE ou ADMIN.");
            aviso.getStyleClass().add("hint-danger");
            aviso.setWrapText(true);
            aviso.setVisible(true);
            card.corpo.getChildren().add(aviso);
        }

        return card;
    }

    private Card construirCardConfiguradas() {
        Card card = new Card("Impressoras configuradas");

        // The table shows vm.getVisiveis(), whose contents the "Mostrar inativas" checkbox affects
        // through the view-model property it is bound to.
        TableView<Impressora> tabela = new TableView<>(vm.getVisiveis());
        tabela.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);

        TableColumn<Impressora, String> colNome = new TableColumn<>("NOME");
        colNome.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(d.getValue().nomeExibicao));

        TableColumn<Impressora, String> colPapel = new TableColumn<>("PAPEL");
        colPapel.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(
                "CUPOM".equals(d.getValue().papel) ? "Cupom" : "Comanda"));
        colPapel.setPrefWidth(80);

        TableColumn<Impressora, String> colVinculo = new TableColumn<>("SETOR/CAIXA");
        // The section/cashier label is worked out per cell by rotuloVinculo, which scans the
        // active lists.
        colVinculo.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(rotuloVinculo(d.getValue())));
        colVinculo.setPrefWidth(100);

        TableColumn<Impressora, String> colLargura = new TableColumn<>("LARGURA");
        colLargura.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(
                String.valueOf(d.getValue().larguraColunas)));
        colLargura.setStyle("-fx-font-family: 'Consolas', monospace;");
        colLargura.setPrefWidth(70);

        TableColumn<Impressora, String> colStatus = new TableColumn<>("STATUS");
        colStatus.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(
                d.getValue().ativa ? "Ativa" : "Inativa"));
        colStatus.setPrefWidth(80);

        tabela.getColumns().addAll(colNome, colPapel, colVinculo, colLargura, colStatus);

        PainelTabela<Impressora> painel = new PainelTabela<>(
                "Impressoras", tabela, "Nenhuma impressora cadastrada");

        FlowPane linhaAcoes = new FlowPane(8, 6);
        // Inserted at index 1, so the action row sits second inside the panel and ahead of the
        // notice label that is appended later.
        painel.getChildren().add(1, linhaAcoes);

        Botao testar = new Botao("Testar impressão", "zap", Botao.Variante.SECUNDARIA, Botao.Tamanho.PEQUENO);
        // Same either/or as the register button: bound to testandoProperty when permitted,
        // otherwise permanently disabled.
        if (vm.isPodeGerenciar()) {
            testar.disableProperty().bind(vm.testandoProperty());
        } else {
            testar.setDisable(true);
        }
        testar.setOnAction(e -> {
            Impressora selecionada = tabela.getSelectionModel().getSelectedItem();
            if (selecionada == null) {
                Dialogos.avisar("Selecione uma impressora", "Clique numa linha da lista primeiro.");
                return;
            }
            // The error branch covers a future that failed. A completed test still carries its own
            // outcome, so resultado.sucesso() decides between the sent message and a failure
            // dialog showing motivoErro.
            vm.testar(selecionada)
                    .whenComplete((resultado, erro) -> Platform.runLater(() -> {
                        if (erro != null) {
                            Dialogos.erro("Falha ao imprimir",
                                    Erros.mensagem(erro, "erro desconhecido."));
                            return;
                        }
                        if (resultado.sucesso()) {
                            Dialogos.avisar("Página de teste enviada");
                        } else {
                            Dialogos.avisar("Falha ao imprimir", resultado.motivoErro());
                        }
                    }));
        });
        linhaAcoes.getChildren().add(testar);

        Botao editar = new Botao("Editar", Botao.Variante.SECUNDARIA, Botao.Tamanho.PEQUENO);
        // Only permission controls this button; nothing here disables it while an operation is
        // running.
        editar.setDisable(!vm.isPodeGerenciar());
        editar.setOnAction(e -> {
            Impressora selecionada = tabela.getSelectionModel().getSelectedItem();
            if (selecionada == null) {
                Dialogos.avisar("Selecione uma impressora", "Clique numa linha da lista primeiro.");
                return;
            }
            EditarImpressoraDialog.mostrar(vm, selecionada);
        });
        linhaAcoes.getChildren().add(editar);

        Botao remover = new Botao("Remover", "trash", Botao.Variante.PERIGO, Botao.Tamanho.PEQUENO);
        remover.setDisable(!vm.isPodeGerenciar());
        remover.setOnAction(e -> {
            Impressora selecionada = tabela.getSelectionModel().getSelectedItem();
            if (selecionada == null) {
                Dialogos.avisar("Selecione uma impressora", "Clique numa linha da lista primeiro.");
                return;
            }
            // vm.remover is called only if the user confirms; cancelling leaves the printer
            // untouched.
            if (Dialogos.confirmar("Remover impressora",
                    "Remover \"" + selecionada.nomeExibicao + "\"?\n\n"
                            + "Se ela nunca imprimiu, é apagada de vez. Se já imprimiu, fica "
                            + "inativa (some da lista, e dá para reativar marcando “Mostrar inativas”).",
                    "Remover")) {
                vm.remover(selecionada);
            }
        });
        linhaAcoes.getChildren().add(remover);

        Botao reativar = new Botao("Reativar", Botao.Variante.SECUNDARIA, Botao.Tamanho.PEQUENO);
        reativar.setDisable(!vm.isPodeGerenciar());
        reativar.setOnAction(e -> {
            Impressora selecionada = tabela.getSelectionModel().getSelectedItem();
            if (selecionada == null) {
                Dialogos.avisar("Selecione uma impressora", "Clique numa linha da lista primeiro.");
                return;
            }
            // An active printer gets a warning instead of a call to vm.ativar, so reactivation is
            // requested only for inactive rows.
            if (selecionada.ativa) {
                Dialogos.avisar("Já está ativa", "\"" + selecionada.nomeExibicao + "\" já está ativa.");
                return;
            }
            vm.ativar(selecionada);
        });
        linhaAcoes.getChildren().add(reativar);

        CheckBox mostrarInativas = new CheckBox("Mostrar inativas");
        // Bidirectional, so the checkbox and the view model's flag always agree.
        mostrarInativas.selectedProperty().bindBidirectional(vm.mostrarInativasProperty());
        linhaAcoes.getChildren().add(mostrarInativas);

        Label aviso = new Label();
        aviso.getStyleClass().add("hint");
        aviso.setWrapText(true);
        aviso.textProperty().bind(vm.avisoListaProperty());
        // Same visibility pattern as the error label: hidden and taking no space while the notice
        // text is empty.
        aviso.visibleProperty().bind(vm.avisoListaProperty().isNotEmpty());
        aviso.managedProperty().bind(aviso.visibleProperty());
        painel.getChildren().add(aviso);

        card.corpo.getChildren().add(painel);

        return card;
    }

    private Card construirCardFila() {
        Card card = new Card("Fila de impressão",
                "Trabalhos pendentes ou com erro — falha nunca bloqueia a venda.");

        // Backed by vm.getFila(), so the queue rows change as the view model updates that list.
        TableView<TrabalhoImpressao> tabela = new TableView<>(vm.getFila());
        tabela.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);

        TableColumn<TrabalhoImpressao, String> colTipo = new TableColumn<>("TIPO");
        // Codes go through rotuloTipo and rotuloStatus, and unknown codes are shown as they are.
        colTipo.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(rotuloTipo(d.getValue().tipo)));
        colTipo.setPrefWidth(80);

        TableColumn<TrabalhoImpressao, String> colStatus = new TableColumn<>("STATUS");
        colStatus.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(rotuloStatus(d.getValue().status)));
        colStatus.setPrefWidth(90);

        TableColumn<TrabalhoImpressao, String> colTentativas = new TableColumn<>("TENTATIVAS");
        colTentativas.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(
                String.valueOf(d.getValue().tentativas)));
        colTentativas.setStyle("-fx-font-family: 'Consolas', monospace;");
        colTentativas.setPrefWidth(90);

        TableColumn<TrabalhoImpressao, String> colErro = new TableColumn<>("ERRO");
        // Both null and blank reasons show as an em dash, so the column is never empty.
        colErro.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(
                d.getValue().motivoErro == null || d.getValue().motivoErro.isBlank()
                        ? "—" : d.getValue().motivoErro));

        tabela.getColumns().addAll(colTipo, colStatus, colTentativas, colErro);

        PainelTabela<TrabalhoImpressao> painel = new PainelTabela<>(
                "Fila", tabela, "Nada pendente");

        Botao reimprimir = new Botao("Reimprimir", "refresh", Botao.Variante.SECUNDARIA, Botao.Tamanho.PEQUENO);
        // Disabled only for users without manage permission; nothing else here disables the
        // button.
        if (!vm.isPodeGerenciar()) reimprimir.setDisable(true);
        reimprimir.setOnAction(e -> {
            TrabalhoImpressao selecionado = tabela.getSelectionModel().getSelectedItem();
            if (selecionado == null) {
                Dialogos.avisar("Selecione um trabalho", "Clique numa linha da fila primeiro.");
                return;
            }
            // Same completion handling as the test button: a failed future opens an error dialog,
            // and a completed result uses sucesso() to choose the message.
            vm.reprocessar(selecionado)
                    .whenComplete((resultado, erro) -> Platform.runLater(() -> {
                        if (erro != null) {
                            Dialogos.erro("Falha ao reimprimir",
                                    Erros.mensagem(erro, "erro desconhecido."));
                            return;
                        }
                        if (resultado.sucesso()) {
                            Dialogos.avisar("Reimpresso com sucesso");
                        } else {
                            Dialogos.avisar("Ainda falhou", resultado.motivoErro());
                        }
                    }));
        });
        painel.acao(reimprimir);

        card.corpo.getChildren().add(painel);

        // Padding is set only on this card, after its body is filled.
        card.setPadding(new Insets(16));
        return card;
    }

    /**
     * Cupom printers resolve caixaId against the active cashiers, and other papers resolve secaoId
     * against the active sections, each by linear scan. A null id gives "Geral". An id not in the
     * active list, for example a caixaId whose cashier is gone, gives the inactive/removed text.
     */
    private String rotuloVinculo(Impressora i) {
        if ("CUPOM".equals(i.papel)) {
            if (i.caixaId == null) return "Geral";
            return vm.getCaixasAtivos().stream()
                    .filter(c -> c.id.equals(i.caixaId))
                    .findFirst()
                    .map(c -> c.nome)
                    .orElse("Caixa inativo/removido");
        }
        if (i.secaoId == null) return "Geral";
        return vm.getSecoesAtivas().stream()
                .filter(s -> s.id.equals(i.secaoId))
                .findFirst()
                .map(s -> s.descricao)
                .orElse("Seção inativa/removida");
    }

    /**
     * Known codes get a title-case label, and other codes pass through, e.g. "X" stays "X". tipo
     * must not be null, because a switch on a null String throws NullPointerException.
     */
    private static String rotuloTipo(String tipo) {
        return switch (tipo) {
            case "CUPOM" -> "Cupom";
            case "COMANDA" -> "Comanda";
            case "TESTE" -> "Teste";
            default -> tipo;
        };
    }

    /**
     * Same mapping rule as rotuloTipo: known statuses get a label, unknown ones are returned
     * unchanged, and a null status throws NullPointerException.
     */
    private static String rotuloStatus(String status) {
        return switch (status) {
            case "PENDENTE" -> "Pendente";
            case "IMPRESSO" -> "Impresso";
            case "ERRO" -> "Erro";
            default -> status;
        };
    }
}
