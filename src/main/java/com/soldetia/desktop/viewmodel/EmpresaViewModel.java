package com.soldetia.desktop.viewmodel;

import com.soldetia.desktop.AppContext;
import com.soldetia.desktop.model.Empresa;
import com.soldetia.desktop.model.EmpresaAtualizarInput;
import com.soldetia.desktop.model.EmpresaInput;
import com.soldetia.desktop.model.SessaoInfo;
import com.soldetia.desktop.model.TabelaIbptResumo;
import com.soldetia.desktop.service.EmpresaService;
import com.soldetia.desktop.service.TefService;
import com.soldetia.desktop.view.ui.Mascaras;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.util.Duration;

/**
 * Estado e ações da tela Empresa — o emitente/endereço, dados fiscais, Tabela IBPT (troca), licença
 * (ativação) e marca do PDV (logo).
 */
public final class EmpresaViewModel implements AlteracoesNaoSalvas, TelaCacheavel {

  // ---- Campos do formulário ----

  /** Valores possíveis do CRT (Código de Regime Tributário). */
  public static final int[] CRTS = {1, 2, 3, 4};

  /** UFs válidas. */
  private static final Set<String> UFS =
      Set.of(
          "AC",
          "AL",
          "AP",
          "AM",
          "BA",
          "CE",
          "DF",
          "ES",
          "GO",
          "MA",
          "MT",
          "MS",
          "MG",
          "PA",
          "PB",
          "PR",
          "PE",
          "PI",
          "RJ",
          "RN",
          "RS",
          "RO",
          "RR",
          "SC",
          "SP",
          "SE",
          "TO");

  /**
   * At least one non-space, non-@ character on each side of the @, and a dot in the domain part.
   */
  private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

  /** Campos do emitente com erro próprio, na ordem do formulário. */
  public static final List<String> CAMPOS =
      List.of(
          "cnpj",
          "razaoSocial",
          "nomeFantasia",
          "inscricaoEstadual",
          "logradouro",
          "numero",
          "complemento",
          "bairro",
          "municipio",
          "codigoIbge",
          "uf",
          "cep",
          "telefone",
          "email");

  private final AppContext ctx;
  private final EmpresaService empresaService;
  /** Só o papel gerente/admin edita. */
  private final boolean podeEditar;

  private final ObjectProperty<Empresa> empresaAtual = new SimpleObjectProperty<>(null);
  private final BooleanProperty carregando = new SimpleBooleanProperty(true);
  /** Erro de carregar os dados base; só aparece enquanto a empresa nunca foi carregada. */
  private final StringProperty erroCarregar = new SimpleStringProperty(null);
  private final BooleanProperty salvandoEmpresa = new SimpleBooleanProperty(false);
  private final StringProperty erro = new SimpleStringProperty(null);
  private final StringProperty confirmacaoEmpresa = new SimpleStringProperty(null);
  private PauseTransition limparConfirmacaoEmpresa;

  // ---- Form do emitente/endereço ----
  private final StringProperty cnpj = new SimpleStringProperty("");
  private final StringProperty razaoSocial = new SimpleStringProperty("");
  private final StringProperty nomeFantasia = new SimpleStringProperty("");
  private final StringProperty inscricaoEstadual = new SimpleStringProperty("");
  private final ObjectProperty<Integer> crt = new SimpleObjectProperty<>(1);
  private final StringProperty enderecoLogradouro = new SimpleStringProperty("");
  private final StringProperty enderecoNumero = new SimpleStringProperty("");
  private final StringProperty enderecoComplemento = new SimpleStringProperty("");
  private final StringProperty enderecoBairro = new SimpleStringProperty("");
  private final StringProperty enderecoMunicipio = new SimpleStringProperty("");
  private final StringProperty enderecoCodigoIbgeMunicipio = new SimpleStringProperty("");
  private final StringProperty enderecoUf = new SimpleStringProperty("");
  private final StringProperty enderecoCep = new SimpleStringProperty("");
  private final StringProperty telefone = new SimpleStringProperty("");
  private final StringProperty email = new SimpleStringProperty("");

  private final Map<String, StringProperty> errosCampo = new LinkedHashMap<>();

  // ---- Marca do PDV (logo) ----
  /** Data URI do logo atual ({@code data:image/png;base64,...}) ou {@code null} se não há marca. */
  private final StringProperty logoBase64 = new SimpleStringProperty(null);

  private final BooleanProperty salvandoLogo = new SimpleBooleanProperty(false);
  private final StringProperty erroLogo = new SimpleStringProperty(null);

  /** True só enquanto busca do servidor a imagem de um logo cujo hash ainda não está em memória. */
  private final BooleanProperty logoCarregando = new SimpleBooleanProperty(false);

  /** Hash do logo em {@link #logoBase64}, pra descobrir se o servidor trouxe um logo diferente. */
  private String logoHashAtual = null;

  /** Já carregou em algum momento? Separa a 1ª carga (erro visível) das re-cargas (erro silencioso). */
  private boolean empresaCarregadaUmaVez = false;

  private boolean ibptCarregadaUmaVez = false;

  // ---- Tabela IBPT ----
  private final ObjectProperty<TabelaIbptResumo> resumoIbpt = new SimpleObjectProperty<>(null);
  private final BooleanProperty ibptCarregando = new SimpleBooleanProperty(true);
  /** Erro de carregar o resumo, separado de "ainda não tem tabela" (resumo null). */
  private final StringProperty ibptErroCarga = new SimpleStringProperty(null);

  private final BooleanProperty importandoIbpt = new SimpleBooleanProperty(false);
  private final StringProperty erroIbpt = new SimpleStringProperty(null);

  // A UF da Tabela IBPT não é digitada: vem sempre de empresa.endereco.uf.

