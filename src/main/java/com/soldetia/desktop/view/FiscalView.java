/*
 * Builds a JavaFX page for issuing, inspecting, filtering and exporting fiscal notes, wiring every
 * control to one FiscalViewModel through bindings and change listeners. The constructor stacks a
 * header, a two-column grid with the issue card and the selected-note card, a filter card and a
 * table panel, and each builder receives the same view model, so their state is shared through its
 * properties. Action buttons first turn the typed text into a UUID with lerUuid and call the view
 * model only when that succeeds. The callbacks passed to emitir and reprocessarPorId read the
 * selected-status properties to choose which dialog to show. The table feeds selections back
 * through selecionarNota, and its panel exports the listed notes to CSV through csvCampo and
 * formatarData.
 */
package com.soldetia.desktop.view;

import com.soldetia.desktop.model.NotaFiscal;
import com.soldetia.desktop.view.ui.Botao;
import com.soldetia.desktop.view.ui.CabecalhoPagina;
import com.soldetia.desktop.view.ui.Campo;
import com.soldetia.desktop.view.ui.Card;
import com.soldetia.desktop.view.ui.Chip;
import com.soldetia.desktop.view.ui.Dialogos;
import com.soldetia.desktop.view.ui.LinhaLedger;
import com.soldetia.desktop.view.ui.PainelTabela;
import com.soldetia.desktop.viewmodel.FiscalViewModel;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.UUID;
import java.util.stream.Stream;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.util.StringConverter;

/**
 * Fiscal — emissão, acompanhamento, consulta, reprocessamento e cancelamento de notas.
 */
public final class FiscalView extends VBox {

  /**
   * Shared by the table's date column and the CSV export, so both show timestamps in the same
   * day/month/year hour:minute layout.
   */
  private static final DateTimeFormatter FORMATO_DATA =
      DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");

  public FiscalView(FiscalViewModel vm) {
    // Children are added in display order: header, the two action cards, filters, then the table,
    // which is the only child given vertical growth.
    setSpacing(16);
    getChildren().add(new CabecalhoPagina("Fiscal",
        "Emissão e acompanhamento das notas das vendas."));

    GridPane colunas = new GridPane();
    colunas.setHgap(16);
    // Two fixed 50% columns keep the issue card and the selected-note card the same width whatever
    // their content.
    ColumnConstraints col1 = new ColumnConstraints();
    col1.setPercentWidth(50);
    ColumnConstraints col2 = new ColumnConstraints();
    col2.setPercentWidth(50);
    colunas.getColumnConstraints().addAll(col1, col2);
    colunas.add(construirCardEmissao(vm), 0, 0);
    colunas.add(construirCardAcoes(vm), 1, 0);

    getChildren().add(colunas);
    getChildren().add(construirCardFiltros(vm));
    getChildren().add(construirTabela(vm));
  }

  // ---------------- Emitir ----------------

