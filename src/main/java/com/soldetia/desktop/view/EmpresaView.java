/*
 * Builds the company settings page: a header, an error banner and one column of seven cards next
 * to a fixed 220px side menu, all driven by an EmpresaViewModel that holds the data, the busy and
 * loading flags and the error texts. The constructor builds every card through its own builder
 * first, because NavegacaoSecoes needs the finished nodes to create its menu entries and tabs.
 * While the cards are built, campo() records each text field under its validation key in
 * camposPorChave, so a rejected company save can scroll to the offending field. Controls bind to
 * view-model properties or react through listeners that also run once at build time. Edit
 * permission is read from isPodeEditar only while the page is being built.
 */
package com.soldetia.desktop.view;

import com.soldetia.desktop.model.TabelaIbptResumo;
import com.soldetia.desktop.view.ui.Banner;
import com.soldetia.desktop.view.ui.Botao;
import com.soldetia.desktop.view.ui.CabecalhoPagina;
import com.soldetia.desktop.view.ui.Campo;
import com.soldetia.desktop.view.ui.Card;
import com.soldetia.desktop.view.ui.Chip;
import com.soldetia.desktop.view.ui.Componentes;
import com.soldetia.desktop.view.ui.Dialogos;
import com.soldetia.desktop.view.ui.LinhaCampos;
import com.soldetia.desktop.view.ui.Mascaras;
import com.soldetia.desktop.view.ui.NavegacaoSecoes;
import com.soldetia.desktop.viewmodel.EmpresaViewModel;
import com.soldetia.desktop.viewmodel.VendaDiversaViewModel;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.FileChooser;
import javafx.util.StringConverter;

/**
 * Tela “Empresa”. Sete cards numa página única; o menu lateral (ou as abas, em tela estreita) navega entre eles
 * ({@link NavegacaoSecoes}).
 *
 * <p>
 * Salvar é manual, por card.
 */
public final class EmpresaView extends VBox {

    /** Abaixo desta largura o menu lateral dá lugar às abas. */
    private static final double LARGURA_ABAS = 900;
    /** Largura de referência das linhas de campos; abaixo dela a marca empilha. */
    private static final double LARGURA_CAMPOS = 720;
    /**
     * Day/month/four-digit-year pattern, used only by the IBPT card to print the end of the
     * table's validity.
     */
    private static final DateTimeFormatter FORMATO_DATA = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    /**
     * Provides every value, flag and action the cards bind to. The TEF and venda diversa cards get
     * their own sub view-models from it.
     */
    private final EmpresaViewModel vm;
    /**
     * Maps a validation key, the same string salvarEmpresa returns, to the Campo that shows that
     * field. It is filled by campo() while the cards are built, so it is complete only after the
     * constructor returns.
     */
    private final Map<String, Node> camposPorChave = new HashMap<>();
    /**
     * Kept as a field because the save handler of the address card calls rolarPara on it long
     * after construction.
     */
    private NavegacaoSecoes navegacao;

    /**
     * The order of steps matters: the cards come first, then the sections built from them, then
     * the layout that installs the navigation. The narrow/wide switch is set up only once both the
     * tabs and the side menu exist.
     */
    public EmpresaView(EmpresaViewModel vm) {
        this.vm = vm;

        getStyleClass().add("form-pagina");
        setSpacing(24);

        CabecalhoPagina cabecalho = new CabecalhoPagina("Empresa", "Dados do emitente e preferências desta loja.");

        Card cardEmitente = construirCardEmitente();
        Card cardEndereco = construirCardEndereco();
        Card cardMarca = construirCardMarca();
        Card cardVendaDiversa = construirCardVendaDiversa();
        // The TEF card is built elsewhere from vm.tef(). It receives the permission flag as it
        // stands at this moment.
        Card cardTef = CardTef.construir(vm.tef(), vm.isPodeEditar());
        Card cardIbpt = construirCardIbpt();
        Card cardLicenca = construirCardLicenca();

        // Os cards crescem até a largura disponível e podem encolher até zero.
        for (Region card : new Region[]{cardEmitente, cardEndereco, cardMarca, cardVendaDiversa, cardTef, cardIbpt, cardLicenca}) {
            // A MAX_VALUE width lets the column stretch each card to its full width. A zero
            // minimum keeps a wide row of fields from forcing the whole page wider than the
            // window.
            card.setMaxWidth(Double.MAX_VALUE);
            card.setMinWidth(0);
        }
        // The list order here is the visual order of the cards. It matches the order of the
        // sections below, so menu entry n points at card n.
        VBox coluna = new VBox(20, cardEmitente, cardEndereco, cardMarca, cardVendaDiversa, cardTef, cardIbpt, cardLicenca);
        // The column takes all the width left over after the 220px menu and the 28px gap.
        HBox.setHgrow(coluna, Priority.ALWAYS);
        // 0 = “encolha até o que precisar”: o mínimo natural do conteúdo não segura a coluna inteira.
        coluna.setMinWidth(0);

        // Each Secao pairs a label with the card its menu entry or tab scrolls to. The order of
        // this list sets the order of the menu entries and the tabs.
        navegacao = new NavegacaoSecoes(List.of(
            new NavegacaoSecoes.Secao("Dados do emitente", cardEmitente),
            new NavegacaoSecoes.Secao("Endereço", cardEndereco),
            new NavegacaoSecoes.Secao("Marca do PDV", cardMarca),
            new NavegacaoSecoes.Secao("Venda diversa", cardVendaDiversa),
            new NavegacaoSecoes.Secao("Maquininha (TEF)", cardTef),
            new NavegacaoSecoes.Secao("Tabela IBPT", cardIbpt),
            new NavegacaoSecoes.Secao("Licença de uso", cardLicenca)));

        // The menu is wrapped in a VBox so it can be hidden as a whole. Its minimum, preferred and
        // maximum widths are all pinned to 220 so the column can neither squeeze it nor let it
        // grow.
        VBox menuLateral = new VBox(navegacao.menu());
        menuLateral.setMinWidth(220);
        menuLateral.setPrefWidth(220);
        menuLateral.setMaxWidth(220);

        // The 28px gap separates the menu from the cards. TOP_LEFT keeps the menu at the top even
        // though the column is much taller.
        HBox linha = new HBox(28, menuLateral, coluna);
        linha.setAlignment(Pos.TOP_LEFT);

        // O NavegacaoSecoes liga o menu lateral ao que está visível.
        navegacao.instalar(linha);

        // Abas usadas no lugar do menu lateral em tela estreita.
        Node abas = navegacao.abas();

        // The tabs sit above the row of menu and column. Only one of them is visible at any time,
        // as chosen by ajustarModo.
        VBox corpo = new VBox(16, abas, linha);

        // A width of 0 counts as wide, because before the first layout pass the view has no size
        // and should not flash the tabs. For example, 850px is narrow and shows the tabs, while
        // 1024px shows the side menu. The managed flag follows the visible flag so that the hidden
        // one also stops taking up space.
        Runnable ajustarModo = () -> {
            // Estreito: abas no lugar do menu lateral.
            boolean estreito = getWidth() > 0 && getWidth() < LARGURA_ABAS;

            menuLateral.setVisible(!estreito);
            menuLateral.setManaged(!estreito);
            abas.setVisible(estreito);
            abas.setManaged(estreito);
        };

        // The listener runs on every width change. The direct call sets the start state, which is
        // wide, since the width is still 0 here.
        widthProperty().addListener((observavel, antigo, novo) -> ajustarModo.run());
        ajustarModo.run();

        // The error banner sits between the header and the body, so it pushes the cards down only
        // while it is visible.
        getChildren().addAll(cabecalho, construirAvisoErro(), corpo);
    }

