/*
 * Wraps the server's TEF endpoints as asynchronous calls: checking whether TEF is enabled,
 * starting, querying, listing and cancelling charges, and reading or saving the TEF configuration
 * and the POS serial tied to a cash register. Every method hands the shared ApiClient a path, an
 * optional body and a Jackson TypeReference naming the response type, and returns the client's
 * CompletableFuture unchanged. The nested classes are the public-field request and response shapes
 * exchanged with those endpoints.
 */
package com.soldetia.desktop.service;

import com.soldetia.desktop.model.TransacaoTef;
import com.fasterxml.jackson.core.type.TypeReference;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public final class TefService {
    private final ApiClient api;

    public TefService(ApiClient api) {
        this.api = api;
    }

    public CompletableFuture<TefStatus> status() {
        return api.get("/tef/status", new TypeReference<>() {
        });
    }

    /**
     * Only this method forwards an idempotency key to the client, and the key is not generated
     * here, so the caller chooses it and must supply the same key when repeating the same charge.
     */
    public CompletableFuture<TransacaoTef> iniciarCobranca(CobrancaInput dados, String chaveIdempotencia) {
        return api.post("/tef/cobrancas", dados, new TypeReference<>() {
        }, chaveIdempotencia);
    }

    public CompletableFuture<TransacaoTef> consultar(UUID transacaoId) {
        return api.get("/tef/cobrancas/" + transacaoId, new TypeReference<>() {
        });
    }

    public CompletableFuture<List<TransacaoTef>> listarDaComanda(UUID comandaId) {
        // A UUID's string form has only hex digits and hyphens, so concatenating it into the query
        // string needs no URL encoding.
        return api.get("/tef/cobrancas?comanda_id=" + comandaId, new TypeReference<>() {
        });
    }

    public CompletableFuture<TransacaoTef> cancelar(UUID transacaoId) {
        // Map.of() sends an empty body, so the cancellation is identified entirely by the
        // transaction id in the path.
        return api.post("/tef/cobrancas/" + transacaoId + "/cancelar", Map.of(), new TypeReference<>() {
        });
    }

    public CompletableFuture<Configuracao> obterConfiguracao() {
        return api.get("/tef/configuracao", new TypeReference<>() {
        });
    }

    public CompletableFuture<Configuracao> salvarConfiguracao(ConfiguracaoInput dados) {
        return api.put("/tef/configuracao", dados, new TypeReference<>() {
        });
    }

    public CompletableFuture<CaixaTef> definirCaixa(UUID caixaId, String serialPos) {
        // The register is identified by the path, and the body carries only the serial, wrapped in
        // CaixaTefInput.
        return api.put("/tef/caixas/" + caixaId, new CaixaTefInput(serialPos), new TypeReference<>() {
        });
    }

    public static final class TefStatus {
        public boolean habilitado;
        public String provedor;
    }

    public static final class CobrancaInput {
        public UUID comandaId;
        public String formaPagamento;
        public BigDecimal valor;
        /**
         * Boxed rather than int so it can stay null when no installment count is given.
         */
        public Integer parcelas;
        public UUID caixaId;

        public CobrancaInput() {
        }

        public CobrancaInput(UUID comandaId, String formaPagamento, BigDecimal valor, Integer parcelas, UUID caixaId) {
            this.comandaId = comandaId;
            this.formaPagamento = formaPagamento;
            this.valor = valor;
            this.parcelas = parcelas;
            this.caixaId = caixaId;
        }
    }

    public static final class CaixaTef {
        public UUID caixaId;
        public int codigo;
        public String nome;
        public String serialPos;
    }

    /**
     * Unlike ConfiguracaoInput, this holds no tokenLoja or gatewayToken field: each token is
     * reported as a boolean plus a separate string, so a configuration read here cannot be sent
     * back as-is.
     */
    public static final class Configuracao {
        public boolean habilitado;
        public String provedor;
        public boolean tokenLojaConfigurado;
        public String tokenLojaFinal;
        public boolean gatewayTokenConfigurado;
        public String gatewayTokenFinal;
        public String urlBase;
        public String urlBasePadrao;
        public List<CaixaTef> caixas;
    }

    public static final class ConfiguracaoInput {
        public boolean habilitado;
        public String tokenLoja;
        public String gatewayToken;
        public String urlBase;
    }

    public static final class CaixaTefInput {
        public String serialPos;

        public CaixaTefInput() {
        }

        public CaixaTefInput(String serialPos) {
            this.serialPos = serialPos;
        }
    }
}
