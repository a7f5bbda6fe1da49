package com.soldetia.stubs;

import com.soldetia.desktop.model.Plano;
import com.soldetia.desktop.model.SessaoInfo;

/** Login, reautenticação (o mesmo login), primeira senha e o uso do plano. */
final class RotasUsuarios {

    /** Limites do plano do tenant semeado. */
    static final int LIMITE_CAIXAS = 3;
    static final int LIMITE_USUARIOS = 5;

    private final Banco banco;

    RotasUsuarios(Banco banco) {
        this.banco = banco;
    }

    void registrar(Roteador r) {
        r.publica("POST", "/auth/login", this::entrar);
        r.post("/auth/primeira-senha", this::primeiraSenha);
        r.get("/plano", p -> plano());
    }

    private SessaoInfo entrar(Pedido p) {
        Banco.Conta conta = banco.contaPorLogin(String.valueOf(p.texto("email")).trim());
        if (conta == null || !conta.senha.equals(p.texto("senha"))) {
            throw new Falha(401, "E-mail ou senha incorretos.");
        }
        if (!conta.ativo) throw new Falha(403, "Este usuário está inativo. Fale com o gerente.");
        SessaoInfo sessao = new SessaoInfo();
        sessao.accessToken = banco.abrirSessao(conta);
        sessao.usuarioId = conta.id.toString();
        sessao.nome = conta.nome;
        sessao.papel = conta.papel;
        sessao.tenantId = banco.tenantId.toString();
        sessao.tenantSlug = banco.tenantSlug;
        // No licence was ever activated here, and activation always refuses.
        sessao.licencaExpiraEm = null;
        sessao.licencaValida = false;
        sessao.precisaTrocarSenha = conta.precisaTrocarSenha;
        return sessao;
    }

    private Object primeiraSenha(Pedido p) {
        String nova = p.texto("nova_senha");
        if (nova == null || nova.length() < 4) throw new Falha(422, "A senha precisa ter pelo menos 4 caracteres.");
        p.conta.senha = nova;
        p.conta.precisaTrocarSenha = false;
        return null;
    }

    private Plano plano() {
        Plano plano = new Plano();
        plano.plano = "essencial";
        plano.caixas.usados = (int) banco.caixas.stream().filter(c -> c.ativo).count();
        plano.caixas.limite = LIMITE_CAIXAS;
        plano.usuarios.usados = (int) banco.contas.stream().filter(c -> c.ativo).count();
        plano.usuarios.limite = LIMITE_USUARIOS;
        return plano;
    }
}
