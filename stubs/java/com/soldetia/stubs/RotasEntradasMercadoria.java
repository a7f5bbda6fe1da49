package com.soldetia.stubs;

import com.soldetia.desktop.model.ContaPagar;
import com.soldetia.desktop.model.EntradaMercadoriaOutput;
import com.soldetia.desktop.model.Fornecedor;
import com.soldetia.desktop.model.ItemPreVisualizado;
import com.soldetia.desktop.model.PreVisualizarXmlResultado;
import com.soldetia.desktop.model.Produto;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stands in for the ERP's goods receipt (/entradas-mercadoria): the preview of an NF-e XML (its
 * emitter becomes a supplier when none has that CNPJ, its items are matched to products by barcode
 * or code; nothing is moved) and the registration, which raises stock, takes each item's cost as
 * the product's cost and creates the payable for the total.
 */
final class RotasEntradasMercadoria {

    private final Banco banco;
    private final RotasContasPagar contasPagar;

    RotasEntradasMercadoria(Banco banco, RotasContasPagar contasPagar) {
        this.banco = banco;
        this.contasPagar = contasPagar;
    }

    void registrar(Roteador r) {
        r.post("/entradas-mercadoria/pre-visualizar-xml", p -> preVisualizar(p.texto("conteudo_xml")));
        r.post("/entradas-mercadoria", p -> registrarEntrada(p.corpo(Entrada.class)));
    }

    /** O corpo do registro ({@code EntradaMercadoriaCriarInput}, que não tem construtor vazio). */
    record Entrada(UUID fornecedorId, int codigoLoja, List<Item> itens, String numeroDocumentoFornecedor,
                   String observacao) { }

    record Item(UUID produtoId, BigDecimal quantidade, BigDecimal custoUnitario) { }

