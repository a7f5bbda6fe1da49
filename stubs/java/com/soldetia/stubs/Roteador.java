package com.soldetia.stubs;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.cfg.JsonNodeFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Roteia método + caminho (segmentos {nome} viram parâmetros), confere o token, serializa a
 * resposta em JSON snake_case e transforma {@link Falha} em status + {"mensagem": …}. Um POST com
 * Idempotency-Key repetida recebe a primeira resposta de novo, sem refazer o trabalho.
 */
public final class Roteador implements HttpHandler {

    public static final ObjectMapper JSON = new ObjectMapper()
            .setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            // Amounts keep their exact decimals (80.00 stays 80.00, not the double 80.0).
            .configure(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS, true)
            .configure(JsonNodeFeature.STRIP_TRAILING_BIGDECIMAL_ZEROES, false);

    /** O trabalho de uma rota: devolve o objeto da resposta (null vira o JSON null). */
    public interface Acao {
        Object executar(Pedido pedido) throws Exception;
    }

    private record Rota(String metodo, String[] partes, boolean publica, Acao acao) { }

    private record Resposta(int status, byte[] corpo) { }

    private final Banco banco;
    private final List<Rota> rotas = new ArrayList<>();
    private final Map<String, Resposta> idempotentes = new HashMap<>();

    Roteador(Banco banco) {
        this.banco = banco;
    }

    public void get(String caminho, Acao acao) { rotas.add(new Rota("GET", partes(caminho), false, acao)); }
    public void post(String caminho, Acao acao) { rotas.add(new Rota("POST", partes(caminho), false, acao)); }
    public void put(String caminho, Acao acao) { rotas.add(new Rota("PUT", partes(caminho), false, acao)); }
    public void delete(String caminho, Acao acao) { rotas.add(new Rota("DELETE", partes(caminho), false, acao)); }

    /** Rota sem token (login, sonda de conectividade). */
    public void publica(String metodo, String caminho, Acao acao) {
        rotas.add(new Rota(metodo, partes(caminho), true, acao));
    }

    private static String[] partes(String caminho) {
        return caminho.replaceAll("^/+|/+$", "").split("/", -1);
    }

    @Override
    public void handle(HttpExchange troca) throws IOException {
        Resposta resposta;
        try {
            synchronized (banco) {
                resposta = atender(troca);
            }
        } catch (Falha f) {
            resposta = new Resposta(f.status, JSON.writeValueAsBytes(Map.of("mensagem", f.getMessage())));
        } catch (Exception e) {
            String msg = e.getMessage() == null ? e.toString() : e.getMessage();
            resposta = new Resposta(500, JSON.writeValueAsBytes(Map.of("mensagem", "Erro no servidor: " + msg)));
        }
        troca.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        troca.sendResponseHeaders(resposta.status(), resposta.corpo().length == 0 ? -1 : resposta.corpo().length);
        try (OutputStream saida = troca.getResponseBody()) {
            saida.write(resposta.corpo());
        }
    }

    private Resposta atender(HttpExchange troca) throws Exception {
        String metodo = troca.getRequestMethod();
        String[] pedidas = partes(troca.getRequestURI().getRawPath());
        // Literal segments win over {parameters}: /produtos/catalogo before /produtos/{id}.
        Rota escolhida = null;
        Map<String, String> parametros = null;
        for (Rota rota : rotas) {
            Map<String, String> casados = casar(rota, metodo, pedidas);
            if (casados != null && (parametros == null || casados.size() < parametros.size())) {
                escolhida = rota;
                parametros = casados;
            }
        }
        if (escolhida != null) {
            Banco.Conta conta = null;
            if (!escolhida.publica()) {
                conta = banco.contaDoToken(troca.getRequestHeaders().getFirst("Authorization"));
                if (conta == null) throw new Falha(401, "Sessão expirada. Entre de novo.");
            }
            String chave = troca.getRequestHeaders().getFirst("Idempotency-Key");
            if (chave != null && idempotentes.containsKey(chave)) return idempotentes.get(chave);
            byte[] bruto = troca.getRequestBody().readAllBytes();
            JsonNode corpo = bruto.length == 0 ? null : JSON.readTree(bruto);
            Pedido pedido = new Pedido(parametros, query(troca.getRequestURI().getRawQuery()), corpo, conta, chave);
            Resposta resposta = new Resposta(200, JSON.writeValueAsBytes(escolhida.acao().executar(pedido)));
            if (chave != null) idempotentes.put(chave, resposta);
            return resposta;
        }
        throw new Falha(404, "Rota não encontrada: " + metodo + " " + troca.getRequestURI().getPath());
    }

    private static Map<String, String> casar(Rota rota, String metodo, String[] pedidas) {
        if (!rota.metodo().equals(metodo) || rota.partes().length != pedidas.length) return null;
        Map<String, String> parametros = new HashMap<>();
        for (int i = 0; i < pedidas.length; i++) {
            String esperada = rota.partes()[i];
            String pedida = URLDecoder.decode(pedidas[i], StandardCharsets.UTF_8);
            if (esperada.startsWith("{")) parametros.put(esperada.substring(1, esperada.length() - 1), pedida);
            else if (!esperada.equals(pedida)) return null;
        }
        return parametros;
    }

    private static Map<String, String> query(String bruta) {
        Map<String, String> query = new HashMap<>();
        if (bruta == null) return query;
        for (String par : bruta.split("&")) {
            int igual = par.indexOf('=');
            if (igual < 0) continue;
            query.put(URLDecoder.decode(par.substring(0, igual), StandardCharsets.UTF_8),
                    URLDecoder.decode(par.substring(igual + 1), StandardCharsets.UTF_8));
        }
        return query;
    }
}
