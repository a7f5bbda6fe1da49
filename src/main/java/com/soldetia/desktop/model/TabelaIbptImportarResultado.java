package com.soldetia.desktop.model;

/** Resultado da importação da tabela IBPT. */
public final class TabelaIbptImportarResultado {
    /**
     * Primitive count: unset reads as 0; validity dates stay strings.
     */
    public int quantidadeNcms;
    public String versao;
    public String vigenciaInicio;
    public String vigenciaFim;
}
