/*
 * Buffers timing for each navigation behind a switch that is read once at class load. iniciar
 * opens a navigation, and marcar and each finished HTTP request add a line stamped with the
 * milliseconds since it started. A 300 ms timer on one daemon thread prints the block to standard
 * error once no request is in flight. All state is changed only inside iniciar, marcar, the two
 * request methods and imprimir, which are synchronized on the class, or in the private helpers
 * they call.
 */
package com.soldetia.desktop.diag;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** Marcos de tempo por navegação: do clique até a tela assentar, agrupando as requisições HTTP que ela disparou. */
public final class Diagnostico {

    /**
     * True with -Dautomax.tempo=true or with AUTOMAX_TEMPO set to exactly "1". When it is false,
     * every public method except ativo returns at once.
     */
    private static final boolean ATIVO =
            Boolean.getBoolean("automax.tempo") || "1".equals(System.getenv("AUTOMAX_TEMPO"));

    /**
     * Null when inactive, and only paths guarded by ATIVO reach it. The daemon flag keeps this
     * thread from holding the JVM open at exit.
     */
    private static final ScheduledExecutorService AGENDADOR =
            ATIVO ? Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "diagnostico-tempo");
                t.setDaemon(true);
                return t;
            }) : null;

    private static String tela = null;
    private static long inicio = 0L;
    private static int emVoo = 0;
    private static final List<String> linhas = new ArrayList<>();
    private static ScheduledFuture<?> fechamento;

    private Diagnostico() {}

    public static boolean ativo() {
        return ATIVO;
    }

    public static synchronized void iniciar(String nomeTela) {
        if (!ATIVO) return;
        // Without this, a print pending from the previous navigation would fire on this new one
        // before it has settled.
        cancelarFechamento();
        tela = nomeTela;
        inicio = System.nanoTime();
        emVoo = 0;
        linhas.clear();
        linhas.add(linha(0, "navegação iniciada"));
    }

    public static synchronized void marcar(String evento) {
        if (!ATIVO || tela == null) return;
        linhas.add(linha(ms(), evento));
        agendarFechamento();
    }

    /**
     * Returns the start instant that the caller must hand back to requisicaoConcluida. It counts
     * the request even when no navigation is open.
     */
    public static synchronized long requisicaoIniciada() {
        if (!ATIVO) return 0L;
        emVoo++;
        cancelarFechamento();
        return System.nanoTime();
    }

    public static synchronized void requisicaoConcluida(
            long inicioNanos, String metodo, String caminho, int status, int bytes, String serverTiming) {
        if (!ATIVO) return;
        // Clamped at zero because iniciar may have reset the counter while this request was
        // running.
        emVoo = Math.max(0, emVoo - 1);
        long total = (System.nanoTime() - inicioNanos) / 1_000_000;
        String servidor = serverTiming == null ? "" : "  [servidor: " + resumirServerTiming(serverTiming) + "]";
        if (tela != null) {
            long fim = ms();
            linhas.add(linha(fim, metodo + " " + caminho + " → " + status + ", " + total + " ms, "
                    + formatarBytes(bytes) + servidor));
        } else {
            // fora de uma navegação: registrar mesmo assim
            System.err.println("[TEMPO] (fora de navegação) " + metodo + " " + caminho + " → " + status
                    + ", " + total + " ms, " + formatarBytes(bytes) + servidor);
        }
        agendarFechamento();
    }

    /** Imprime o quadro depois de 300 ms sem requisição em voo — a navegação assentou de verdade. */
    private static void agendarFechamento() {
        // Callers already hold the class lock. Each call restarts the 300 ms window, so printing
        // waits for 300 ms of quiet with nothing in flight.
        if (emVoo > 0 || tela == null) return;
        cancelarFechamento();
        fechamento = AGENDADOR.schedule(Diagnostico::imprimir, 300, TimeUnit.MILLISECONDS);
    }

    private static void cancelarFechamento() {
        // cancel(false) does not interrupt a print that is already running, which is why imprimir
        // checks its conditions again under the lock.
        if (fechamento != null) fechamento.cancel(false);
        fechamento = null;
    }

    private static synchronized void imprimir() {
        if (tela == null || emVoo > 0) return;
        var sb = new StringBuilder("[TEMPO] ===== ").append(tela).append(" =====\n");
        linhas.forEach(l -> sb.append("[TEMPO] ").append(l).append('\n'));
        sb.append("[TEMPO] tela completa (última requisição terminou há ≥300 ms sem outra em voo)");
        System.err.println(sb);
        tela = null;
    }

    private static long ms() {
        return (System.nanoTime() - inicio) / 1_000_000;
    }

    private static String linha(long ms, String texto) {
        // Pads the offset to six columns, so 42 and "x" give "    42 ms  x".
        return String.format("%6d ms  %s", ms, texto);
    }

    private static String formatarBytes(int bytes) {
        // 1 572 864 bytes give 1.5 MB, 1536 give 1.5 KB and 512 give 512 B. The decimal separator
        // follows the default locale.
        if (bytes >= 1_048_576) return String.format("%.1f MB", bytes / 1_048_576.0);
        if (bytes >= 1024) return String.format("%.1f KB", bytes / 1024.0);
        return bytes + " B";
    }

    /** "db;dur=6, total;dur=8.5, consultas;desc=5" → "db 6 ms, total 9 ms, 5 consultas". */
    private static String resumirServerTiming(String cabecalho) {
        var partes = new ArrayList<String>();
        for (String item : cabecalho.split(",")) {
            item = item.trim();
            String nome = item.contains(";") ? item.substring(0, item.indexOf(';')) : item;
            String dur = valor(item, "dur=");
            String desc = valor(item, "desc=").replace("\"", "");
            switch (nome) {
                case "total", "db" -> {
                    // Math.round turns 8.5 into 9. A non-numeric dur makes parseDouble throw
                    // NumberFormatException, which propagates out of requisicaoConcluida.
                    if (!dur.isEmpty()) partes.add(nome + " " + Math.round(Double.parseDouble(dur)) + " ms");
                }
                case "consultas" -> partes.add(desc + " consultas");
                case "conexoes" -> partes.add(desc + " conexões");
                default -> {}
            }
        }
        return String.join(", ", partes);
    }

    private static String valor(String item, String chave) {
        // Returns the text after the first occurrence of the key up to the next ';', trimmed, or
        // an empty string when the key is absent.
        int i = item.indexOf(chave);
        if (i < 0) return "";
        String resto = item.substring(i + chave.length());
        int fim = resto.indexOf(';');
        return (fim < 0 ? resto : resto.substring(0, fim)).trim();
    }
}
