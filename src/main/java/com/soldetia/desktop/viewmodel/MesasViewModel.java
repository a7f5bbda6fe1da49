/*
 * Holds the Mesas screen state: a room map loaded for every session and a mesa registry list
 * loaded only when the session is manager or admin. Each write action (batch create, edit,
 * inactivate, reactivate, delete, mark, transfer items, join) goes through executar. executar
 * clears the error, waits for the service future and moves the outcome onto the JavaFX thread.
 * There it shows an error or runs a success callback, then calls carregar so both lists reflect
 * the change. Text input is parsed here before any service call is made.
 */
package com.soldetia.desktop.viewmodel;

import com.soldetia.desktop.AppContext;
import com.soldetia.desktop.model.Comanda;
import com.soldetia.desktop.model.Mesa;
import com.soldetia.desktop.model.MesaNoMapa;
import com.soldetia.desktop.model.SessaoInfo;
import com.soldetia.desktop.service.ComandasService;
import com.soldetia.desktop.service.MesasService;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Estado da tela de Mesas: mapa da sala (todos) e cadastro/operacao das mesas (so
 * gerente/admin).
 */
public final class MesasViewModel {

    private final MesasService mesas;
    private final ComandasService comandas;
    private final boolean podeGerenciar;

    private final ObservableList<MesaNoMapa> mapa = FXCollections.observableArrayList();
    private final ObservableList<Mesa> cadastro = FXCollections.observableArrayList();
    private final StringProperty erro = new SimpleStringProperty(null);
    private final StringProperty aviso = new SimpleStringProperty(null);
    private final BooleanProperty carregando = new SimpleBooleanProperty(false);

    public MesasViewModel(AppContext ctx) {
        this.mesas = ctx.mesas;
        this.comandas = ctx.comandas;
        SessaoInfo sessao = ctx.auth.getSessaoAtual();
        // A missing session counts as no permission, so the registry list is never requested and
        // isPodeGerenciar returns false.
        this.podeGerenciar = sessao != null && sessao.ehGerenteOuAdmin();
        // Loading starts in the constructor, so the lists may already be filling while the view
        // binds to them.
        carregar();
    }

    public ObservableList<MesaNoMapa> getMapa() { return mapa; }

    public ObservableList<Mesa> getCadastro() { return cadastro; }

    public StringProperty erroProperty() { return erro; }

    public StringProperty avisoProperty() { return aviso; }

    public BooleanProperty carregandoProperty() { return carregando; }

    /** False quando a sessao nao e de gerente/admin. */
    public boolean isPodeGerenciar() { return podeGerenciar; }

    /** Recarrega o mapa e, se a pessoa tem permissao, a lista de cadastro. */
    public void carregar() {
        // carregando only follows the map request; the registry request below neither sets nor
        // clears it.
        carregando.set(true);
        // The whenComplete callback may run off the JavaFX thread, so every property and list
        // update is wrapped in Platform.runLater.
        mesas.mapa().whenComplete((dados, falha) -> Platform.runLater(() -> {
            carregando.set(false);
            if (falha != null) {
                erro.set(Erros.mensagem(falha, "Não foi possível carregar o mapa de mesas."));
                return;
            }
            mapa.setAll(dados);
        }));
        if (podeGerenciar) {
            // A failure here is dropped silently: the registry keeps its previous contents and no
            // error is shown.
            mesas.listar().whenComplete((dados, falha) -> Platform.runLater(() -> {
                if (falha == null) {
                    cadastro.setAll(dados);
                }
            }));
        }
    }

    public void criarLote(String deTexto, String ateTexto, String area) {
        // Both messages are cleared before parsing, so a notice from an earlier action does not
        // stay beside a new parse error.
        erro.set(null);
        aviso.set(null);
        int de;
        int ate;
        try {
            // A null text throws on strip and lands in the same catch as a non-number, so any
            // unreadable bound gives the single range message; the parsed pair is passed on as is.
            de = Integer.parseInt(deTexto.strip());
            ate = Integer.parseInt(ateTexto.strip());
        } catch (Exception e) {
            erro.set("Informe o intervalo de mesas, ex.: de 1 até 40.");
            return;
        }
        // The service answers with the mesas actually created: an empty list reads as all already
        // existing, one gives '1 mesa criada.', three give '3 mesas criadas.'.
        executar(mesas.criarLote(de, ate, area),
                "Não foi possível criar as mesas.",
                criadas -> aviso.set(criadas.isEmpty()
                        ? "Essas mesas já existiam — nada mudou."
                        : criadas.size() + (criadas.size() == 1 ? " mesa criada." : " mesas criadas.")));
    }