  // ---- Licença ----
  // Mensagem e tom progressivo: >5 dias válida; ≤5 vence em breve; vencida.
  private final StringProperty licencaStatusTexto = new SimpleStringProperty("—");
  private final StringProperty licencaStatusTom = new SimpleStringProperty("neutral");
  private final StringProperty licencaDataTexto = new SimpleStringProperty("");
  private final StringProperty licencaDiasTexto = new SimpleStringProperty("");
  private final StringProperty licencaCodigoNovo = new SimpleStringProperty("");
  private final StringProperty erroLicenca = new SimpleStringProperty(null);
  private final BooleanProperty ativandoLicenca = new SimpleBooleanProperty(false);

  // ---- Alterações não salvas: só os campos do emitente/endereço contam. ----
  private final BooleanProperty alteradoEmpresa = new SimpleBooleanProperty(false);
  private boolean aplicandoDoServidor = false;

  public EmpresaViewModel(AppContext ctx) {
    this.ctx = ctx;
    this.empresaService = ctx.empresa;
    SessaoInfo sessao = ctx.auth.getSessaoAtual();
    // The permission is computed once, when the view model is created. A later session change does
    // not update it.
    this.podeEditar = sessao != null && sessao.ehGerenteOuAdmin();

    for (String c : CAMPOS) {
      errosCampo.put(c, new SimpleStringProperty(null));
    }
    // Recalcula o "sujo" sempre que um campo do emitente muda (ou o servidor traz novos dados).
    for (StringProperty f :
        List.of(
            cnpj,
            razaoSocial,
            nomeFantasia,
            inscricaoEstadual,
            enderecoLogradouro,
            enderecoNumero,
            enderecoComplemento,
            enderecoBairro,
            enderecoMunicipio,
            enderecoCodigoIbgeMunicipio,
            enderecoUf,
            enderecoCep,
            telefone,
            email)) {
      f.addListener((o, a, b) -> recalcularAlteracoes());
    }
    crt.addListener((o, a, b) -> recalcularAlteracoes());
    empresaAtual.addListener((o, a, b) -> recalcularAlteracoes());

    // A licença pode voltar renovada ao ativar o código; a UI reage a qualquer troca.
    ctx.licencaExpiraEm.addListener((o, a, b) -> atualizarLicenca(b));
    atualizarLicenca(ctx.licencaExpiraEm.get());

    // Every listener is registered before the first load, so the first server apply already drives
    // the dirty flag.
    carregar();
  }

  // ---- Getters para a view ----

  /** Os dados da empresa atual (null até carregar ou se ainda não há cadastro). */
  public ObjectProperty<Empresa> empresaAtualProperty() {
    return empresaAtual;
  }

  /** True só durante a 1ª carga; re-cargas não o ligam. */
  public BooleanProperty carregandoProperty() {
    return carregando;
  }

  /** Erro de carregar os dados base. */
  public StringProperty erroCarregarProperty() {
    return erroCarregar;
  }

  public BooleanProperty salvandoEmpresaProperty() {
    return salvandoEmpresa;
  }

  /** Erro geral ao salvar a empresa (sem campo específico). */
  public StringProperty erroProperty() {
    return erro;
  }

  /** Confirmação de sucesso ao salvar a empresa; some sozinha após alguns segundos. */
  public StringProperty confirmacaoEmpresaProperty() {
    return confirmacaoEmpresa;
  }

  /** Só o papel gerente/admin edita. */
  public boolean isPodeEditar() {
    return podeEditar;
  }

  public TefService tef() {
    return ctx.tef;
  }

  /** Criado sob demanda. */
  public VendaDiversaViewModel vendaDiversa() {
    // This is created on first use and then reused. It receives this view model as well as the
    // context.
    if (vendaDiversa == null) vendaDiversa = new VendaDiversaViewModel(ctx, this);
    return vendaDiversa;
  }

  private VendaDiversaViewModel vendaDiversa;

  /** Cadastro NOVO de empresa (ainda não existe uma). */
  public boolean isCadastroNovo() {
    return empresaAtual.get() == null;
  }

  /** Há alteração do emitente/endereço ainda não salva no formulário. */
  public BooleanProperty alteradoEmpresaProperty() {
    return alteradoEmpresa;
  }

  /** True enquanto aplica dados vindos do servidor. */
  public boolean isAplicandoDoServidor() {
    return aplicandoDoServidor;
  }

  public StringProperty cnpjProperty() {
    return cnpj;
  }

  public StringProperty razaoSocialProperty() {
    return razaoSocial;
  }

  public StringProperty nomeFantasiaProperty() {
    return nomeFantasia;
  }

  public StringProperty inscricaoEstadualProperty() {
    return inscricaoEstadual;
  }

  public ObjectProperty<Integer> crtProperty() {
    return crt;
  }

  public StringProperty enderecoLogradouroProperty() {
    return enderecoLogradouro;
  }

  public StringProperty enderecoNumeroProperty() {
    return enderecoNumero;
  }

  public StringProperty enderecoComplementoProperty() {
    return enderecoComplemento;
  }

  public StringProperty enderecoBairroProperty() {
    return enderecoBairro;
  }

  public StringProperty enderecoMunicipioProperty() {
    return enderecoMunicipio;
  }

  public StringProperty enderecoCodigoIbgeMunicipioProperty() {
    return enderecoCodigoIbgeMunicipio;
  }

  public StringProperty enderecoUfProperty() {
    return enderecoUf;
  }

  public StringProperty enderecoCepProperty() {
    return enderecoCep;
  }

  public StringProperty telefoneProperty() {
    return telefone;
  }

  public StringProperty emailProperty() {
    return email;
  }

  /**
   * Returns null for any name outside CAMPOS.
   */
  public StringProperty erroCampo(String campo) {
    return errosCampo.get(campo);
  }

  /** Data URI da marca do PDV (null = sem marca). */
  public StringProperty logoBase64Property() {
    return logoBase64;
  }

  public BooleanProperty salvandoLogoProperty() {
    return salvandoLogo;
  }

  public StringProperty erroLogoProperty() {
    return erroLogo;
  }