    private PreVisualizarXmlResultado preVisualizar(String xml) {
        Element nota;
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(Objects.requireNonNullElse(xml, "").getBytes(StandardCharsets.UTF_8)));
            nota = (Element) doc.getElementsByTagName("infNFe").item(0);
        } catch (Exception e) {
            throw new Falha(422, "O arquivo não é um XML válido.");
        }
        Element emitente = nota == null ? null : filho(nota, "emit");
        String documento = emitente == null ? null : Objects.requireNonNullElse(texto(emitente, "CNPJ"), texto(emitente, "CPF"));
        if (documento == null) throw new Falha(422, "O XML não é de uma NF-e: faltam a nota ou o CNPJ do emitente.");

        PreVisualizarXmlResultado resultado = new PreVisualizarXmlResultado();
        Fornecedor fornecedor = banco.fornecedores.stream()
                .filter(f -> f.documento != null && documento.equals(f.documento.replaceAll("\\D", "")))
                .findFirst().orElse(null);
        if (fornecedor == null) {
            fornecedor = new Fornecedor();
            fornecedor.id = UUID.randomUUID();
            fornecedor.codigo = banco.fornecedores.stream().mapToInt(f -> f.codigo).max().orElse(0) + 1;
            fornecedor.razaoSocial = texto(emitente, "xNome");
            fornecedor.nomeFantasia = texto(emitente, "xFant");
            fornecedor.documento = documento;
            Element endereco = filho(emitente, "enderEmit");
            fornecedor.telefone = endereco == null ? null : texto(endereco, "fone");
            fornecedor.ativo = true;
            banco.fornecedores.add(fornecedor);
            resultado.fornecedorCriadoAgora = true;
        }
        resultado.fornecedorId = fornecedor.id;
        Element ide = filho(nota, "ide");
        resultado.numeroDocumento = ide == null ? null : texto(ide, "nNF");
        resultado.chaveAcesso = nota.getAttribute("Id").replaceFirst("^NFe", "");
        resultado.itens = new ArrayList<>();
        NodeList dets = nota.getElementsByTagName("det");
        for (int i = 0; i < dets.getLength(); i++) {
            Element prod = filho((Element) dets.item(i), "prod");
            if (prod == null) continue;
            ItemPreVisualizado item = new ItemPreVisualizado();
            item.codigoFornecedor = texto(prod, "cProd");
            String ean = texto(prod, "cEAN");
            item.ean = ean != null && ean.matches("\\d{8,14}") ? ean : null;
            item.descricao = texto(prod, "xProd");
            item.ncm = texto(prod, "NCM");
            item.cest = texto(prod, "CEST");
            try {
                item.quantidade = new BigDecimal(texto(prod, "qCom"));
                item.custoUnitario = new BigDecimal(texto(prod, "vUnCom"));
            } catch (RuntimeException e) {
                throw new Falha(422, "Item " + (i + 1) + " do XML sem quantidade ou valor unitário.");
            }
            item.produtoId = banco.produtos.stream()
                    .filter(x -> item.ean != null && (item.ean.equals(x.codigoSecundario) || item.ean.equals(x.codigo)))
                    .findFirst()
                    .or(() -> banco.produtos.stream().filter(x -> x.codigo.equals(item.codigoFornecedor)).findFirst())
                    .map(x -> x.id).orElse(null);
            resultado.itens.add(item);
        }
        return resultado;
    }

    private EntradaMercadoriaOutput registrarEntrada(Entrada dados) {
        if (dados.codigoLoja() != 1) throw new Falha(404, "Loja " + dados.codigoLoja() + " não encontrada.");
        if (banco.fornecedores.stream().noneMatch(f -> f.id.equals(dados.fornecedorId()))) {
            throw new Falha(422, "Escolha um fornecedor cadastrado.");
        }
        if (dados.itens() == null || dados.itens().isEmpty()) throw new Falha(422, "A entrada precisa de pelo menos um item.");
        BigDecimal total = BigDecimal.ZERO;
        List<Produto> produtos = new ArrayList<>();
        for (Item item : dados.itens()) {
            Produto prod = banco.produtos.stream().filter(x -> x.id.equals(item.produtoId())).findFirst()
                    .orElseThrow(() -> new Falha(422, "Produto do item não encontrado."));
            produtos.add(prod);
            if (item.quantidade() == null || item.quantidade().signum() <= 0) {
                throw new Falha(422, "A quantidade de “" + prod.descricao + "” precisa ser maior que zero.");
            }
            if (item.custoUnitario() == null || item.custoUnitario().signum() < 0) {
                throw new Falha(422, "O custo de “" + prod.descricao + "” não pode ser negativo.");
            }
            total = total.add(item.quantidade().multiply(item.custoUnitario()));
        }
        EntradaMercadoriaOutput saida = new EntradaMercadoriaOutput();
        saida.entradaMercadoriaId = UUID.randomUUID();
        saida.valorTotal = total;
        for (int i = 0; i < produtos.size(); i++) {
            Item item = dados.itens().get(i);
            banco.movimentarEstoque(item.produtoId(), item.quantidade());
            produtos.get(i).precoCusto = item.custoUnitario();
        }
        banco.comHistorico.add(dados.fornecedorId());
        if (total.signum() > 0) {
            String descricao = "Entrada de mercadoria" + (dados.numeroDocumentoFornecedor() == null
                    ? "" : " — documento " + dados.numeroDocumentoFornecedor());
            ContaPagar conta = contasPagar.criar(dados.fornecedorId(), saida.entradaMercadoriaId, descricao, total, null);
            saida.contaPagarId = conta.id;
        }
        return saida;
    }

    /** O primeiro filho direto com o nome dado, ou null. */
    private static Element filho(Element pai, String nome) {
        for (org.w3c.dom.Node n = pai.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e && nome.equals(e.getTagName())) return e;
        }
        return null;
    }

    /** O texto do filho direto, sem espaços nas pontas; null quando falta ou está em branco. */
    private static String texto(Element pai, String nome) {
        Element e = filho(pai, nome);
        String t = e == null ? null : e.getTextContent().trim();
        return t == null || t.isEmpty() ? null : t;
    }
}