    public void atualizar(Mesa mesa, String nome, String area, String capacidadeTexto) {
        Integer capacidade = null;
        // Blank or null capacity is sent as null; only non-blank text must parse, e.g. ' 6 '
        // becomes 6, while '6a' sets an error before any request.
        if (capacidadeTexto != null && !capacidadeTexto.isBlank()) {
            try {
                capacidade = Integer.parseInt(capacidadeTexto.strip());
            } catch (NumberFormatException e) {
                erro.set("Lugares: informe um número inteiro.");
                return;
            }
        }
        // Blank name or area also become null; the success callback does nothing because executar
        // already reloads the lists.
        executar(mesas.atualizar(mesa.id, vazioParaNulo(nome), vazioParaNulo(area), capacidade),
                "Não foi possível salvar a mesa.", m -> {});
    }

    public void inativar(Mesa mesa) {
        executar(mesas.inativar(mesa.id), "Não foi possível inativar a mesa.", m -> {});
    }

    public void reativar(Mesa mesa) {
        executar(mesas.reativar(mesa.id), "Não foi possível reativar a mesa.", m -> {});
    }

    public void excluir(Mesa mesa) {
        executar(mesas.excluir(mesa.id), "Não foi possível excluir a mesa.", m -> {});
    }

    public void marcar(MesaNoMapa mesa, String situacao) {
        executar(mesas.marcarSituacao(mesa.numero, situacao), "Não foi possível marcar a mesa.", m -> {});
    }

    /** Busca a primeira comanda da mesa. */
    public CompletableFuture<Comanda> comandaDaMesa(MesaNoMapa mesa) {
        // Uses only the first comanda linked to the mesa; with an empty comandas list get(0)
        // throws IndexOutOfBoundsException before any request is made.
        return comandas.obterPorId(mesa.comandas.get(0).comandaId);
    }

    /** Transfere os itens marcados da mesa pra outra mesa. */
    public void transferirItens(MesaNoMapa origem, List<UUID> itemIds,
            String destinoTexto, String motivo) {
        // numeroMesa has already set the error when it returns null, so returning is enough here.
        Integer destino = numeroMesa(destinoTexto);
        if (destino == null) { return; }
        // Items move from the first comanda of the source mesa; the notice counts the ids given,
        // e.g. 2 ids to mesa 7 gives '2 itens levados pra mesa 7.'.
        executar(mesas.transferirItens(origem.comandas.get(0).comandaId, itemIds, destino, motivo),
                "Não foi possível transferir os itens.",
                r -> aviso.set(itemIds.size() + (itemIds.size() == 1 ? " item levado" : " itens levados")
                        + " pra mesa " + destino + "."));
    }

    /** Junta a mesa inteira a uma mesa de destino. */
    public void juntar(MesaNoMapa origem, String destinoTexto) {
        Integer destino = numeroMesa(destinoTexto);
        if (destino == null) { return; }
        executar(mesas.juntarMesas(origem.numero, destino),
                "Não foi possível juntar as mesas.",
                r -> aviso.set("Mesa " + origem.numero + " juntada na mesa " + destino + "."));
    }

    /**
     * Accepts a plain number or one prefixed by 'm' or 'mesa' in any case with optional spaces:
     * 'Mesa 12' and 'm12' both yield 12, while null, '0' or 'mesa x' set the error and yield null.
     */
    private Integer numeroMesa(String texto) {
        try {
            int n = Integer.parseInt(texto == null ? "" : texto.strip().replaceFirst("(?i)^m(esa)?\\s*", ""));
            if (n >= 1) { return n; }
        } catch (NumberFormatException ignored) {
        }
        erro.set("Informe o número da mesa de destino.");
        return null;
    }

    private <T> void executar(CompletableFuture<T> acao, String mensagemErro,
                              Consumer<T> aoConcluir) {
        // Only the error is cleared when the action starts; aviso is replaced only by callbacks
        // that set it.
        erro.set(null);
        acao.whenComplete((r, falha) -> Platform.runLater(() -> {
            if (falha != null) {
                erro.set(Erros.mensagem(falha, mensagemErro));
                return;
            }
            // The success callback runs before the reload, so its notice is already set while
            // carregar refreshes the map and registry.
            aoConcluir.accept(r);
            carregar();
        }));
    }

    private static String vazioParaNulo(String texto) {
        return texto == null || texto.isBlank() ? null : texto.strip();
    }
}