    /**
     * Aviso de erro da página; oculto enquanto não há erro.
     */
    private Node construirAvisoErro() {
        // The banner starts with empty text. Its visibility is decided entirely by atualizar
        // below.
        Banner banner = new Banner("", "danger", "alert", null);

        // A null or blank message hides the banner and frees its space. Any other text is shown as
        // it is.
        Runnable atualizar = () -> {
            String mensagem = vm.erroProperty().get();
            boolean tem = mensagem != null && !mensagem.isBlank();

            banner.definirTexto(tem ? mensagem : "");
            banner.setVisible(tem);
            banner.setManaged(tem);
        };

        // A listener plus one immediate run is the pattern used all through this class. It makes a
        // value that was set before the view existed appear at once.
        vm.erroProperty().addListener((observavel, antigo, novo) -> atualizar.run());
        atualizar.run();

        return banner;
    }

    // =========================================================
    // Fábricas
    // =========================================================

    /**
     * Campo de texto com placeholder e texto acessível. A ligação com a propriedade é feita por {@code ligar}.
     */
    private TextField texto(StringProperty propriedade, String placeholder, boolean mono, String acessivel) {
        // Placeholder, accessible text, optional monospace style and editability are set here.
        // Binding is done by a separate ligar call, and where a field has a mask, Mascaras is
        // applied between the two calls.
        TextField campo = new TextField();

        campo.setPromptText(placeholder);
        campo.setAccessibleText(acessivel);

        // The monospace style is used for fields that are mostly digits: CNPJ, IE, IBGE code and
        // CEP.
        if (mono) {
            campo.getStyleClass().add("campo-mono");
        }

        // Só editável com permissão.
        campo.setEditable(vm.isPodeEditar());

        return campo;
    }

    /**
     * Liga o campo à propriedade nos dois sentidos.
     */
    private static void ligar(TextField campo, StringProperty propriedade) {
        // The binding works in both directions. Typing updates the view-model, and values the
        // view-model loads or discards show up in the field.
        campo.textProperty().bindBidirectional(propriedade);
    }

    /**
     * Campo com rótulo e dica, já registrado como destino da rolagem até o campo inválido.
     */
    private Campo campo(String rotulo, boolean obrigatorio, TextField entrada, String chaveErro) {
        // The hint starts empty. ligarErro fills it later with the validation message for this
        // key.
        Campo campo = Campo.obrigatorio(rotulo, obrigatorio, entrada, "");

        // The field is registered under its key even when the view-model has no error property for
        // that key, so scrolling to it on a failed save still works.
        camposPorChave.put(chaveErro, campo);

        // Only keys for which erroCampo returns a property get a live error hint. erroCampo is
        // called twice: once to test for null and once to bind.
        if (chaveErro != null && vm.erroCampo(chaveErro) != null) {
            ligarErro(campo, vm.erroCampo(chaveErro));
        }

        return campo;
    }

    /** Mostra o erro da propriedade como dica do campo. */
    private static void ligarErro(Campo campo, StringProperty erro) {
        // A non-blank message is shown with the error flag set to true. A null message becomes an
        // empty hint, and blank text becomes a hint without the error flag.
        Runnable atualizar = () -> {
            String mensagem = erro.get();
            campo.definirDica(mensagem == null ? "" : mensagem, mensagem != null && !mensagem.isBlank());
        };

        erro.addListener((observavel, antigo, novo) -> atualizar.run());
        atualizar.run();
    }

    /**
     * Confirmação discreta de rodapé; oculta enquanto o texto estiver vazio.
     */
    private static Label confirmacao(StringProperty origem) {
        // The label is used in the footers of the address and venda diversa cards for short
        // success messages.
        Label label = new Label();
        label.getStyleClass().add("confirmacao-discreta");
        label.setWrapText(true);

        // Null is mapped to empty text. isNotEmpty treats null as empty, so the label is hidden,
        // and frees its space, for both null and "".
        label.textProperty().bind(Bindings.createStringBinding(() -> origem.get() == null ? "" : origem.get(), origem));
        label.visibleProperty().bind(origem.isNotEmpty());
        label.managedProperty().bind(label.visibleProperty());

        return label;
    }

    /** Fixa a altura do botão em 40px, a mesma dos campos. */
    private static void altura40(Botao botao) {
        // Setting the minimum, preferred and maximum heights to 40 pins the height regardless of
        // icon or text.
        botao.setMinHeight(40);
        botao.setPrefHeight(40);
        botao.setMaxHeight(40);
    }

    /** Linha de campos com as colunas dadas. */
    private static LinhaCampos linha(ColumnConstraints... colunas) {

        // Every row built here shares LARGURA_CAMPOS as its reference width. The same constant
        // decides when the brand preview stacks.
        return new LinhaCampos(LARGURA_CAMPOS, colunas);
    }

    /**
     * Legenda de contexto dentro do card.
     */
    private static Label legenda(String texto) {
        // The hint style class and wrapping let long explanations break inside narrow cards
        // instead of widening them.
        Label label = new Label(texto);
        label.getStyleClass().add("hint");
        label.setWrapText(true);
        return label;
    }

    /**
     * Empilha os conteúdos do card com o recuo lateral padrão.
     */
    private static VBox corpo(Node... filhos) {
        VBox caixa = new VBox(16, filhos);
        // The top padding is 0. The sides and the bottom get 24, the same value passed to
        // Card.flush and card.rodape.
        caixa.setPadding(new Insets(0, 24, 24, 24));
        return caixa;
    }

    /**
     * Envolve o conteúdo com os estados de carregando e de erro de carga (com nova tentativa) do VM.
     */
    private Node comEstados(Node conteudo, double altura) {
        // This uses the page-wide loading and load-error properties, so every card wrapped with it
        // shows the same state at the same time. vm::carregar is the retry action. The height is
        // passed on unchanged.
        return Componentes.envolverComEstados(conteudo, vm.carregandoProperty(), vm.erroCarregarProperty(), vm::carregar, altura);
    }

    // =========================================================
    // Card: Dados do emitente
    // =========================================================

    private Card construirCardEmitente() {
        // This is a flush card with a subtitle. Its body is wrapped in the page load states with
        // height 260.
        Card card = Card.flush("Dados do emitente", "Precisa bater com o cadastro na SEFAZ — CNPJ, IE ou regime errados fazem a SEFAZ rejeitar a nota.", 24);

        // The placeholder shows the masked CNPJ layout.
        TextField cnpj = texto(vm.cnpjProperty(), "00.000.000/0000-00", true, "CNPJ");

        // The mask is applied before the binding, so the value from the view-model also goes
        // through the mask's field.
        Mascaras.cnpj(cnpj);
        ligar(cnpj, vm.cnpjProperty());

        // Editável só no 1º cadastro. `isCadastroNovo` não é observável, então é reavaliado quando a empresa
        // atual muda.
        Runnable editavelCnpj = () -> cnpj.setEditable(vm.isPodeEditar() && vm.isCadastroNovo());
        // The editable state is recomputed whenever the current company changes, and once right
        // away, so a company loaded later locks the CNPJ.
        vm.empresaAtualProperty().addListener((observavel, antigo, novo) -> editavelCnpj.run());
        editavelCnpj.run();

        TextField razao = texto(vm.razaoSocialProperty(), "ex.: Abaku Comércio Ltda", false, "Razão social");
        ligar(razao, vm.razaoSocialProperty());

        TextField fantasia = texto(vm.nomeFantasiaProperty(), "Opcional", false, "Nome fantasia");
        ligar(fantasia, vm.nomeFantasiaProperty());

        TextField ie = texto(vm.inscricaoEstadualProperty(), "ex.: 1234567890", true, "Inscrição estadual");
        ligar(ie, vm.inscricaoEstadualProperty());

        // CNPJ + Razão dividem a primeira linha (1 pra 2); Fantasia, IE e CRT repartem a segunda.
        LinhaCampos linha1 = linha(LinhaCampos.fr(1), LinhaCampos.fr(1), LinhaCampos.fr(1))
            .com(campo("CNPJ", true, cnpj, "cnpj"), 1, 1)
            .com(campo("Razão social", true, razao, "razaoSocial"), 2, 2);

        // The second row has three equal columns, one field each; the CRT selector takes the
        // third.
        LinhaCampos linha2 = linha(LinhaCampos.fr(1), LinhaCampos.fr(1), LinhaCampos.fr(1))
            .com(campo("Nome fantasia", false, fantasia, "nomeFantasia"))
            .com(campo("Inscrição estadual", false, ie, "inscricaoEstadual"))
            .com(construirSelectCrt());

        // The caption under the rows explains what the CRT controls.
        VBox corpo = corpo(linha1, linha2,
            legenda("O CRT define se os perfis fiscais usam CST ou CSOSN. Confirme com o contador — não é validado quanto ao mérito."));

        // 260 is the height given to the loading and error states while this card's data is
        // unavailable.
        card.corpo.getChildren().add(comEstados(corpo, 260));

        return card;
    }

