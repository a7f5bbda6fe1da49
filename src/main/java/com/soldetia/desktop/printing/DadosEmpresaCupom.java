/*
 * Company identification lines printed in receipt headers.
 */
package com.soldetia.desktop.printing;

public record DadosEmpresaCupom(
        String razaoSocial,
        String cnpjFormatado,
        String enderecoLinha,
        String nomeFantasia,
        String inscricaoEstadual) {
}
