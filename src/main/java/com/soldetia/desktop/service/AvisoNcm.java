package com.soldetia.desktop.service;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Optional;

/** Aviso mostrado sob o campo NCM do cadastro de produto; alerta em vermelho quando há problema. */
public record AvisoNcm(String texto, boolean alerta) {

    private static final DateTimeFormatter DATA = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    /**
     * NCM inexistente ou fora de vigência em {@code hoje} é alerta; vigente mostra a descrição
     * oficial. Consulta indisponível não diz nada.
     */
    public static Optional<AvisoNcm> para(String ncm8Digitos, ConsultaNcm.Resultado resultado, LocalDate hoje) {
        String codigo = new ConsultaNcm.Candidato(ncm8Digitos, null).codigoFormatado();
        return switch (resultado.situacao()) {
            case INDISPONIVEL -> Optional.empty();
            case INEXISTENTE -> Optional.of(new AvisoNcm(
                    "NCM " + codigo + " não existe na tabela oficial.", true));
            case ENCONTRADO -> resultado.vigenteAte() != null && resultado.vigenteAte().isBefore(hoje)
                    ? Optional.of(new AvisoNcm("NCM " + codigo + " fora de vigência desde "
                            + resultado.vigenteAte().format(DATA) + ".", true))
                    : Optional.ofNullable(resultado.descricao()).map(d -> new AvisoNcm(d, false));
        };
    }
}
