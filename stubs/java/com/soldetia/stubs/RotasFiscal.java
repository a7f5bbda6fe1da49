/*
 * Notes live in Banco.notasFiscais. emitir creates a note only when the comanda has none that is
 * still in force, and reuses one left in ERRO. autorizar fixes série and number on the first
 * attempt that passes the company check, and builds a new key, protocol and QR code on every
 * attempt.
 */
package com.soldetia.stubs;

import com.soldetia.desktop.model.CancelarNotaResultado;
import com.soldetia.desktop.model.Comanda;
import com.soldetia.desktop.model.EmitirNotaResultado;
import com.soldetia.desktop.model.Empresa;
import com.soldetia.desktop.model.NotaFiscal;
import com.soldetia.desktop.model.PedidoItem;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Stands in for the tax authority (SEFAZ) behind the ERP's NFC-e (/fiscal/notas/*): a closed
 * comanda's note is numbered in the série of its caixa and authorised with a 44-digit access key
 * (cUF, AAMM, CNPJ, model 65, série, number, tpEmis, cNF and its mod-11 check digit), a protocol,
 * the QR code and the approximate taxes from the IBPT table by each item's NCM; a note the authority
 * rejects (the company not registered) stays in ERRO and can be reprocessed; an authorised one can be
 * cancelled by a manager; notes are read back one by one or listed by status, text and period.
 */
final class RotasFiscal {

    /** The stand-in authority's environment: 2 is homologação. */
    private static final String AMBIENTE = "2";
    /** Security code (CSC) the QR code hash is built with. */
    private static final String CSC = "SUBSTITUTO0CSC000000000000000000001";

    private final Banco banco;

    RotasFiscal(Banco banco) {
        this.banco = banco;
    }

    void registrar(Roteador r) {
        r.post("/fiscal/notas/emitir", this::emitir);
        r.get("/fiscal/notas", this::listar);
        r.get("/fiscal/notas/{id}", this::nota);
        r.post("/fiscal/notas/{id}/reprocessar", p -> {
            NotaFiscal n = nota(p);
            if (!"ERRO".equals(n.status) && !"PENDENTE".equals(n.status)) {
                throw new Falha(409, "Só nota em erro ou pendente é reprocessada (esta está " + n.status + ").");
            }
            return autorizar(n, banco.comanda(n.comandaId), p.query("caixa_id") == null ? null : UUID.fromString(p.query("caixa_id")));
        });
        r.post("/fiscal/notas/{id}/cancelar", p -> {
            if (!RotasTurnos.gerente(p.conta)) throw new Falha(403, "Cancelar nota fiscal exige papel GERENTE ou ADMIN.");
            NotaFiscal n = nota(p);
            if (!"AUTORIZADA".equals(n.status)) throw new Falha(409, "Só nota autorizada pode ser cancelada.");
            // The note is cancelled at once, with no time limit and no cancellation protocol. The
            // authority, by contrast, records an NFC-e cancellation as an event with its own
            // protocol and accepts it only within a deadline.
            n.status = "CANCELADA";
            n.canceladaEm = RotasVenda.agora();
            CancelarNotaResultado c = new CancelarNotaResultado();
            c.notaFiscalId = n.notaFiscalId;
            c.status = n.status;
            c.canceladaEm = n.canceladaEm;
            return c;
        });
    }

    private NotaFiscal nota(Pedido p) {
        UUID id = p.id("id");
        return banco.notasFiscais.stream().filter(n -> n.notaFiscalId.equals(id)).findFirst()
                .orElseThrow(() -> new Falha(404, "Nota fiscal não encontrada."));
    }

    private EmitirNotaResultado emitir(Pedido p) {
        Comanda c = banco.comanda(p.uuid("comanda_id"));
        if (!"FECHADA".equals(c.status)) throw new Falha(409, "Só uma venda paga (comanda fechada) tem nota fiscal.");
        NotaFiscal n = banco.notasFiscais.stream()
                .filter(x -> x.comandaId.equals(c.id) && !"CANCELADA".equals(x.status)).findFirst().orElse(null);
        if (n != null && !"ERRO".equals(n.status)) throw new Falha(409, "Esta venda já tem a NFC-e nº " + n.numeroDocumento + ".");
        if (n == null) {
            n = new NotaFiscal();
            n.notaFiscalId = UUID.randomUUID();
            n.comandaId = c.id;
            n.tipo = "NFCE";
            n.criadoEm = RotasVenda.agora();
            banco.notasFiscais.add(n);
        }
        return autorizar(n, c, p.uuid("caixa_id"));
    }

