/*
 * Drives the fiscal profiles screen: a profile list filtered to active entries unless inactives
 * are shown, one form shared by create and edit, and a coherence warning. The form is in edit mode
 * whenever emEdicaoId holds an id. salvar sends atualizar or criar accordingly, then clears the
 * form and reloads. The company CRT and the profile list load independently, and each completion
 * recomputes the warning, so it is right whichever arrives last. remover tries deletion first and,
 * on an HTTP 409, inactivates the profile instead.
 */
package com.soldetia.desktop.viewmodel;

import com.soldetia.desktop.model.PerfilFiscal;
import com.soldetia.desktop.model.PerfilFiscalInput;
import com.soldetia.desktop.model.SessaoInfo;
import com.soldetia.desktop.service.ApiException;
import com.soldetia.desktop.service.AuthService;
import com.soldetia.desktop.service.EmpresaService;
import com.soldetia.desktop.service.PerfisFiscaisService;
import com.soldetia.desktop.view.ui.Formatacao;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.StringBinding;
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
 * Estado da tela de Perfis Fiscais — edicao so para gerente/admin.
 *
 * <p>Se a empresa usa CSOSN (CRT 1 ou 4) e um perfil ativo esta sem CSOSN preenchido (ou,
 * nos demais CRTs, sem CST do ICMS), a tela mostra um aviso de coerencia, olhando o CRT real
 * da empresa.
 */
public final class PerfisFiscaisViewModel {

    /** CRTs que usam CSOSN — os demais usam CST do ICMS. */
    private static final Set<Integer> CRTS_QUE_USAM_CSOSN = Set.of(1, 4);

    private final PerfisFiscaisService perfis;
    private final boolean podeEditar;

    private final ObservableList<PerfilFiscal> lista = FXCollections.observableArrayList();
    private final BooleanProperty mostrarInativos = new SimpleBooleanProperty(false);
    /**
     * Starts with the active-only predicate, matching the initial false of mostrarInativos; the
     * listener in the constructor swaps it later.
     */
    private final FilteredList<PerfilFiscal> visiveis = new FilteredList<>(lista, x -> x.ativo);
    private final StringProperty avisoLista = new SimpleStringProperty(null);
    /**
     * Starts true because the constructor calls carregar right away.
     */
    private final BooleanProperty carregando = new SimpleBooleanProperty(true);

    private final StringProperty erro = new SimpleStringProperty(null);

    /**
     * Null means the form creates a new profile; an id means it edits that profile, which drives
     * estaEditando and both texts below.
     */
    private final ObjectProperty<UUID> emEdicaoId = new SimpleObjectProperty<>(null);
    /**
     * Null until the company data arrives; while null, no coherence warning is shown.
     */
    private final ObjectProperty<Integer> crtEmpresa = new SimpleObjectProperty<>(null);
    private final StringProperty avisoCoerencia = new SimpleStringProperty(null);

    // campos do formulario (criar/editar no mesmo painel)
    private final StringProperty nome = new SimpleStringProperty("");
    private final ObjectProperty<Integer> origem = new SimpleObjectProperty<>(0);
    private final StringProperty cfopPadrao = new SimpleStringProperty("");
    private final StringProperty cstIcms = new SimpleStringProperty("");
    private final StringProperty csosn = new SimpleStringProperty("");
    private final StringProperty aliquotaIcms = new SimpleStringProperty("");
    /**
     * '49' is the default for both PIS and COFINS; cancelarEdicao restores it, and salvar falls
     * back to it when the field is blank.
     */
    private final StringProperty cstPis = new SimpleStringProperty("49");
    private final StringProperty cstCofins = new SimpleStringProperty("49");
    private final BooleanProperty exigeCest = new SimpleBooleanProperty(false);
    private final BooleanProperty salvando = new SimpleBooleanProperty(false);

    // texto do botao Salvar e titulo do painel mudam conforme cadastrar/editar.
    private final BooleanBinding estaEditando = emEdicaoId.isNotNull();
    private final StringBinding tituloForm = Bindings.createStringBinding(
            () -> estaEditando.get() ? "Editando perfil fiscal" : "Novo perfil fiscal",
            estaEditando);
    /**
     * Saving takes priority: during a request the button reads 'Salvando…' in both modes.
     */
    private final StringBinding textoBotaoSalvar = Bindings.createStringBinding(
            () -> salvando.get() ? "Salvando…" : estaEditando.get() ? "Salvar alterações" : "Cadastrar perfil",
            salvando, estaEditando);

    public PerfisFiscaisViewModel(PerfisFiscaisService perfis, EmpresaService empresa, AuthService auth) {
        this.perfis = perfis;
        SessaoInfo sessao = auth.getSessaoAtual();
        this.podeEditar = sessao != null && sessao.ehGerenteOuAdmin();

        // com "mostrarInativos" marcado mostra todos; senao, so os ativos.
        mostrarInativos.addListener((o, antes, agora) -> visiveis.setPredicate(x -> agora || x.ativo));

        // If this lookup fails or returns null, crtEmpresa stays null and the warning stays
        // hidden, with no error shown.
        empresa.obterSemLogo().whenComplete((dados, falha) -> Platform.runLater(() -> {
            if (falha == null && dados != null) {
                crtEmpresa.set(dados.crt);
                atualizarAvisoCoerencia();
            }
        }));

        carregar();
    }

