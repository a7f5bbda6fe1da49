package com.soldetia.desktop.service;

import com.soldetia.desktop.model.Empresa;
import com.soldetia.desktop.model.EmpresaAtualizarInput;
import com.soldetia.desktop.model.EmpresaInput;
import com.soldetia.desktop.model.LicencaAtivarResultado;
import com.soldetia.desktop.model.LogoAtualizarInput;
import com.soldetia.desktop.model.LogoResultado;
import com.soldetia.desktop.model.ModoVendaAtualizarInput;
import com.soldetia.desktop.model.TabelaIbptImportarResultado;
import com.soldetia.desktop.model.TabelaIbptResumo;
import com.soldetia.desktop.model.VendaDiversaAtualizarInput;
import com.soldetia.desktop.offline.LocalStore;
import com.fasterxml.jackson.core.type.TypeReference;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

/** /empresa */
public final class EmpresaService {

    /** Prefixo das chaves de cache secundario do logo no {@link LocalStore}. */
    private static final String CHAVE_LOGO = "logo_empresa:";
    /** Chave do ponteiro para o hash do logo atualmente cacheado (para remover o obsoleto ao trocar). */
    private static final String CHAVE_LOGO_ATUAL = "logo_empresa_atual";

    private final ApiClient api;
    /** Cache secundario do logo da empresa fora da memoria. */
    private final Supplier<LocalStore> armazenamento;

    public EmpresaService(ApiClient api) {
        // A supplier that yields null disables the disk cache: reads miss and writes are skipped.
        this(api, () -> null);
    }

    public EmpresaService(ApiClient api, Supplier<LocalStore> armazenamento) {
        this.api = api;
        // The supplier is called on every cache access, not once here, so a store that becomes
        // available later is picked up.
        this.armazenamento = armazenamento;
    }

    /**
     * Resolve a empresa COMPLETA com o logo. O GET slim devolve so o {@code logoHash}; o logo cru e
     * cacheado no disco local pelo hash e baixado pelo endpoint dedicado quando ainda nao esta em cache.
     *
     * <p>Se o servidor mandar o logo inline, aproveita-o e, havendo hash, cacheia por hash.
     */
    public CompletableFuture<Empresa> obter() {
        // A null company completes with null, with no logo lookup.
        return obterSemLogo().thenCompose(e -> {
            if (e == null) {
                return CompletableFuture.completedFuture(null);
            }
            // An inline logo wins and saves the extra request; it is cached only when there is a
            // hash to key it by.
            if (e.logoBase64 != null) {
                // Servidor devolveu o logo inline: garante o cache tambem.
                if (e.logoHash != null) {
                    gravarLogoNoCache(e.logoHash, e.logoBase64);
                }
                return CompletableFuture.completedFuture(e);
            }
            if (e.logoHash == null) {
                return CompletableFuture.completedFuture(e); // empresa sem logo
            }
            // A failed download leaves logoBase64 null and still completes with the company.
            return obterLogo(e.logoHash).handle((logo, falha) -> {
                if (falha == null) {
                    e.logoBase64 = logo;
                }
                // Falha ao baixar o logo nao derruba o carregamento da empresa: segue sem a imagem.
                return e;
            });
        });
    }

    /**
     * Devolve o logo cru da empresa correspondente ao {@code hash}, do cache local se possivel. Se o hash
     * nao esta em cache, baixa pelo endpoint dedicado, cacheia e devolve. {@code null} se o hash e
     * {@code null} ou se o logo nao existe no servidor.
     */
    public CompletableFuture<String> obterLogo(String hash) {
        // A null hash returns null with no cache read and no network call.
        if (hash == null) {
            return CompletableFuture.completedFuture(null);
        }
        String guardado = lerLogoDoCache(hash);
        if (guardado != null) {
            return CompletableFuture.completedFuture(guardado);
        }
        // The endpoint takes no hash and returns the current logo, so its own hash is preferred as
        // the cache key, falling back to the requested one.
        return api.get("/empresa/logo", new TypeReference<LogoResultado>() {})
                .thenApply(resultado -> {
                    if (resultado == null || resultado.logoBase64 == null) {
                        return null;
                    }
                    gravarLogoNoCache(resultado.logoHash != null ? resultado.logoHash : hash,
                            resultado.logoBase64);
                    return resultado.logoBase64;
                });
    }

    /**
     * Guarda no cache secundario (disco, fora da memoria) o logo CRU de um {@code hash} ja resolvido.
     * Ignora valores {@code null}.
     */
    public void guardarLogoNoCache(String hash, String logoBase64) {
        // Without this check a null hash would write the logo under "logo_empresa:null" before
        // failing on the pointer.
        if (hash != null && logoBase64 != null) {
            gravarLogoNoCache(hash, logoBase64);
        }
    }

