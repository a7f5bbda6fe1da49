package com.soldetia.desktop.offline;

import com.soldetia.desktop.AppContext;
import com.soldetia.desktop.model.ComandaRequests;
import com.soldetia.desktop.service.ApiClient;
import com.soldetia.desktop.service.ApiException;
import com.soldetia.desktop.service.ComandasService;
import com.soldetia.desktop.service.PosVendaFiscalService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;

/**
 * Drena o {@link Outbox} sempre que a conexão volta, sem depender de nenhum botão.
 * Expõe o status em propriedades JavaFX ({@link BooleanProperty}/{@link IntegerProperty}/
 * {@link StringProperty}) para a tela do PDV exibir.
 * <p>
 * Heartbeat: enquanto {@link ApiClient#isOnline} for {@code false}, a conectividade é
 * verificada de novo a cada 15s, para que a volta da conexão seja percebida mesmo sem
 * outras chamadas à API acontecendo.
 */
public final class SincronizadorPdv {

    private static final long INTERVALO_HEARTBEAT_SEGUNDOS = 15;

    private final AppContext ctx;
    private final ApiClient api;
    private final ComandasService comandas;
    private final Outbox outbox;
    private final ObjectMapper mapper;
    private final ScheduledExecutorService heartbeat;
    private final ChangeListener<Boolean> aoMudarConectividade;
    private volatile boolean encerrado = false;
    private volatile boolean drenando = false;

    private final BooleanProperty sincronizando = new SimpleBooleanProperty(false);
    private final IntegerProperty pendentes = new SimpleIntegerProperty(0);
    private final StringProperty erro = new SimpleStringProperty(null);
    /** Aviso do pós-venda (nota/cupom) de um pagamento sincronizado do outbox. */
    private final StringProperty avisoPosVenda = new SimpleStringProperty(null);