    public ObservableList<PerfilFiscal> getLista() { return lista; }

    public FilteredList<PerfilFiscal> getVisiveis() { return visiveis; }

    public BooleanProperty mostrarInativosProperty() { return mostrarInativos; }

    public StringProperty avisoListaProperty() { return avisoLista; }

    public boolean isPodeEditar() { return podeEditar; }

    public StringProperty erroProperty() { return erro; }

    public StringProperty avisoCoerenciaProperty() { return avisoCoerencia; }

    public StringProperty nomeProperty() { return nome; }

    public ObjectProperty<Integer> origemProperty() { return origem; }

    public StringProperty cfopPadraoProperty() { return cfopPadrao; }

    public StringProperty cstIcmsProperty() { return cstIcms; }

    public StringProperty csosnProperty() { return csosn; }

    public StringProperty aliquotaIcmsProperty() { return aliquotaIcms; }

    public StringProperty cstPisProperty() { return cstPis; }

    public StringProperty cstCofinsProperty() { return cstCofins; }

    public BooleanProperty exigeCestProperty() { return exigeCest; }

    public BooleanProperty salvandoProperty() { return salvando; }

    public BooleanBinding estaEditandoBinding() { return estaEditando; }

    public StringBinding tituloFormBinding() { return tituloForm; }

    public StringBinding textoBotaoSalvarBinding() { return textoBotaoSalvar; }

    private void carregar() {
        carregando.set(true);
        perfis.listar().whenComplete((dados, falha) -> Platform.runLater(() -> {
            carregando.set(false);
            if (falha != null) {
                erro.set(Erros.mensagem(falha, "Não foi possível carregar os perfis fiscais."));
                return;
            }
            lista.setAll(dados);
            // A successful reload also clears any error left by an earlier failed load or action.
            erro.set(null);
            atualizarAvisoCoerencia();
        }));
    }

    private void atualizarAvisoCoerencia() {
        Integer crt = crtEmpresa.get();
        if (crt == null) {
            avisoCoerencia.set(null);
            return;
        }

        // Example: CRT 4 is in the set, so active profiles with a null or blank csosn are listed;
        // with CRT 3 the check uses cstIcms instead. Inactive profiles are never counted.
        boolean usaCsosn = CRTS_QUE_USAM_CSOSN.contains(crt);
        List<String> incoerentes = lista.stream()
                .filter(p -> p.ativo)
                .filter(p -> usaCsosn ? (p.csosn == null || p.csosn.isBlank())
                        : (p.cstIcms == null || p.cstIcms.isBlank()))
                .map(p -> p.nome)
                .toList();

        if (incoerentes.isEmpty()) {
            avisoCoerencia.set(null);
            return;
        }

        String campoEsperado = usaCsosn ? "CSOSN" : "CST do ICMS";
        // The warning only informs; salvar never consults it, so a save is not blocked by it.
        avisoCoerencia.set(
                "A empresa está no CRT " + crt + " (usa " + campoEsperado + "), mas "
                        + incoerentes.size() + " perfil(is) ativo(s) não tem esse campo preenchido: "
                        + String.join(", ", incoerentes)
                        + ". Isso não trava o cadastro, mas a emissão da nota vai rejeitar pra "
                        + "produtos nesse perfil — revise antes de vender.");
    }

    /**
     * Copies the profile into the form and switches to edit mode; nullable cstIcms, csosn and
     * aliquotaIcms become empty text, while cfopPadrao, cstPis and cstCofins are copied as they
     * are.
     */
    public void iniciarEdicao(PerfilFiscal p) {
        emEdicaoId.set(p.id);
        nome.set(p.nome);
        origem.set(p.origem);
        cfopPadrao.set(p.cfopPadrao);
        cstIcms.set(p.cstIcms != null ? p.cstIcms : "");
        csosn.set(p.csosn != null ? p.csosn : "");
        // toPlainString keeps the rate out of exponent notation, e.g. a BigDecimal of 1E+1 shows
        // as '10'.
        aliquotaIcms.set(p.aliquotaIcms != null ? p.aliquotaIcms.toPlainString() : "");
        cstPis.set(p.cstPis);
        cstCofins.set(p.cstCofins);
        exigeCest.set(p.exigeCest);
        erro.set(null);
    }

    /**
     * Restores the same defaults as the field initializers and leaves edit mode; salvar also calls
     * it after a successful save.
     */
    public void cancelarEdicao() {
        emEdicaoId.set(null);
        nome.set("");
        origem.set(0);
        cfopPadrao.set("");
        cstIcms.set("");
        csosn.set("");
        aliquotaIcms.set("");
        cstPis.set("49");
        cstCofins.set("49");
        exigeCest.set(false);
        erro.set(null);
    }

