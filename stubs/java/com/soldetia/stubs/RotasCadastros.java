/*
 * Registers Roteador handlers that read and change Banco's lists of seções, fornecedores, clientes
 * and perfis fiscais, and refuses by throwing Falha: 404 from achar, 409 from unico and ciclo, and
 * 422 from exigir and the perfil checks. The static helpers achar, exigir, unico and ciclo are
 * package-visible. Ciclo adds the DELETE, /reativar and /definitivo routes to any list when given
 * three things: an id getter, a setter for the active flag, and an emUso check that returns a
 * refusal reason or null.
 */
package com.soldetia.stubs;

import com.soldetia.desktop.model.Cliente;
import com.soldetia.desktop.model.Fornecedor;
import com.soldetia.desktop.model.PerfilFiscal;
import com.soldetia.desktop.model.PerfilFiscalInput;
import com.soldetia.desktop.model.Produto;
import com.soldetia.desktop.model.Secao;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Seções, fornecedores, clientes e perfis fiscais. As listas trazem também os inativos (com a
 * flag); um DELETE simples inativa, /definitivo apaga só o que nada referencia (senão 409 com o
 * motivo) e /reativar desfaz a inativação. Código repetido é recusado.
 */
final class RotasCadastros {

    /** O limite de fiado de quem é cadastrado sem um limite próprio (no servidor, uma configuração). */
    static final BigDecimal LIMITE_FIADO_PADRAO = new BigDecimal("200.00");

    private final Banco banco;

    RotasCadastros(Banco banco) {
        this.banco = banco;
    }

    void registrar(Roteador r) {
        r.get("/secoes", p -> banco.secoes);
        r.post("/secoes", p -> {
            Secao s = new Secao();
            s.id = UUID.randomUUID();
            s.codigo = exigir(p, "codigo", "Informe o código da seção.").toUpperCase();
            unico(banco.secoes, x -> x.codigo.equals(s.codigo), "Já existe uma seção com o código " + s.codigo + ".");
            s.ativa = true;
            banco.secoes.add(preencher(s, p));
            return s;
        });
        r.put("/secoes/{id}", p -> preencher(achar(banco.secoes, s -> s.id, p), p));
        ciclo(r, "/secoes", banco.secoes, s -> s.id, (s, ativa) -> s.ativa = ativa,
                s -> banco.impressoras.stream().anyMatch(i -> s.id.equals(i.secaoId))
                        ? "A seção “" + s.descricao + "” tem impressora de produção."
                        : emProdutos("A seção “" + s.descricao + "”", prod -> s.id.equals(prod.secaoId)));

        r.get("/fornecedores", p -> banco.fornecedores);
        r.post("/fornecedores", p -> {
            Fornecedor f = new Fornecedor();
            f.id = UUID.randomUUID();
            f.codigo = p.corpo.path("codigo").asInt();
            unico(banco.fornecedores, x -> x.codigo == f.codigo, "Já existe um fornecedor com o código " + f.codigo + ".");
            f.ativo = true;
            banco.fornecedores.add(preencher(f, p));
            return f;
        });
        r.put("/fornecedores/{id}", p -> preencher(achar(banco.fornecedores, f -> f.id, p), p));
        ciclo(r, "/fornecedores", banco.fornecedores, f -> f.id, (f, ativo) -> f.ativo = ativo,
                f -> banco.comHistorico.contains(f.id) ? "O fornecedor “" + f.razaoSocial
                        + "” tem entradas de mercadoria ou contas a pagar." : null);

        r.get("/clientes", p -> banco.clientes);
        r.get("/clientes/por-codigo/{codigo}", p -> banco.clientes.stream()
                .filter(c -> p.caminho.get("codigo").equals(String.valueOf(c.codigo))).findFirst()
                .orElseThrow(() -> new Falha(404, "Nenhum cliente com o código " + p.caminho.get("codigo") + ".")));
        r.post("/clientes", p -> {
            Cliente c = new Cliente();
            c.id = UUID.randomUUID();
            c.codigo = p.corpo.path("codigo").asInt();
            c.nome = exigir(p, "nome", "Informe o nome do cliente.");
            unico(banco.clientes, x -> x.codigo == c.codigo, "Já existe um cliente com o código " + c.codigo + ".");
            BigDecimal limite = p.decimal("limite_credito_customizado");
            c.limiteCredito = limite == null ? LIMITE_FIADO_PADRAO : limite;
            c.saldoUtilizado = BigDecimal.ZERO;
            c.endereco = p.texto("endereco");
            c.bairro = p.texto("bairro");
            c.telefone = p.texto("telefone");
            c.email = p.texto("email");
            c.ativo = true;
            banco.clientes.add(c);
            return c;
        });
        ciclo(r, "/clientes", banco.clientes, c -> c.id, (c, ativo) -> c.ativo = ativo,
                c -> banco.comHistorico.contains(c.id) || c.saldoUtilizado.signum() > 0
                        ? "O cliente “" + c.nome + "” tem vendas ou fiado." : null);

        r.get("/perfis-fiscais", p -> banco.perfisFiscais);
        r.post("/perfis-fiscais", p -> {
            PerfilFiscal f = new PerfilFiscal();
            f.id = UUID.randomUUID();
            f.ativo = true;
            banco.perfisFiscais.add(preencher(f, p));
            return f;
        });
        r.put("/perfis-fiscais/{id}", p -> preencher(achar(banco.perfisFiscais, f -> f.id, p), p));
        ciclo(r, "/perfis-fiscais", banco.perfisFiscais, f -> f.id, (f, ativo) -> f.ativo = ativo,
                f -> emProdutos("O perfil fiscal “" + f.nome + "”", prod -> f.id.equals(prod.perfilFiscalId)));
    }

