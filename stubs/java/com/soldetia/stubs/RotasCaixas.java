/*
 * Registers the /caixas handlers over Banco.caixas. Every write first checks through
 * RotasTurnos.gerente that the caller is GERENTE or ADMIN, and answers 403 otherwise. GET lists
 * only active caixas, sorted by código, unless incluir_inativos is "true". The active-caixa limit
 * comes from RotasUsuarios.LIMITE_CAIXAS, and reactivating a caixa that is already active skips
 * that check.
 */
package com.soldetia.stubs;

import com.soldetia.desktop.model.Caixa;

import java.util.Comparator;
import java.util.UUID;

/**
 * Stands in for the ERP's caixa register (/caixas): código and série fiscal unique, the plan's caixa
 * limit on creating and reactivating, inactivation refused while a shift is open, and permanent
 * deletion only for a caixa never used and with no printer bound (its série becomes free again).
 */
final class RotasCaixas {

    private final Banco banco;

    RotasCaixas(Banco banco) {
        this.banco = banco;
    }

    void registrar(Roteador r) {
        r.get("/caixas", p -> banco.caixas.stream()
                .filter(c -> c.ativo || "true".equals(p.query("incluir_inativos")))
                .sorted(Comparator.comparingInt(c -> c.codigo)).toList());
        r.post("/caixas", p -> {
            gerente(p);
            int codigo = p.corpo.path("codigo").asInt();
            if (codigo <= 0) throw new Falha(422, "Informe um código de caixa maior que zero.");
            if (banco.caixas.stream().anyMatch(c -> c.codigo == codigo)) {
                throw new Falha(409, "Já existe um caixa com o código " + codigo + ".");
            }
            dentroDoLimite();
            Caixa caixa = new Caixa();
            caixa.id = UUID.randomUUID();
            caixa.codigo = codigo;
            preencher(caixa, p);
            caixa.ativo = true;
            banco.caixas.add(caixa);
            return caixa;
        });
        r.put("/caixas/{id}", p -> {
            gerente(p);
            Caixa caixa = caixa(p);
            preencher(caixa, p);
            return caixa;
        });
        r.delete("/caixas/{id}", p -> {
            gerente(p);
            Caixa caixa = caixa(p);
            if (banco.turnos.stream().anyMatch(t -> t.caixaId.equals(caixa.id) && "ABERTO".equals(t.status))) {
                throw new Falha(409, "\"" + caixa.nome + "\" está com turno aberto. Feche o turno antes de inativar.");
            }
            caixa.ativo = false;
            return null;
        });
        r.delete("/caixas/{id}/definitivo", p -> {
            gerente(p);
            Caixa caixa = caixa(p);
            if (banco.turnos.stream().anyMatch(t -> t.caixaId.equals(caixa.id))) {
                throw new Falha(409, "\"" + caixa.nome + "\" já teve turnos e não pode ser excluído. Inative-o.");
            }
            if (banco.impressoras.stream().anyMatch(i -> caixa.id.equals(i.caixaId))) {
                throw new Falha(409, "\"" + caixa.nome + "\" tem impressora vinculada. Desvincule-a antes de excluir.");
            }
            banco.caixas.remove(caixa);
            return null;
        });
        r.post("/caixas/{id}/reativar", p -> {
            gerente(p);
            Caixa caixa = caixa(p);
            if (!caixa.ativo) dentroDoLimite();
            caixa.ativo = true;
            return caixa;
        });
    }

    private static void gerente(Pedido p) {
        if (!RotasTurnos.gerente(p.conta)) throw new Falha(403, "Gerenciar caixas exige papel GERENTE ou ADMIN.");
    }

    private Caixa caixa(Pedido p) {
        UUID id = p.id("id");
        return banco.caixas.stream().filter(c -> c.id.equals(id)).findFirst()
                .orElseThrow(() -> new Falha(404, "Caixa não encontrado."));
    }

    private void dentroDoLimite() {
        if (banco.caixas.stream().filter(c -> c.ativo).count() >= RotasUsuarios.LIMITE_CAIXAS) {
            throw new Falha(422, "O plano permite até " + RotasUsuarios.LIMITE_CAIXAS + " caixas ativos.");
        }
    }

    /** Nome e série fiscal, obrigatórios; a série não pode estar em uso por outro caixa. */
    private void preencher(Caixa caixa, Pedido p) {
        String nome = p.texto("nome");
        String serie = p.texto("serie_fiscal");
        if (nome == null || nome.isBlank()) throw new Falha(422, "Informe o nome do caixa.");
        if (serie == null || serie.isBlank()) throw new Falha(422, "Informe a série fiscal do caixa.");
        if (banco.caixas.stream().anyMatch(c -> c != caixa && c.serieFiscal.equalsIgnoreCase(serie.trim()))) {
            throw new Falha(409, "A série fiscal " + serie.trim() + " já está em uso por outro caixa.");
        }
        caixa.nome = nome.trim();
        caixa.serieFiscal = serie.trim();
    }
}