    /**
     * Builds the CRT selector with the codes 1 to 4, bound both ways to crtProperty. It asks for
     * confirmation on a user change when fiscal profiles exist.
     */
    private Node construirSelectCrt() {
        ComboBox<Integer> combo = new ComboBox<>(FXCollections.observableArrayList(1, 2, 3, 4));

        // The combo is not set editable, so toString is the only direction used to render items.
        // Any code outside 1 to 4 is shown as the bare number.
        combo.setConverter(new StringConverter<>() {
            @Override
            public String toString(Integer crt) {
                if (crt == null) {
                    return "";
                }
                return switch (crt) {
                    case 1 -> "1 — Simples Nacional";
                    case 2 -> "2 — Simples Nacional, excesso de sublimite";
                    case 3 -> "3 — Regime Normal";
                    case 4 -> "4 — MEI";
                    default -> String.valueOf(crt);
                };
            }

            @Override
            public Integer fromString(String s) {
                return null;
            }
        });

        // With MAX_VALUE, the combo fills its grid cell like the text fields next to it.
        combo.setMaxWidth(Double.MAX_VALUE);
        combo.setAccessibleText("Regime tributário (CRT)");
        // Because the binding works both ways, values written by the view-model also reach the
        // listener below. That is why the listener checks isAplicandoDoServidor.
        combo.valueProperty().bindBidirectional(vm.crtProperty());
        // Sem permissão, desabilitado.
        combo.setDisable(!vm.isPodeEditar());

        // Com perfis fiscais cadastrados, a troca de regime pede confirmação; a flag revertendo evita tratar
        // a devolução do valor antigo como uma nova troca.
        boolean[] revertendo = {false};
        // The one-element array lets the lambda change a flag, since it can only capture
        // effectively final locals.
        combo.valueProperty().addListener((observavel, antigo, novo) -> {
            // The listener ignores the revert it causes itself, values applied from the server, a
            // first fill or a clear (either side null), and changes to the same value. For
            // example, a user change from 1 to 3 goes on, while null to 1 during a load returns.
            if (revertendo[0] || vm.isAplicandoDoServidor() || antigo == null || novo == null || antigo.equals(novo)) {
                return;
            }
            // existemPerfisFiscais completes later. Platform.runLater brings the dialog back onto
            // the FX thread. By then the combo already shows the new value, so the dialog only
            // decides whether to undo it.
            vm.existemPerfisFiscais().thenAccept(existem -> Platform.runLater(() -> {
                if (!existem) {
                    return;
                }
                boolean seguir = Dialogos.confirmar("Trocar o regime tributário",
                    "Os perfis fiscais usam CST ou CSOSN conforme o regime. Revise os perfis depois de trocar.", "Trocar");
                if (!seguir) {
                    // setValue notifies listeners synchronously, so the flag only needs to be true
                    // for that one call. The listener sees it and skips, and the flag is cleared
                    // right after.
                    revertendo[0] = true;
                    combo.setValue(antigo);
                    revertendo[0] = false;
                }
            }));
        });

        // The selector is not added to camposPorChave; only fields built through campo() are
        // scroll targets.
        return Campo.obrigatorio("Regime tributário (CRT)", false, combo, "");
    }

    // =========================================================
    // Card: Endereço
    // =========================================================

