package com.soldetia.stubs;

import com.soldetia.desktop.model.Empresa;
import com.soldetia.desktop.model.EmpresaAtualizarInput;
import com.soldetia.desktop.model.EmpresaInput;
import com.soldetia.desktop.model.EnderecoFiscal;
import com.soldetia.desktop.model.LogoResultado;
import com.soldetia.desktop.model.Produto;
import com.soldetia.desktop.model.TabelaIbptImportarResultado;
import com.soldetia.desktop.model.TabelaIbptResumo;
import com.soldetia.desktop.model.VendaDiversaAtualizarInput;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Cadastro da empresa, logo, modo de venda, via de produção, venda diversa, tabela IBPT e licença (sempre recusa). */
final class RotasEmpresa {

    private final Banco banco;

    RotasEmpresa(Banco banco) {
        this.banco = banco;
    }

    void registrar(Roteador r) {
        r.get("/empresa", p -> semLogo(banco.empresa));
        r.post("/empresa", this::cadastrar);
        r.put("/empresa/{id}", this::atualizar);
        r.get("/empresa/logo", p -> logo());
        r.put("/empresa/{id}/logo", this::trocarLogo);
        r.put("/empresa/{id}/modo-venda", this::modoVenda);
        r.put("/empresa/{id}/via-producao", this::viaProducao);
        r.put("/empresa/{id}/venda-diversa", this::vendaDiversa);
        r.get("/empresa/tabela-ibpt", p -> banco.ibpt);
        r.post("/empresa/tabela-ibpt", this::importarIbpt);
        r.post("/empresa/licenca", p -> {
            throw new Falha(422, "Código de licença não reconhecido. Confira o código ou fale com o suporte.");
        });
    }

    /** A cópia que viaja sem a imagem (o cliente busca o logo pelo hash). */
    private static Empresa semLogo(Empresa empresa) {
        if (empresa == null) return null;
        Empresa copia = Roteador.JSON.convertValue(empresa, Empresa.class);
        copia.logoBase64 = null;
        return copia;
    }

    private Empresa cadastrar(Pedido p) {
        if (banco.empresa != null) throw new Falha(409, "A empresa já está cadastrada.");
        EmpresaInput dados = p.corpo(EmpresaInput.class);
        if (dados.cnpj == null || !dados.cnpj.matches("\\d{14}")) throw new Falha(422, "O cnpj precisa ter 14 dígitos.");
        Empresa empresa = new Empresa();
        empresa.id = UUID.randomUUID();
        empresa.cnpj = dados.cnpj;
        empresa.ativo = true;
        empresa.criadoEm = Instant.now().toString();
        empresa.modoVenda = "BALCAO";
        empresa.momentoViaProducao = "AO_FECHAR";
        empresa.minutosLimiteParadaComanda = 30;
        preencher(empresa, Roteador.JSON.convertValue(dados, EmpresaAtualizarInput.class));
        banco.empresa = empresa;
        return semLogo(empresa);
    }

    private Empresa atualizar(Pedido p) {
        Empresa empresa = empresa(p);
        preencher(empresa, p.corpo(EmpresaAtualizarInput.class));
        return semLogo(empresa);
    }

    private static void preencher(Empresa empresa, EmpresaAtualizarInput dados) {
        if (dados.razaoSocial == null || dados.razaoSocial.isBlank()) throw new Falha(422, "Informe a razão social.");
        if (dados.crt < 1 || dados.crt > 4) throw new Falha(422, "O CRT vai de 1 a 4.");
        if (dados.enderecoUf == null || !dados.enderecoUf.matches("[A-Z]{2}")) throw new Falha(422, "UF inválida.");
        if (dados.enderecoCep == null || !dados.enderecoCep.matches("\\d{8}")) throw new Falha(422, "O CEP precisa ter 8 dígitos.");
        if (dados.enderecoCodigoIbgeMunicipio == null || !dados.enderecoCodigoIbgeMunicipio.matches("\\d{7}")) {
            throw new Falha(422, "O código IBGE do município precisa ter 7 dígitos.");
        }
        empresa.razaoSocial = dados.razaoSocial;
        empresa.nomeFantasia = dados.nomeFantasia;
        empresa.inscricaoEstadual = dados.inscricaoEstadual;
        empresa.crt = dados.crt;
        empresa.telefone = dados.telefone;
        empresa.email = dados.email;
        EnderecoFiscal endereco = new EnderecoFiscal();
        endereco.logradouro = dados.enderecoLogradouro;
        endereco.numero = dados.enderecoNumero;
        endereco.complemento = dados.enderecoComplemento;
        endereco.bairro = dados.enderecoBairro;
        endereco.municipio = dados.enderecoMunicipio;
        endereco.codigoIbgeMunicipio = dados.enderecoCodigoIbgeMunicipio;
        endereco.uf = dados.enderecoUf;
        endereco.cep = dados.enderecoCep;
        empresa.endereco = endereco;
    }

    private Empresa empresa(Pedido p) {
        if (banco.empresa == null || !banco.empresa.id.equals(p.id("id"))) throw new Falha(404, "Empresa não encontrada.");
        return banco.empresa;
    }

    private LogoResultado logo() {
        if (banco.empresa == null || banco.empresa.logoBase64 == null) return null;
        LogoResultado logo = new LogoResultado();
        logo.logoBase64 = banco.empresa.logoBase64;
        logo.logoHash = banco.empresa.logoHash;
        return logo;
    }