  private Card construirCardEmissao(FiscalViewModel vm) {
    Card card = new Card("Emitir nota",
        "A venda não é bloqueada se a emissão falhar — a nota vai para a fila.");

    TextField comanda = new TextField();
    comanda.setPromptText("cole aqui o id da comanda");
    Campo campoComanda = new Campo("Identificador da comanda", comanda);

    TextField cpf = new TextField();
    cpf.setPromptText("somente números");
    Campo campoCpf = new Campo("CPF do destinatário", cpf, "Opcional.");

    Botao emitir = new Botao("Emitir nota fiscal", "file", Botao.Variante.PRIMARIA);
    emitir.setMaxWidth(Double.MAX_VALUE);
    // Bound rather than set, so the button stays disabled for exactly as long as the view model
    // reports an issue in progress.
    emitir.disableProperty().bind(vm.emitindoProperty());
    emitir.setOnAction(e -> {
      // A null result means lerUuid has already shown its error dialog, so the handler just stops
      // without calling the view model.
      UUID comandaId = lerUuid(comanda.getText(), "Comanda");
      if (comandaId == null) {
        return;
      }
      // The CPF text is passed as typed, empty included. The callback picks its message from the
      // status now held by the view model: AUTORIZADA shows the access key, CONTINGENCIA explains
      // offline issue, and any other status uses its label together with the stored reason.
      vm.emitir(comandaId, cpf.getText(), () -> {
        String status = vm.statusSelecionadoProperty().get();
        if ("AUTORIZADA".equals(status)) {
          Dialogos.avisar("Nota autorizada", "Chave: " + vm.chaveSelecionadaProperty().get());
        } else if ("CONTINGENCIA".equals(status)) {
          Dialogos.avisar("Nota em contingência",
              "Emitida off-line, pendente de autorização — o cupom sai com essa indicação. "
                  + "Será regularizada na SEFAZ quando ela voltar (prazo de 24h).");
        } else {
          Dialogos.avisar("Nota em " + FiscalViewModel.rotuloStatus(status).toLowerCase(),
              vm.motivoSelecionadoProperty().get()
                  + " — a venda não foi bloqueada, reprocesse pela nota.");
        }
      });
    });

    Label erroEmissao = new Label();
    erroEmissao.getStyleClass().add("hint-danger");
    // The same erroAcao property also feeds the error label of the selected-note card, so an
    // action error appears in both cards at once.
    erroEmissao.textProperty().bind(vm.erroAcaoProperty());
    erroEmissao.visibleProperty().bind(vm.erroAcaoProperty().isNotEmpty());
    // Tying managed to visible makes the hidden label take no layout space instead of leaving an
    // empty gap.
    erroEmissao.managedProperty().bind(erroEmissao.visibleProperty());
    erroEmissao.setWrapText(true);

    card.corpo.getChildren().addAll(campoComanda, campoCpf, emitir, erroEmissao);
    return card;
  }

  // ---------------- Nota selecionada ----------------

