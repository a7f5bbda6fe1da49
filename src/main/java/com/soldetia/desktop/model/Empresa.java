/*
 * Company record: cnpj, names, state registration, crt, nested fiscal address, contacts, logo as
 * base64 with its hash, sales-mode settings, comanda count and idle limit, venda diversa settings
 * with limit and product, active flag and creation time.
 */
package com.soldetia.desktop.model;

import java.math.BigDecimal;
import java.util.UUID;

public final class Empresa {
    public UUID id;
    public String cnpj;
    public String razaoSocial;
    public String nomeFantasia;
    public String inscricaoEstadual;
    public int crt;
    public EnderecoFiscal endereco;
    public String telefone;
    public String email;
    public String logoBase64;
    public String logoHash;
    public String modoVenda;
    public String momentoViaProducao;
    public Integer quantidadeComandas;
    public int minutosLimiteParadaComanda;
    public boolean vendaDiversaHabilitada;
    public BigDecimal vendaDiversaLimite;
    public UUID vendaDiversaProdutoId;
    public String vendaDiversaProdutoCodigo;
    public String vendaDiversaProdutoDescricao;
    public boolean ativo;
    public String criadoEm;
}