  public BooleanProperty logoCarregandoProperty() {
    return logoCarregando;
  }

  public ObjectProperty<TabelaIbptResumo> resumoIbptProperty() {
    return resumoIbpt;
  }

  public BooleanProperty ibptCarregandoProperty() {
    return ibptCarregando;
  }

  /** Erro de carregar o resumo da Tabela IBPT. */
  public StringProperty ibptErroCargaProperty() {
    return ibptErroCarga;
  }

  public BooleanProperty importandoIbptProperty() {
    return importandoIbpt;
  }

  public StringProperty erroIbptProperty() {
    return erroIbpt;
  }

  /** UF da Tabela IBPT = UF do endereço do emitente (única fonte de verdade); null até cadastrar. */
  public String ufEmpresaAtual() {
    // This reads the saved company, so it stays null until the first cadastro succeeds, whatever
    // the form holds.
    return empresaAtual.get() == null ? null : empresaAtual.get().endereco.uf;
  }

  public StringProperty licencaStatusTextoProperty() {
    return licencaStatusTexto;
  }

  public StringProperty licencaStatusTomProperty() {
    return licencaStatusTom;
  }

  public StringProperty licencaDataTextoProperty() {
    return licencaDataTexto;
  }

  public StringProperty licencaDiasTextoProperty() {
    return licencaDiasTexto;
  }

  public StringProperty licencaCodigoNovoProperty() {
    return licencaCodigoNovo;
  }

  public StringProperty erroLicencaProperty() {
    return erroLicenca;
  }

  public BooleanProperty ativandoLicencaProperty() {
    return ativandoLicenca;
  }

  @Override
  public boolean temAlteracoesNaoSalvas() {
    return alteradoEmpresa.get();
  }

  /** Carrega os dados da empresa e o resumo da Tabela IBPT. */
  public void carregar() {
    carregar(false);
  }

  /** {@code silencioso}=true = revalidação em background: sem indicador de carga, sem apagar o
   * erro visível e sem sobrescrever edição em andamento. */
  private void carregar(boolean silencioso) {
    if (!silencioso && !empresaCarregadaUmaVez) carregando.set(true);
    if (!silencioso) erroCarregar.set(null);
    // The timestamp is taken when the request starts, not when it finishes. A slow load still
    // counts from its start.
    ultimaCargaMs = System.currentTimeMillis();
    empresaService
        .obterSemLogo()
        .whenComplete(
            (dados, falha) ->
                Platform.runLater(
                    () -> {
                      // This is cleared on every completion, including silent ones, which never
                      // turned it on.
                      carregando.set(false);
                      if (falha != null) {
                        // Zero makes the next aoMostrar always exceed VALIDADE_DADOS_MS, because
                        // the current time minus 0 is far above 30,000.
                        ultimaCargaMs = 0; // falha: a próxima exibição tenta de novo
                        // A failure is shown only before the first successful load. After that, a
                        // failed reload keeps the data already on screen without a message.
                        if (!empresaCarregadaUmaVez)
                          erroCarregar.set(
                              Erros.mensagem(
                                  falha, "Não foi possível carregar os dados da empresa."));
                        return;
                      }
                      empresaCarregadaUmaVez = true;
                      erroCarregar.set(null);
                      // A silent reload never overwrites unsaved edits: both the form and the logo
                      // keep their state. This applies only to the silent path. An explicit
                      // carregar() applies the server data even over pending edits.
                      if (silencioso && temAlteracoesNaoSalvas()) return;
                      aplicarEmpresa(dados);
                    }));
    // The IBPT summary is requested in parallel, without waiting for the company data or its
    // outcome.
    carregarIbpt();
  }

  /** Momento da última carga; re-exibir a tela recarrega após {@link #VALIDADE_DADOS_MS}. */
  private long ultimaCargaMs = 0;

  private static final long VALIDADE_DADOS_MS = 30_000;

  @Override
  public void aoMostrar(boolean primeiraVez) {
    // Staleness is measured in milliseconds. A load stamped 31,000 ms ago triggers a silent
    // reload, and one stamped 29,000 ms ago does not.
    if (System.currentTimeMillis() - ultimaCargaMs > VALIDADE_DADOS_MS) carregar(true);
  }

  @Override
  public void aoOcultar() {}

  /** Há perfis fiscais cadastrados? Na falha da consulta, assume que sim. */
  public CompletableFuture<Boolean> existemPerfisFiscais() {
    // A failed query counts as "yes" so the caller is not blocked. A null or empty list counts as
    // "no".
    return ctx.perfisFiscais
        .listar()
        .handle((lista, falha) -> falha != null || (lista != null && !lista.isEmpty()));
  }

  /** Descarta o bloco emitente/endereço e volta aos dados do servidor. */
  @Override
  public void descartarAlteracoes() {
    descartarEmpresa();
  }

  /** Lê o resumo da Tabela IBPT separado dos dados da empresa: "sem tabela" e "falha na leitura" são
   * estados de tela diferentes. */
  public void carregarIbpt() {
    if (!ibptCarregadaUmaVez) ibptCarregando.set(true);
    ibptErroCarga.set(null);
    empresaService
        .obterResumoTabelaIbpt()
        .whenComplete(
            (resumo, falha) ->
                Platform.runLater(
                    () -> {
                      ibptCarregando.set(false);
                      if (falha != null) {
                        // As with the company data, a summary failure shows only before the first
                        // successful load.
                        if (!ibptCarregadaUmaVez)
                          ibptErroCarga.set(
                              Erros.mensagem(falha, "Não foi possível carregar a Tabela IBPT."));
                        // re-carga: mantém o resumo já mostrado
                        return;
                      }
                      ibptCarregadaUmaVez = true;
                      // A null summary means the company has no table yet. Load failures go to
                      // ibptErroCarga instead.
                      resumoIbpt.set(resumo); // null = empresa sem tabela ainda
                    }));
  }

