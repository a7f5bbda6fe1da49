package com.soldetia.desktop.service;

import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Consulta de NCM para o cadastro de produto: valida o codigo digitado e, quando
 * existir, devolve a descricao oficial.
 */
public interface ConsultaNcm {

    /** Resultado de uma consulta. */
    record Resultado(Situacao situacao, String descricao, LocalDate vigenteAte) {

        /**
         * An unavailable lookup carries no description and no date; both are null.
         */
        public static Resultado indisponivel() {
            return new Resultado(Situacao.INDISPONIVEL, null, null);
        }
    }

    /** Um candidato da busca por descricao: codigo e a descricao oficial. */
    record Candidato(String codigo, String descricao) {

        /** Codigo formatado no padrao 0000.00.00. */
        public String codigoFormatado() {
            // Expects at least six characters or substring throws; for example "22030000" becomes
            // "2203.00.00".
            return codigo.substring(0, 4) + "." + codigo.substring(4, 6) + "." + codigo.substring(6);
        }
    }

    /** Status do NCM na tabela oficial. */
    enum Situacao { ENCONTRADO, INEXISTENTE, INDISPONIVEL }

    /** Consulta o codigo. */
    CompletableFuture<Resultado> consultar(String codigo);

    /** Pesquisa a descricao na tabela NCM. */
    CompletableFuture<List<Candidato>> pesquisar(String termo);
}
