/*
 * Each method builds a /comandas or /pedido-itens path and hands it to the shared ApiClient,
 * returning that client's future without waiting on it. The short overloads fill the missing
 * idempotency key, password or reason with null and chain into the longest overload of the same
 * name, so every variant reaches one request. Cancel and discount-removal requests carry a body on
 * DELETE through deleteComCorpo, and their reason text is normalized by vazioParaNulo first.
 * Payment is the only call that goes through postPagamento, which also carries the offline-sync
 * flag.
 */
package com.soldetia.desktop.service;

import com.soldetia.desktop.model.Comanda;
import com.soldetia.desktop.model.ComandaOperacaoLinha;
import com.soldetia.desktop.model.ComandaOperacaoResumo;
import com.soldetia.desktop.model.ComandaRequests;
import com.fasterxml.jackson.core.type.TypeReference;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/** Comandas, itens e pagamento ({@code /comandas}, {@code /pedido-itens}). */
public final class ComandasService {

    private final ApiClient api;

    public ComandasService(ApiClient api) {
        this.api = api;
    }

    /** Comandas abertas. */
    public CompletableFuture<List<Comanda>> listarAbertas() {
        return api.get("/comandas", new TypeReference<List<Comanda>>() {});
    }

    public CompletableFuture<Comanda> obterPorId(UUID comandaId) {
        return api.get("/comandas/" + comandaId, new TypeReference<Comanda>() {});
    }

    public CompletableFuture<Comanda> abrir(ComandaRequests.AbrirComandaInput dados) {
        // This overload has no idempotency key, so it passes null to the keyed overload. Both
        // forms then reach the same post call.
        return abrir(dados, null);
    }

    public CompletableFuture<Comanda> abrir(ComandaRequests.AbrirComandaInput dados, String chaveIdempotencia) {
        return api.post("/comandas", dados, new TypeReference<Comanda>() {}, chaveIdempotencia);
    }

    /** Abre a comanda do balcao. */
    public CompletableFuture<Comanda> abrirBalcao() {
        // This form sends an empty Map as the body and calls the three-argument post with no key.
        // The overload below sends typed input together with a key.
        return api.post("/comandas/balcao", Map.of(), new TypeReference<Comanda>() {});
    }

    public CompletableFuture<Comanda> abrirBalcao(ComandaRequests.AbrirBalcaoInput dados, String chaveIdempotencia) {
        return api.post("/comandas/balcao", dados, new TypeReference<Comanda>() {}, chaveIdempotencia);
    }

    public CompletableFuture<Comanda> adicionarItem(UUID comandaId, ComandaRequests.ItemInput dados) {
        // Passes a null key so that the keyed overload builds the request.
        return adicionarItem(comandaId, dados, null);
    }

    public CompletableFuture<Comanda> adicionarItem(UUID comandaId, ComandaRequests.ItemInput dados,
                                                    String chaveIdempotencia) {
        // The item is posted under its comanda's path. The reply is read as the whole updated
        // Comanda, not as the item alone.
        return api.post("/comandas/" + comandaId + "/itens", dados, new TypeReference<Comanda>() {}, chaveIdempotencia);
    }

    public CompletableFuture<Comanda> cancelarItem(UUID itemId) {
        return cancelarItem(itemId, null);
    }

    public CompletableFuture<Comanda> cancelarItem(UUID itemId, String senhaAutorizacao) {
        // The chain runs from one to two to three arguments. Each step appends null for the next
        // parameter it lacks, so only the three-argument form builds the body.
        return cancelarItem(itemId, senhaAutorizacao, null);
    }

    public CompletableFuture<Comanda> cancelarItem(UUID itemId, String senhaAutorizacao, String motivo) {
        // The item is addressed by its own id under /pedido-itens, with no comanda id. The
        // password is sent as given, possibly null, while the reason is normalized first.
        return api.deleteComCorpo("/pedido-itens/" + itemId,
                new ComandaRequests.CancelarItemInput(senhaAutorizacao, vazioParaNulo(motivo)),
                new TypeReference<Comanda>() {});
    }

    /** Cancela a comanda inteira, devolvendo a comanda atualizada. */
    public CompletableFuture<Comanda> cancelar(UUID comandaId, String senhaAutorizacao) {
        return cancelar(comandaId, senhaAutorizacao, null);
    }