  private Card construirCardAcoes(FiscalViewModel vm) {
    Card card = new Card("Nota selecionada",
        "Consulte, reprocesse ou cancele uma nota já emitida.");

    TextField notaId = new TextField();
    notaId.setPromptText("cole aqui o id da nota");
    // A bidirectional binding, so an id set on the view-model side appears in the field and typed
    // text flows back to the view model.
    notaId.textProperty().bindBidirectional(vm.notaIdTextoProperty());
    Campo campoNota = new Campo("Identificador da nota", notaId);

    Label rotuloSituacao = new Label("Situação");
    rotuloSituacao.getStyleClass().add("field-label");
    Region espaco = new Region();
    HBox.setHgrow(espaco, Priority.ALWAYS);
    Chip chipStatus = new Chip("—", "neutral");
    // A change listener fires only when the value changes, so the chip keeps its initial dash with
    // neutral tone until the first status change arrives.
    vm.statusSelecionadoProperty().addListener((obs, antigo, novo) ->
        chipStatus.definir(FiscalViewModel.rotuloStatus(novo), FiscalViewModel.tomStatus(novo)));
    HBox topo = new HBox(8, rotuloSituacao, espaco, chipStatus);
    topo.setAlignment(Pos.CENTER_LEFT);

    LinhaLedger linhaChave = new LinhaLedger("Chave de acesso", "—");
    vm.chaveSelecionadaProperty().addListener((obs, antigo, novo) -> linhaChave.definir(novo, ""));

    LinhaLedger linhaMotivo = new LinhaLedger("Motivo", "—");
    vm.motivoSelecionadoProperty().addListener((obs, antigo, novo) -> linhaMotivo.definir(novo, ""));

    Botao consultar = new Botao("Consultar", "search", Botao.Variante.SECUNDARIA);
    consultar.disableProperty().bind(vm.processandoAcaoProperty());
    consultar.setOnAction(e -> {
      UUID notaFiscalId = lerUuid(notaId.getText(), "Nota");
      if (notaFiscalId != null) {
        // The null callback means no dialog follows a lookup; the result only appears through the
        // status, key and reason listeners above.
        vm.consultar(notaFiscalId, null);
      }
    });

    Botao reprocessar = new Botao("Reprocessar", "refresh", Botao.Variante.SECUNDARIA);
    reprocessar.disableProperty().bind(vm.processandoAcaoProperty());
    reprocessar.setOnAction(e -> {
      UUID notaFiscalId = lerUuid(notaId.getText(), "Nota");
      if (notaFiscalId == null) {
        return;
      }
      vm.reprocessarPorId(notaFiscalId, () -> {
        String status = vm.statusSelecionadoProperty().get();
        Dialogos.avisar("Nota reprocessada — " + FiscalViewModel.rotuloStatus(status));
      });
    });

    Botao cancelar = new Botao("Cancelar nota", "x", Botao.Variante.PERIGO);
    // The permission is read once when the card is built. Unlike consultar and reprocessar, this
    // button is not bound to processandoAcao.
    cancelar.setDisable(!vm.isPodeCancelar());
    cancelar.setOnAction(e -> {
      UUID notaFiscalId = lerUuid(notaId.getText(), "Nota");
      if (notaFiscalId == null) {
        return;
      }
      // Confirmation is asked only after the id parses, so an empty or malformed id never opens
      // the confirmation dialog.
      if (!Dialogos.confirmar("Cancelar nota fiscal",
          "O cancelamento é definitivo e só vale para notas já autorizadas.", "Cancelar nota")) {
        return;
      }
      vm.cancelarPorId(notaFiscalId, () -> Dialogos.avisar("Nota cancelada"));
    });

    HBox acoes = new HBox(8, consultar, reprocessar, cancelar);

    Label avisoPermissao = new Label("Cancelar nota exige papel GERENTE ou ADMIN.");
    avisoPermissao.getStyleClass().add("hint");
    // Visible and managed use the same once-read permission flag, so the hint shows, and takes
    // space, only when the cancel button is disabled.
    avisoPermissao.setVisible(!vm.isPodeCancelar());
    avisoPermissao.setManaged(!vm.isPodeCancelar());

    Label erroAcao = new Label();
    erroAcao.getStyleClass().add("hint-danger");
    erroAcao.textProperty().bind(vm.erroAcaoProperty());
    erroAcao.visibleProperty().bind(vm.erroAcaoProperty().isNotEmpty());
    erroAcao.managedProperty().bind(erroAcao.visibleProperty());
    erroAcao.setWrapText(true);

    card.corpo.getChildren().addAll(campoNota, topo, linhaChave, linhaMotivo, acoes,
        avisoPermissao, erroAcao);
    return card;
  }

  // ---------------- Filtros ----------------

