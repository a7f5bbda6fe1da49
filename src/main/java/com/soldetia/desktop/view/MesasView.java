/*
 * Shows the dining room as a grid of table cards and, for users who can manage, a registry with
 * batch creation and a table of actions. The grid is rebuilt from vm.getMapa() on every change to
 * that list, and a timeline reloads the map periodically, but only while the view is attached to a
 * scene. Each card's context menu offers status changes that depend on the card's current status.
 * Occupied cards also offer dialogs for transferring items and merging tables, which hand the
 * user's choices to the view model. Errors and notices from these actions appear in labels bound
 * to the view model.
 */
package com.soldetia.desktop.view;

import com.soldetia.desktop.model.Mesa;
import com.soldetia.desktop.model.MesaNoMapa;
import com.soldetia.desktop.model.PedidoItem;
import com.soldetia.desktop.view.ui.Botao;
import com.soldetia.desktop.view.ui.CabecalhoPagina;
import com.soldetia.desktop.view.ui.Campo;
import com.soldetia.desktop.view.ui.Card;
import com.soldetia.desktop.view.ui.Chip;
import com.soldetia.desktop.view.ui.Dialogos;
import com.soldetia.desktop.view.ui.Formatacao;
import com.soldetia.desktop.view.ui.Tema;
import com.soldetia.desktop.viewmodel.MesasViewModel;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.ListChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

/**
 * Mapa do salão + cadastro. A cobrança da mesa é feita <b>no PDV</b> (F6 e
 * M + número, ex.: M12). Aqui fica a planta viva (status, área, transferir
 * itens, juntar mesas) e, pra quem pode gerenciar, o cadastro com criação em lote.
 */
public final class MesasView extends VBox {

    /**
     * Refresh period in seconds. Each cycle of the timeline calls vm.carregar().
     */
    private static final int ATUALIZAR_SEGUNDOS = 20;

    private final MesasViewModel vm;
    /**
     * Kept as a field because redesenhar() replaces its children on every change to the map list.
     * The gap is 12 pixels both horizontally and vertically.
     */
    private final FlowPane grade = new FlowPane(12, 12);

    public MesasView(MesasViewModel vm) {
        this.vm = vm;
        setSpacing(16);
        setPadding(new Insets(24));

        getChildren().add(new CabecalhoPagina("Mesas",
                "Mapa do salão e cadastro. Pra cobrar uma mesa no PDV: F6 e digite M + número (ex.: M12)."));

        // Erros e avisos das ações de mapa (transferir, juntar) aterrissam aqui.
        Label erro = new Label();
        erro.getStyleClass().add("hint-danger");
        erro.textProperty().bind(vm.erroProperty());
        erro.visibleProperty().bind(vm.erroProperty().isNotEmpty());
        erro.managedProperty().bind(erro.visibleProperty());
        getChildren().add(erro);

        Label aviso = new Label();
        aviso.getStyleClass().add("hint");
        aviso.textProperty().bind(vm.avisoProperty());
        aviso.visibleProperty().bind(vm.avisoProperty().isNotEmpty());
        aviso.managedProperty().bind(aviso.visibleProperty());
        getChildren().add(aviso);

        getChildren().add(construirMapa());
        // The permission is checked once, at construction, so the registry card is either built
        // now or never.
        if (vm.isPodeGerenciar()) getChildren().add(construirCadastro());

        // Enquanto a view está na cena, recarrega o mapa a cada ATUALIZAR_SEGUNDOS.
        Timeline atualizar = new Timeline(new KeyFrame(Duration.seconds(ATUALIZAR_SEGUNDOS), e -> vm.carregar()));
        // The timeline runs forever but is started and stopped from the scene listener. Its first
        // reload comes one full period after it starts playing, not immediately.
        atualizar.setCycleCount(Timeline.INDEFINITE);
        sceneProperty().addListener((o, antes, agora) -> {
            // A null scene means the view was removed, so stopping here keeps a detached view from
            // reloading the map in the background.
            if (agora == null) atualizar.stop();
            else atualizar.play();
        });
    }

    // --- Mapa do salão: cartões por status ----------------------------------------