    private Card construirCardEndereco() {
        // The card has an empty subtitle. Its body uses the page load states with height 300.
        Card card = Card.flush("Endereço", "", 24);

        TextField logradouro = texto(vm.enderecoLogradouroProperty(), "ex.: Rua das Acácias", false, "Logradouro");
        ligar(logradouro, vm.enderecoLogradouroProperty());

        TextField numero = texto(vm.enderecoNumeroProperty(), "ex.: 100", false, "Número");
        ligar(numero, vm.enderecoNumeroProperty());

        TextField complemento = texto(vm.enderecoComplementoProperty(), "Opcional", false, "Complemento");
        ligar(complemento, vm.enderecoComplementoProperty());

        TextField bairro = texto(vm.enderecoBairroProperty(), "ex.: Centro", false, "Bairro");
        ligar(bairro, vm.enderecoBairroProperty());

        TextField municipio = texto(vm.enderecoMunicipioProperty(), "ex.: Três de Maio", false, "Município");
        ligar(municipio, vm.enderecoMunicipioProperty());

        // The IBGE municipality code is monospaced; its mask is installed before the binding.
        TextField ibge = texto(vm.enderecoCodigoIbgeMunicipioProperty(), "7 dígitos", true, "Código IBGE do município");

        Mascaras.codigoIbge(ibge);
        ligar(ibge, vm.enderecoCodigoIbgeMunicipioProperty());

        // The UF placeholder shows a two-letter state code; Mascaras.uf restricts the input.
        TextField uf = texto(vm.enderecoUfProperty(), "PE", false, "UF");

        Mascaras.uf(uf);
        ligar(uf, vm.enderecoUfProperty());

        // The CEP is monospaced and masked with its placeholder pattern.
        TextField cep = texto(vm.enderecoCepProperty(), "00000-000", true, "CEP");

        Mascaras.cep(cep);
        ligar(cep, vm.enderecoCepProperty());

        // Telephone and e-mail are optional and are not masked for required status; only the
        // telephone gets a mask.
        TextField telefone = texto(vm.telefoneProperty(), "Opcional", false, "Telefone");

        Mascaras.telefone(telefone);
        ligar(telefone, vm.telefoneProperty());

        TextField email = texto(vm.emailProperty(), "Opcional", false, "E-mail");
        ligar(email, vm.emailProperty());

        // Três linhas, cada uma com a própria grade de colunas.

        LinhaCampos linha1 = linha(LinhaCampos.fr(1), LinhaCampos.fixa(120), LinhaCampos.fixa(200))
            .com(campo("Logradouro", true, logradouro, "logradouro"), 1, 2)
            .com(campo("Número", true, numero, "numero"))
            .com(campo("Complemento", false, complemento, "complemento"));

        // Bairro and Município share the flexible space, and the IBGE code gets a fixed 160px.
        LinhaCampos linha2 = linha(LinhaCampos.fr(1), LinhaCampos.fr(1), LinhaCampos.fixa(160))
            .com(campo("Bairro", false, bairro, "bairro"))
            .com(campo("Município", false, municipio, "municipio"))
            .com(campo("Cód. IBGE", false, ibge, "codigoIbge"));

        // UF and CEP get fixed widths of 90px and 160px. Telephone and e-mail split the remaining
        // width equally.
        LinhaCampos linha3 = linha(LinhaCampos.fixa(90), LinhaCampos.fixa(160), LinhaCampos.fr(1), LinhaCampos.fr(1))
            .com(campo("UF", false, uf, "uf"))
            .com(campo("CEP", false, cep, "cep"))
            .com(campo("Telefone", false, telefone, "telefone"))
            .com(campo("E-mail", false, email, "email"));

        // The three rows are stacked with the standard padding and wrapped in the page load
        // states.
        card.corpo.getChildren().add(comEstados(corpo(linha1, linha2, linha3), 300));

        // Rodapé: confirmação à esquerda, Descartar + Salvar à direita.

        Botao descartar = new Botao("Descartar", Botao.Variante.FANTASMA);
        // The FANTASMA variant is the low-emphasis button, placed left of the primary save button.
        altura40(descartar);
        // The button is enabled only while there are unsaved changes and no save is running.
        descartar.disableProperty().bind(vm.alteradoEmpresaProperty().not().or(vm.salvandoEmpresaProperty()));
        descartar.setOnAction(e -> vm.descartarEmpresa());

        Botao salvar = new Botao("Salvar dados da empresa", "check", Botao.Variante.PRIMARIA);
        altura40(salvar);
        // The save button uses the same rule as Descartar. The lines below override it when
        // permission is missing.
        salvar.disableProperty().bind(vm.alteradoEmpresaProperty().not().or(vm.salvandoEmpresaProperty()));
        // Sem permissão, fica sempre desabilitado.
        if (!vm.isPodeEditar())
            salvar.disableProperty().unbind();
        // The binding must be removed first, because setting a bound property throws. After that,
        // the button stays disabled for the life of the view.
        if (!vm.isPodeEditar())
            salvar.setDisable(true);

        // The label uses the first-registration wording while isCadastroNovo is true. It is
        // recomputed on every company change, like the CNPJ editability.
        Runnable rotulo = () -> Componentes.definirTextoBotao(salvar, vm.isCadastroNovo() ? "Cadastrar empresa" : "Salvar dados da empresa");
        vm.empresaAtualProperty().addListener((observavel, antigo, novo) -> rotulo.run());
        rotulo.run();

        // A null result ends the handler. Any other result is used as a key into camposPorChave to
        // find the field to show.
        salvar.setOnAction(e -> {
            String invalido = vm.salvarEmpresa();
            if (invalido == null) {
                return;
            }
            // A key that no field was registered under is ignored and nothing scrolls.
            Node alvo = camposPorChave.get(invalido);
            if (alvo != null) {
                // The scroll is deferred with runLater to a later pulse on the FX thread. 96 is
                // passed to rolarPara as its offset.
                Platform.runLater(() -> navegacao.rolarPara(alvo, 96));
            }
        });

        // The buttons are right-aligned inside their box.
        HBox botoes = new HBox(12, descartar, salvar);
        botoes.setAlignment(Pos.CENTER_RIGHT);

        // The confirmation label sits on the left and disappears when empty.
        HBox esquerda = new HBox(confirmacao(vm.confirmacaoEmpresaProperty()));
        esquerda.setAlignment(Pos.CENTER_LEFT);
        // Letting the left box grow pushes the button box to the right edge of the footer.
        HBox.setHgrow(esquerda, Priority.ALWAYS);

        // The footer gets the 24px inset used by the card body.
        card.rodape(esquerda, botoes, 24);

        return card;
    }

    // =========================================================
    // Card: Marca do PDV
    // =========================================================