  /** Aplica dados vindos do servidor, com {@link #aplicandoDoServidor} ligado durante a aplicação. */
  private void aplicarEmpresa(Empresa e) {
    // While this flag is true, isAplicandoDoServidor reports that field changes come from the
    // server rather than from the user.
    aplicandoDoServidor = true;
    try {
      aplicarEmpresaInterno(e);
    } finally {
      aplicandoDoServidor = false;
    }
  }

  private void aplicarEmpresaInterno(Empresa e) {
    // empresaAtual is set before the fields, so its listener recalculates against a half-filled
    // form. The final recalcularAlteracoes is the one that counts. A null Empresa leaves the
    // fields exactly as they are.
    empresaAtual.set(e);
    if (e == null) return; // cadastro novo: nada a preencher
    aplicarEmitenteEndereco(e);
    aplicarLogo(e);
    // recalcula o "sujo" contra os dados novos
    recalcularAlteracoes();
  }

  /**
   * Mostra o logo que veio com a empresa; se só veio o hash e ele mudou (ou a imagem ainda não está
   * em memória), busca a imagem.
   */
  private void aplicarLogo(Empresa e) {
    String hash = e.logoHash;
    if (e.logoBase64 != null) {
      // a imagem já veio junto
      logoHashAtual = hash;
      logoBase64.set(e.logoBase64);
      logoCarregando.set(false);
    } else if (hash == null) {
      logoHashAtual = null;
      logoBase64.set(null);
      logoCarregando.set(false);
    } else if (!hash.equals(logoHashAtual) || logoBase64.get() == null) {
      // hash mudou ou a imagem ainda não está em memória → busca
      carregarLogo(hash);
    }
    // mesmo hash já em memória → mantém
  }

  /** Busca a imagem do logo pelo hash; descarta respostas de um hash que não é mais o atual. */
  private void carregarLogo(String hash) {
    // Setting this before the request is what lets the callback tell the current request from a
    // superseded one.
    logoHashAtual = hash;
    logoCarregando.set(true);
    erroLogo.set(null);
    empresaService
        .obterLogo(hash)
        .whenComplete(
            (logo, falha) ->
                Platform.runLater(
                    () -> {
                      // The hash is recorded before the request, so a reply for an older hash is
                      // dropped here. The newer request owns the loading flag and the image.
                      if (!hash.equals(logoHashAtual)) return; // resposta atrasada de outro hash
                      logoCarregando.set(false);
                      if (falha != null) {
                        // Clearing the hash makes the next aplicarLogo with this same hash fetch
                        // again instead of taking the "already in memory" branch.
                        logoHashAtual = null; // falha: permite buscar de novo
                        erroLogo.set("Não foi possível carregar a imagem atual da marca.");
                        return;
                      }
                      logoBase64.set(logo);
                    }));
  }

  /** Preserva o estado anterior da flag (pode ser chamado de dentro de {@link #aplicarEmpresa}). */
  private void aplicarEmitenteEndereco(Empresa e) {
    // The previous value is restored rather than set to false. When this runs inside
    // aplicarEmpresa, the flag stays true until the outer finally.
    boolean jaAplicando = aplicandoDoServidor;
    aplicandoDoServidor = true;
    try {
      aplicarEmitenteEnderecoInterno(e);
    } finally {
      aplicandoDoServidor = jaAplicando;
    }
  }

  private void aplicarEmitenteEnderecoInterno(Empresa e) {
    cnpj.set(e.cnpj);
    razaoSocial.set(e.razaoSocial);
    // Optional values that arrive as null are shown as empty strings, so the form never holds null
    // in these fields.
    nomeFantasia.set(e.nomeFantasia == null ? "" : e.nomeFantasia);
    inscricaoEstadual.set(e.inscricaoEstadual);
    crt.set(e.crt);
    enderecoLogradouro.set(e.endereco.logradouro);
    enderecoNumero.set(e.endereco.numero);
    enderecoComplemento.set(e.endereco.complemento == null ? "" : e.endereco.complemento);
    enderecoBairro.set(e.endereco.bairro);
    enderecoMunicipio.set(e.endereco.municipio);
    enderecoCodigoIbgeMunicipio.set(e.endereco.codigoIbgeMunicipio);
    enderecoUf.set(e.endereco.uf);
    enderecoCep.set(e.endereco.cep);
    telefone.set(e.telefone == null ? "" : e.telefone);
    email.set(e.email == null ? "" : e.email);
    limparErrosCampo();
  }

  private static String norm(String s) {
    return s == null ? "" : s.trim();
  }

