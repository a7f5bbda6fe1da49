/*
 * Both tables are read once from classpath TSV files when the object is built. NCM lookup compares
 * digits only, so dotted and plain codes match. A search matches every word against a code's own
 * text joined with the texts of the positions above it.
 */
package com.soldetia.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Substitutos dos dois serviços de fora que o cadastro de produtos consulta, servidos pelo mesmo
 * processo sob prefixos próprios e sem token:
 * <ul>
 *   <li>a tabela NCM (service/BrasilApiConsultaNcm; AUTOMAX_NCM_URL=…/ncm/v1): {@code GET
 *   /ncm/v1/{código}} devolve {codigo, descricao, data_inicio, data_fim} ou 404, e {@code GET
 *   /ncm/v1?search=palavras} a lista de posições e itens cujo texto oficial tem todas as palavras;
 *   dados em stubs/dados/ncm.tsv (códigos reais, com as descrições oficiais);</li>
 *   <li>a busca por código de barras do Open Food Facts
 *   (service/OpenFoodFactsCatalogoExternoProdutos; AUTOMAX_OFF_URL=…/off): {@code GET
 *   /off/api/v2/product/{código}.json} devolve {"status":1,"product":{product_name, brands}} ou
 *   {"status":0}; dados em stubs/dados/openfoodfacts.tsv.</li>
 * </ul>
 */
final class RotasExternas {

    private static final Locale PT = Locale.of("pt", "BR");

    record Ncm(String codigo, String descricao, String dataInicio, String dataFim) { }

    private final List<Ncm> tabelaNcm = ler("/ncm.tsv").stream().map(c -> new Ncm(c[0], c[3], c[1], c[2])).toList();
    private final Map<String, String[]> produtosOff =
            ler("/openfoodfacts.tsv").stream().collect(Collectors.toMap(c -> c[0], c -> c));

    void registrar(Roteador r) {
        r.publica("GET", "/ncm/v1/{codigo}", p -> tabelaNcm.stream()
                .filter(n -> digitos(n.codigo()).equals(digitos(p.caminho.get("codigo")))).findFirst()
                .orElseThrow(() -> new Falha(404, "Código NCM não encontrado")));
        r.publica("GET", "/ncm/v1", p -> {
            String termo = p.query("search") == null ? "" : p.query("search").toLowerCase(PT).strip();
            return termo.isEmpty() ? List.of() : tabelaNcm.stream()
                    .filter(n -> Arrays.stream(termo.split("\\s+")).allMatch(textoOficial(n)::contains)).toList();
        });
        r.publica("GET", "/off/api/v2/product/{arquivo}", p -> {
            String[] achado = produtosOff.get(p.caminho.get("arquivo").replaceFirst("\\.json$", ""));
            // A found product carries only name and brands here, while Open Food Facts sends many
            // more product fields.
            return achado == null ? Map.of("status", 0, "status_verbose", "product not found")
                    : Map.of("status", 1, "product", Map.of("product_name", achado[1], "brands", achado[2]));
        });
    }

    /** O texto do código e o das posições acima dele: "relógios de pulso" acha os itens de 91.02. */
    private String textoOficial(Ncm ncm) {
        String codigo = digitos(ncm.codigo());
        return tabelaNcm.stream().filter(acima -> codigo.startsWith(digitos(acima.codigo())))
                .map(Ncm::descricao).collect(Collectors.joining(" ")).toLowerCase(PT);
    }

    private static String digitos(String codigo) {
        return codigo.replaceAll("\\D", "");
    }

    /** Linhas de um arquivo de stubs/dados separadas por tabulação, sem as de comentário (#). */
    private static List<String[]> ler(String recurso) {
        try (BufferedReader leitor = new BufferedReader(new InputStreamReader(
                RotasExternas.class.getResourceAsStream(recurso), StandardCharsets.UTF_8))) {
            return leitor.lines().filter(l -> !l.isBlank() && !l.startsWith("#")).map(l -> l.split("\t")).toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