  private Card construirCardFiltros(FiscalViewModel vm) {
    Card card = new Card("Buscar nota fiscal", "Por status, chave de acesso/protocolo ou período.");

    // A leading null entry stands for "no status filter". Picking it writes null into statusFiltro
    // through the bidirectional binding.
    ComboBox<String> comboStatus = new ComboBox<>(FXCollections.observableArrayList(
        Stream.concat(Stream.of((String) null), FiscalViewModel.STATUS.stream()).toList()));
    comboStatus.setConverter(new StringConverter<>() {
      @Override public String toString(String s) { return s == null ? "Todas" : FiscalViewModel.rotuloStatus(s); }
      // fromString is only used by an editable combo box, and this one is never made editable.
      @Override public String fromString(String s) { return s; }
    });
    comboStatus.valueProperty().bindBidirectional(vm.statusFiltroProperty());
    Campo campoStatus = new Campo("Status", comboStatus);
    campoStatus.setPrefWidth(160);

    TextField texto = new TextField();
    texto.setPromptText("busca parcial — deixe em branco pra todas");
    texto.textProperty().bindBidirectional(vm.textoFiltroProperty());
    Campo campoTexto = new Campo("Chave de acesso ou protocolo", texto);
    HBox.setHgrow(campoTexto, Priority.ALWAYS);

    HBox linha1 = new HBox(12, campoStatus, campoTexto);

    CheckBox checkboxPeriodo = new CheckBox("Filtrar por período");
    checkboxPeriodo.selectedProperty().bindBidirectional(vm.filtrarPorPeriodoProperty());
    DatePicker inicio = new DatePicker();
    inicio.valueProperty().bindBidirectional(vm.dataInicioProperty());
    // Disabling the pickers does not unbind them, so the view model still holds the dates while
    // the checkbox is unticked.
    inicio.disableProperty().bind(checkboxPeriodo.selectedProperty().not());
    DatePicker fim = new DatePicker();
    fim.valueProperty().bindBidirectional(vm.dataFimProperty());
    fim.disableProperty().bind(checkboxPeriodo.selectedProperty().not());

    Label rotuloDe = new Label("De");
    rotuloDe.getStyleClass().add("hint");
    Label rotuloAte = new Label("Até");
    rotuloAte.getStyleClass().add("hint");

    Region espaco = new Region();
    HBox.setHgrow(espaco, Priority.ALWAYS);

    Botao limpar = new Botao("Limpar filtros", Botao.Variante.LINK);
    limpar.setOnAction(e -> vm.limparFiltros());
    Botao buscar = new Botao("Buscar", "search", Botao.Variante.PRIMARIA);
    // Only the search button follows carregando; clearing the filters stays available during a
    // load.
    buscar.disableProperty().bind(vm.carregandoProperty());
    buscar.setOnAction(e -> vm.buscar());
    HBox linha2 = new HBox(10, checkboxPeriodo, rotuloDe, inicio, rotuloAte, fim, espaco, limpar, buscar);
    linha2.setAlignment(Pos.CENTER_LEFT);

    Label erroBusca = new Label();
    erroBusca.getStyleClass().add("hint-danger");
    // Search errors use erroProperty, separate from the erroAcao property shown in the two action
    // cards.
    erroBusca.textProperty().bind(vm.erroProperty());
    erroBusca.visibleProperty().bind(vm.erroProperty().isNotEmpty());
    erroBusca.managedProperty().bind(erroBusca.visibleProperty());
    erroBusca.setWrapText(true);

    card.corpo.getChildren().addAll(linha1, linha2, erroBusca);
    return card;
  }

  // ---------------- Tabela ----------------

  private PainelTabela<NotaFiscal> construirTabela(FiscalViewModel vm) {
    // The table shows the view model's list directly, so changes to that list update the rows. The
    // CSV export iterates the same list.
    TableView<NotaFiscal> tabela = new TableView<>(vm.getNotas());
    tabela.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);

