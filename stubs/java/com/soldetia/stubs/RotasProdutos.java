package com.soldetia.stubs;

import com.soldetia.desktop.model.CatalogoPagina;
import com.soldetia.desktop.model.CatalogoProduto;
import com.soldetia.desktop.model.Produto;
import com.soldetia.desktop.model.ProdutoAtualizarInput;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Produtos: cadastro, edição, consulta por código (ou código de barras), a busca do PDV e o
 * catálogo paginado com busca por código, código de barras e descrição. Inativar, reativar e a
 * exclusão definitiva (recusada para produto com histórico) seguem {@link RotasCadastros#ciclo}.
 */
final class RotasProdutos {

    private static final Comparator<Produto> POR_DESCRICAO =
            Comparator.comparing(p -> p.descricao.toLowerCase(Locale.ROOT));

    private final Banco banco;

    RotasProdutos(Banco banco) {
        this.banco = banco;
    }

    void registrar(Roteador r) {
        r.get("/produtos", p -> banco.produtos.stream()
                .filter(prod -> prod.ativo && casa(prod, p.query("busca")))
                .sorted(POR_DESCRICAO)
                .limit(p.query("limite") == null ? 20 : Integer.parseInt(p.query("limite")))
                .toList());
        // The exact code first; a scanned barcode finds the product through codigo_secundario.
        r.get("/produtos/por-codigo/{codigo}", p -> porCodigo(banco, p.caminho.get("codigo")));
        r.get("/produtos/catalogo", this::catalogo);
        r.post("/produtos", p -> {
            Produto prod = new Produto();
            prod.id = UUID.randomUUID();
            prod.codigo = RotasCadastros.exigir(p, "codigo", "Informe o código do produto.");
            RotasCadastros.unico(banco.produtos, x -> x.codigo.equals(prod.codigo),
                    "Já existe um produto com o código " + prod.codigo + ".");
            prod.tipo = p.texto("tipo") == null ? "SIMPLES" : p.texto("tipo");
            prod.ativo = true;
            // The creation body carries the edit fields plus code and type.
            banco.produtos.add(preencher(prod, p.corpo(ProdutoAtualizarInput.class)));
            return prod;
        });
        r.put("/produtos/{id}", p ->
                preencher(RotasCadastros.achar(banco.produtos, prod -> prod.id, p), p.corpo(ProdutoAtualizarInput.class)));
        RotasCadastros.ciclo(r, "/produtos", banco.produtos, prod -> prod.id, (prod, ativo) -> prod.ativo = ativo,
                prod -> banco.comHistorico.contains(prod.id)
                        ? "O produto “" + prod.descricao + "” tem vendas, estoque ou compras." : null);
    }

    /** O produto do código exato ou, senão, do código de barras; desconhecido, 404. */
    static Produto porCodigo(Banco banco, String texto) {
        String codigo = texto == null ? "" : texto.trim();
        return banco.produtos.stream().filter(prod -> prod.codigo.equals(codigo)).findFirst()
                .or(() -> banco.produtos.stream().filter(prod -> codigo.equals(prod.codigoSecundario)).findFirst())
                .orElseThrow(() -> new Falha(404, "Nenhum produto com o código " + codigo + "."));
    }

    /** Campos comuns ao cadastro e à edição, conferidos antes de gravar. */
    private Produto preencher(Produto prod, ProdutoAtualizarInput d) {
        if (d.descricao == null || d.descricao.isBlank()) throw new Falha(422, "Informe a descrição do produto.");
        if (d.precoVenda == null || d.precoVenda.signum() < 0) throw new Falha(422, "Informe o preço de venda.");
        if (banco.perfisFiscais.stream().noneMatch(f -> f.id.equals(d.perfilFiscalId))) {
            throw new Falha(422, "Escolha um perfil fiscal cadastrado.");
        }
        if (d.secaoId != null && banco.secoes.stream().noneMatch(s -> s.id.equals(d.secaoId))) {
            throw new Falha(422, "Seção não encontrada.");
        }
        String ncm = d.ncm == null ? null : d.ncm.replaceAll("\\D", "");
        if (ncm != null && !ncm.matches("\\d{8}")) throw new Falha(422, "O NCM tem 8 dígitos (0000.00.00).");
        String barras = d.codigoSecundario == null || d.codigoSecundario.isBlank() ? null : d.codigoSecundario.trim();
        RotasCadastros.unico(banco.produtos, x -> x != prod && barras != null && barras.equals(x.codigoSecundario),
                "O código de barras " + barras + " já é de outro produto.");
        prod.descricao = d.descricao.trim();
        prod.precoVenda = d.precoVenda;
        prod.precoCusto = d.precoCusto == null ? BigDecimal.ZERO : d.precoCusto;
        prod.margemPercentual = d.margemPercentual == null ? BigDecimal.ZERO : d.margemPercentual;
        prod.unidade = d.unidade == null || d.unidade.isBlank() ? "UN" : d.unidade.trim().toUpperCase();
        prod.fracionado = d.fracionado;
        prod.estoqueMinimo = d.estoqueMinimo == null ? BigDecimal.ZERO : d.estoqueMinimo;
        prod.codigoSecundario = barras;
        prod.ncm = ncm;
        prod.perfilFiscalId = d.perfilFiscalId;
        prod.cest = d.cest;
        prod.icmsf = d.icmsf;
        prod.tempoPreparoMinutos = d.tempoPreparoMinutos;
        prod.secaoId = d.secaoId;
        return prod;
    }

    private CatalogoPagina catalogo(Pedido p) {
        String situacao = p.query("situacao") == null ? "ativos" : p.query("situacao");
        List<Produto> achados = banco.produtos.stream()
                .filter(prod -> situacao.equals("todos") || prod.ativo == situacao.equals("ativos"))
                .filter(prod -> casa(prod, p.query("busca")))
                .sorted(POR_DESCRICAO)
                .toList();
        CatalogoPagina pagina = new CatalogoPagina();
        pagina.tamanho = Math.max(1, p.query("tamanho") == null ? 50 : Integer.parseInt(p.query("tamanho")));
        int ultima = Math.max(1, (achados.size() + pagina.tamanho - 1) / pagina.tamanho);
        // A page past the end comes back as the last one.
        pagina.pagina = Math.min(ultima, Math.max(1, p.query("pagina") == null ? 1 : Integer.parseInt(p.query("pagina"))));
        pagina.total = achados.size();
        int inicio = (pagina.pagina - 1) * pagina.tamanho;
        pagina.itens = achados.subList(inicio, Math.min(achados.size(), inicio + pagina.tamanho)).stream()
                .map(this::item).toList();
        return pagina;
    }

    private CatalogoProduto item(Produto prod) {
        CatalogoProduto item = new CatalogoProduto();
        item.id = prod.id;
        item.codigo = prod.codigo;
        item.codigoSecundario = prod.codigoSecundario;
        item.descricao = prod.descricao;
        item.unidade = prod.unidade;
        item.tipo = prod.tipo;
        item.secaoId = prod.secaoId;
        item.secaoDescricao = banco.secoes.stream().filter(s -> s.id.equals(prod.secaoId))
                .map(s -> s.descricao).findFirst().orElse(null);
        item.precoVenda = prod.precoVenda;
        item.precoCusto = prod.precoCusto;
        item.margemPercentual = prod.margemPercentual;
        item.ncm = prod.ncm;
        item.estoqueMinimo = prod.estoqueMinimo;
        item.saldo = banco.estoque.get(prod.id);
        item.ativo = prod.ativo;
        return item;
    }

    /** Busca por trecho do código, do código de barras ou da descrição, sem caixa. */
    private static boolean casa(Produto prod, String busca) {
        if (busca == null || busca.isBlank()) return true;
        String trecho = busca.trim().toLowerCase(Locale.ROOT);
        return prod.codigo.toLowerCase(Locale.ROOT).contains(trecho)
                || (prod.codigoSecundario != null && prod.codigoSecundario.contains(trecho))
                || prod.descricao.toLowerCase(Locale.ROOT).contains(trecho);
    }
}
