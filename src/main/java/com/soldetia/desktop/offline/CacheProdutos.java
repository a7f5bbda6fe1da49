package com.soldetia.desktop.offline;

import com.soldetia.desktop.model.Produto;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Cópia local do catálogo de produtos para o PDV conseguir pesquisar produtos e
 * adicionar itens à comanda mesmo sem conexão.
 * <p>
 * Armazenado sob o prefixo de chave {@code produto/<codigo>}. A busca por
 * descrição ({@link #buscarPorNome}) lê o catálogo inteiro a cada chamada.
 */
public final class CacheProdutos {

    private static final String PREFIXO = "produto/";

    private final LocalStore store;
    private final ObjectMapper mapper;

    public CacheProdutos(LocalStore store, ObjectMapper mapper) {
        this.store = store;
        this.mapper = mapper;
    }

    public void salvar(Produto produto) {
        // The key is built from codigo, so a product without one cannot be stored. A serialization
        // or store failure is swallowed, and the product is simply not cached.
        if (produto == null || produto.codigo == null) return;
        try {
            store.put(chave(produto.codigo), mapper.writeValueAsBytes(produto));
        } catch (Exception ignored) {}
    }

    public void salvarTodos(List<Produto> produtos) {
        // A null list throws. Every product is attempted, because salvar never throws.
        produtos.forEach(this::salvar);
    }

    public Produto porCodigo(String codigo) {
        byte[] bruto = store.get(chave(codigo));
        return bruto == null ? null : desserializar(bruto);
    }

    /**
     * This scans and deserializes the whole catalog, so the cost grows with the number of cached
     * products.
     */
    public Produto porId(UUID produtoId) {
        for (var entrada : store.varrerPrefixo(PREFIXO)) {
            Produto p = desserializar(entrada.getValue());
            if (p != null && produtoId.equals(p.id)) return p;
        }
        return null;
    }

    /** Busca por descrição (sem diferenciar maiúsculas/minúsculas), parando ao atingir `limite` resultados. */
    public List<Produto> buscarPorNome(String trecho, int limite) {
        // A null trecho throws. An empty trecho matches every product that has a descricao.
        String alvo = trecho.toLowerCase(Locale.ROOT);
        List<Produto> resultado = new ArrayList<>();
        for (var entrada : store.varrerPrefixo(PREFIXO)) {
            Produto p = desserializar(entrada.getValue());
            // Entries that fail to deserialize are skipped without any error.
            if (p == null || p.descricao == null) continue;
            if (p.descricao.toLowerCase(Locale.ROOT).contains(alvo)) {
                resultado.add(p);
                // The limit is checked only after adding, so a limite of zero or less still
                // returns one match.
                if (resultado.size() >= limite) break;
            }
        }
        return resultado;
    }

    private Produto desserializar(byte[] bruto) {
        try {
            return mapper.readValue(bruto, Produto.class);
        } catch (Exception e) {
            return null;
        }
    }

    private static String chave(String codigo) {
        return PREFIXO + codigo;
    }
}
