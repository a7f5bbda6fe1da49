package com.soldetia.stubs;

import com.soldetia.desktop.model.Plano;
import com.soldetia.desktop.model.SessaoInfo;
import com.soldetia.desktop.model.Usuario;
import com.soldetia.desktop.model.UsuarioCriadoOutput;
import com.soldetia.desktop.model.UsuarioInput;

import java.security.SecureRandom;

/** Login, reautenticação (o mesmo login), primeira senha, o cadastro de usuários e o uso do plano. */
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
        r.get("/usuarios", p -> banco.contas.stream().filter(c -> c.ativo).map(RotasUsuarios::usuario).toList());
        r.post("/usuarios", this::criar);
        r.delete("/usuarios/{id}", this::inativar);
        r.delete("/usuarios/{id}/definitivo", this::excluir);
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

    /** Nova conta com senha provisória, que o primeiro login obriga a trocar. */
    private UsuarioCriadoOutput criar(Pedido p) {
        gerente(p);
        UsuarioInput dados = new UsuarioInput(p.texto("username"), p.texto("nome"), p.texto("papel"));
        if (dados.username == null || dados.username.isBlank() || dados.nome == null || dados.nome.isBlank()) {
            throw new Falha(422, "Informe usuário e nome.");
        }
        if ("ADMIN".equals(dados.papel) && !"ADMIN".equals(p.conta.papel)) {
            throw new Falha(403, "Só um administrador cadastra outro administrador.");
        }
        if (banco.contaPorLogin(dados.username.trim()) != null) {
            throw new Falha(409, "Já existe um usuário com o login " + dados.username.trim() + ".");
        }
        if (ativos() >= LIMITE_USUARIOS) {
            throw new Falha(422, "O plano permite " + LIMITE_USUARIOS + " usuários ativos. Inative um usuário ou fale com o suporte para ampliar.");
        }
        Banco.Conta conta = new Banco.Conta();
        conta.username = dados.username.trim();
        conta.nome = dados.nome.trim();
        conta.papel = dados.papel;
        conta.senha = senhaProvisoria();
        conta.precisaTrocarSenha = true;
        banco.contas.add(conta);
        UsuarioCriadoOutput saida = new UsuarioCriadoOutput();
        saida.usuario = usuario(conta);
        saida.senhaProvisoria = conta.senha;
        return saida;
    }

    /** DELETE simples: a conta perde o acesso e deixa de contar no plano. */
    private Object inativar(Pedido p) {
        Banco.Conta conta = contaRemovivel(p);
        conta.ativo = false;
        return null;
    }

    /** Apaga de vez só quem não tem histórico (turnos de caixa abertos em seu nome). */
    private Object excluir(Pedido p) {
        Banco.Conta conta = contaRemovivel(p);
        if (banco.turnos.stream().anyMatch(t -> conta.id.equals(t.usuarioId))) {
            throw new Falha(409, "“" + conta.nome + "” já tem histórico (caixa, comandas ou pagamentos) e não pode ser excluído. Use Inativar.");
        }
        banco.contas.remove(conta);
        return null;
    }

    private Banco.Conta contaRemovivel(Pedido p) {
        gerente(p);
        Banco.Conta conta = banco.contas.stream().filter(c -> c.id.equals(p.id("id"))).findFirst()
                .orElseThrow(() -> new Falha(404, "Usuário não encontrado."));
        if (conta == p.conta) throw new Falha(409, "Você não pode remover seu próprio usuário.");
        if ("ADMIN".equals(conta.papel) && conta.ativo
                && banco.contas.stream().filter(c -> c.ativo && "ADMIN".equals(c.papel)).count() == 1) {
            throw new Falha(409, "“" + conta.nome + "” é o único administrador ativo.");
        }
        return conta;
    }

    private static void gerente(Pedido p) {
        if (!RotasTurnos.gerente(p.conta)) {
            throw new Falha(403, "Gerenciar usuários exige papel GERENTE ou ADMIN.");
        }
    }

    private long ativos() {
        return banco.contas.stream().filter(c -> c.ativo).count();
    }

    private static Usuario usuario(Banco.Conta conta) {
        Usuario u = new Usuario();
        u.id = conta.id;
        u.username = conta.username;
        u.nome = conta.nome;
        u.papel = conta.papel;
        u.ativo = conta.ativo;
        return u;
    }

    private static final SecureRandom SORTE = new SecureRandom();

    /** 8 caracteres sem os que se confundem ao ditar (0/O, 1/l/I). */
    private static String senhaProvisoria() {
        String letras = "abcdefghjkmnpqrstuvwxyz23456789";
        StringBuilder senha = new StringBuilder();
        for (int i = 0; i < 8; i++) senha.append(letras.charAt(SORTE.nextInt(letras.length())));
        return senha.toString();
    }

    private Plano plano() {
        Plano plano = new Plano();
        plano.plano = "essencial";
        plano.caixas.usados = (int) banco.caixas.stream().filter(c -> c.ativo).count();
        plano.caixas.limite = LIMITE_CAIXAS;
        plano.usuarios.usados = (int) ativos();
        plano.usuarios.limite = LIMITE_USUARIOS;
        return plano;
    }
}