    private Card construirMapa() {
        Card card = new Card("Mapa do salão", "Clique direito numa mesa pra marcar pedindo conta, limpeza ou livre.");

        HBox legenda = new HBox(16,
                new Chip("Livre", "success"),
                new Chip("Ocupada", "info"),
                new Chip("Pedindo conta", "warning"),
                new Chip("Limpeza", "neutral"));
        Botao atualizar = new Botao("Atualizar", "refresh", Botao.Variante.FANTASMA, Botao.Tamanho.PEQUENO);
        atualizar.setOnAction(e -> vm.carregar());
        HBox topo = new HBox(12, legenda, new Region(), atualizar);
        // The empty Region at index 1 grows, which pushes the Atualizar button to the right edge.
        HBox.setHgrow(topo.getChildren().get(1), Priority.ALWAYS);
        topo.setAlignment(Pos.CENTER_LEFT);

        Label vazio = new Label("Nenhuma mesa cadastrada ainda."
                + (vm.isPodeGerenciar() ? " Crie as mesas no cadastro abaixo." : " Peça pro gerente cadastrar."));
        vazio.getStyleClass().add("hint");
        vazio.visibleProperty().bind(Bindings.isEmpty(vm.getMapa()));
        vazio.managedProperty().bind(vazio.visibleProperty());

        // Any change to the map list rebuilds every card rather than patching the grid. The direct
        // call afterwards draws the current contents, because the listener only fires on later
        // changes.
        vm.getMapa().addListener((ListChangeListener<Object>) c -> redesenhar());
        redesenhar();

        card.corpo.getChildren().addAll(topo, vazio, grade);
        return card;
    }

    private void redesenhar() {
        // Replacing all children also rebuilds each context menu, so the menus always match the
        // latest statuses.
        grade.getChildren().setAll(vm.getMapa().stream().map(this::cartaoMesa).toList());
    }

    private Node cartaoMesa(MesaNoMapa m) {
        // A null or blank name falls back to the number. For example, table 12 with no name shows
        // "Mesa 12".
        Label numero = new Label(m.nome != null && !m.nome.isBlank() ? m.nome : "Mesa " + m.numero);
        numero.setStyle("-fx-font-size: 16px; -fx-font-weight: 700;");

        Chip chip = new Chip(textoStatus(m.status), tomStatus(m.status));
        VBox caixa = new VBox(6, numero, chip);

        if (m.area != null) {
            // Inserted at index 1, between the name and the chip. For example, area "Varanda" with
            // capacity 4 gives "Varanda · 4 lugares". Capacity is omitted when null.
            Label area = new Label(m.area + (m.capacidade != null ? " · " + m.capacidade + " lugares" : ""));
            area.getStyleClass().add("hint");
            caixa.getChildren().add(1, area);
        }
        // The amount due, open time and late-item count only appear when the table has at least
        // one comanda. The open time is also skipped when minutosAberta() is null.
        if (m.comandas != null && !m.comandas.isEmpty()) {
            Label total = new Label(Formatacao.moeda(m.totalAReceber));
            total.setStyle("-fx-font-weight: 600;");
            caixa.getChildren().add(total);

            if (m.minutosAberta() != null) {
                Label tempo = new Label("aberta há " + m.minutosAberta() + " min");
                tempo.getStyleClass().add("hint");
                caixa.getChildren().add(tempo);
            }
            if (m.itensAtrasados() > 0) {
                Label atrasados = new Label(
                        Formatacao.plural(m.itensAtrasados(), "item atrasado", "itens atrasados"));
                atrasados.getStyleClass().add("hint-danger");
                caixa.getChildren().add(atrasados);
            }
        }

        caixa.setPadding(new Insets(12));
        caixa.setPrefWidth(150);
        caixa.setMinHeight(96);
        caixa.setStyle("-fx-background-color: -surface; -fx-background-radius: 10;"
                + " -fx-border-color: -border-color; -fx-border-radius: 10;");

        // Ações rápidas pelo menu de contexto: pedindo conta / limpeza / livre.
        ContextMenu menu = new ContextMenu();
        // "Occupied" here covers both OCUPADA and PEDINDO_CONTA. The result: OCUPADA gets "Pedindo
        // a conta"; PEDINDO_CONTA gets an option that sets LIVRE; LIMPEZA gets "Marcar livre"; and
        // any other status, including null, gets "Marcar limpeza". Both occupied statuses also get
        // the transfer and merge options.
        boolean ocupada = "OCUPADA".equals(m.status) || "PEDINDO_CONTA".equals(m.status);
        if ("OCUPADA".equals(m.status))
            menu.getItems().add(item("Pedindo a conta", () -> vm.marcar(m, "PEDINDO_CONTA")));
        if ("PEDINDO_CONTA".equals(m.status))
            menu.getItems().add(item("Tirar \"pedindo conta\"", () -> vm.marcar(m, "LIVRE")));
        if (!ocupada && !"LIMPEZA".equals(m.status))
            menu.getItems().add(item("Marcar limpeza", () -> vm.marcar(m, "LIMPEZA")));
        if ("LIMPEZA".equals(m.status))
            menu.getItems().add(item("Marcar livre", () -> vm.marcar(m, "LIVRE")));
        if (ocupada) {
            menu.getItems().add(new SeparatorMenuItem());
            menu.getItems().add(item("Transferir itens…", () -> transferirItens(m)));
            menu.getItems().add(item("Juntar com a mesa…", () -> juntarMesa(m)));
        }
        // Every status reaches at least one branch above, so the menu is never empty. It opens at
        // the screen coordinates of the right-click.
        caixa.setOnContextMenuRequested(e -> menu.show(caixa, e.getScreenX(), e.getScreenY()));
        return caixa;
    }