    private Card construirCardMarca() {
        // This card previews the point-of-sale background. The subtitle gives the recommended 16:9
        // size.
        Card card = Card.flush("Marca do PDV",
            "Vira o fundo da tela cheia do caixa (F2/F3). Recomendado 16:9, ~1920×1080 px, sem elementos importantes perto das bordas.",
            24);

        // Preview 16:9 com recorte arredondado.

        ImageView imagem = new ImageView();

        // The frame holds the image and, on top of it, the loading spinner.
        StackPane moldura = new StackPane(imagem);
        moldura.getStyleClass().add("preview-marca");
        moldura.setMinWidth(200);
        // The width ranges from 200 to 320px, and the height is bound to width × 9/16. For
        // example, 320 wide gives 180 high, and 200 gives 112.5.
        moldura.setPrefWidth(320);
        moldura.setMaxWidth(320);
        moldura.prefHeightProperty().bind(moldura.widthProperty().multiply(9.0 / 16.0));
        // The minimum and maximum heights follow the preferred height, so the frame keeps 16:9 in
        // any layout.
        moldura.minHeightProperty().bind(moldura.prefHeightProperty());
        moldura.maxHeightProperty().bind(moldura.prefHeightProperty());

        // An arc of 18 rounds the corners. The clip's size tracks the frame, so the cropped custom
        // image is cut to the rounded shape as the frame resizes.
        Rectangle recorte = new Rectangle();
        recorte.setArcWidth(18);
        recorte.setArcHeight(18);
        recorte.widthProperty().bind(moldura.widthProperty());
        recorte.heightProperty().bind(moldura.heightProperty());
        moldura.setClip(recorte);

        // The default mark is loaded once per class through the static cache.
        Image padrao = marcaPadrao();

        // Indicador visível enquanto a logo carrega.
        ProgressIndicator carregandoMarca = new ProgressIndicator();
        // The spinner is capped at 32px. It is centred by the StackPane and drawn above the image
        // because it is added later.
        carregandoMarca.setMaxSize(32, 32);
        // The spinner's visibility follows logoCarregandoProperty, and managed follows visible.
        carregandoMarca.visibleProperty().bind(vm.logoCarregandoProperty());
        carregandoMarca.managedProperty().bind(carregandoMarca.visibleProperty());
        moldura.getChildren().add(carregandoMarca);

        // Legenda à direita.

        Label estado = new Label();
        // This label shows either the loading text, the custom image's size, or the default-mark
        // notice, as set by atualizar.
        estado.getStyleClass().add("texto-estado");

        Label explicacao = new Label("A imagem preenche a janela inteira, cortando o excedente se a proporção não bater.");
        explicacao.getStyleClass().add("card-subtitle");
        explicacao.setWrapText(true);

        // Nasce oculto; `atualizar` o mostra só quando a imagem personalizada foge de 16:9.
        Banner aviso = new Banner("A imagem vai ser cortada nas bordas", "warning", "alert", null);
        // The warning starts hidden and unmanaged, so it takes no space until atualizar finds a
        // custom image that is far from 16:9.
        aviso.setVisible(false);
        aviso.setManaged(false);

        Label erroLogo = new Label();
        erroLogo.getStyleClass().add("hint-danger");
        erroLogo.setWrapText(true);
        // The text comes straight from erroLogoProperty. The label is shown only while that text
        // is not empty.
        erroLogo.textProperty().bind(vm.erroLogoProperty());
        erroLogo.visibleProperty().bind(vm.erroLogoProperty().isNotEmpty());
        erroLogo.managedProperty().bind(erroLogo.visibleProperty());

        Botao escolher = new Botao("Escolher imagem", "upload", Botao.Variante.SECUNDARIA);
        altura40(escolher);

        Botao voltar = new Botao("Voltar ao padrão", Botao.Variante.FANTASMA);
        altura40(voltar);

        // Sem encolher abaixo do tamanho preferido: a linha quebra antes de truncar um botão.
        escolher.setMinWidth(Region.USE_PREF_SIZE);
        // Both buttons keep their preferred width as their minimum, so the FlowPane wraps them
        // instead of shrinking them.
        voltar.setMinWidth(Region.USE_PREF_SIZE);

        // Os botões escoam para a segunda linha antes de encolher de verdade.
        FlowPane botoes = new FlowPane(8, 8, escolher, voltar);
        // The horizontal and vertical gaps are both 8px when the buttons wrap to a second line.
        botoes.setAlignment(Pos.CENTER_LEFT);

        // Personalizada preenche a moldura inteira e corta o excedente; a padrão fica inteira, a 42% da largura.
        Runnable ajustarImagem = () -> {
            Image img = imagem.getImage();
            double cw = moldura.getWidth();
            double ch = moldura.getHeight();

            // Nothing is sized before an image is set or while the frame has no size yet. Later
            // size changes call this again.
            if (img == null || cw <= 0 || ch <= 0) {
                return;
            }

            // Custom or default is decided from the Base64 property, not from the image itself. A
            // blank value counts as default.
            boolean personalizada = vm.logoBase64Property().get() != null && !vm.logoBase64Property().get().isBlank();
            imagem.setPreserveRatio(!personalizada);
            if (personalizada) {
                // Uma só escala para os dois lados: preenche sem achatar.
                double escala = Math.max(cw / img.getWidth(), ch / img.getHeight());
                // This is cover scaling: one factor, the larger of the two ratios. For example, a
                // 1600×1200 image in a 320×180 frame gives max(0.2, 0.15) = 0.2, so it becomes
                // 320×240, and the clip cuts off 60px of height.
                imagem.setFitWidth(img.getWidth() * escala);
                imagem.setFitHeight(img.getHeight() * escala);
            } else {
                imagem.setFitWidth(cw * 0.42);
                // A fitHeight of 0 means no height limit. With the ratio preserved, the default
                // mark is scaled by width alone, to 42% of the frame; for example, 134.4px in a
                // 320px frame.
                imagem.setFitHeight(0);
            }
        };

        // The image is fitted again whenever the frame changes size. The frame follows the window
        // through the grid layout.
        moldura.widthProperty().addListener((observavel, antigo, novo) -> ajustarImagem.run());
        moldura.heightProperty().addListener((observavel, antigo, novo) -> ajustarImagem.run());

        // This single routine refreshes the image, the status text, the aspect warning and the
        // reset button. It runs when any of the three logo properties changes.
        Runnable atualizar = () -> {
            // While the logo is loading there is no image and no warning, and the reset button is
            // off. The spinner shows through its own binding.
            if (vm.logoCarregandoProperty().get()) {
                estado.setText("Carregando imagem…");
                imagem.setImage(null);
                aviso.setVisible(false);
                aviso.setManaged(false);
                voltar.setDisable(true);
                return;
            }

            // Empty or undecodable data falls back to the default mark.
            Image personalizada = decodificarLogo(vm.logoBase64Property().get());
            imagem.setImage(personalizada != null ? personalizada : padrao);

            boolean temPersonalizada = personalizada != null;

            if (temPersonalizada) {
                // The pixel size is truncated to integers for display and for the ratio below.
                int w = (int) personalizada.getWidth();
                int h = (int) personalizada.getHeight();
                estado.setText("Imagem personalizada · " + w + "×" + h);

                // A height of 0 is treated as exactly 16:9, which avoids a division by zero and
                // suppresses the warning.
                double proporcao = h == 0 ? 16.0 / 9.0 : (double) w / h;
                // Aviso quando a imagem não for 16:9: tolera ~15% de folga.
                boolean foge = Math.abs(proporcao / (16.0 / 9.0) - 1) > 0.15;
                // The tolerance is 15% either way. For example, 1920×1080 gives a ratio of 1 and
                // no warning. 1024×768 gives 1.333 / 1.778 = 0.75, a 0.25 deviation, so the
                // warning shows. 16:10 gives 0.9 and passes.
                aviso.setVisible(foge);
                aviso.setManaged(foge);
            } else {
                estado.setText("Usando a marca padrão");
                aviso.setVisible(false);
                aviso.setManaged(false);
            }

            // The ratio is preserved only for the default mark; the custom image gets explicit fit
            // sizes in ajustarImagem.
            imagem.setPreserveRatio(!temPersonalizada);
            // Reset needs a custom image, edit permission and no logo save in progress.
            voltar.setDisable(!temPersonalizada || !vm.isPodeEditar() || vm.salvandoLogoProperty().get());
            // The image is fitted here because it may have changed while the frame size did not,
            // so the size listeners would not fire.
            ajustarImagem.run();
        };

        // All three listeners run the same refresh, and the direct call sets the start state.
        vm.logoBase64Property().addListener((observavel, antigo, novo) -> atualizar.run());
        vm.salvandoLogoProperty().addListener((observavel, antigo, novo) -> atualizar.run());
        vm.logoCarregandoProperty().addListener((observavel, antigo, novo) -> atualizar.run());
        atualizar.run();

        // Choosing a file is blocked while a logo is saving or loading, and while no company is
        // loaded.
        escolher.disableProperty().bind(vm.salvandoLogoProperty().or(vm.logoCarregandoProperty()).or(vm.empresaAtualProperty().isNull()));

        if (!vm.isPodeEditar()) {
            // The binding is removed before forcing the disabled state, since a bound property
            // cannot be set.
            escolher.disableProperty().unbind();
            escolher.setDisable(true);
        }

        // The file dialog is opened by escolherArquivoLogo.
        escolher.setOnAction(e -> escolherArquivoLogo());

        voltar.setOnAction(e -> {
            // The removal happens only when the user confirms the dialog.
            if (Dialogos.confirmar("Voltar à marca padrão",
                "A imagem personalizada será removida e o PDV volta a usar a marca padrão Abaku. Continuar?",
                "Voltar ao padrão")) {
                vm.removerLogo(null);
            }
        });

        // The text column stacks the status, the explanation, the buttons, the warning and the
        // error.
        VBox direita = new VBox(10, estado, explicacao, botoes, aviso, erroLogo);
        // A zero minimum lets the text column shrink and wrap instead of widening the grid.
        direita.setMinWidth(0);

        // Lado a lado quando cabe; quebra para empilhado quando a janela aperta.
        GridPane grade = new GridPane();
        // These gaps apply between the preview and the text in both layouts.
        grade.setHgap(24);
        grade.setVgap(16);

        // Rebuilds the grid from scratch in one of two layouts. Below LARGURA_CAMPOS there is one
        // stretched column with the preview above the text. Otherwise a 320px preview column sits
        // next to a growing text column. A width of 0 counts as wide.
        Runnable montar = () -> {
            boolean estreito = grade.getWidth() > 0 && grade.getWidth() < LARGURA_CAMPOS;
            grade.getChildren().clear();
            grade.getColumnConstraints().clear();
            if (estreito) {
                ColumnConstraints c = new ColumnConstraints();
                c.setHgrow(Priority.ALWAYS);
                grade.getColumnConstraints().add(c);

                grade.add(moldura, 0, 0);
                grade.add(direita, 0, 1);
            } else {
                // The fixed 320 column matches the preview's maximum width.
                ColumnConstraints c1 = new ColumnConstraints(320);
                ColumnConstraints c2 = new ColumnConstraints();
                c2.setHgrow(Priority.ALWAYS);
                grade.getColumnConstraints().addAll(c1, c2);

                grade.add(moldura, 0, 0);
                grade.add(direita, 1, 0);
            }

            // Alignment is stored on the nodes, so it is set again after every rebuild. TOP keeps
            // both sides at the top when one is taller.
            GridPane.setValignment(moldura, VPos.TOP);
            GridPane.setValignment(direita, VPos.TOP);
        };

        // The grid is rebuilt only when the width crosses LARGURA_CAMPOS or when the old width was
        // 0, so plain resizing does not clear and re-add children. For example, 700→690 does
        // nothing, while 730→700 and 0→900 rebuild.
        grade.widthProperty().addListener((observavel, antigo, novo) -> {
            boolean eraEstreito = antigo.doubleValue() > 0 && antigo.doubleValue() < LARGURA_CAMPOS;
            if (eraEstreito != (novo.doubleValue() < LARGURA_CAMPOS) || antigo.doubleValue() == 0) {
                montar.run();
            }
        });

        // The first build runs at width 0 and so uses the wide layout.
        montar.run();

        // The grid gets the standard body padding and the page load states with height 220.
        card.corpo.getChildren().add(comEstados(corpo(grade), 220));

        return card;
    }

