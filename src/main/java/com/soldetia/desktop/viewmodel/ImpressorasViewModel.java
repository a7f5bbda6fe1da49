package com.soldetia.desktop.viewmodel;

import com.soldetia.desktop.AppContext;
import com.soldetia.desktop.model.Caixa;
import com.soldetia.desktop.model.Impressora;
import com.soldetia.desktop.model.ImpressoraAtualizarInput;
import com.soldetia.desktop.model.ImpressoraCandidata;
import com.soldetia.desktop.model.ImpressoraInput;
import com.soldetia.desktop.model.Secao;
import com.soldetia.desktop.model.SessaoInfo;
import com.soldetia.desktop.model.TrabalhoImpressao;
import com.soldetia.desktop.printing.DescobertaImpressoraLocal;
import com.soldetia.desktop.printing.FabricaImpressoraGateway;
import com.soldetia.desktop.printing.RenderizadorPaginaTeste;
import com.soldetia.desktop.printing.ResultadoEnvioImpressao;
import com.soldetia.desktop.service.ApiException;
import com.soldetia.desktop.service.EmpresaService;
import com.soldetia.desktop.service.EstacaoProducaoService;
import com.soldetia.desktop.service.ImpressorasService;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;

/**
 * Estado e casos de uso da aba "Impressoras" das Configurações. Os DOIS passos
 * do cadastro ficam aqui, num único ViewModel:
 *
 *  1. Descoberta local: [buscarCandidatas] lista as impressoras que a
 *     máquina enxerga diretamente.
 *  2. Cadastro: [cadastrarCandidataSelecionada] envia papel/nome/
 *     adapter/identificador/seção-ou-caixa/largura ao backend.
 *
 * Cada operação tem seu próprio estado (erro/salvando/buscando/testando).
 */
public final class ImpressorasViewModel {

    private final ImpressorasService impressoras;
    private final boolean podeGerenciar;

    // ---- Descoberta (em memória, não persistida) ----
    private final ObservableList<ImpressoraCandidata> candidatas = FXCollections.observableArrayList();

    // ---- Lista cadastrada ----
    private final ObservableList<Impressora> lista = FXCollections.observableArrayList();
    private final BooleanProperty mostrarInativas = new SimpleBooleanProperty(false);
    /**
     * The list starts by hiding inactive printers. The listener on mostrarInativas replaces this
     * predicate, so toggling it shows or hides rows of lista without a reload.
     */
    private final FilteredList<Impressora> visiveis = new FilteredList<>(lista, i -> i.ativa);
    /** Banner não-modal de feedback (ex.: "foi inativada"), separado de erro. */
    private final StringProperty avisoLista = new SimpleStringProperty(null);

    // ---- Fila (só Reprocessar/Testar, em memória) ----
    private final ObservableList<TrabalhoImpressao> fila = FXCollections.observableArrayList();

    // ---- Dados auxiliares para os combos de alvo ----
    private final ObservableList<Secao> secoesAtivas = FXCollections.observableArrayList();
    private final ObservableList<Caixa> caixasAtivos = FXCollections.observableArrayList();

    // ---- Formulário de cadastro (aplicado à linha selecionada) ----
    public static final List<String> PAPEIS = List.of("CUPOM", "COMANDA");
    private final StringProperty papelNovo = new SimpleStringProperty(PAPEIS.get(0));
    private final ObjectProperty<UUID> secaoIdNovo = new SimpleObjectProperty<>(null);
    private final ObjectProperty<UUID> caixaIdNovo = new SimpleObjectProperty<>(null);
    public static final List<Integer> LARGURAS = List.of(48, 64);
    private final ObjectProperty<Integer> larguraNovo = new SimpleObjectProperty<>(48);

    // ---- Papéis que a estação pode usar (conforme o plano) ----
    /** Começa com todos os papéis; se o plano não habilita comandas, passa a
     *  conter só CUPOM. Quem estiver ligado a esta lista acompanha a mudança. */
    private final ObservableList<String> papeisDisponiveis = FXCollections.observableArrayList(PAPEIS);

    public ObservableList<String> getPapeisDisponiveis() {
        return papeisDisponiveis;
    }

    // ---- Momento em que sai a via de produção ----
    private final EstacaoProducaoService estacao;
    /** Null até a empresa carregar; sem valor no servidor, assume AO_FECHAR. */
    private final StringProperty momentoViaProducao = new SimpleStringProperty(null);

    // ---- Estado por operação ----
    private final StringProperty erro = new SimpleStringProperty(null);
    private final BooleanProperty buscando = new SimpleBooleanProperty(false);
    private final BooleanProperty salvando = new SimpleBooleanProperty(false);
    private final BooleanProperty testando = new SimpleBooleanProperty(false);
    private final EmpresaService empresaService;
    private UUID empresaId;