  /** Compara o form com os dados do servidor (ou com o form vazio, no cadastro novo). */
  private void recalcularAlteracoes() {
    Empresa s = empresaAtual.get();
    boolean emitenteMudou;
    // For a new company the CRT is not compared. The default CRT of 1, or any other chosen value,
    // alone never marks the form as changed.
    if (s == null) { // cadastro novo: qualquer valor preenchido é edição
      emitenteMudou =
          !norm(cnpj.get()).isEmpty()
              || !norm(razaoSocial.get()).isEmpty()
              || !norm(nomeFantasia.get()).isEmpty()
              || !norm(inscricaoEstadual.get()).isEmpty()
              || !norm(enderecoLogradouro.get()).isEmpty()
              || !norm(enderecoNumero.get()).isEmpty()
              || !norm(enderecoComplemento.get()).isEmpty()
              || !norm(enderecoBairro.get()).isEmpty()
              || !norm(enderecoMunicipio.get()).isEmpty()
              || !norm(enderecoCodigoIbgeMunicipio.get()).isEmpty()
              || !norm(enderecoUf.get()).isEmpty()
              || !norm(enderecoCep.get()).isEmpty()
              || !norm(telefone.get()).isEmpty()
              || !norm(email.get()).isEmpty();
    } else { // compara normalizado (espaços e máscaras não contam)
      // Masked and unmasked values compare equal, and so do trimmed and untrimmed ones.
      // "01001-000" matches "01001000", and the UF check ignores case, so "sp" matches "SP".
      emitenteMudou =
          !Objects.equals(Mascaras.apenasDigitos(cnpj.get()), Mascaras.apenasDigitos(s.cnpj))
              || !norm(razaoSocial.get()).equals(norm(s.razaoSocial))
              || !norm(nomeFantasia.get()).equals(norm(s.nomeFantasia))
              || !norm(inscricaoEstadual.get()).equals(norm(s.inscricaoEstadual))
              || !Objects.equals(crt.get(), s.crt)
              || !norm(enderecoLogradouro.get()).equals(norm(s.endereco.logradouro))
              || !norm(enderecoNumero.get()).equals(norm(s.endereco.numero))
              || !norm(enderecoComplemento.get()).equals(norm(s.endereco.complemento))
              || !norm(enderecoBairro.get()).equals(norm(s.endereco.bairro))
              || !norm(enderecoMunicipio.get()).equals(norm(s.endereco.municipio))
              || !Mascaras.apenasDigitos(enderecoCodigoIbgeMunicipio.get())
                  .equals(Mascaras.apenasDigitos(s.endereco.codigoIbgeMunicipio))
              || !norm(enderecoUf.get()).equalsIgnoreCase(norm(s.endereco.uf))
              || !Mascaras.apenasDigitos(enderecoCep.get())
                  .equals(Mascaras.apenasDigitos(s.endereco.cep))
              || !Mascaras.apenasDigitos(telefone.get())
                  .equals(Mascaras.apenasDigitos(s.telefone))
              || !norm(email.get()).equals(norm(s.email));
    }
    alteradoEmpresa.set(emitenteMudou);
  }

  /** Limpa os erros de campo do emitente. */
  private void limparErrosCampo() {
    errosCampo.values().forEach(p -> p.set(null));
  }

  private void marcar(String campo, String mensagem) {
    // The field must be one of the CAMPOS names, since only those have an entry in errosCampo.
    errosCampo.get(campo).set(mensagem);
  }

  /**
   * Valida o formulário (cada erro marca o campo). Retorna o {@code id} do primeiro campo com erro
   * ou {@code null} se válido. IBGE/UF/CEP/e-mail são validados só no formato.
   */
  public String validarEmpresa() {
    limparErrosCampo();
    // The CNPJ is checked only for a new company. Updates never send it, since
    // EmpresaAtualizarInput is filled without a CNPJ.
    if (isCadastroNovo()) {
      String d = Mascaras.apenasDigitos(cnpj.get());
      if (d.isEmpty()) marcar("cnpj", "Informe o CNPJ.");
      else if (!cnpjValido(d)) marcar("cnpj", "CNPJ inválido — confira os 14 dígitos.");
    }
    if (norm(razaoSocial.get()).isEmpty()) marcar("razaoSocial", "Informe a razão social.");
    if (norm(inscricaoEstadual.get()).isEmpty())
      marcar("inscricaoEstadual", "Informe a inscrição estadual.");
    if (norm(enderecoLogradouro.get()).isEmpty()) marcar("logradouro", "Informe o logradouro.");
    if (norm(enderecoNumero.get()).isEmpty()) marcar("numero", "Informe o número.");
    if (norm(enderecoBairro.get()).isEmpty()) marcar("bairro", "Informe o bairro.");
    if (norm(enderecoMunicipio.get()).isEmpty()) marcar("municipio", "Informe o município.");
    if (Mascaras.apenasDigitos(enderecoCodigoIbgeMunicipio.get()).length() != 7)
      marcar("codigoIbge", "O código IBGE tem 7 dígitos.");
    // Trimmed and upper-cased first, so " sp" is accepted and saved as "SP".
    if (!UFS.contains(norm(enderecoUf.get()).toUpperCase()))
      marcar("uf", "UF inválida.");
    if (Mascaras.apenasDigitos(enderecoCep.get()).length() != 8)
      marcar("cep", "O CEP tem 8 dígitos.");
    if (!norm(email.get()).isEmpty() && !EMAIL.matcher(norm(email.get())).matches())
      marcar("email", "E-mail em formato inválido.");
    // The field returned is the first in CAMPOS order, not the first check that failed. Telefone,
    // nomeFantasia and complemento are never marked here.
    for (String campo : CAMPOS) {
      if (errosCampo.get(campo).get() != null) return campo;
    }
    return null;
  }

  /** CNPJ válido pelos dígitos verificadores. */
  static boolean cnpjValido(String d) {
    // Callers must pass digits only, because each character is turned into a number with `- '0'`.
    // All-same-digit strings are rejected before any arithmetic. Only the first 12 digits feed the
    // first check digit, and the first 12 plus that digit feed the second.
    if (d.length() != 14 || d.chars().distinct().count() == 1) return false; // 14 dígitos, não uniforme
    int[] p1 = {5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2};
    int[] p2 = {6, 5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2};
    int dv1 = digitoVerificador(d, p1);
    int dv2 = digitoVerificador(d.substring(0, 12) + dv1, p2);
    return (d.charAt(12) - '0') == dv1 && (d.charAt(13) - '0') == dv2;
  }

  private static int digitoVerificador(String base, int[] pesos) {
    int soma = 0;
    for (int i = 0; i < pesos.length; i++) soma += (base.charAt(i) - '0') * pesos[i];
    // The mod-11 rule gives a digit from 0 to 9. For a sum of 100 the remainder is 1, so the digit
    // is 0. For a sum of 103 the remainder is 4, so the digit is 11 - 4 = 7.
    int resto = soma % 11;
    return resto < 2 ? 0 : 11 - resto;
  }