    /**
     * Opens a file dialog limited to PNG and JPEG and passes the chosen file to vm.escolherLogo.
     * This method reads nothing itself.
     */
    private void escolherArquivoLogo() {
        FileChooser escolhedor = new FileChooser();
        escolhedor.setTitle("Selecionar marca do PDV");
        escolhedor.getExtensionFilters().add(new FileChooser.ExtensionFilter("Imagem", "*.png", "*.jpg", "*.jpeg"));

        // When the view is in a scene, the dialog gets that window as its owner; before that, it
        // opens without an owner.
        File arquivo = escolhedor.showOpenDialog(getScene() != null ? getScene().getWindow() : null);

        if (arquivo == null) {
            return; // cancelou
        }

        vm.escolherLogo(arquivo, null);
    }

    // =========================================================
    // Imagem
    // =========================================================

    /** Marca padrão carregada uma vez e a última logo decodificada, com o data URI de origem. */
    private static Image marcaPadrao;
    /**
     * These fields are static, so they are shared by every EmpresaView instance. Only the most
     * recent decoded logo is remembered.
     */
    private static String ultimoDataUriDecodificado;
    private static Image ultimaImagemDecodificada;

    /** Marca padrão, do recurso, carregada uma vez. */
    static Image marcaPadrao() {
        if (marcaPadrao == null) {
            marcaPadrao = new Image(Objects.requireNonNull(
                EmpresaView.class.getResourceAsStream("/img/marca-padrao.png")));
        }
        return marcaPadrao;
    }

    /**
     * Decodifica o data URI da logo; devolve null se vazio ou inválido.
     *
     * <p>Guarda a última decodificação pelo data URI inteiro, para não decodificar a mesma imagem de novo.
     */
    static Image decodificarLogo(String dataUri) {
        // Returns null for null or blank input, for input without a comma, and when decoding
        // throws.
        if (dataUri == null || dataUri.isBlank()) {
            return null;
        }
        // A cache hit needs the whole string to match, so any change, even in the header before
        // the comma, causes a fresh decode.
        if (dataUri.equals(ultimoDataUriDecodificado)) {
            return ultimaImagemDecodificada;
        }
        // Everything after the first comma is taken as the Base64 payload. The media-type header
        // before it is not checked.
        int virgula = dataUri.indexOf(',');
        if (virgula < 0) {
            return null;
        }
        try {
            // The basic decoder throws IllegalArgumentException on characters outside the Base64
            // alphabet. The catch below turns that into null.
            byte[] bytes = Base64.getDecoder().decode(dataUri.substring(virgula + 1));
            Image imagem = new Image(new ByteArrayInputStream(bytes));
            // The cache is updated only after both steps succeed, so a URI that fails to decode is
            // tried again on the next call.
            ultimoDataUriDecodificado = dataUri;
            ultimaImagemDecodificada = imagem;
            return imagem;
        } catch (Exception e) {
            return null;
        }
    }

    // =========================================================
    // Card: Venda diversa
    // =========================================================

    private Card construirCardVendaDiversa() {
        // The sub view-model holds its own values, permission, search and save flow. Only the
        // check for a loaded company comes from vm.
        VendaDiversaViewModel vd = vm.vendaDiversa();

        Card card = Card.flush("Venda diversa",
            "Deixa o PDV lançar um item sem cadastro (ex.: 2*0,25). Só vale se você habilitar aqui e dentro do teto.",
            24);

        CheckBox habilitar = new CheckBox("Habilitar venda diversa no PDV");
        // The binding works both ways, so loading and discarding in the view-model also move the
        // checkbox.
        habilitar.selectedProperty().bindBidirectional(vd.habilitadaProperty());
        habilitar.setDisable(!vd.isPodeEditar());

        // The money field comes from Componentes with "0,00" as its placeholder. Its text is bound
        // both ways to the limit property as a string.
        TextField teto = Componentes.campoDinheiro("0,00");
        teto.setAccessibleText("Teto da venda diversa por venda");
        teto.textProperty().bindBidirectional(vd.limiteProperty());
        teto.setEditable(vd.isPodeEditar());
        // Sem venda diversa habilitada, o teto fica desabilitado.
        teto.disableProperty().bind(vd.habilitadaProperty().not());
        // The limit field is wrapped with a fixed hint explaining that the limit applies per sale.
        Campo campoTeto = new Campo("Teto por venda (R$)", teto, "Soma máxima dos itens diversos numa mesma venda.");

        TextField codigo = new TextField();
        codigo.setPromptText("ex.: DIVERSOS");
        codigo.setAccessibleText("Código do produto de referência");
        codigo.textProperty().bindBidirectional(vd.produtoCodigoProperty());
        // Every text change, including ones that arrive through the binding, calls codigoDigitado.
        codigo.textProperty().addListener((obs, antigo, novo) -> vd.codigoDigitado());
        codigo.setEditable(vd.isPodeEditar());
        // Enter busca, igual ao botão.
        codigo.setOnAction(e -> vd.buscarProduto());
        // The field is disabled, not just read-only, while venda diversa is off.
        codigo.disableProperty().bind(vd.habilitadaProperty().not());
        HBox.setHgrow(codigo, Priority.ALWAYS);

        Botao buscar = new Botao("Buscar", "search", Botao.Variante.SECUNDARIA);
        altura40(buscar);
        // Search is off while the feature is disabled or a search is already running.
        buscar.disableProperty().bind(vd.habilitadaProperty().not().or(vd.buscandoProdutoProperty()));
        // Without permission the binding is dropped and search stays disabled.
        if (!vd.isPodeEditar()) {
            buscar.disableProperty().unbind();
            buscar.setDisable(true);
        }
        buscar.setOnAction(e -> vd.buscarProduto());

        HBox linhaProduto = new HBox(8, codigo, buscar);
        linhaProduto.setAlignment(Pos.CENTER_LEFT);

        Label resumo = new Label();
        resumo.getStyleClass().add("hint");
        resumo.setWrapText(true);
        // The summary of the found product shows only while the resumo property has text.
        resumo.textProperty().bind(vd.produtoResumoProperty());
        resumo.visibleProperty().bind(vd.produtoResumoProperty().isNotEmpty());
        resumo.managedProperty().bind(resumo.visibleProperty());

        // comEntrada wraps the code row and the summary as one input. The hint explains what the
        // reference product supplies.
        Campo campoProduto = Campo.comEntrada("Produto de referência", new VBox(6, linhaProduto, resumo),
            "Dele saem o NCM, CFOP e CST dos itens diversos na nota fiscal.");

        // Teto em cima, produto embaixo, cada um ocupando a linha inteira.
        LinhaCampos grade = new LinhaCampos(LARGURA_CAMPOS, LinhaCampos.fr(1), LinhaCampos.fr(1))
            .com(campoTeto, 1, 2)
            .com(campoProduto, 1, 2);

        // The info banner shows a sentence whose middle segment is highlighted, telling the user
        // where the fiscal data comes from.
        Banner aviso = new Banner("", "info", "info", null);
        aviso.getStyleClass().add("banner-info");
        aviso.definirTextoComDestaque(
            "Os itens diversos saem na nota com os dados fiscais do ",
            "produto de referência",
            ". Escolha um produto (ex.: \"DIVERSOS\") com o perfil fiscal que o contador aprovou. Não baixa estoque.");

        Label erroVd = new Label();
        erroVd.getStyleClass().add("hint-danger");
        erroVd.setWrapText(true);
        // A null error is shown as empty text. The label is hidden while the error is null or
        // empty.
        erroVd.textProperty().bind(Bindings.createStringBinding(
            () -> vd.erroProperty().get() == null ? "" : vd.erroProperty().get(), vd.erroProperty()));
        erroVd.visibleProperty().bind(vd.erroProperty().isNotEmpty());
        erroVd.managedProperty().bind(erroVd.visibleProperty());

        // The body stacks the checkbox, the grid, the banner and the error, inside the page load
        // states with height 220.
        card.corpo.getChildren().add(comEstados(corpo(habilitar, grade, aviso, erroVd), 220));

        Botao salvar = new Botao("Salvar venda diversa", "check", Botao.Variante.PRIMARIA);
        altura40(salvar);
        // Save is disabled when there are no changes, when a save is running, or when no company
        // is loaded.
        salvar.disableProperty().bind(vd.alteradoProperty().not().or(vd.salvandoProperty())
            .or(vm.empresaAtualProperty().isNull()));
        // The permission override follows the same unbind-then-disable order as the other buttons.
        if (!vd.isPodeEditar()) {
            salvar.disableProperty().unbind();
            salvar.setDisable(true);
        }
        salvar.setOnAction(e -> vd.salvar());

        HBox esquerda = new HBox(confirmacao(vd.confirmacaoProperty()));
        esquerda.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(esquerda, Priority.ALWAYS);

        // The footer has the confirmation on the left and a single save button.
        card.rodape(esquerda, salvar, 24);

        return card;
    }