    public CompletableFuture<Comanda> cancelar(UUID comandaId, String senhaAutorizacao, String motivo) {
        // The body goes to deleteComCorpo like item cancellation, but under the comanda's own
        // path.
        return api.deleteComCorpo("/comandas/" + comandaId,
                new ComandaRequests.CancelarComandaInput(senhaAutorizacao, vazioParaNulo(motivo)),
                new TypeReference<Comanda>() {});
    }

    public CompletableFuture<Comanda> aplicarDesconto(UUID comandaId, ComandaRequests.DescontoInput dados) {
        return api.post("/comandas/" + comandaId + "/desconto", dados, new TypeReference<Comanda>() {});
    }

    public CompletableFuture<Comanda> removerDesconto(UUID comandaId) {
        // Delegates with a null reason, which vazioParaNulo keeps as null.
        return removerDesconto(comandaId, null);
    }

    /** Remove o desconto da comanda. */
    public CompletableFuture<Comanda> removerDesconto(UUID comandaId, String motivo) {
        return api.deleteComCorpo("/comandas/" + comandaId + "/desconto",
                new ComandaRequests.RemoverDescontoInput(vazioParaNulo(motivo)), new TypeReference<Comanda>() {});
    }

    private static String vazioParaNulo(String texto) {
        // Null, empty or whitespace-only text becomes null; anything else is stripped at both
        // ends. For example "  sem troco " becomes "sem troco" and "   " becomes null.
        return texto == null || texto.isBlank() ? null : texto.strip();
    }

    public CompletableFuture<ComandaRequests.RegistrarPagamentoOutput> registrarPagamento(
            UUID comandaId, ComandaRequests.PagamentoInput dados) {
        return registrarPagamento(comandaId, dados, null);
    }

    public CompletableFuture<ComandaRequests.RegistrarPagamentoOutput> registrarPagamento(
            UUID comandaId, ComandaRequests.PagamentoInput dados, String chaveIdempotencia) {
        // Delegates with sincronizacaoOffline set to false. Only the four-argument overload below
        // lets a caller set it to true.
        return registrarPagamento(comandaId, dados, chaveIdempotencia, false);
    }

    /**
     * Registra o pagamento com a {@code chaveIdempotencia} informada. {@code sincronizacaoOffline=true}
     * marca a chamada feita pela sincronizacao do caixa offline.
     */
    public CompletableFuture<ComandaRequests.RegistrarPagamentoOutput> registrarPagamento(
            UUID comandaId, ComandaRequests.PagamentoInput dados, String chaveIdempotencia,
            boolean sincronizacaoOffline) {
        // Uses postPagamento instead of post so that the key and the offline flag reach the client
        // together.
        return api.postPagamento("/comandas/" + comandaId + "/pagamento", dados,
                new TypeReference<ComandaRequests.RegistrarPagamentoOutput>() {}, chaveIdempotencia,
                sincronizacaoOffline);
    }

    public CompletableFuture<Comanda> detalhe(UUID comandaId) {
        // Same request and result as obterPorId.
        return obterPorId(comandaId);
    }

    /** Totais da aba Operacao. */
    public CompletableFuture<ComandaOperacaoResumo> resumoOperacao() {
        return api.get("/comandas/operacao/resumo", new TypeReference<ComandaOperacaoResumo>() {});
    }

    /** Lista de comandas da aba Operacao, filtrada por {@code tipo} e ordenada por {@code ordenar}. */
    public CompletableFuture<List<ComandaOperacaoLinha>> listarOperacao(String tipo, String busca,
                                                                        String ordenar, boolean soParadas) {
        // For example tipo=MESA, ordenar=tempo and soParadas=true give
        // /comandas/operacao?tipo=MESA&ordenar=tempo&so_paradas=true. The boolean is appended as
        // the text true or false.
        StringBuilder query = new StringBuilder("/comandas/operacao?tipo=").append(tipo)
                .append("&ordenar=").append(ordenar)
                .append("&so_paradas=").append(soParadas);
        // A null or blank busca leaves the busca parameter out entirely. Otherwise it is
        // form-encoded as UTF-8, so "pão de queijo" becomes p%C3%A3o+de+queijo.
        if (busca != null && !busca.isBlank()) {
            query.append("&busca=").append(URLEncoder.encode(busca, StandardCharsets.UTF_8));
        }
        return api.get(query.toString(), new TypeReference<List<ComandaOperacaoLinha>>() {});
    }
}