  /** Descarta o emitente/endereço (volta ao carregado). */
  public void descartarEmpresa() {
    erro.set(null);
    confirmacaoEmpresa.set(null);
    Empresa s = empresaAtual.get();
    // With saved data this reapplies the server values and clears field errors inside
    // aplicarEmitenteEndereco.
    if (s != null) aplicarEmitenteEndereco(s);
    else {
      for (StringProperty f :
          List.of(
              cnpj,
              razaoSocial,
              nomeFantasia,
              inscricaoEstadual,
              enderecoLogradouro,
              enderecoNumero,
              enderecoComplemento,
              enderecoBairro,
              enderecoMunicipio,
              enderecoCodigoIbgeMunicipio,
              enderecoUf,
              enderecoCep,
              telefone,
              email)) f.set("");
      // A new form returns to CRT 1, the same default as the property's initial value.
      crt.set(1);
      limparErrosCampo();
    }
    recalcularAlteracoes();
  }

  /**
   * Salva o emitente/endereço. Retorna o {@code id} do campo com erro de validação ou {@code null}
   * nos demais casos. Só o papel gerente/admin edita.
   */
  public String salvarEmpresa() {
    // Null is returned both when saving is refused and when the request was started. The outcome
    // arrives later through erro, the field errors or confirmacaoEmpresa.
    erro.set(null);
    confirmacaoEmpresa.set(null);
    if (!podeEditar) {
      erro.set("Alterar dados da empresa exige papel GERENTE ou ADMIN.");
      return null;
    }
    String invalido = validarEmpresa();
    if (invalido != null) return invalido;

    salvandoEmpresa.set(true);
    if (isCadastroNovo()) {
      EmpresaInput dados = new EmpresaInput();
      dados.cnpj = Mascaras.apenasDigitos(cnpj.get());
      preencherEmitenteEndereco(dados);
      empresaService
          .cadastrar(dados)
          .whenComplete(
              (e, falha) ->
                  Platform.runLater(
                      () -> {
                        salvandoEmpresa.set(false);
                        if (falha != null) {
                          tratarErroServidor(
                              Erros.mensagem(falha, "Não foi possível cadastrar a empresa."));
                          return;
                        }
                        // For a new company the full apply also runs aplicarLogo on the returned
                        // Empresa.
                        aplicarEmpresa(e);
                        confirmar("Empresa cadastrada.");
                      }));
    } else {
      // Atualização parcial (EmpresaAtualizarInput): só o emitente/endereço.
      Empresa atual = empresaAtual.get();
      EmpresaAtualizarInput dados = new EmpresaAtualizarInput();
      preencherEmitenteEndereco(dados);
      empresaService
          .atualizar(atual.id, dados)
          .whenComplete(
              (e, falha) ->
                  Platform.runLater(
                      () -> {
                        salvandoEmpresa.set(false);
                        if (falha != null) {
                          tratarErroServidor(
                              Erros.mensagem(falha, "Não foi possível atualizar a empresa."));
                          return;
                        }
                        // The update path goes through aplicarSoEmitenteEndereco, so saving the
                        // form never reloads or clears the logo.
                        aplicarSoEmitenteEndereco(e);
                        confirmar("Dados da empresa salvos.");
                      }));
    }
    return null;
  }

  /** Aplica a empresa salva no form sem tocar no logo. */
  private void aplicarSoEmitenteEndereco(Empresa e) {
    // The listener on empresaAtual recalculates before the fields change. The explicit call after
    // applying is the one that settles the flag.
    empresaAtual.set(e); // dispara o recalcularAlteracoes
    aplicarEmitenteEndereco(e);
    recalcularAlteracoes();
  }

  private void preencherEmitenteEndereco(EmpresaInput dados) {
    dados.razaoSocial = norm(razaoSocial.get());
    dados.inscricaoEstadual = norm(inscricaoEstadual.get());
    // A null CRT is sent as 1, the same default the form starts with.
    dados.crt = crt.get() == null ? 1 : crt.get();
    dados.enderecoLogradouro = norm(enderecoLogradouro.get());
    dados.enderecoNumero = norm(enderecoNumero.get());
    dados.enderecoBairro = norm(enderecoBairro.get());
    dados.enderecoMunicipio = norm(enderecoMunicipio.get());
    dados.enderecoCodigoIbgeMunicipio = Mascaras.apenasDigitos(enderecoCodigoIbgeMunicipio.get());
    dados.enderecoUf = norm(enderecoUf.get()).toUpperCase();
    dados.enderecoCep = Mascaras.apenasDigitos(enderecoCep.get());
    // Optional fields that are blank after trimming are sent as null rather than as an empty
    // string.
    dados.enderecoComplemento =
        norm(enderecoComplemento.get()).isEmpty() ? null : norm(enderecoComplemento.get());
    dados.nomeFantasia =
        norm(nomeFantasia.get()).isEmpty() ? null : norm(nomeFantasia.get());
    // The phone is sent with digits only, so any mask characters typed in the field are dropped.
    String fone = Mascaras.apenasDigitos(telefone.get());
    dados.telefone = fone.isEmpty() ? null : fone;
    dados.email = norm(email.get()).isEmpty() ? null : norm(email.get());
  }

  /** Mesmo conteúdo para a atualização; só o DTO difere. */
  private void preencherEmitenteEndereco(EmpresaAtualizarInput dados) {
    // The new-company filler is reused so both DTOs always get the same normalization. Only the
    // CNPJ, which is set outside that method, stays out.
    EmpresaInput tmp = new EmpresaInput();
    preencherEmitenteEndereco(tmp);
    dados.razaoSocial = tmp.razaoSocial;
    dados.inscricaoEstadual = tmp.inscricaoEstadual;
    dados.crt = tmp.crt;
    dados.enderecoLogradouro = tmp.enderecoLogradouro;
    dados.enderecoNumero = tmp.enderecoNumero;
    dados.enderecoBairro = tmp.enderecoBairro;
    dados.enderecoMunicipio = tmp.enderecoMunicipio;
    dados.enderecoCodigoIbgeMunicipio = tmp.enderecoCodigoIbgeMunicipio;
    dados.enderecoUf = tmp.enderecoUf;
    dados.enderecoCep = tmp.enderecoCep;
    dados.enderecoComplemento = tmp.enderecoComplemento;
    dados.nomeFantasia = tmp.nomeFantasia;
    dados.telefone = tmp.telefone;
    dados.email = tmp.email;
  }

