package com.soldetia.stubs;

import com.soldetia.desktop.service.TefService;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the integrated card terminal (TEF) gateway: the store's configuration, the terminal
 * serial per caixa and whether TEF is on.
 */
final class RotasTef {

    private final Banco banco;
    private boolean habilitado;
    private String tokenLoja;
    private String gatewayToken;
    private String urlBase;
    private final Map<UUID, String> serialPorCaixa = new HashMap<>();

    RotasTef(Banco banco) {
        this.banco = banco;
    }

    void registrar(Roteador r) {
        r.get("/tef/status", p -> {
            TefService.TefStatus status = new TefService.TefStatus();
            status.habilitado = habilitado;
            status.provedor = "substituto";
            return status;
        });
        r.get("/tef/configuracao", p -> configuracao());
        r.put("/tef/configuracao", p -> {
            TefService.ConfiguracaoInput dados = p.corpo(TefService.ConfiguracaoInput.class);
            // A blank token keeps the stored one; the client never shows stored tokens.
            if (dados.tokenLoja != null) tokenLoja = dados.tokenLoja;
            if (dados.gatewayToken != null) gatewayToken = dados.gatewayToken;
            if (dados.habilitado && tokenLoja == null) throw new Falha(422, "Informe o token da loja para ligar o TEF.");
            habilitado = dados.habilitado;
            urlBase = dados.urlBase == null || dados.urlBase.isBlank() ? null : dados.urlBase;
            return configuracao();
        });
        r.put("/tef/caixas/{id}", p -> {
            UUID caixaId = p.id("id");
            var caixa = banco.caixas.stream().filter(c -> c.id.equals(caixaId)).findFirst()
                    .orElseThrow(() -> new Falha(404, "Caixa não encontrado."));
            String serial = p.texto("serial_pos");
            if (serial == null || serial.isBlank()) serialPorCaixa.remove(caixaId);
            else serialPorCaixa.put(caixaId, serial.trim());
            return caixaTef(caixa);
        });
    }

    private TefService.Configuracao configuracao() {
        TefService.Configuracao cfg = new TefService.Configuracao();
        cfg.habilitado = habilitado;
        cfg.provedor = "substituto";
        cfg.tokenLojaConfigurado = tokenLoja != null;
        cfg.tokenLojaFinal = fim(tokenLoja);
        cfg.gatewayTokenConfigurado = gatewayToken != null;
        cfg.gatewayTokenFinal = fim(gatewayToken);
        cfg.urlBase = urlBase;
        cfg.caixas = banco.caixas.stream().filter(c -> c.ativo).map(this::caixaTef).toList();
        return cfg;
    }

    private TefService.CaixaTef caixaTef(com.soldetia.desktop.model.Caixa caixa) {
        TefService.CaixaTef tef = new TefService.CaixaTef();
        tef.caixaId = caixa.id;
        tef.codigo = caixa.codigo;
        tef.nome = caixa.nome;
        tef.serialPos = serialPorCaixa.get(caixa.id);
        return tef;
    }

    /** The last four characters, the only part of a token the client shows. */
    private static String fim(String token) {
        return token == null ? null : token.substring(Math.max(0, token.length() - 4));
    }
}