    // =========================================================
    // Card: Tabela IBPT
    // =========================================================

    private Card construirCardIbpt() {
        // This card shows the import state of the IBPT table and offers a CSV import.
        Card card = Card.flush("Tabela IBPT", "Alíquota aproximada de tributos por NCM, exibida no cupom.", 24);

        // The chip starts in the not-imported state; atualizar sets its text and tone.
        Chip pilula = new Chip("Não importada", "neutral");
        pilula.setMinWidth(Region.USE_PREF_SIZE);

        // Descrição em frase corrida, montada com trechos de Text.
        TextFlow descricao = new TextFlow();
        // A zero minimum lets the sentence wrap next to the chip instead of pushing the button off
        // the row.
        descricao.setMinWidth(0);

        HBox textoEsquerda = new HBox(12, pilula, descricao);
        textoEsquerda.setAlignment(Pos.TOP_LEFT);
        HBox.setHgrow(textoEsquerda, Priority.ALWAYS);
        HBox.setHgrow(descricao, Priority.ALWAYS);

        Botao importar = new Botao("Importar CSV", "upload", Botao.Variante.SECUNDARIA);
        altura40(importar);
        // The button keeps its preferred width so its label is never truncated.
        importar.setMinWidth(Region.USE_PREF_SIZE);

        // Indicador ao lado do botão durante a importação.
        ProgressIndicator carregandoImport = new ProgressIndicator();
        carregandoImport.setPrefSize(18, 18);
        carregandoImport.setMaxSize(18, 18);
        // The spinner appears next to the button only during an import.
        carregandoImport.visibleProperty().bind(vm.importandoIbptProperty());
        carregandoImport.managedProperty().bind(carregandoImport.visibleProperty());

        HBox direita = new HBox(10, carregandoImport, importar);
        direita.setAlignment(Pos.CENTER_RIGHT);

        // Redraws the chip, the sentence and the button label from resumoIbptProperty. A null
        // summary means not imported. An end date before today means expired. Otherwise it shows
        // the version, the end date and the NCM count.
        Runnable atualizar = () -> {
            TabelaIbptResumo resumo = vm.resumoIbptProperty().get();

            // The sentence is cleared first, because each state appends new Text pieces.
            descricao.getChildren().clear();

            if (resumo == null) {
                pilula.definir("Não importada", "neutral");
                descricao.getChildren().addAll(
                    corpoTexto("O cupom sai sem a linha de tributos. Baixe o CSV em ", false),
                    corpoTexto("deolhonoimposto.ibpt.org.br", true),
                    corpoTexto(".", false));
                Componentes.definirTextoBotao(importar, "Importar CSV");
                return;
            }

            // A missing or unparsable end date gives null. That counts as not expired and is shown
            // as a dash.
            LocalDate fim = parseData(resumo.vigenciaFim);
            // isBefore makes the last day of validity itself still count as valid.
            boolean vencida = fim != null && fim.isBefore(LocalDate.now());

            if (vencida) {
                // Vigência vencida mesmo importada: aparece como aviso.
                pilula.definir("Vencida", "warning");
                descricao.getChildren().add(
                    corpoTexto("Vigência terminou em " + fim.format(FORMATO_DATA) + ". Baixe a versão atual.", false));
            } else {
                pilula.definir("Importada", "success");
                // The pt-BR integer format groups thousands with a dot; for example, 12345 NCMs
                // shows as 12.345.
                descricao.getChildren().add(corpoTexto(
                    "Versão " + resumo.versao + " · vigência até " + (fim == null ? "—" : fim.format(FORMATO_DATA))
                        + " · " + NumberFormat.getIntegerInstance(new Locale("pt", "BR"))
                        .format(resumo.quantidadeNcms) + " NCMs",
                    false));
            }

            // Once a table exists, the button offers to replace it, whether or not it has expired.
            Componentes.definirTextoBotao(importar, "Atualizar tabela");
        };

        vm.resumoIbptProperty().addListener((observavel, antigo, novo) -> atualizar.run());
        atualizar.run();

        // The button is disabled only during an import. The permission check below overrides that.
        importar.disableProperty().bind(vm.importandoIbptProperty());
        if (!vm.isPodeEditar()) {
            importar.disableProperty().unbind();
        }
        if (!vm.isPodeEditar()) {
            importar.setDisable(true);
        }
        // The file picking and reading happen in importarArquivo.
        importar.setOnAction(e -> importarArquivo());

        HBox linha = new HBox(16, textoEsquerda, direita);
        linha.setAlignment(Pos.CENTER_LEFT);

        Label erro = new Label();
        erro.getStyleClass().add("hint-danger");
        erro.setWrapText(true);
        // This error label shows failures of a file import. It is hidden while the error text is
        // empty.
        erro.textProperty().bind(vm.erroIbptProperty());
        erro.visibleProperty().bind(vm.erroIbptProperty().isNotEmpty());
        erro.managedProperty().bind(erro.visibleProperty());

        // O erro da carga fica no `envolverComEstados`; este aqui é o da importação de um arquivo.
        VBox conteudo = new VBox(12, linha, erro);
        conteudo.setPadding(new Insets(0, 24, 24, 24));

        // The card uses its own loading and error flags and its own retry, vm::carregarIbpt, so it
        // can fail or reload without the page-wide state. 90 is the height of those states.
        card.corpo.getChildren().add(Componentes.envolverComEstados(
            conteudo, vm.ibptCarregandoProperty(), vm.ibptErroCargaProperty(), vm::carregarIbpt, 90));

        return card;
    }

