package com.soldetia.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.NullNode;

import java.math.BigDecimal;
import java.util.Map;
import java.util.UUID;

/** Um pedido já roteado: parâmetros do caminho, da query, corpo JSON e a conta autenticada. */
public final class Pedido {

    public final Map<String, String> caminho;
    public final Map<String, String> query;
    public final JsonNode corpo;
    /** Conta dona do token; null nas rotas públicas. */
    public final Banco.Conta conta;
    public final String chaveIdempotencia;

    Pedido(Map<String, String> caminho, Map<String, String> query, JsonNode corpo, Banco.Conta conta,
           String chaveIdempotencia) {
        this.caminho = caminho;
        this.query = query;
        this.corpo = corpo == null ? NullNode.getInstance() : corpo;
        this.conta = conta;
        this.chaveIdempotencia = chaveIdempotencia;
    }

    public UUID id(String nome) {
        try {
            return UUID.fromString(caminho.get(nome));
        } catch (IllegalArgumentException e) {
            throw new Falha(404, "Registro não encontrado.");
        }
    }

    public String query(String nome) {
        return query.get(nome);
    }

    /** Corpo lido como a classe dada (os DTOs do próprio cliente servem). */
    public <T> T corpo(Class<T> tipo) {
        try {
            return Roteador.JSON.treeToValue(corpo, tipo);
        } catch (Exception e) {
            throw new Falha(400, "Corpo inválido: " + e.getMessage());
        }
    }

    /** Campo de texto do corpo; null quando ausente ou nulo. */
    public String texto(String campo) {
        JsonNode no = corpo.get(campo);
        return no == null || no.isNull() ? null : no.asText();
    }

    public BigDecimal decimal(String campo) {
        JsonNode no = corpo.get(campo);
        return no == null || no.isNull() ? null : no.decimalValue();
    }

    public UUID uuid(String campo) {
        String valor = texto(campo);
        return valor == null ? null : UUID.fromString(valor);
    }
}