    /** Sends the note to the authority: authorised with key and protocol, or left in ERRO with the reason. */
    private EmitirNotaResultado autorizar(NotaFiscal n, Comanda c, UUID caixaId) {
        Empresa e = banco.empresa;
        // Only a missing company, address or IBGE code is rejected here, while the authority also
        // checks the signature, the schema and the contents and rejects far more notes.
        if (e == null || e.endereco == null || e.endereco.codigoIbgeMunicipio == null) {
            n.status = "ERRO";
            n.motivoErro = "Rejeição: emitente sem cadastro completo (cadastre a empresa).";
            return resultado(n);
        }
        n.motivoErro = null;
        if (n.serie == null) {
            n.serie = serie(caixaId != null ? caixaId : caixaDaVenda(c));
            n.numeroDocumento = banco.notasFiscais.stream().filter(x -> n.serie.equals(x.serie) && x.numeroDocumento != null)
                    .mapToInt(x -> x.numeroDocumento).max().orElse(0) + 1;
        }
        OffsetDateTime agora = OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS);
        String cNF = String.format("%08d", ThreadLocalRandom.current().nextInt(100_000_000));
        String semDv = e.endereco.codigoIbgeMunicipio.substring(0, 2) + agora.format(DateTimeFormatter.ofPattern("yyMM"))
                + e.cnpj + "65" + String.format("%03d", Integer.parseInt(n.serie))
                + String.format("%09d", n.numeroDocumento) + "1" + cNF;
        n.chaveAcesso = semDv + digitoVerificador(semDv);
        n.protocolo = "1" + semDv.substring(0, 2) + agora.format(DateTimeFormatter.ofPattern("yy"))
                + String.format("%010d", banco.notasFiscais.indexOf(n) + 1);
        // The .invalid top-level domain never resolves, so this query address is not a real state
        // portal's.
        n.urlConsulta = "https://nfce.sefaz-" + e.endereco.uf.toLowerCase() + ".invalid/consulta";
        String parametros = n.chaveAcesso + "|2|" + AMBIENTE + "|1";
        n.qrCode = n.urlConsulta + "?p=" + parametros + "|" + sha1(parametros + CSC);
        n.valorAproximadoTributosCentavos = tributos(c);
        n.autorizadaEm = agora.toString();
        n.status = "AUTORIZADA";
        return resultado(n);
    }

    private static EmitirNotaResultado resultado(NotaFiscal n) {
        EmitirNotaResultado r = new EmitirNotaResultado();
        r.notaFiscalId = n.notaFiscalId;
        r.status = n.status;
        r.chaveAcesso = n.chaveAcesso;
        r.protocolo = n.protocolo;
        r.motivoErro = n.motivoErro;
        return r;
    }

    /** The caixa whose shift received the payment. */
    private UUID caixaDaVenda(Comanda c) {
        return banco.pagamentos.stream().filter(pg -> pg.comandaId().equals(c.id)).findFirst()
                .flatMap(pg -> banco.turnos.stream().filter(t -> t.turnoId.equals(pg.turnoId())).findFirst())
                .map(t -> t.caixaId).orElse(null);
    }

    private String serie(UUID caixaId) {
        String serie = banco.caixas.stream().filter(x -> x.id.equals(caixaId)).findFirst()
                .map(x -> x.serieFiscal).orElse(null);
        return serie != null && serie.matches("\\d{1,3}") ? String.valueOf(Integer.parseInt(serie)) : "1";
    }

    /** Mod 11 over the 43 digits, weights 2 to 9 from the right; a remainder of 0 or 1 gives 0. */
    static int digitoVerificador(String digitos) {
        int soma = 0;
        int peso = 2;
        for (int i = digitos.length() - 1; i >= 0; i--) {
            soma += (digitos.charAt(i) - '0') * peso;
            peso = peso == 9 ? 2 : peso + 1;
        }
        int resto = soma % 11;
        return resto < 2 ? 0 : 11 - resto;
    }

    /** Lei 12.741: each item's share of the sale (after the discount) times its NCM's IBPT rate, in cents. */
    private Integer tributos(Comanda c) {
        if (banco.ibptAliquotas.isEmpty() || c.subtotal.signum() == 0) return null;
        BigDecimal soma = BigDecimal.ZERO;
        for (PedidoItem item : c.itens) {
            if (!item.ativo()) continue;
            String ncm = banco.produtos.stream().filter(x -> x.id.equals(item.produtoId)).findFirst()
                    .map(x -> x.ncm).orElse(null);
            BigDecimal aliquota = ncm == null ? null : banco.ibptAliquotas.get(ncm);
            if (aliquota != null) soma = soma.add(item.valorEfetivo.multiply(aliquota));
        }
        return soma.multiply(c.total).divide(c.subtotal, 10, RoundingMode.HALF_UP)
                .setScale(0, RoundingMode.HALF_UP).intValueExact();
    }

    private static String sha1(String texto) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(texto.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Newest first, by status, by text (key, protocol or number) and by the period the client sends. */
    private List<NotaFiscal> listar(Pedido p) {
        String status = p.query("status");
        String texto = p.query("texto");
        LocalDateTime inicio = p.query("data_inicio") == null ? null : LocalDateTime.parse(p.query("data_inicio"));
        LocalDateTime fim = p.query("data_fim") == null ? null : LocalDateTime.parse(p.query("data_fim"));
        return banco.notasFiscais.stream()
                .filter(n -> status == null || status.equals(n.status))
                .filter(n -> texto == null || (n.chaveAcesso != null && n.chaveAcesso.contains(texto))
                        || texto.equals(n.protocolo) || texto.equals(Objects.toString(n.numeroDocumento)))
                .filter(n -> {
                    LocalDateTime criada = OffsetDateTime.parse(n.criadoEm).atZoneSameInstant(java.time.ZoneId.systemDefault()).toLocalDateTime();
                    return (inicio == null || !criada.isBefore(inicio)) && (fim == null || !criada.isAfter(fim));
                })
                .sorted(Comparator.comparing((NotaFiscal n) -> OffsetDateTime.parse(n.criadoEm)).reversed())
                .toList();
    }
}
