package com.soldetia.desktop.service;

import com.soldetia.desktop.model.Impressora;
import com.soldetia.desktop.model.TrabalhoProducao;
import com.soldetia.desktop.printing.FabricaImpressoraGateway;
import com.soldetia.desktop.printing.ResultadoEnvioImpressao;
import com.fasterxml.jackson.core.type.TypeReference;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Estação de Produção: a cada intervalo pede ao servidor as vias pendentes deste terminal,
 * manda imprimir cada uma na impressora indicada e reporta o resultado ao servidor.
 */
public final class EstacaoProducaoService {

    /** Intervalo do ciclo, em segundos. O ciclo roda no scheduler single-thread, fora da thread do FX. */
    public static final int INTERVALO_SEGUNDOS = 4;
    /** Validade do cache de impressoras, em segundos. */
    private static final int IMPRESSORAS_VALIDAS_SEGUNDOS = 60;

    /**
     * Preferences are stored per OS user under this package's node, so every instance of this
     * class for the same user on this computer shares both keys.
     */
    private static final Preferences PREFS = Preferences.userNodeForPackage(EstacaoProducaoService.class);
    private static final String CHAVE_HABILITADA = "estacaoProducao.habilitada";
    private static final String CHAVE_TERMINAL = "estacaoProducao.terminal";

    private final ApiClient api;
    private final ImpressorasService impressoras;
    private final Supplier<Boolean> logado;

    // Cache das impressoras cadastradas, por id: recarregado quando vence ou quando falta o id pedido.
    private final Map<UUID, Impressora> cacheImpressoras = new ConcurrentHashMap<>();
    /**
     * Zero makes the first lookup count as expired, so the first print always loads the printer
     * list from the server.
     */
    private volatile long impressorasCarregadasEm = 0;

    private final BooleanProperty habilitada;
    private final StringProperty status = new SimpleStringProperty("");

    /**
     * One thread, so cycles never overlap. A daemon thread does not keep the JVM alive when the
     * app closes.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "estacao-producao");
        t.setDaemon(true);
        return t;
    });

    /**
     * @param logado fornecedor do estado de login — o serviço só sincroniza enquanto houver
     *               sessão.
     */
    public EstacaoProducaoService(ApiClient api,
                                  ImpressorasService impressoras,
                                  Supplier<Boolean> logado) {
        this.api = api;
        this.impressoras = impressoras;
        this.logado = logado;
        // Defaults to off when nothing has been saved on this computer.
        this.habilitada = new SimpleBooleanProperty(PREFS.getBoolean(CHAVE_HABILITADA, false));
        atualizarStatus(habilitada.get() ? "Aguardando…" : "Desligada neste computador");
        // Ciclo fora do FX; a troca de status volta para a thread do FX no atualizarStatus.
        executor.scheduleWithFixedDelay(this::ciclo,
                INTERVALO_SEGUNDOS, INTERVALO_SEGUNDOS, TimeUnit.SECONDS);
    }

    /** Observável do estado ligado/desligado da estação neste computador. */
    public BooleanProperty habilitadaProperty() {
        return habilitada;
    }

    /** Linha de estado para a tela da estação ("Ligada · 2 vias impressas às 12:41"). */
    public StringProperty statusProperty() {
        return status;
    }

    /** Liga/desliga sem reiniciar o app. A escolha persiste por computador. */
    public void setHabilitada(boolean ligar) {
        habilitada.set(ligar);
        PREFS.putBoolean(CHAVE_HABILITADA, ligar);
        atualizarStatus(ligar ? "Aguardando…" : "Desligada neste computador");
    }

    /** Identidade estável deste computador (gerada uma vez, persistida). */
    public static String terminal() {
        String id = PREFS.get(CHAVE_TERMINAL, null);
        if (id == null) {
            // Generated only on first use: "estacao-" plus the first 8 characters of a random
            // UUID.
            id = "estacao-" + UUID.randomUUID().toString().substring(0, 8);
            PREFS.put(CHAVE_TERMINAL, id);
        }
        return id;
    }

    public void encerrar() {
        // Interrupts a cycle in progress. No further cycles run afterwards, and the executor
        // cannot be restarted.
        executor.shutdownNow();
    }