  /** Tenta levar uma mensagem do servidor para o campo certo; senão vai para o erro geral. */
  private void tratarErroServidor(String mensagem) {
    // This is a substring match on the lower-cased text, and the first keyword wins. A message
    // naming both CNPJ and CEP goes to "cnpj". The UF test needs a leading space or the start of
    // the text, so words that merely contain "uf" are not routed there.
    String m = mensagem.toLowerCase();
    String campo =
        m.contains("cnpj")
            ? "cnpj"
            : m.contains("cep")
                ? "cep"
                : m.contains("ibge")
                    ? "codigoIbge"
                    : (m.contains(" uf") || m.startsWith("uf"))
                        ? "uf"
                        : m.contains("razão social")
                            ? "razaoSocial"
                            : m.contains("inscrição")
                                ? "inscricaoEstadual"
                                : null;
    // The campo values here are all in CAMPOS, so marcar finds their property.
    if (campo != null) marcar(campo, mensagem);
    else erro.set(mensagem);
  }

  private void confirmar(String texto) {
    confirmacaoEmpresa.set(texto);
    // The earlier timer is stopped, so it cannot clear a newer confirmation before its own 6
    // seconds have passed.
    if (limparConfirmacaoEmpresa != null) limparConfirmacaoEmpresa.stop();
    limparConfirmacaoEmpresa = new PauseTransition(DURACAO_CONFIRMACAO);
    limparConfirmacaoEmpresa.setOnFinished(e -> confirmacaoEmpresa.set(null));
    limparConfirmacaoEmpresa.play();
  }

  private static final Duration DURACAO_CONFIRMACAO = Duration.seconds(6);

  // ---- Tabela IBPT ----

  /**
   * Importa o CSV da Tabela IBPT na UF DA EMPRESA cadastrada (a UF não é digitada — vem do endereço,
   * única fonte de verdade). Sem empresa cadastrada (ou endereço sem UF) recusa com mensagem clara.
   * {@code aoConcluir} recebe a quantidade de NCMs do resumo atualizado.
   */
  public void importarTabelaIbpt(String conteudoCsv, Consumer<Integer> aoConcluir) {
    erroIbpt.set(null);
    // The UF comes from the saved Empresa, not from the form field. An unsaved UF edit does not
    // change the import.
    String uf = ufEmpresaAtual();
    if (uf == null || uf.isBlank()) {
      erroIbpt.set("Cadastre a empresa primeiro — a UF da tabela vem do endereço da empresa cadastrada.");
      return;
    }
    importandoIbpt.set(true);
    empresaService
        .importarTabelaIbpt(conteudoCsv, uf)
        .whenComplete(
            (resultado, falha) ->
                Platform.runLater(
                    () -> {
                      // importandoIbpt stays on across both requests, the import and then the
                      // summary reread. It is turned off on whichever completes the flow.
                      if (falha != null) {
                        importandoIbpt.set(false);
                        erroIbpt.set(
                            Erros.mensagem(falha, "Não foi possível importar a Tabela IBPT."));
                        return;
                      }
                      // Relê o resumo para mostrar a tabela recém-importada.
                      empresaService
                          .obterResumoTabelaIbpt()
                          .whenComplete(
                              (resumo, falhaResumo) ->
                                  Platform.runLater(
                                      () -> {
                                        importandoIbpt.set(false);
                                        if (falhaResumo == null) {
                                          resumoIbpt.set(resumo);
                                        } else {
                                          erroIbpt.set(
                                              "Tabela importada, mas não deu pra atualizar o resumo na tela agora."
                                                  + " Reabra a tela Empresa pra ver o valor certo.");
                                        }
                                        // This runs even when the summary reread failed. In that
                                        // case resumo is null and the caller receives 0. A
                                        // successful import with no summary also gives 0.
                                        if (aoConcluir != null)
                                          aoConcluir.accept(
                                              resumo == null ? 0 : resumo.quantidadeNcms);
                                      }));
                    }));
  }

  // ---- Licença ----

  private static final DateTimeFormatter FORMATO_DATA =
      DateTimeFormatter.ofPattern("dd/MM/yyyy");

  /** Dias de antecedência para o aviso de vencimento iminente. */
  private static final int DIAS_AVISO_ANTES = 5;

  /** Calcula o status progressivo a partir da data de expiração atual. */
  private void atualizarLicenca(String expiraEmIso) {
    // A blank or null expiry counts as "no license". An unparseable value is different: it leaves
    // the previous status untouched.
    if (expiraEmIso == null || expiraEmIso.isBlank()) {
      licencaStatusTexto.set("Sem licença");
      licencaStatusTom.set("neutral");
      licencaDataTexto.set("Nenhuma licença configurada para este tenant.");
      licencaDiasTexto.set("");
      return;
    }
    LocalDate expiraEm;
    try {
      // Only an ISO local date like yyyy-MM-dd parses here. A value with a time part falls into
      // the catch.
      expiraEm = LocalDate.parse(expiraEmIso);
    } catch (Exception ignorada) {
      return; // formato inesperado → mantém o que estava
    }
    // Days are counted between calendar dates. Expiring today gives 0, which shows "Vence em
    // breve" and "0 dias restantes". Yesterday gives -1, which shows "Vencida". Six days ahead
    // shows "Válida", and five shows the warning.
    long dias = ChronoUnit.DAYS.between(LocalDate.now(), expiraEm);
    String data = expiraEm.format(FORMATO_DATA);
    if (dias < 0) {
      licencaStatusTexto.set("Vencida");
      licencaStatusTom.set("danger");
      licencaDataTexto.set("Venceu em " + data);
      licencaDiasTexto.set("");
    } else {
      licencaStatusTexto.set(dias <= DIAS_AVISO_ANTES ? "Vence em breve" : "Válida");
      licencaStatusTom.set(dias <= DIAS_AVISO_ANTES ? "warning" : "success");
      licencaDataTexto.set("Até " + data);
      licencaDiasTexto.set(
          "· " + (dias == 1 ? "1 dia restante" : dias + " dias restantes"));
    }
  }