    /** O motivo da recusa quando algum produto usa o registro; null quando nenhum usa. */
    private String emProdutos(String registro, Predicate<Produto> usa) {
        long usos = banco.produtos.stream().filter(usa).count();
        return usos == 0 ? null : registro + " está em " + usos + " produto(s).";
    }

    private static Secao preencher(Secao s, Pedido p) {
        s.descricao = exigir(p, "descricao", "Informe a descrição da seção.");
        s.isentoDesconto = p.corpo.path("isento_desconto").asBoolean();
        return s;
    }

    private static Fornecedor preencher(Fornecedor f, Pedido p) {
        f.razaoSocial = exigir(p, "razao_social", "Informe a razão social do fornecedor.");
        f.nomeFantasia = p.texto("nome_fantasia");
        f.documento = p.texto("documento");
        f.telefone = p.texto("telefone");
        f.email = p.texto("email");
        return f;
    }

    private PerfilFiscal preencher(PerfilFiscal f, Pedido p) {
        PerfilFiscalInput dados = p.corpo(PerfilFiscalInput.class);
        String nome = exigir(p, "nome", "Informe o nome do perfil.");
        unico(banco.perfisFiscais, x -> x != f && x.nome.equalsIgnoreCase(nome), "Já existe um perfil fiscal chamado “" + nome + "”.");
        if (dados.cfopPadrao == null || !dados.cfopPadrao.trim().matches("\\d{4}")) {
            throw new Falha(422, "CFOP padrão: informe os 4 dígitos (ex.: 5102).");
        }
        if (dados.origem < 0 || dados.origem > 8) throw new Falha(422, "Origem da mercadoria: de 0 a 8.");
        f.nome = nome;
        f.origem = dados.origem;
        f.cfopPadrao = dados.cfopPadrao.trim();
        f.cstIcms = dados.cstIcms;
        f.csosn = dados.csosn;
        f.aliquotaIcms = dados.aliquotaIcms;
        f.cstPis = dados.cstPis;
        f.cstCofins = dados.cstCofins;
        f.exigeCest = dados.exigeCest;
        return f;
    }

    /** Inativação (DELETE), exclusão definitiva (409 com o motivo de {@code emUso}) e reativação. */
    static <T> void ciclo(Roteador r, String base, List<T> lista, Function<T, UUID> id,
                          BiConsumer<T, Boolean> ativar, Function<T, String> emUso) {
        r.delete(base + "/{id}", p -> {
            ativar.accept(achar(lista, id, p), false);
            return null;
        });
        r.post(base + "/{id}/reativar", p -> {
            T registro = achar(lista, id, p);
            ativar.accept(registro, true);
            return registro;
        });
        r.delete(base + "/{id}/definitivo", p -> {
            T registro = achar(lista, id, p);
            String motivo = emUso.apply(registro);
            if (motivo != null) throw new Falha(409, motivo + " Não dá para excluir; inative.");
            lista.remove(registro);
            return null;
        });
    }

    /** O registro do {id} do caminho, ou 404. */
    static <T> T achar(List<T> lista, Function<T, UUID> id, Pedido p) {
        UUID procurado = p.id("id");
        return lista.stream().filter(t -> procurado.equals(id.apply(t))).findFirst()
                .orElseThrow(() -> new Falha(404, "Registro não encontrado."));
    }

    /** Texto obrigatório do corpo, sem os espaços das pontas; em branco recusa com a mensagem. */
    static String exigir(Pedido p, String campo, String mensagem) {
        String valor = p.texto(campo);
        if (valor == null || valor.isBlank()) throw new Falha(422, mensagem);
        return valor.trim();
    }

    /** Recusa (409) quando algum registro da lista já tem o código. */
    static <T> void unico(List<T> lista, Predicate<T> repetido, String mensagem) {
        if (lista.stream().anyMatch(repetido)) throw new Falha(409, mensagem);
    }
}