    public SincronizadorPdv(AppContext ctx, Outbox outbox) {
        this.ctx = ctx;
        this.api = ctx.api;
        this.comandas = ctx.comandas;
        this.outbox = outbox;
        this.mapper = api.mapper();
        // A daemon thread, so the heartbeat does not keep the JVM alive on exit.
        this.heartbeat = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "pdv-heartbeat-offline");
            t.setDaemon(true);
            return t;
        });

        atualizarContador();

        aoMudarConectividade = (obs, estavaOnline, agoraOnline) -> {
            // Only the offline-to-online transition triggers a drain. Going offline does nothing
            // here.
            if (agoraOnline) drenar();
        };
        api.onlineProperty().addListener(aoMudarConectividade);

        // Não deixa o status preso em "offline" só porque as chamadas HTTP pararam
        // de acontecer por um tempo.
        heartbeat.scheduleWithFixedDelay(() -> {
            // The probe runs only while offline. When online, regular API calls keep the status
            // current.
            if (!api.isOnline()) api.verificarConectividade();
        }, INTERVALO_HEARTBEAT_SEGUNDOS, INTERVALO_HEARTBEAT_SEGUNDOS, TimeUnit.SECONDS);

        // Já entra drenando se o app subir com internet e com operações da sessão
        // anterior ainda não sincronizadas.
        if (api.isOnline()) drenar();
    }

    public BooleanProperty sincronizandoProperty() { return sincronizando; }
    public IntegerProperty pendentesProperty() { return pendentes; }
    public StringProperty erroProperty() { return erro; }
    public StringProperty avisoPosVendaProperty() { return avisoPosVenda; }

    private void atualizarContador() {
        int n = outbox.tamanho();
        // The size is read on the calling thread. The property is only set on the JavaFX thread.
        Platform.runLater(() -> pendentes.set(n));
    }

    /**
     * Chamado pelas telas do PDV logo depois de enfileirar uma operação — só
     * atualiza o contador de pendentes.
     */
    public void notificarNovaOperacao() {
        atualizarContador();
    }

    /**
     * Reenvia tudo que está no outbox, na ordem. Para na primeira falha e deixa o
     * resto pra tentativa seguinte — sem risco de reordenar operações que dependem
     * uma da outra.
     */
    public synchronized void drenar() {
        if (encerrado) return;
        // Returns if a drain is already marked as in progress.
        if (drenando) return;
        // The queue is read once. Operations enqueued during a drain wait for the next call to
        // drenar.
        List<Outbox.Entrada> fila = outbox.listarComChave();
        if (fila.isEmpty()) return;
        drenando = true;

        Platform.runLater(() -> { erro.set(null); sincronizando.set(true); });
        drenarProxima(fila, 0);
    }

    /**
     * Envia a operação de índice {@code indice} da fila (lida uma vez só, no início
     * do {@link #drenar}) e, só no sucesso, remove e segue pra a próxima. Encadeia
     * pelo resultado do {@link CompletableFuture} anterior em vez de esperar cada
     * operação num loop síncrono.
     */
    private void drenarProxima(List<Outbox.Entrada> fila, int indice) {
        if (encerrado) {
            drenando = false;
            Platform.runLater(() -> sincronizando.set(false));
            return;
        }
        if (indice >= fila.size()) {
            drenando = false;
            Platform.runLater(() -> sincronizando.set(false));
            atualizarContador();
            return;
        }
        Outbox.Entrada entrada = fila.get(indice);
        // The next send starts only after this one completes, which preserves queue order. The
        // callback runs on whatever thread completes the future.
        enviar(entrada.operacao()).whenComplete((resultado, falha) -> {
            if (falha != null) {
                Throwable real = ApiException.causaReal(falha);
                // Anything that is not an ApiException is reported as a network failure.
                String mensagem = (real instanceof ApiException apiEx)
                        ? apiEx.getMessage()
                        : "falha de rede — tenta de novo na próxima conexão.";
                drenando = false;
                Platform.runLater(() -> {
                    sincronizando.set(false);
                    erro.set("Sincronização parada: " + mensagem);
                });
                // The failed entry stays in the outbox. It is retried on the next drain with the
                // same idempotency key.
                atualizarContador();
                return;
            }
            // The entry is removed before post-sale. A post-sale failure therefore never causes
            // the payment to be resent.
            outbox.remover(entrada.chaveInterna());
            atualizarContador();
            if (entrada.operacao().tipo == OperacaoPendente.Tipo.REGISTRAR_PAGAMENTO) {
                // This cast relies on registrarPagamento's future completing with a
                // RegistrarPagamentoOutput.
                processarPosVendaSeAplicavel(entrada.operacao(), (ComandaRequests.RegistrarPagamentoOutput) resultado);
            }
            // The recursion continues from the completion callback, outside the lock held by
            // drenar.
            drenarProxima(fila, indice + 1);
        });
    }

    /**
     * Se a operação de pagamento guardou uma escolha de nota fiscal, busca a comanda
     * já sincronizada e roda o pós-venda ({@link PosVendaFiscalService}). Qualquer
     * resultado vira um aviso em {@link #avisoPosVendaProperty} — o pagamento já foi
     * registrado e não volta atrás por causa de uma nota que falhou depois.
     */
    private void processarPosVendaSeAplicavel(OperacaoPendente op, ComandaRequests.RegistrarPagamentoOutput saida) {
        // A null means no post-sale at all, so not even the receipt is printed.
        if (op.emitirNotaFiscal == null) return;

        comandas.obterPorId(op.comandaId).whenComplete((comanda, falhaComanda) -> {
            if (falhaComanda != null || comanda == null) {
                // A busca falhar não desfaz o pagamento — só deixa de emitir a nota.
                Platform.runLater(() -> avisoPosVenda.set(
                        "Pagamento sincronizou, mas não consegui buscar a comanda pra emitir nota/cupom — confira na tela Fiscal."));
                return;
            }
            // A missing output or troco is treated as zero change.
            BigDecimal troco = (saida != null && saida.troco != null) ? saida.troco : BigDecimal.ZERO;
            ComandaRequests.PagamentoInput pagamentoPayload;
            try {
                pagamentoPayload = mapper.readValue(op.payloadJson, ComandaRequests.PagamentoInput.class);
            } catch (Exception e) {
                // An unreadable payload still runs post-sale, with an empty payment list.
                pagamentoPayload = null;
            }
            List<ComandaRequests.ItemPagamentoInput> pagamentos = pagamentoPayload != null
                    ? pagamentoPayload.pagamentos
                    : List.of();
            var sessao = ctx.auth.getSessaoAtual();
            // The operator name comes from the session active at sync time.
            String operador = sessao != null ? sessao.nome : null;

            // Sem valor gravado, o cupom é impresso.
            boolean deveImprimirCupom = op.imprimirCupom == null || op.imprimirCupom;
            PosVendaFiscalService.processar(
                    ctx,
                    comanda,
                    pagamentos,
                    troco,
                    op.emitirNotaFiscal,
                    deveImprimirCupom,
                    op.cpfCnpjDestinatario,
                    op.caixaId,
                    operador,
                    msg -> Platform.runLater(() -> avisoPosVenda.set(msg)),
                    msg -> Platform.runLater(() -> avisoPosVenda.set(msg)),
                    null);
        });
    }

    private CompletableFuture<?> enviar(OperacaoPendente op) {
        try {
            // The switch covers every Tipo. A null tipo throws, and the catch turns that into a
            // failed future.
            return switch (op.tipo) {
                case ABRIR_COMANDA -> comandas.abrir(
                        mapper.readValue(op.payloadJson, ComandaRequests.AbrirComandaInput.class), op.chaveIdempotencia);
                case ABRIR_BALCAO -> comandas.abrirBalcao(
                        mapper.readValue(op.payloadJson, ComandaRequests.AbrirBalcaoInput.class), op.chaveIdempotencia);
                case ADICIONAR_ITEM -> comandas.adicionarItem(
                        op.comandaId, mapper.readValue(op.payloadJson, ComandaRequests.ItemInput.class), op.chaveIdempotencia);
                case REGISTRAR_PAGAMENTO -> comandas.registrarPagamento(
                        op.comandaId, mapper.readValue(op.payloadJson, ComandaRequests.PagamentoInput.class),
                        op.chaveIdempotencia, true);
            };
        } catch (Exception e) {
            // Parse errors become a failed future, so the drain stops at this entry instead of
            // skipping it.
            return CompletableFuture.failedFuture(e);
        }
    }

    public void encerrar() {
        // encerrado is checked between entries. A send already in flight still completes, and its
        // entry is still removed.
        encerrado = true;
        api.onlineProperty().removeListener(aoMudarConectividade);
        // shutdownNow also interrupts a connectivity check that is running.
        heartbeat.shutdownNow();
    }
}