    public ImpressorasViewModel(AppContext ctx) {
        this.impressoras = ctx.impressoras;
        this.estacao = ctx.estacaoProducao;
        this.empresaService = ctx.empresa;
        // Lê o momento atual uma vez e guarda o id da empresa para gravar depois.
        ctx.empresa.obterSemLogo().whenComplete((e, falha) -> Platform.runLater(() -> {
            // On a load failure both empresaId and momentoViaProducao stay null, which makes
            // salvarMomentoViaProducao a no-op.
            if (falha != null || e == null) return;
            empresaId = e.id;
            momentoViaProducao.set(e.momentoViaProducao != null
                    ? e.momentoViaProducao
                    : "AO_FECHAR");
        }));
        // Uses the new value "is" directly. When it is true every printer passes; when false, only
        // those with ativa pass.
        mostrarInativas.addListener((obs, was, is) ->
                visiveis.setPredicate(i -> is || i.ativa));
        // Restringe os papéis conforme o plano: sem comandas, só CUPOM.
        ctx.plano.obter().whenComplete((p, falha) -> Platform.runLater(() -> {
            if (falha != null || p == null) return;
            // This only narrows the list to CUPOM and never restores COMANDA. papelNovo is not
            // changed here and may still hold COMANDA.
            if (!p.comandaHabilitada)
                papeisDisponiveis.setAll("CUPOM");
        }));
        SessaoInfo sessao = ctx.auth.getSessaoAtual();
        // Permission is read once at construction; later session changes are not picked up by this
        // instance.
        this.podeGerenciar = sessao != null && sessao.ehGerenteOuAdmin();

        ctx.secoes.listar().whenComplete((dados, falha) -> Platform.runLater(() -> {
            // A failed load leaves the combo empty and sets no error.
            if (falha == null)
                secoesAtivas.setAll(dados.stream().filter(s -> s.ativa).toList());
        }));
        ctx.caixas.listar().whenComplete((dados, falha) -> Platform.runLater(() -> {
            if (falha == null)
                caixasAtivos.setAll(dados.stream().filter(c -> c.ativo).toList());
        }));
        carregar();
    }

    public com.soldetia.desktop.service.EstacaoProducaoService getEstacao() {
        return estacao;
    }

    public StringProperty momentoViaProducaoProperty() { return momentoViaProducao; }

    /** Grava o novo momento; se a gravação falhar, volta ao valor anterior. */
    public void salvarMomentoViaProducao(String momento, String anterior) {
        // Returns without saving if the company has not loaded yet, since there is no id to write
        // to. It also returns when the value did not change. On failure the property is reset to
        // anterior.
        if (empresaId == null || momento == null || momento.equals(anterior)) return;
        erro.set(null);
        empresaService.atualizarViaProducao(empresaId, momento)
                .whenComplete((e, falha) -> Platform.runLater(() -> {
                    if (falha != null) {
                        erro.set(Erros.mensagem(falha, "Não foi possível salvar quando a via de produção sai."));
                        momentoViaProducao.set(anterior);
                    }
                }));
    }

    public ObservableList<ImpressoraCandidata> getCandidatas() { return candidatas; }
    public ObservableList<Impressora> getLista() { return lista; }
    public FilteredList<Impressora> getVisiveis() { return visiveis; }
    public BooleanProperty mostrarInativasProperty() { return mostrarInativas; }
    public StringProperty avisoListaProperty() { return avisoLista; }
    public ObservableList<TrabalhoImpressao> getFila() { return fila; }
    public ObservableList<Secao> getSecoesAtivas() { return secoesAtivas; }
    public ObservableList<Caixa> getCaixasAtivos() { return caixasAtivos; }
    public boolean isPodeGerenciar() { return podeGerenciar; }

    public StringProperty papelNovoProperty() { return papelNovo; }
    public ObjectProperty<UUID> secaoIdNovoProperty() { return secaoIdNovo; }
    public ObjectProperty<UUID> caixaIdNovoProperty() { return caixaIdNovo; }
    public ObjectProperty<Integer> larguraNovoProperty() { return larguraNovo; }
    public StringProperty erroProperty() { return erro; }
    public BooleanProperty buscandoProperty() { return buscando; }
    public BooleanProperty salvandoProperty() { return salvando; }
    public BooleanProperty testandoProperty() { return testando; }

    public boolean isPapelComanda() {
        return "COMANDA".equals(papelNovo.get());
    }

    private void carregar() {
        impressoras.listar().whenComplete((dados, falha) -> Platform.runLater(() -> {
            if (falha != null) {
                erro.set(Erros.mensagem(falha, "Não foi possível carregar as impressoras."));
                return;
            }
            lista.setAll(dados);
            // The error is cleared only after a successful reload. A failed reload keeps the list
            // that was last loaded.
            erro.set(null);
        }));
    }