    /** Transfere os itens escolhidos da mesa pra outra mesa. */
    private void transferirItens(MesaNoMapa m) {
        // The completion callback may run off the JavaFX thread, so all UI work is moved onto it
        // with Platform.runLater. A failure and a null comanda both end with the same error
        // message.
        vm.comandaDaMesa(m).whenComplete((comanda, falha) -> Platform.runLater(() -> {
            if (falha != null || comanda == null) {
                vm.erroProperty().set("Não foi possível carregar os itens da mesa " + m.numero + ".");
                return;
            }
            // Only items for which ativo() is true are offered, and an empty result stops before
            // any dialog opens.
            List<PedidoItem> ativos = comanda.itens.stream().filter(PedidoItem::ativo).toList();
            if (ativos.isEmpty()) {
                vm.erroProperty().set("A mesa " + m.numero + " não tem itens pra transferir.");
                return;
            }

            Dialog<ButtonType> dialog = new Dialog<>();
            Tema.aplicarEm(dialog.getDialogPane());
            Dialogos.aplicarDono(dialog);
            dialog.setTitle("Transferir itens da mesa " + m.numero);
            dialog.setHeaderText(null);
            ButtonType transferir = new ButtonType("Transferir", ButtonBar.ButtonData.OK_DONE);
            dialog.getDialogPane().getButtonTypes().addAll(transferir, ButtonType.CANCEL);

            // Insertion order is kept, so the selected ids are collected in the same order the
            // items are listed.
            LinkedHashMap<CheckBox, UUID> marcas = new LinkedHashMap<>();
            VBox lista = new VBox(6);
            for (PedidoItem item : ativos) {
                // stripTrailingZeros plus toPlainString shows 2.000 as "2" and 1.50 as "1.5". It
                // also avoids the exponent form that stripping alone would give for 10, which is
                // "1E+1".
                CheckBox cb = new CheckBox(item.quantidade.stripTrailingZeros().toPlainString() + "x "
                        + item.descricaoProduto + "  ·  " + Formatacao.moeda(item.valorEfetivo));
                marcas.put(cb, item.id);
                lista.getChildren().add(cb);
            }
            ScrollPane rolagem = new ScrollPane(lista);
            rolagem.setFitToWidth(true);
            // Allows 34 pixels per item plus 10, capped at 260. For example, 3 items gives 112,
            // while 8 items would give 282, so the height is capped at 260 and the list scrolls.
            rolagem.setPrefHeight(Math.min(260, 34 * ativos.size() + 10));

            TextField destino = new TextField();
            destino.setPromptText("ex.: 12");
            TextField motivo = new TextField();
            motivo.setPromptText("opcional");

            VBox conteudo = new VBox(10, new Label("Quais itens?"), rolagem,
                    new Campo("Pra mesa", destino), new Campo("Motivo", motivo));
            conteudo.setPrefWidth(380);
            dialog.getDialogPane().setContent(conteudo);

            Node botao = dialog.getDialogPane().lookupButton(transferir);
            // Transferir stays disabled until a destination is typed and at least one item is
            // checked. The immediate run() disables it at open, since nothing starts checked.
            Runnable validar = () -> botao.setDisable(destino.getText().isBlank()
                    || marcas.keySet().stream().noneMatch(CheckBox::isSelected));
            marcas.keySet().forEach(cb -> cb.selectedProperty().addListener((o, a, b) -> validar.run()));
            destino.textProperty().addListener((o, a, b) -> validar.run());
            validar.run();

            // Only the Transferir button counts; Cancel or closing the dialog does nothing. The
            // destination is passed as raw text, so parsing is left to the view model.
            if (dialog.showAndWait().filter(r -> r == transferir).isPresent()) {
                List<UUID> escolhidos = marcas.entrySet().stream()
                        .filter(e -> e.getKey().isSelected())
                        .map(Map.Entry::getValue)
                        .toList();
                vm.transferirItens(m, escolhidos, destino.getText(), motivo.getText());
            }
        }));
    }

