package com.soldetia.desktop.service;

import com.soldetia.desktop.model.Mesa;
import com.soldetia.desktop.model.MesaNoMapa;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Mesas do salão: cadastro, mapa, abertura, transferência de itens, junção de mesas e
 * troca de situação.
 */
public final class MesasService {

    /**
     * Resposta da abertura de uma mesa: a comanda e o número da mesa. {@code criadaAgora}
     * indica se a comanda foi criada nesta abertura.
     */
    public static final class AberturaMesa {
        /**
         * Filled from the response of abrir.
         */
        public java.util.UUID comandaId;
        public int mesa;
        public boolean criadaAgora;
    }

    private final ApiClient api;

    public MesasService(ApiClient api) {
        this.api = api;
    }

    public CompletableFuture<List<Mesa>> listar() {
        return api.get("/mesas", new TypeReference<List<Mesa>>() {});
    }

    /** O mapa do salão. */
    public CompletableFuture<List<MesaNoMapa>> mapa() {
        return api.get("/mesas/mapa", new TypeReference<List<MesaNoMapa>>() {});
    }

    /** Cria em lote as mesas numeradas de {@code de} até {@code ate}. */
    public CompletableFuture<List<Mesa>> criarLote(int de, int ate, String area) {
        // HashMap because area may be null. A blank area is sent as null; otherwise it is
        // stripped.
        Map<String, Object> corpo = new HashMap<>();
        corpo.put("de", de);
        corpo.put("ate", ate);
        corpo.put("area", (area != null && !area.isBlank()) ? area.strip() : null);
        return api.post("/mesas/lote", corpo, new TypeReference<List<Mesa>>() {});
    }

    /** Atualiza nome, área e capacidade; o número não é enviado. */
    public CompletableFuture<Mesa> atualizar(UUID id, String nome, String area, Integer capacidade) {
        // All three keys are always sent, including nulls. The table number cannot be changed
        // here.
        Map<String, Object> corpo = new HashMap<>();
        corpo.put("nome", nome);
        corpo.put("area", area);
        corpo.put("capacidade", capacidade);
        return api.put("/mesas/" + id, corpo, new TypeReference<Mesa>() {});
    }

    public CompletableFuture<Mesa> inativar(UUID id) {
        // Unlike fornecedores and impressoras, tables are inactivated with a POST, and DELETE
        // below removes the record.
        return api.post("/mesas/" + id + "/inativar", Map.of(), new TypeReference<Mesa>() {});
    }

    public CompletableFuture<Mesa> reativar(UUID id) {
        return api.post("/mesas/" + id + "/reativar", Map.of(), new TypeReference<Mesa>() {});
    }

    /** Exclui o cadastro da mesa. */
    public CompletableFuture<Void> excluir(UUID id) {
        return api.delete("/mesas/" + id);
    }

    /** Abre a mesa pelo número e devolve a comanda. */
    public CompletableFuture<AberturaMesa> abrir(int numero) {
        // Opening, joining and status changes address the table by number, not by UUID.
        return api.post("/mesas/" + numero + "/abrir", Map.of(),
                new TypeReference<AberturaMesa>() {});
    }

    /**
     * Move itens da comanda para a mesa de destino, com o motivo informado.
     */
    public CompletableFuture<Map<String, Object>> transferirItens(
            UUID comandaId, List<UUID> itemIds, int mesaDestino, String motivo) {
        // HashMap because motivo may be null. A blank reason is sent as null; otherwise it is
        // stripped.
        Map<String, Object> corpo = new HashMap<>();
        corpo.put("item_ids", itemIds);
        corpo.put("destino_mesa", mesaDestino);
        corpo.put("motivo", (motivo != null && !motivo.isBlank()) ? motivo.strip() : null);
        return api.post("/comandas/" + comandaId + "/transferir-itens", corpo,
                new TypeReference<Map<String, Object>>() {});
    }

    /**
     * Junta a mesa de origem à mesa de destino.
     */
    public CompletableFuture<List<Map<String, Object>>> juntarMesas(int mesaOrigem, int mesaDestino) {
        // Map.of is enough because the destination is a primitive int and never null.
        return api.post("/mesas/" + mesaOrigem + "/juntar",
                Map.of("mesa_destino", mesaDestino),
                new TypeReference<List<Map<String, Object>>>() {});
    }

    /** Marca a situação da mesa. {@code situacao} é o código usado pelo servidor. */
    public CompletableFuture<Mesa> marcarSituacao(int numero, String situacao) {
        // Map.of throws NullPointerException for a null situacao before any request is sent.
        return api.post("/mesas/" + numero + "/situacao", Map.of("situacao", situacao),
                new TypeReference<Mesa>() {});
    }
}
