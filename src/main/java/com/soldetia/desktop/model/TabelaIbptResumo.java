/*
 * Summary of the installed IBPT table, with NCM count, version, UF and dates as strings.
 */
package com.soldetia.desktop.model;

/** Resumo da tabela IBPT instalada. */
public final class TabelaIbptResumo {
    public int quantidadeNcms;
    public String versao;
    public String uf;
    public String vigenciaInicio;
    public String vigenciaFim;
    public String importadoEm;
}