    /** Junta a mesa em outra, pedindo o número da mesa de destino. */
    private void juntarMesa(MesaNoMapa m) {
        TextInputDialog dialogo = new TextInputDialog();
        Tema.aplicarEm(dialogo.getDialogPane());
        Dialogos.aplicarDono(dialogo);
        dialogo.setTitle("Juntar a mesa " + m.numero);
        dialogo.setHeaderText(null);
        dialogo.setContentText("Juntar na mesa:");
        // Cancelling or entering only whitespace skips the call. Otherwise the raw text goes to
        // vm.juntar().
        dialogo.showAndWait().filter(t -> !t.isBlank()).ifPresent(destino -> vm.juntar(m, destino));
    }

    private static MenuItem item(String texto, Runnable acao) {
        MenuItem item = new MenuItem(texto);
        item.setOnAction(e -> acao.run());
        return item;
    }

    // --- Texto e tom de cor de cada status ------------------------------------------

    static String textoStatus(String status) {
        // Null is mapped to "" because switching on a null String throws NullPointerException.
        // Null and unknown statuses both show as "Livre", which matches the map legend.
        return switch (status == null ? "" : status) {
            case "OCUPADA" -> "Ocupada";
            case "PEDINDO_CONTA" -> "Pedindo conta";
            case "LIMPEZA" -> "Limpeza";
            default -> "Livre";
        };
    }

    static String tomStatus(String status) {
        // The tones mirror the legend chips built in construirMapa(), so the two must change
        // together.
        return switch (status == null ? "" : status) {
            case "OCUPADA" -> "info";
            case "PEDINDO_CONTA" -> "warning";
            case "LIMPEZA" -> "neutral";
            default -> "success";
        };
    }

    // --- Cadastro: criar em lote + tabela com ações --------------------------------

    private Card construirCadastro() {
        Card card = new Card("Cadastro de mesas", "Crie em lote; números que já existem ficam como estão.");

        TextField de = new TextField();
        de.setPromptText("1");
        de.setPrefColumnCount(4);
        TextField ate = new TextField();
        ate.setPromptText("40");
        ate.setPrefColumnCount(4);
        TextField area = new TextField();
        area.setPromptText("Salão, Varanda… (opcional)");
        Botao criar = new Botao("Criar mesas", "plus", Botao.Variante.PRIMARIA);
        // The three fields are passed as raw text, so range and number validation happen in the
        // view model.
        criar.setOnAction(e -> vm.criarLote(de.getText(), ate.getText(), area.getText()));

        HBox linha = new HBox(12, new Campo("De", de), new Campo("Até", ate), new Campo("Área", area), criar);
        linha.setAlignment(Pos.BOTTOM_LEFT);

        // The table is backed directly by the view model's list, so adding or removing registry
        // entries updates the rows without extra code.
        TableView<Mesa> tabela = new TableView<>(vm.getCadastro());
        tabela.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);
        tabela.setPrefHeight(320);
        tabela.getColumns().add(coluna("Nº", m -> String.valueOf(m.numero)));
        tabela.getColumns().add(coluna("NOME", m -> m.nome == null ? "" : m.nome));
        tabela.getColumns().add(coluna("ÁREA", m -> m.area == null ? "" : m.area));
        tabela.getColumns().add(coluna("LUGARES", m -> m.capacidade == null ? "" : String.valueOf(m.capacidade)));
        tabela.getColumns().add(coluna("SITUAÇÃO", m -> m.ativa ? "Ativa" : "Inativa"));