    /** Le o logo CRU do cache secundario (disco, fora da memoria) pelo hash; {@code null} se ausente ou em falha. */
    private String lerLogoDoCache(String hash) {
        LocalStore loja = armazenamento.get();
        if (loja == null) {
            return null;
        }
        try {
            byte[] bruto = loja.get(CHAVE_LOGO + hash);
            // Decoded as UTF-8, matching how gravarLogoNoCache encodes it.
            return bruto == null ? null : new String(bruto, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null; // cache indisponivel nao derruba a chamada
        }
    }

    /**
     * Guarda o logo cru no cache secundario indexado pelo hash e apaga o do hash anterior (cache de uma
     * entrada so, para nao acumular logos obsoletos em disco). Best-effort: falha de armazenamento nao
     * propaga.
     */
    private void gravarLogoNoCache(String hash, String logoBase64) {
        LocalStore loja = armazenamento.get();
        if (loja == null) {
            return;
        }
        try {
            // The previous pointer is read before being overwritten, so the obsolete entry can
            // still be found.
            byte[] anterior = loja.get(CHAVE_LOGO_ATUAL);
            String hashAnterior = anterior == null ? null : new String(anterior, StandardCharsets.UTF_8);
            // Order matters: the new entry is written before the pointer moves and the old entry
            // is deleted last, so a failure midway leaves at most an orphan entry, never a pointer
            // to a missing one.
            loja.put(CHAVE_LOGO + hash, logoBase64.getBytes(StandardCharsets.UTF_8));
            loja.put(CHAVE_LOGO_ATUAL, hash.getBytes(StandardCharsets.UTF_8));
            // Re-caching the same hash must not delete the entry just written.
            if (hashAnterior != null && !hashAnterior.equals(hash)) {
                loja.delete(CHAVE_LOGO + hashAnterior);
            }
        } catch (Exception e) {
            // cache indisponivel nao derruba a chamada
        }
    }

    /** Empresa SLIM (sem o logo inline). */
    public CompletableFuture<Empresa> obterSemLogo() {
        // Every request here uses incluir_logo=false, so returned companies carry only logoHash;
        // obter and obterLogo fill in the image.
        return api.get("/empresa?incluir_logo=false", new TypeReference<Empresa>() {});
    }

    /** Cadastro de nova empresa. */
    public CompletableFuture<Empresa> cadastrar(EmpresaInput dados) {
        return api.post("/empresa?incluir_logo=false", dados, new TypeReference<Empresa>() {});
    }

    public CompletableFuture<Empresa> atualizar(UUID empresaId, EmpresaAtualizarInput dados) {
        return api.put("/empresa/" + empresaId + "?incluir_logo=false", dados, new TypeReference<Empresa>() {});
    }

    /** PUT {@code /empresa/{empresaId}/logo} com o novo {@code logoBase64}. */
    public CompletableFuture<Empresa> atualizarLogo(UUID empresaId, String logoBase64) {
        LogoAtualizarInput dados = new LogoAtualizarInput();
        dados.logoBase64 = logoBase64;
        return api.put("/empresa/" + empresaId + "/logo?incluir_logo=false", dados,
                new TypeReference<Empresa>() {});
    }

    /** PUT {@code /empresa/{empresaId}/modo-venda}. */
    public CompletableFuture<Empresa> atualizarModoVenda(UUID empresaId, String modoVenda,
                                                         Integer quantidadeComandas,
                                                         Integer minutosLimiteParadaComanda) {
        ModoVendaAtualizarInput dados = new ModoVendaAtualizarInput();
        dados.modoVenda = modoVenda;
        dados.quantidadeComandas = quantidadeComandas;
        dados.minutosLimiteParadaComanda = minutosLimiteParadaComanda;
        return api.put("/empresa/" + empresaId + "/modo-venda?incluir_logo=false", dados,
                new TypeReference<Empresa>() {});
    }

    /** PUT {@code /empresa/{empresaId}/via-producao} com o {@code momento} informado. */
    public CompletableFuture<Empresa> atualizarViaProducao(UUID empresaId, String momento) {
        // momento must not be null: Map.of throws NullPointerException before any request.
        return api.put("/empresa/" + empresaId + "/via-producao?incluir_logo=false", Map.of("momento", momento),
                new TypeReference<Empresa>() {});
    }

    /** PUT {@code /empresa/{empresaId}/venda-diversa}. */
    public CompletableFuture<Empresa> atualizarVendaDiversa(UUID empresaId, boolean habilitada,
                                                            java.math.BigDecimal limite, java.util.UUID produtoId) {
        VendaDiversaAtualizarInput dados = new VendaDiversaAtualizarInput();
        dados.habilitada = habilitada;
        dados.limite = limite;
        dados.produtoId = produtoId;
        return api.put("/empresa/" + empresaId + "/venda-diversa?incluir_logo=false", dados,
                new TypeReference<Empresa>() {});
    }

    // -- Tabela IBPT --

    /** GET /empresa/tabela-ibpt: resumo da tabela ativa. */
    public CompletableFuture<TabelaIbptResumo> obterResumoTabelaIbpt() {
        return api.get("/empresa/tabela-ibpt", new TypeReference<TabelaIbptResumo>() {});
    }

    /** POST /empresa/tabela-ibpt: importa o CSV para a {@code uf} informada. */
    public CompletableFuture<TabelaIbptImportarResultado> importarTabelaIbpt(String conteudoCsv, String uf) {
        // Both conteudoCsv and uf must be non-null, since Map.of rejects null values.
        return api.post("/empresa/tabela-ibpt", java.util.Map.of("conteudo_csv", conteudoCsv, "uf", uf),
                new TypeReference<TabelaIbptImportarResultado>() {});
    }

    /** POST /empresa/licenca: ativa o codigo de licenca no servidor. */
    public CompletableFuture<LicencaAtivarResultado> ativarLicenca(String codigo) {
        // codigo must not be null, since Map.of rejects null values.
        return api.post("/empresa/licenca", java.util.Map.of("codigo", codigo),
                new TypeReference<LicencaAtivarResultado>() {});
    }
}