    private void ciclo() {
        // Checked on every tick, so turning the station off or logging out only skips rounds while
        // the timer keeps running. A null from the supplier counts as not logged in.
        if (!habilitada.get() || !Boolean.TRUE.equals(logado.get()) || !api.isOnline()) return;
        try {
            // Waits at most 20 seconds. A timeout or failure goes to the catch, and nothing from
            // this round is printed or reported.
            List<TrabalhoProducao> vias = api.post(
                            "/producao/estacao/sincronizar",
                            Map.of("terminal", terminal()),
                            new TypeReference<List<TrabalhoProducao>>() {})
                    .get(20, TimeUnit.SECONDS);

            int impressas = 0;
            String ultimoErro = null;
            // Each print is reported right after it is attempted. If one report fails, the rest of
            // this round's prints are neither printed nor reported.
            for (TrabalhoProducao via : vias) {
                ResultadoEnvioImpressao resultado = imprimir(via);
                if (resultado.sucesso()) {
                    impressas++;
                } else {
                    // Only the reason of the last failure in the round reaches the status line.
                    ultimoErro = resultado.motivoErro();
                }
                // Reporta ao servidor o resultado da via: sucesso ou falha, com o motivo.
                Map<String, Object> corpo = new HashMap<>();
                corpo.put("terminal", terminal());
                corpo.put("impresso", resultado.sucesso());
                corpo.put("motivo_erro", resultado.motivoErro());
                api.post("/producao/trabalhos/" + via.trabalhoId + "/resultado", corpo,
                                new TypeReference<Map<String, Object>>() {})
                        .get(20, TimeUnit.SECONDS);
            }

            // A failure outranks the count. With 3 printed and 1 failed, the status shows the
            // failure.
            if (ultimoErro != null) {
                // A falha da última via fica visível até uma rodada imprimir sem erro.
                atualizarStatus("Falha ao imprimir: " + ultimoErro + " — tentando de novo");
            } else if (impressas > 0) {
                // Example: 2 successes at 12:41 give "Ligada · 2 vias impressas às 12:41"; a
                // single one uses the singular "via impressa".
                atualizarStatus("Ligada · " + impressas
                        + (impressas == 1 ? " via impressa às " : " vias impressas às ")
                        + LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm")));
            } else if (status.get() == null || status.get().startsWith("Aguardando")
                    || status.get().startsWith("Sem conexão")) {
                // An empty round replaces only the waiting and no-connection messages. An earlier
                // count or failure line stays on screen.
                atualizarStatus("Ligada · aguardando pedidos");
            }
        } catch (Exception ex) {
            // Servidor inacessível: a estação espera e tenta de novo no próximo ciclo.
            atualizarStatus("Sem conexão com o servidor — tentando de novo");
        }
    }

    private ResultadoEnvioImpressao imprimir(TrabalhoProducao via) {
        // An unknown printer id becomes a failure that is reported to the server and not retried
        // here.
        Impressora impressora = impressora(via.impressoraId);
        if (impressora == null) {
            return ResultadoEnvioImpressao.falha("impressora não encontrada no cadastro");
        }
        try {
            return FabricaImpressoraGateway.criar(impressora)
                    .enviarBytes(Base64.getDecoder().decode(via.conteudoBase64));
        } catch (Exception ex) {
            return ResultadoEnvioImpressao.falha(
                    ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName());
        }
    }

    private Impressora impressora(UUID id) {
        // Expires 60 × 1000 = 60,000 ms after the last successful load.
        boolean vencido = System.currentTimeMillis() - impressorasCarregadasEm
                > IMPRESSORAS_VALIDAS_SEGUNDOS * 1000L;
        // A missing id forces a reload even while the cache is fresh, so a newly registered
        // printer is found at once. An id that does not exist reloads on every lookup.
        if (vencido || !cacheImpressoras.containsKey(id)) {
            try {
                List<Impressora> lista = impressoras.listar().get(20, TimeUnit.SECONDS);
                // The whole map is replaced, so printers removed on the server also leave the
                // cache.
                cacheImpressoras.clear();
                for (Impressora i : lista) cacheImpressoras.put(i.id, i);
                // Stamped only on success, so after a failure the next lookup tries the server
                // again.
                impressorasCarregadasEm = System.currentTimeMillis();
            } catch (Exception ignorado) {
                // servidor fora: segue com o cache anterior
            }
        }
        return cacheImpressoras.get(id);
    }

    private void atualizarStatus(String texto) {
        if (Platform.isFxApplicationThread()) status.set(texto);
        else {
            try {
                // runLater throws IllegalStateException when the JavaFX toolkit has not started.
                // In that case the property is set on the current thread.
                Platform.runLater(() -> status.set(texto));
            } catch (IllegalStateException toolkitNaoIniciado) {
                status.set(texto);
            }
        }
    }
}