        TableColumn<Mesa, Mesa> acoes = new TableColumn<>("");
        // The cell value is the row's Mesa itself, so the cell factory below gets the whole object
        // to act on.
        acoes.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(d.getValue()));
        acoes.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(Mesa m, boolean vazio) {
                // Cells are reused across rows, so super.updateItem must run first, and empty rows
                // must clear the graphic or stale buttons would remain.
                super.updateItem(m, vazio);
                if (vazio || m == null) { setGraphic(null); return; }
                Botao editar = new Botao("Editar", Botao.Variante.SECUNDARIA, Botao.Tamanho.PEQUENO);
                editar.setOnAction(e -> editarMesa(m));
                Botao ativar = new Botao(m.ativa ? "Inativar" : "Reativar",
                        Botao.Variante.SECUNDARIA, Botao.Tamanho.PEQUENO);
                // The choice between inativar and reativar uses m.ativa at click time, matching
                // the label chosen when the cell was drawn.
                ativar.setOnAction(e -> { if (m.ativa) vm.inativar(m); else vm.reativar(m); });
                Botao excluir = new Botao("Excluir", "trash", Botao.Variante.PERIGO, Botao.Tamanho.PEQUENO);
                excluir.setOnAction(e -> {
                    // The view model is only called when the user confirms the dialog.
                    if (Dialogos.confirmar("Excluir mesa",
                            "Excluir a " + m.rotulo() + "? O histórico de vendas não muda.", "Excluir"))
                        vm.excluir(m);
                });
                setGraphic(new HBox(6, editar, ativar, excluir));
            }
        });
        // The minimum width keeps the three action buttons from being clipped under the
        // constrained resize policy.
        acoes.setMinWidth(260);
        tabela.getColumns().add(acoes);

        card.corpo.getChildren().addAll(linha, tabela);
        return card;
    }

    private static TableColumn<Mesa, String> coluna(String titulo, Function<Mesa, String> valor) {
        TableColumn<Mesa, String> col = new TableColumn<>(titulo);
        // The wrapper holds the value computed when the cell asks for it and does not observe the
        // Mesa. A field changed in place only shows after the row is refreshed or the list
        // changes.
        col.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(valor.apply(d.getValue())));
        return col;
    }

    private void editarMesa(Mesa m) {
        Dialog<ButtonType> dialog = new Dialog<>();
        Tema.aplicarEm(dialog.getDialogPane());
        Dialogos.aplicarDono(dialog);
        dialog.setTitle("Mesa " + m.numero);
        dialog.setHeaderText(null);
        ButtonType salvar = new ButtonType("Salvar", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(salvar, ButtonType.CANCEL);

        // Null fields are shown as empty text. The name's prompt shows the fallback label that the
        // map uses when no name is set.
        TextField nome = new TextField(m.nome == null ? "" : m.nome);
        nome.setPromptText("Mesa " + m.numero);
        TextField area = new TextField(m.area == null ? "" : m.area);
        TextField capacidade = new TextField(m.capacidade == null ? "" : String.valueOf(m.capacidade));

        VBox conteudo = new VBox(10, new Campo("Nome (opcional)", nome), new Campo("Área", area),
                new Campo("Lugares", capacidade));
        conteudo.setPrefWidth(320);
        dialog.getDialogPane().setContent(conteudo);

        Optional<ButtonType> r = dialog.showAndWait();
        // Only Salvar sends the edits, and all three values go to the view model as raw text,
        // including capacity.
        if (r.isPresent() && r.get() == salvar) {
            vm.atualizar(m, nome.getText(), area.getText(), capacidade.getText());
        }
    }
}
