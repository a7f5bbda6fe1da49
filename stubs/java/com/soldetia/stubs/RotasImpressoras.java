/*
 * Printers live in Banco.impressoras, and every route that changes one first checks the manager
 * role. aplicar validates role, width and target before it sets any field, so a refused update
 * leaves the printer unchanged.
 */
package com.soldetia.stubs;

import com.soldetia.desktop.model.Impressora;
import com.soldetia.desktop.model.ImpressoraAtualizarInput;
import com.soldetia.desktop.model.ImpressoraInput;

import java.time.OffsetDateTime;
import java.util.UUID;

/**
 * Stands in for the ERP's printer register (/impressoras): the list with inactive ones, create,
 * edit, inactivate, reactivate, and permanent deletion refused (409) for a printer that already
 * printed. A printer is a CUPOM one bound to a caixa or a COMANDA one bound to a seção.
 */
final class RotasImpressoras {

    private final Banco banco;

    RotasImpressoras(Banco banco) {
        this.banco = banco;
    }

    void registrar(Roteador r) {
        r.get("/impressoras", p -> banco.impressoras);
        r.post("/impressoras", p -> {
            gerente(p);
            ImpressoraInput dados = p.corpo(ImpressoraInput.class);
            if (dados.adapter == null || dados.endereco == null || dados.endereco.isBlank()) {
                throw new Falha(422, "Informe o adaptador e o endereço da impressora.");
            }
            Impressora impressora = new Impressora();
            impressora.id = UUID.randomUUID();
            impressora.identificadorEstavel = dados.identificadorEstavel;
            impressora.nomeExibicao = dados.nomeExibicao;
            impressora.adapter = dados.adapter;
            impressora.endereco = dados.endereco;
            impressora.ativa = true;
            impressora.criadoEm = OffsetDateTime.now().toString();
            aplicar(impressora, dados.papel, dados.larguraColunas, dados.secaoId, dados.caixaId);
            banco.impressoras.add(impressora);
            return impressora;
        });
        r.put("/impressoras/{id}", p -> {
            gerente(p);
            Impressora impressora = impressora(p);
            ImpressoraAtualizarInput dados = p.corpo(ImpressoraAtualizarInput.class);
            aplicar(impressora, dados.papel, dados.larguraColunas, dados.secaoId, dados.caixaId);
            if (dados.nomeExibicao != null) impressora.nomeExibicao = dados.nomeExibicao;
            if (dados.endereco != null) impressora.endereco = dados.endereco;
            return impressora;
        });
        r.delete("/impressoras/{id}", p -> {
            gerente(p);
            impressora(p).ativa = false;
            return null;
        });
        r.delete("/impressoras/{id}/definitivo", p -> {
            gerente(p);
            Impressora impressora = impressora(p);
            if (banco.impressorasComHistorico.contains(impressora.id)) {
                throw new Falha(409, "Esta impressora já imprimiu e não pode ser excluída.");
            }
            banco.impressoras.remove(impressora);
            return null;
        });
        r.post("/impressoras/{id}/ativar", p -> {
            gerente(p);
            Impressora impressora = impressora(p);
            impressora.ativa = true;
            return impressora;
        });
    }

    private static void gerente(Pedido p) {
        if (!RotasTurnos.gerente(p.conta)) throw new Falha(403, "Configurar impressora exige papel GERENTE ou ADMIN.");
    }

    private Impressora impressora(Pedido p) {
        UUID id = p.id("id");
        return banco.impressoras.stream().filter(i -> i.id.equals(id)).findFirst()
                .orElseThrow(() -> new Falha(404, "Impressora não encontrada."));
    }

    /** Papel, largura e o alvo: CUPOM liga-se a um caixa (ou a nenhum), COMANDA a uma seção. */
    private void aplicar(Impressora impressora, String papel, int largura, UUID secaoId, UUID caixaId) {
        if (!"CUPOM".equals(papel) && !"COMANDA".equals(papel)) throw new Falha(422, "Papel de impressora inválido.");
        if (largura <= 0) throw new Falha(422, "Informe a largura em colunas da impressora.");
        if (caixaId != null && banco.caixas.stream().noneMatch(c -> c.id.equals(caixaId))) {
            throw new Falha(404, "Caixa não encontrado.");
        }
        if ("COMANDA".equals(papel) && secaoId != null && banco.secoes.stream().noneMatch(s -> s.id.equals(secaoId))) {
            throw new Falha(404, "Seção não encontrada.");
        }
        impressora.papel = papel;
        impressora.larguraColunas = largura;
        impressora.secaoId = "COMANDA".equals(papel) ? secaoId : null;
        impressora.caixaId = "CUPOM".equals(papel) ? caixaId : null;
    }
}