    // ===== Descoberta local =====

    /** Acha o que o Java vê direto (rodando num thread de fundo) e exibe na tabela. */
    public CompletableFuture<List<ImpressoraCandidata>> buscarCandidatas() {
        buscando.set(true);
        // Discovery runs off the FX thread. On failure only the busy flag is cleared, and the
        // previous candidates stay in the table.
        return CompletableFuture.supplyAsync(DescobertaImpressoraLocal::listarCandidatas)
                .whenComplete((dados, falha) -> Platform.runLater(() -> {
                    buscando.set(false);
                    if (falha == null) candidatas.setAll(dados);
                }));
    }

    // ===== Cadastro =====

    /**
     * Usa o papel/alvo/largura já escolhidos no formulário. Cadastra, no backend,
     * a impressora com os dados descobertos pela busca local
     * (adapter/identificador/nome já vêm prontos).
     */
    public void cadastrarCandidataSelecionada(ImpressoraCandidata candidata) {
        erro.set(null);
        if (!podeGerenciar) { erro.set("Configurar impressora exige papel GERENTE ou ADMIN."); return; }
        if (candidata == null) { erro.set("Busque e selecione uma impressora na lista primeiro."); return; }

        ImpressoraInput dados = new ImpressoraInput();
        dados.papel = papelNovo.get();
        dados.identificadorEstavel = candidata.identificadorEstavel;
        dados.nomeExibicao = candidata.nomeExibicao;
        dados.adapter = candidata.adapter;
        dados.endereco = candidata.endereco;
        // A null width falls back to 48, so the backend always receives a column count.
        dados.larguraColunas = larguraNovo.get() == null ? 48 : larguraNovo.get();
        // Only one target is sent: COMANDA binds to a section, any other role to a cash register.
        // The other id is forced to null so a stale choice in the form is never sent.
        if (isPapelComanda()) { dados.secaoId = secaoIdNovo.get(); dados.caixaId = null; }
        else { dados.secaoId = null; dados.caixaId = caixaIdNovo.get(); }

        salvando.set(true);
        impressoras.cadastrar(dados).whenComplete((resultado, falha) -> Platform.runLater(() -> {
            salvando.set(false);
            if (falha != null) {
                erro.set(Erros.mensagem(falha, "Não foi possível cadastrar a impressora."));
                return;
            }
            // Success reloads the full list from the backend instead of inserting the returned
            // record.
            carregar();
        }));
    }

    public void atualizar(Impressora impressora, String novoPapel, UUID novaSecaoId, UUID novaCaixaId, int novaLargura) {
        erro.set(null);
        if (!podeGerenciar) { erro.set("Editar impressora exige papel GERENTE ou ADMIN."); return; }

        ImpressoraAtualizarInput dados = new ImpressoraAtualizarInput();
        dados.nomeExibicao = impressora.nomeExibicao; // não editável aqui; mantém
        dados.endereco = impressora.endereco;
        dados.larguraColunas = novaLargura;
        dados.papel = novoPapel;
        // Same exclusive-target rule as in registration, based on the role passed in rather than
        // the form's role.
        if ("COMANDA".equals(novoPapel)) {
            dados.secaoId = novaSecaoId; dados.caixaId = null;
        } else {
            dados.secaoId = null; dados.caixaId = novaCaixaId;
        }

        salvando.set(true);
        impressoras.atualizar(impressora.id, dados).whenComplete((resultado, falha) -> Platform.runLater(() -> {
            salvando.set(false);
            if (falha != null) {
                erro.set(Erros.mensagem(falha, "Não foi possível atualizar a impressora."));
                return;
            }
            carregar();
        }));
    }

    /**
     * Tenta excluir primeiro. Se o backend responder 409 (a impressora já
     * imprimiu), inativa em vez de apagar e avisa o utilizador.
     */
    public void remover(Impressora impressora) {
        avisoLista.set(null);
        erro.set(null);
        impressoras.excluir(impressora.id).whenComplete((resultado, falha) -> Platform.runLater(() -> {
            if (falha == null) {
                avisoLista.set("“" + impressora.nomeExibicao + "” foi removida.");
                carregar();
                return;
            }
            Throwable causa = ApiException.causaReal(falha);
            // causaReal unwraps the async failure so the HTTP status can be checked. Only 409
            // falls back to inactivation; any other failure is shown as an error.
            if (causa instanceof ApiException api && api.statusCode == 409) {
                // Já imprimiu algum trabalho: inativa em vez de apagar e avisa.
                impressoras.inativar(impressora.id).whenComplete((resultado2, falha2) -> Platform.runLater(() -> {
                    if (falha2 != null) {
                        erro.set(Erros.mensagem(falha2, "Não foi possível remover a impressora."));
                        return;
                    }
                    avisoLista.set("“" + impressora.nomeExibicao + "” já imprimiu, então foi inativada"
                            + " (não dá para apagar o histórico). Para reativar, marque “Mostrar inativas”.");
                    carregar();
                }));
                return;
            }
            erro.set(Erros.mensagem(falha, "Não foi possível remover a impressora."));
        }));
    }