    TableColumn<NotaFiscal, String> colComanda = new TableColumn<>("COMANDA");
    // The table's refresh is passed as the second argument of numeroComanda; the CSV export passes
    // null there instead.
    colComanda.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(
        vm.numeroComanda(d.getValue().comandaId, tabela::refresh)));
    colComanda.setStyle("-fx-font-family: 'Consolas', monospace;");
    colComanda.setPrefWidth(100);

    TableColumn<NotaFiscal, String> colStatus = new TableColumn<>("STATUS");
    colStatus.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(d.getValue().status));
    // Each cell reuses one Chip. Clearing the graphic on empty or null items keeps a recycled cell
    // from showing a stale chip.
    colStatus.setCellFactory(col -> new TableCell<>() {
      private final Chip chip = new Chip();
      @Override
      protected void updateItem(String status, boolean vazio) {
        super.updateItem(status, vazio);
        if (vazio || status == null) {
          setGraphic(null);
          return;
        }
        chip.definir(FiscalViewModel.rotuloStatus(status), FiscalViewModel.tomStatus(status));
        setGraphic(chip);
      }
    });
    colStatus.setPrefWidth(100);

    TableColumn<NotaFiscal, String> colChave = new TableColumn<>("CHAVE DE ACESSO");
    // A missing key becomes the dash placeholder. The tooltip factory and csvCampo both treat that
    // dash as no value.
    colChave.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(
        d.getValue().chaveAcesso == null ? "—" : d.getValue().chaveAcesso));
    colChave.setStyle("-fx-font-family: 'Consolas', monospace;");
    aplicarTooltipDeConteudo(colChave);

    TableColumn<NotaFiscal, String> colCriado = new TableColumn<>("EMITIDA EM");
    colCriado.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(formatarData(d.getValue().criadoEm)));
    colCriado.setStyle("-fx-font-family: 'Consolas', monospace;");
    colCriado.setPrefWidth(130);

    TableColumn<NotaFiscal, String> colMotivo = new TableColumn<>("MOTIVO");
    colMotivo.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(
        d.getValue().motivoErro == null ? "—" : d.getValue().motivoErro));
    aplicarTooltipDeConteudo(colMotivo);

    tabela.getColumns().addAll(colComanda, colStatus, colChave, colCriado, colMotivo);
    // A cleared selection (null) is ignored, so the view model keeps the last note that was
    // selected.
    tabela.getSelectionModel().selectedItemProperty().addListener((obs, antiga, nova) -> {
      if (nova != null) {
        vm.selecionarNota(nova);
      }
    });

    // The current subtitle is read once for construction, and later changes are pushed in by the
    // listener below.
    PainelTabela<NotaFiscal> painel = new PainelTabela<>("Notas fiscais", vm.subtituloProperty().get(),
        tabela, "Nenhuma nota encontrada", "Ajuste os filtros ou emita uma nota nova.");
    vm.subtituloProperty().addListener((obs, antigo, novo) -> painel.definirSubtitulo(novo));
    Botao exportarCsv = new Botao("Exportar CSV", "download",
        Botao.Variante.SECUNDARIA, Botao.Tamanho.PEQUENO);
    exportarCsv.setOnAction(e -> exportarCsv(vm));
    painel.acao(exportarCsv);

    VBox.setVgrow(painel, Priority.ALWAYS);
    return painel;
  }

  /** Células de texto que mostram o próprio conteúdo num tooltip (exceto o marcador vazio). */
  private static void aplicarTooltipDeConteudo(TableColumn<NotaFiscal, String> coluna) {
    // The tooltip repeats the full text, which helps when the constrained column widths clip long
    // keys or reasons. It is skipped for the dash placeholder.
    coluna.setCellFactory(col -> new TableCell<>() {
      @Override
      protected void updateItem(String valor, boolean vazio) {
        super.updateItem(valor, vazio);
        if (vazio || valor == null) {
          setText(null);
          setTooltip(null);
        } else {
          setText(valor);
          setTooltip("—".equals(valor) ? null : new Tooltip(valor));
        }
      }
    });
  }

  /** Exporta as notas atualmente listadas para um CSV escolhido pelo usuário, com BOM UTF-8.
   * O que é exportado é o recorte dos filtros. */
  private void exportarCsv(FiscalViewModel vm) {
    // With an empty list, the user gets a notice and no file chooser opens.
    if (vm.getNotas().isEmpty()) {
      Dialogos.avisar("Nada para exportar", "Nenhuma nota encontrada com os filtros atuais.");
      return;
    }
    FileChooser chooser = new FileChooser();
    chooser.setTitle("Exportar notas fiscais");
    chooser.setInitialFileName("notas-fiscais.csv");
    chooser.getExtensionFilters().add(
        new FileChooser.ExtensionFilter("CSV", "*.csv"));
    // The dialog is owned by this view's window only when the view is already attached to a scene;
    // otherwise no owner is passed.
    File arquivo = chooser.showSaveDialog(getScene() != null ? getScene().getWindow() : null);
    if (arquivo == null) {
      return;
    }
    // U+FEFF is the first character, and writing it as UTF-8 produces the byte-order mark at the
    // start of the file.
    StringBuilder csv = new StringBuilder("\ufeff");
    csv.append("Comanda,Status,Numero,Serie,Chave de Acesso,Protocolo,"
        + "Emitida em,Autorizada em,Motivo\n");
    for (NotaFiscal nota : vm.getNotas()) {
      // Fields follow the header order exactly. A missing document number becomes an empty string
      // before quoting, and missing dates come back from formatarData as the dash, which csvCampo
      // turns into an empty field.
      csv.append(csvCampo(vm.numeroComanda(nota.comandaId, null)))
          .append(',').append(csvCampo(FiscalViewModel.rotuloStatus(nota.status)))
          .append(',').append(csvCampo(nota.numeroDocumento == null ? "" : String.valueOf(nota.numeroDocumento)))
          .append(',').append(csvCampo(nota.serie))
          .append(',').append(csvCampo(nota.chaveAcesso))
          .append(',').append(csvCampo(nota.protocolo))
          .append(',').append(csvCampo(formatarData(nota.criadoEm)))
          .append(',').append(csvCampo(formatarData(nota.autorizadaEm)))
          .append(',').append(csvCampo(nota.motivoErro))
          .append('\n');
    }
    try {
      // Files.writeString with no options creates the file or truncates an existing one, so
      // choosing an existing file replaces its content.
      Files.writeString(arquivo.toPath(), csv.toString(), StandardCharsets.UTF_8);
    } catch (IOException excecao) {
      Dialogos.erro("Não foi possível salvar o arquivo", excecao.getMessage());
      return;
    }
    Dialogos.avisar("Exportado", vm.getNotas().size() + " nota(s) salvas em " + arquivo.getName() + ".");
  }

  /** Quota o campo para o CSV: vazio se null/placeholder; cerca de aspas só quando precisa. */
  private static String csvCampo(String valor) {
    // Null and the dash placeholder both become an empty field, so "no value" looks the same
    // whichever path produced it.
    if (valor == null || "—".equals(valor)) {
      return "";
    }
    // Quotes are doubled before the check, so any value containing a quote is also wrapped.
    // Example: a"b,c becomes a""b,c, which contains a comma, so the output is "a""b,c".
    String escapado = valor.replace("\"", "\"\"");
    boolean precisaAspas = escapado.contains(",") || escapado.contains("\"")
        || escapado.contains("\n");
    return precisaAspas ? "\"" + escapado + "\"" : escapado;
  }

  /**
   * Returns null after showing an error dialog, either when the text is null or blank or when it
   * does not parse as a UUID. Callers must check for null and stop. Surrounding spaces are trimmed
   * before parsing.
   */
  private static UUID lerUuid(String texto, String nome) {
    if (texto == null || texto.isBlank()) {
      Dialogos.erro(nome + " não informado", "Cole o identificador da " + nome.toLowerCase() + ".");
      return null;
    }
    try {
      return UUID.fromString(texto.trim());
    } catch (IllegalArgumentException e) {
      Dialogos.erro(nome + " inválido", "O identificador precisa estar no formato UUID.");
      return null;
    }
  }

  /**
   * Null or blank input gives the dash placeholder. Text that OffsetDateTime cannot parse, such as
   * a timestamp without an offset, is returned unchanged instead of failing the cell or the
   * export.
   */
  private static String formatarData(String iso) {
    if (iso == null || iso.isBlank()) {
      return "—";
    }
    try {
      return OffsetDateTime.parse(iso).format(FORMATO_DATA);
    } catch (Exception e) {
      return iso;
    }
  }
}