    private Empresa trocarLogo(Pedido p) throws Exception {
        Empresa empresa = empresa(p);
        String logo = p.texto("logo_base64");
        if (logo != null && !logo.startsWith("data:image/")) throw new Falha(422, "O logo precisa ser uma imagem PNG ou JPG.");
        empresa.logoBase64 = logo;
        empresa.logoHash = logo == null ? null : HexFormat.of().formatHex(
                MessageDigest.getInstance("SHA-256").digest(logo.getBytes(StandardCharsets.UTF_8)));
        return semLogo(empresa);
    }

    private Empresa modoVenda(Pedido p) {
        Empresa empresa = empresa(p);
        String modo = p.texto("modo_venda");
        if (!Set.of("BALCAO", "COMANDA", "BALCAO_E_COMANDA").contains(modo)) throw new Falha(422, "Modo de venda inválido.");
        Integer quantidade = p.corpo.path("quantidade_comandas").isNumber() ? p.corpo.get("quantidade_comandas").asInt() : null;
        if (!"BALCAO".equals(modo) && (quantidade == null || quantidade < 1)) {
            throw new Falha(422, "Informe quantas comandas a casa usa.");
        }
        int minutos = p.corpo.path("minutos_limite_parada_comanda").asInt(0);
        if (minutos < 1 || minutos > 1440) throw new Falha(422, "O limite de parada vai de 1 a 1440 minutos.");
        empresa.modoVenda = modo;
        empresa.quantidadeComandas = "BALCAO".equals(modo) ? null : quantidade;
        empresa.minutosLimiteParadaComanda = minutos;
        return semLogo(empresa);
    }

    private Empresa viaProducao(Pedido p) {
        Empresa empresa = empresa(p);
        String momento = p.texto("momento");
        if (!Set.of("AO_LANCAR", "AO_FECHAR", "NAO_IMPRIMIR").contains(momento)) {
            throw new Falha(422, "Momento da via de produção inválido.");
        }
        empresa.momentoViaProducao = momento;
        return semLogo(empresa);
    }

    /** Liga a venda diversa com um teto por venda e o produto de referência (código e descrição vêm dele). */
    private Empresa vendaDiversa(Pedido p) {
        Empresa empresa = empresa(p);
        VendaDiversaAtualizarInput dados = p.corpo(VendaDiversaAtualizarInput.class);
        Produto produto = dados.produtoId == null ? null : banco.produtos.stream()
                .filter(x -> x.id.equals(dados.produtoId)).findFirst()
                .orElseThrow(() -> new Falha(422, "Produto de referência não encontrado."));
        if (dados.habilitada && (dados.limite == null || dados.limite.signum() <= 0)) {
            throw new Falha(422, "Informe o teto por venda (maior que zero) para habilitar a venda diversa.");
        }
        if (dados.habilitada && produto == null) throw new Falha(422, "Escolha o produto de referência da venda diversa.");
        empresa.vendaDiversaHabilitada = dados.habilitada;
        empresa.vendaDiversaLimite = dados.limite;
        empresa.vendaDiversaProdutoId = produto == null ? null : produto.id;
        empresa.vendaDiversaProdutoCodigo = produto == null ? null : produto.codigo;
        empresa.vendaDiversaProdutoDescricao = produto == null ? null : produto.descricao;
        return semLogo(empresa);
    }

    /**
     * Lê a tabela IBPT em CSV (separador ";", com cabeçalho): codigo, ex, tipo, descricao,
     * nacionalfederal, importadosfederal, estadual, municipal, vigenciainicio, vigenciafim, chave,
     * versao, fonte. Guarda a carga aproximada (federal + estadual + municipal) por NCM.
     */
    private TabelaIbptImportarResultado importarIbpt(Pedido p) {
        String csv = p.texto("conteudo_csv");
        String uf = p.texto("uf");
        if (csv == null || csv.isBlank()) throw new Falha(422, "O arquivo da tabela IBPT está vazio.");
        Map<String, BigDecimal> aliquotas = new HashMap<>();
        String versao = null;
        String inicio = null;
        String fim = null;
        DateTimeFormatter br = DateTimeFormatter.ofPattern("dd/MM/yyyy");
        for (String linha : csv.split("\\R")) {
            String[] c = linha.split(";", -1);
            if (c.length < 12 || !c[0].matches("\\d{8}") || !"0".equals(c[2].trim())) continue;
            try {
                aliquotas.put(c[0], decimal(c[4]).add(decimal(c[6])).add(decimal(c[7])));
                inicio = LocalDate.parse(c[8].trim(), br).toString();
                fim = LocalDate.parse(c[9].trim(), br).toString();
            } catch (RuntimeException e) {
                throw new Falha(422, "Linha inválida na tabela IBPT: " + linha);
            }
            versao = c[11].trim();
        }
        if (aliquotas.isEmpty()) throw new Falha(422, "Nenhum NCM encontrado no arquivo. Confira se é a tabela IBPT em CSV.");
        banco.ibptAliquotas.clear();
        banco.ibptAliquotas.putAll(aliquotas);
        TabelaIbptResumo resumo = new TabelaIbptResumo();
        resumo.quantidadeNcms = aliquotas.size();
        resumo.versao = versao;
        resumo.uf = uf;
        resumo.vigenciaInicio = inicio;
        resumo.vigenciaFim = fim;
        resumo.importadoEm = Instant.now().toString();
        banco.ibpt = resumo;
        TabelaIbptImportarResultado resultado = new TabelaIbptImportarResultado();
        resultado.quantidadeNcms = resumo.quantidadeNcms;
        resultado.versao = versao;
        resultado.vigenciaInicio = inicio;
        resultado.vigenciaFim = fim;
        return resultado;
    }

    private static BigDecimal decimal(String texto) {
        return texto.isBlank() ? BigDecimal.ZERO : new BigDecimal(texto.trim().replace(',', '.'));
    }
}