    public void inativar(Impressora impressora) {
        impressoras.inativar(impressora.id).whenComplete((resultado, falha) -> Platform.runLater(() -> {
            if (falha != null) {
                erro.set(Erros.mensagem(falha, "Não foi possível inativar a impressora."));
                return;
            }
            carregar();
        }));
    }

    /** Reativa uma impressora inativa (vinda de "Mostrar inativas"). */
    public void ativar(Impressora impressora) {
        impressoras.ativar(impressora.id).whenComplete((resultado, falha) -> Platform.runLater(() -> {
            if (falha != null) {
                erro.set(Erros.mensagem(falha, "Não foi possível reativar a impressora."));
                return;
            }
            carregar();
        }));
    }

    // ===== Teste e Fila =====

    /**
     * Imprime uma página de teste num thread de fundo. Se o envio falhar ou
     * lançar exceção, o trabalho entra no topo da fila com status de erro.
     */
    public CompletableFuture<ResultadoEnvioImpressao> testar(Impressora impressora) {
        testando.set(true);
        // The page is rendered on the calling thread before the background send. That way the same
        // bytes are kept in the queue item if the send fails, and reprocessar can resend them.
        byte[] conteudo = RenderizadorPaginaTeste.renderizar(impressora.nomeExibicao, impressora.larguraColunas);
        return CompletableFuture.supplyAsync(() ->
                        FabricaImpressoraGateway.criar(impressora).enviarBytes(conteudo))
                .whenComplete((resultado, falha) -> Platform.runLater(() -> {
                    testando.set(false);
                    if (falha != null) {
                        // Failures go in at index 0 so the newest error is on top. getMessage may
                        // be null; trabalhoComErro then stores "Motivo desconhecido".
                        fila.add(0, trabalhoComErro("TESTE", impressora.id, conteudo, falha.getMessage()));
                    } else if (!resultado.sucesso()) {
                        fila.add(0, trabalhoComErro("TESTE", impressora.id, conteudo, resultado.motivoErro()));
                    }
                }));
    }

    /**
     * A queue entry created here already counts one failed attempt, so the first reprocessar
     * raises tentativas to 2.
     */
    private static TrabalhoImpressao trabalhoComErro(String tipo, UUID impressoraId, byte[] payload, String motivo) {
        TrabalhoImpressao trabalho = new TrabalhoImpressao(tipo, impressoraId, payload);
        trabalho.status = "ERRO";
        trabalho.tentativas = 1;
        trabalho.motivoErro = motivo == null ? "Motivo desconhecido" : motivo;
        return trabalho;
    }

    /**
     * "Reprocessar" aplicado a QUALQUER item da fila (não só testes): nenhum
     * trabalho novo, só reenvia o payload ORIGINAL já construído. Sucesso remove
     * o item; falha atualiza status/motivo no mesmo item.
     */
    public CompletableFuture<ResultadoEnvioImpressao> reprocessar(TrabalhoImpressao trabalho) {
        // The printer is looked up by id in lista as last loaded by carregar. If it is not there,
        // nothing is sent and the item stays in the queue with its attempt count increased.
        Impressora impressora = lista.stream()
                .filter(i -> i.id.equals(trabalho.impressoraId))
                .findFirst().orElse(null);

        if (impressora == null) {
            trabalho.status = "ERRO";
            trabalho.tentativas++;
            trabalho.motivoErro = "Impressora removida/inativa desde a tentativa anterior.";
            // The queue item is changed in place. Setting the same object at its own index fires a
            // replace change, so views bound to fila redraw the new status, attempts and reason.
            fila.set(fila.indexOf(trabalho), trabalho);
            return CompletableFuture.completedFuture(
                    ResultadoEnvioImpressao.falha(trabalho.motivoErro));
        }

        return CompletableFuture.supplyAsync(() ->
                        FabricaImpressoraGateway.criar(impressora).enviarBytes(trabalho.payload))
                .whenComplete((resultado, falha) -> Platform.runLater(() -> {
                    if (falha == null && resultado.sucesso()) {
                        fila.remove(trabalho);
                    } else {
                        trabalho.status = "ERRO";
                        trabalho.tentativas++;
                        // A thrown exception's message wins over the gateway's reason. Either one
                        // may be null here; unlike trabalhoComErro, no fallback text is applied.
                        trabalho.motivoErro = falha != null ? falha.getMessage() : resultado.motivoErro();
                        fila.set(fila.indexOf(trabalho), trabalho);
                    }
                }));
    }

}