    /**
     * Blank or null text becomes null; other text is trimmed, e.g. ' 102 ' becomes '102'.
     */
    private static String ouNulo(String valor) {
        return valor == null || valor.isBlank() ? null : valor.trim();
    }

    public void salvar() {
        // Only the name and the format of the rate are checked here before anything is sent.
        if (nome.get() == null || nome.get().isBlank()) {
            erro.set("Informe o nome do perfil.");
            return;
        }

        BigDecimal aliquota;
        try {
            // A rate that Formatacao rejects stops the save with its message, before salvando is
            // set.
            aliquota = Formatacao.lerDecimalOpcional(aliquotaIcms.get(), "Alíquota ICMS");
        } catch (Formatacao.ValorInvalidoException e) {
            erro.set(e.getMessage());
            return;
        }

        PerfilFiscalInput dados = new PerfilFiscalInput();
        dados.nome = nome.get();
        dados.origem = origem.get();
        dados.cfopPadrao = cfopPadrao.get();
        dados.cstIcms = ouNulo(cstIcms.get());
        dados.csosn = ouNulo(csosn.get());
        dados.aliquotaIcms = aliquota;
        // A blank PIS or COFINS code is sent as '49'; any other value is sent as typed.
        dados.cstPis = (ouNulo(cstPis.get()) != null) ? cstPis.get() : "49";
        dados.cstCofins = (ouNulo(cstCofins.get()) != null) ? cstCofins.get() : "49";
        dados.exigeCest = exigeCest.get();

        // Setting salvando switches the button text to 'Salvando…' until the callback resets it.
        salvando.set(true);
        erro.set(null);

        // The mode is read when the call is made, so an edit started afterwards does not change
        // this request.
        CompletableFuture<PerfilFiscal> chamada = estaEditando.get()
                ? perfis.atualizar(emEdicaoId.get(), dados)
                : perfis.criar(dados);

        chamada.whenComplete((resultado, falha) -> Platform.runLater(() -> {
            salvando.set(false);
            if (falha != null) {
                erro.set(Erros.mensagem(falha, "Não foi possível salvar o perfil fiscal."));
                return;
            }
            // On success the form is reset before reloading; on failure the form keeps its values
            // so the user can correct them and retry.
            cancelarEdicao();
            carregar();
        }));
    }

    /**
     * On success the list reloads, and the profile leaves visiveis unless inactives are shown.
     */
    public void inativar(PerfilFiscal p) {
        perfis.inativar(p.id).whenComplete((resultado, falha) -> Platform.runLater(() -> {
            if (falha != null) {
                erro.set(Erros.mensagem(falha, "Não foi possível inativar o perfil fiscal."));
                return;
            }
            carregar();
        }));
    }

    /** Exclui o perfil; quando o backend recusa com 409 (perfil com historico), inativa em
     *  vez disso e avisa o porque. */
    public void remover(PerfilFiscal p) {
        // Both the list notice and the error are cleared, so only the outcome of this removal is
        // shown.
        avisoLista.set(null);
        erro.set(null);
        perfis.excluir(p.id).whenComplete((resultado, falha) -> Platform.runLater(() -> {
            if (falha == null) {
                avisoLista.set("“" + p.nome + "” foi removido.");
                carregar();
                return;
            }

            // Failures reaching whenComplete can be wrapped in a CompletionException, so the real
            // cause is taken before the status code is checked.
            Throwable causa = ApiException.causaReal(falha);
            // Example: a delete refused with 409 triggers a second call, to inativar; if that
            // succeeds, the notice points to 'Mostrar inativos', and if it fails, the removal
            // error is shown.
            if (causa instanceof ApiException api && api.statusCode == 409) {
                perfis.inativar(p.id).whenComplete((r2, falha2) -> Platform.runLater(() -> {
                    if (falha2 != null) {
                        erro.set(Erros.mensagem(falha2, "Não foi possível remover o perfil fiscal."));
                        return;
                    }
                    avisoLista.set("“" + p.nome + "” tem histórico, então foi inativado "
                            + "(não dá para apagar o histórico). Para reativar, marque "
                            + "“Mostrar inativos”.");
                    carregar();
                }));
                return;
            }

            // Any other failure, including an ApiException with a status other than 409, is shown
            // directly without a fallback.
            erro.set(Erros.mensagem(falha, "Não foi possível remover o perfil fiscal."));
        }));
    }

    public void reativar(PerfilFiscal p) {
        // Reactivation reloads only on success; the reactivated profile then appears in visiveis
        // even while inactives are hidden.
        perfis.reativar(p.id).whenComplete((resultado, falha) -> Platform.runLater(() -> {
            if (falha != null) {
                erro.set(Erros.mensagem(falha, "Não foi possível reativar o perfil fiscal."));
                return;
            }
            carregar();
        }));
    }
}