  /** Ativa o código novo; a validade resultante vai para a sessão e para o contexto do app. */
  public void ativarLicenca(Runnable aoConcluir) {
    erroLicenca.set(null);
    if (!podeEditar) {
      erroLicenca.set("Ativar licença exige papel GERENTE ou ADMIN.");
      return;
    }
    if (licencaCodigoNovo.get() == null || licencaCodigoNovo.get().isBlank()) {
      erroLicenca.set("Cole o código de licença recebido.");
      return;
    }
    ativandoLicenca.set(true);
    empresaService
        .ativarLicenca(licencaCodigoNovo.get().trim())
        .whenComplete(
            (resultado, falha) ->
                Platform.runLater(
                    () -> {
                      ativandoLicenca.set(false);
                      if (falha != null) {
                        erroLicenca.set(
                            Erros.mensagem(
                                falha, "Código não válido — confira com o suporte."));
                        return;
                      }
                      licencaCodigoNovo.set("");
                      // Licença nova vale já na sessão atual.
                      SessaoInfo sessao = ctx.auth.getSessaoAtual();
                      if (sessao != null) {
                        // The active session is updated too, so the new expiry holds without a new
                        // login.
                        sessao.licencaExpiraEm = resultado.expiraEm;
                        sessao.licencaValida = true;
                      }
                      // Setting the shared property fires the listener registered in the
                      // constructor, which reruns atualizarLicenca with the new date.
                      ctx.licencaExpiraEm.set(resultado.expiraEm);
                      if (aoConcluir != null) aoConcluir.run();
                    }));
  }

  // ---- Marca do PDV (logo) ----

  private static final long LOGO_TAMANHO_MAXIMO_BYTES = 2L * 1024 * 1024;

  /**
   * Define uma imagem do disco como marca do PDV: confere tamanho (≤ 2MB) e tipo, converte para data
   * URI e salva. {@code aoConcluir} roda após a marca nova ser salva.
   */
  public void escolherLogo(File arquivo, Runnable aoConcluir) {
    erroLogo.set(null);
    if (!podeEditar) {
      erroLogo.set("Alterar a marca do PDV exige papel GERENTE ou ADMIN.");
      return;
    }
    if (isCadastroNovo()) {
      erroLogo.set("Cadastre a empresa primeiro — a marca fica vinculada a ela.");
      return;
    }
    try {
      // The size is checked before reading, so oversized files are never loaded into memory. The
      // limit is 2 × 1024 × 1024 = 2,097,152 bytes, and the Base64 data URI is about 4/3 of that.
      if (Files.size(arquivo.toPath()) > LOGO_TAMANHO_MAXIMO_BYTES) {
        erroLogo.set("Imagem grande demais — escolha um arquivo de até 2MB.");
        return;
      }
      String mimeType = mimeTypePorExtensao(arquivo.getName());
      // The extension decides first. Content probing is only a fallback for other names, and it
      // may return null, which is rejected below.
      if (mimeType == null) mimeType = Files.probeContentType(arquivo.toPath());
      if (mimeType == null || !mimeType.startsWith("image/")) {
        erroLogo.set("Escolha um arquivo de imagem (PNG ou JPG).");
        return;
      }
      byte[] bytes = Files.readAllBytes(arquivo.toPath());
      String dataUri = "data:" + mimeType + ";base64," + Base64.getEncoder().encodeToString(bytes);
      salvarLogo(dataUri, aoConcluir);
    } catch (IOException e) {
      erroLogo.set("Não foi possível ler o arquivo escolhido: " + e.getMessage());
    }
  }

  /** Remove a marca do PDV. */
  public void removerLogo(Runnable aoConcluir) {
    erroLogo.set(null);
    if (!podeEditar) {
      erroLogo.set("Alterar a marca do PDV exige papel GERENTE ou ADMIN.");
      return;
    }
    // A null data URI asks for the logo to be removed. On success the view gets a null logoBase64.
    salvarLogo(null, aoConcluir);
  }

  private static String mimeTypePorExtensao(String nomeArquivo) {
    String nome = nomeArquivo.toLowerCase(Locale.ROOT);
    if (nome.endsWith(".png")) return "image/png";
    if (nome.endsWith(".jpg") || nome.endsWith(".jpeg")) return "image/jpeg";
    return null;
  }

  private void salvarLogo(String dataUri, Runnable aoConcluir) {
    // For a new company nothing is sent, and aoConcluir is not called.
    if (isCadastroNovo()) return;
    salvandoLogo.set(true);
    // A resposta traz o hash novo do logo.
    empresaService
        .atualizarLogo(empresaAtual.get().id, dataUri)
        .whenComplete(
            (e, falha) ->
                Platform.runLater(
                    () -> {
                      salvandoLogo.set(false);
                      if (falha != null) {
                        erroLogo.set(Erros.mensagem(falha, "Não foi possível salvar a marca."));
                        return; // marca anterior preservada
                      }
                      Empresa atual = empresaAtual.get();
                      // The Empresa held in empresaAtual is updated in place, so it carries the
                      // new hash until the next server load replaces it.
                      if (atual != null) atual.logoHash = e.logoHash;
                      logoHashAtual = e.logoHash;
                      // With logoHashAtual and the image both set here, a later aplicarLogo for
                      // the same hash keeps the image and skips the download.
                      logoBase64.set(dataUri); // próximo aplicarEmpresa já vê o hash em memória
                      // guarda a imagem enviada no cache, evitando baixá-la de novo
                      empresaService.guardarLogoNoCache(e.logoHash, dataUri);
                      if (aoConcluir != null) aoConcluir.run();
                    }));
  }
}