    /** Trecho da frase corrida do card IBPT. */
    private static Text corpoTexto(String conteudo, boolean codigo) {
        // The codigo flag only picks the style class. It is used to show the download address in a
        // code style inside the sentence.
        Text texto = new Text(conteudo);
        texto.getStyleClass().add(codigo ? "texto-corpo-codigo" : "texto-corpo");
        return texto;
    }

    /**
     * Parses an ISO-8601 date, keeping only the first 10 characters, so a value with a time part
     * still yields its yyyy-MM-dd date. Blank or invalid input gives null.
     */
    private static LocalDate parseData(String iso) {
        if (iso == null || iso.isBlank()) {
            return null;
        }
        try {
            // Aceita data ISO com hora; usa só os 10 primeiros caracteres.
            return LocalDate.parse(iso.length() > 10 ? iso.substring(0, 10) : iso);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The order of steps is: pick a file, read it, check that the company has a UF, then pass the
     * text to the view-model with a success callback. Cancelling or any failure stops before the
     * import.
     */
    private void importarArquivo() {
        FileChooser escolhedor = new FileChooser();
        escolhedor.setTitle("Selecionar Tabela IBPT");
        escolhedor.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV", "*.csv", "*.txt"));

        File arquivo = escolhedor.showOpenDialog(getScene() != null ? getScene().getWindow() : null);
        if (arquivo == null) {
            return;
        }

        String conteudo;
        try {
            // The whole file is read as ISO-8859-1. Every byte maps to a character, so only I/O
            // failures can reach the catch.
            conteudo = Files.readString(arquivo.toPath(), StandardCharsets.ISO_8859_1);
        } catch (IOException ex) {
            // A read failure shows the exception message in an error dialog and stops.
            Dialogos.erro("Não foi possível ler o arquivo", ex.getMessage());
            return;
        }

        // A UF vem do cadastro da empresa. Sem empresa, a importação não tem pra onde ir.
        if (vm.ufEmpresaAtual() == null) {
            // Without a UF there is nothing to import into, so the user is told to register the
            // company first.
            Dialogos.erro("Cadastre a empresa primeiro", "A UF da tabela vem do endereço da empresa cadastrada.");
            return;
        }

        // The callback gets the number of imported NCMs; for example, 10234 is shown as "10234
        // NCMs importados." with no grouping.
        vm.importarTabelaIbpt(conteudo, quantidade -> Dialogos.avisar("Tabela IBPT importada", quantidade + " NCMs importados."));
    }

    // =========================================================
    // Card: Licença de uso
    // =========================================================

    private Card construirCardLicenca() {
        // This card shows the licence status and lets the user activate a new code.
        Card card = Card.flush("Licença de uso",
            "Cole o código recebido de quem vende o sistema para renovar a assinatura.", 24);

        // Pílula + validade; os textos vêm prontos do VM.

        Chip pilula = new Chip();
        // The chip's text and tone come from two separate properties. A change in either one
        // redraws the chip with both.
        Runnable atualizarPilula = () -> pilula.definir(vm.licencaStatusTextoProperty().get(), vm.licencaStatusTomProperty().get());
        vm.licencaStatusTextoProperty().addListener((obs, antigo, novo) -> atualizarPilula.run());
        vm.licencaStatusTomProperty().addListener((obs, antigo, novo) -> atualizarPilula.run());
        atualizarPilula.run();

        // Data em duas peças: o rótulo e a data em destaque.
        TextFlow data = new TextFlow();
        // Rebuilds the date line from licencaDataTextoProperty. A null or blank value leaves it
        // empty.
        Runnable atualizarData = () -> {
            String texto = vm.licencaDataTextoProperty().get();
            data.getChildren().clear();

            // O último espaço separa o rótulo da data.
            int espaco = texto == null ? -1 : texto.lastIndexOf(' ');
            if (texto == null || texto.isBlank()) {
                return;
            }

            // The text is split at its last space. For example, "Expira em X" becomes "Expira em "
            // in the normal style and "X" in the strong style. Text starting with "Nenhuma", or
            // text without any space, is shown whole in the normal style.
            if (espaco >= 0 && !texto.startsWith("Nenhuma")) {
                // The prefix keeps the trailing space, so the two Text pieces read as one
                // sentence.
                Text prefixo = new Text(texto.substring(0, espaco + 1));
                prefixo.getStyleClass().add("texto-data");

                Text forte = new Text(texto.substring(espaco + 1));
                forte.getStyleClass().add("texto-data-forte");

                data.getChildren().addAll(prefixo, forte);
            } else {
                Text t = new Text(texto);
                t.getStyleClass().add("texto-data");
                data.getChildren().add(t);
            }
        };
        vm.licencaDataTextoProperty().addListener((obs, antigo, novo) -> atualizarData.run());
        atualizarData.run();

        Label dias = new Label();
        dias.getStyleClass().add("card-subtitle");
        // The inline font size overrides whatever size the card-subtitle class sets.
        dias.setStyle("-fx-font-size: 14px;");
        // The days text comes ready-made from the view-model.
        dias.textProperty().bind(vm.licencaDiasTextoProperty());

        HBox linhaEstado = new HBox(12, pilula, data, dias);
        linhaEstado.setAlignment(Pos.CENTER_LEFT);

        // Código novo + ativar.

        TextField codigo = new TextField();
        codigo.setPromptText("Cole aqui o código recebido");
        codigo.setAccessibleText("Novo código de licença");
        codigo.getStyleClass().add("campo-mono");
        codigo.setEditable(vm.isPodeEditar());
        // The binding works both ways, so the view-model can clear the field, for example after an
        // activation.
        codigo.textProperty().bindBidirectional(vm.licencaCodigoNovoProperty());

        // O erro da ativação aparece como dica do campo.
        Campo campoCodigo = Campo.obrigatorio("Novo código de licença", false, codigo, "");
        // Activation errors appear as the field's hint, using the same rule as the company fields.
        ligarErro(campoCodigo, vm.erroLicencaProperty());

        HBox.setHgrow(campoCodigo, Priority.ALWAYS);

        Botao ativar = new Botao("Ativar código", "check", Botao.Variante.PRIMARIA);
        altura40(ativar);
        // Activate is disabled while the code is null or blank, or while an activation is running.
        // The custom binding treats null like blank text.
        ativar.disableProperty().bind(
            Bindings.createBooleanBinding(
                () -> vm.licencaCodigoNovoProperty().get() == null || vm.licencaCodigoNovoProperty().get().isBlank(),
                vm.licencaCodigoNovoProperty())
                .or(vm.ativandoLicencaProperty()));
        // Without permission the button stays disabled regardless of the code.
        if (!vm.isPodeEditar()) {
            ativar.disableProperty().unbind();
            ativar.setDisable(true);
        }
        // The code to activate is read by the view-model from licencaCodigoNovoProperty, not
        // passed here.
        ativar.setOnAction(e -> vm.ativarLicenca(null));

        // Alinha o botão pela base do campo.
        HBox linhaCodigo = new HBox(12, campoCodigo, ativar);
        // BOTTOM_LEFT lines up the button with the bottom of the field, below the field's label.
        linhaCodigo.setAlignment(Pos.BOTTOM_LEFT);
        HBox.setMargin(ativar, new Insets(0, 0, 0, 0));

        card.corpo.getChildren().add(corpo(linhaEstado, linhaCodigo));

        return card;
    }

    /** Chaves dos campos mapeados. */
    List<String> camposConhecidos() {

        // Returns a copy of the keys, so callers cannot change the map. The order follows HashMap,
        // not the order of the page.
        return new ArrayList<>(camposPorChave.keySet());
    }
}
