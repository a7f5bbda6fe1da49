package com.soldetia.desktop.offline;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Fila persistente de operações feitas offline (abrir comanda, abrir balcão,
 * adicionar item, registrar pagamento), gravada no {@link LocalStore} e portanto
 * preservada entre execuções da aplicação.
 * <p>
 * Cada operação enfileirada é gravada num registro separado, sob a chave
 * {@code outbox/<contador>} com {@code contador} de 20 dígitos (zero à esquerda)
 * e crescente a partir do maior valor já encontrado ao abrir — isso faz com que a
 * varredura por prefixo do {@link LocalStore} devolva as operações em ordem de
 * chegada (ver {@link LocalStore#varrerPrefixo}).
 */
public final class Outbox {

    private static final String PREFIXO = "outbox/";

    private final LocalStore store;
    private final ObjectMapper mapper;
    private final AtomicLong proximoContador;

    public Outbox(LocalStore store, ObjectMapper mapper) {
        this.store = store;
        this.mapper = mapper;
        // The counter is read from the store only here. This assumes this instance is the only one
        // writing outbox/ keys to this store.
        this.proximoContador = new AtomicLong(descobrirProximoContador());
    }

    private long descobrirProximoContador() {
        List<Map.Entry<String, byte[]>> entradas = store.varrerPrefixo(PREFIXO);
        // An empty queue restarts at 0. This keeps the order, because no older key remains to sort
        // after the new ones.
        if (entradas.isEmpty()) return 0;
        // The last entry in the scan has the largest key, and so the largest counter. For example,
        // outbox/00000000000000000041 yields 42.
        String ultimaChave = entradas.get(entradas.size() - 1).getKey();
        return Long.parseLong(ultimaChave.substring(PREFIXO.length())) + 1;
    }

    /** Adiciona uma operação ao fim da fila. */
    public synchronized void enfileirar(OperacaoPendente operacao) {
        // The number is consumed even if the put fails. The gap this leaves does not affect
        // ordering.
        String chave = chave(proximoContador.getAndIncrement());
        try {
            store.put(chave, mapper.writeValueAsBytes(operacao));
        } catch (Exception e) {
            throw new IllegalStateException("Falha ao gravar operação pendente no outbox.", e);
        }
    }

    /** Uma operação pendente junto com a sua chave interna na fila, necessária para {@link #remover}. */
    public record Entrada(String chaveInterna, OperacaoPendente operacao) {}

    /**
     * Operações ainda não confirmadas pelo servidor, na ordem em que foram
     * enfileiradas. Como as chaves têm largura fixa, a ordem lexicográfica é a
     * ordem numérica do contador.
     */
    public List<Entrada> listarComChave() {
        List<Entrada> lista = new ArrayList<>();
        for (Map.Entry<String, byte[]> entrada : store.varrerPrefixo(PREFIXO)) {
            // One unreadable entry throws and aborts the whole listing, rather than dropping that
            // operation.
            lista.add(new Entrada(entrada.getKey(), desserializar(entrada.getKey(), entrada.getValue())));
        }
        return lista;
    }

    public int tamanho() {
        // This reads every entry, values included, just to count them.
        return store.varrerPrefixo(PREFIXO).size();
    }

    public boolean estaVazia() {
        return tamanho() == 0;
    }

    /** Remove uma entrada da fila depois de confirmada pelo servidor. */
    void remover(String chaveInterna) {
        store.delete(chaveInterna);
    }

    private OperacaoPendente desserializar(String chave, byte[] valor) {
        try {
            return mapper.readValue(valor, OperacaoPendente.class);
        } catch (Exception e) {
            throw new IllegalStateException("Outbox corrompido na chave " + chave + ".", e);
        }
    }

    private static String chave(long contador) {
        // Zero-padding to 20 digits fits any non-negative long. For example, 7 becomes
        // outbox/00000000000000000007.
        return PREFIXO + String.format("%020d", contador);
    }
}
