package com.soldetia.desktop.view;

import com.soldetia.desktop.model.TransacaoTef;
import com.soldetia.desktop.view.ui.Dialogos;
import com.soldetia.desktop.view.ui.Formatacao;
import com.soldetia.desktop.view.ui.Tema;
import com.soldetia.desktop.viewmodel.Erros;
import com.soldetia.desktop.viewmodel.PdvViewModel;

import java.math.BigDecimal;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/**
 * Espera da maquininha integrada (TEF): cobra ou estorna e consulta a transação até ela terminar.
 * Static helper; not instantiable.
 */
final class AguardandoMaquininhaDialog {

    private static final long INTERVALO_MS = 1000;

    private AguardandoMaquininhaDialog() {}

    /**
     * Cobra {@code valor} na maquininha e espera. Devolve a transação só quando aprovada; recusa,
     * falha ou cancelamento devolvem vazio. A mesma chave de idempotência vale para as retentativas
     * de uma cobrança que não chegou a ter resposta.
     */
    static Optional<TransacaoTef> cobrar(PdvViewModel vm, String forma, BigDecimal valor, String nomeForma) {
        String[] chave = {UUID.randomUUID().toString()};
        Espera espera = new Espera(vm, "Maquininha — " + nomeForma,
                nomeForma + " · " + Formatacao.moeda(valor), "Siga as instruções na maquininha…", t -> t.aprovada);
        espera.acao = () -> {
            // A charge that got an answer (declined) is a new charge on retry, with a new key.
            if (espera.transacao != null && espera.transacao.finalizada) chave[0] = UUID.randomUUID().toString();
            espera.transacao = null;
            return vm.iniciarCobrancaTef(forma, valor, null, chave[0]);
        };
        return espera.mostrar();
    }

    /** Confirma e estorna na maquininha; estornada, a linha de pagamento sai da venda. */
    static void estornar(PdvViewModel vm, PdvViewModel.ItemPagamentoLocal linha, String nomeForma) {
        if (!Dialogos.confirmar("Estornar " + nomeForma,
                "Estornar " + Formatacao.moeda(linha.valor()) + " no " + nomeForma + " pela maquininha?",
                "Estornar")) {
            return;
        }
        Espera espera = new Espera(vm, "Estorno — " + nomeForma,
                nomeForma + " · " + Formatacao.moeda(linha.valor()), "Estornando na maquininha…", t -> !t.aprovada);
        espera.acao = () -> vm.cancelarCobrancaTef(linha.transacaoTefId());
        espera.estorno = true;
        espera.mostrar().ifPresent(t -> vm.removerPagamentoTef(linha.transacaoTefId()));
    }

    /** Diálogo modal que dispara a ação e consulta a transação até ela terminar. */
    private static final class Espera {
        private final PdvViewModel vm;
        private final Predicate<TransacaoTef> sucesso;
        private final Dialog<TransacaoTef> dialog = new Dialog<>();
        private final Label status = new Label();
        private final ButtonType tentarDeNovo = new ButtonType("Tentar de novo", ButtonBar.ButtonData.OK_DONE);
        private final ButtonType cancelar = new ButtonType("Cancelar", ButtonBar.ButtonData.CANCEL_CLOSE);
        private final String aguardando;
        private Supplier<CompletableFuture<TransacaoTef>> acao;
        private TransacaoTef transacao;
        private boolean estorno;
        private boolean cancelarAoResponder;

        Espera(PdvViewModel vm, String titulo, String resumo, String aguardando, Predicate<TransacaoTef> sucesso) {
            this.vm = vm;
            this.sucesso = sucesso;
            this.aguardando = aguardando;
            Tema.aplicarEm(dialog.getDialogPane());
            Dialogos.aplicarDono(dialog);
            dialog.setTitle(titulo);
            dialog.setHeaderText(null);
            dialog.getDialogPane().getButtonTypes().addAll(tentarDeNovo, cancelar);
            Label valor = new Label(resumo);
            valor.getStyleClass().add("section-title");
            status.setWrapText(true);
            VBox conteudo = new VBox(10, valor, status);
            conteudo.setPadding(new Insets(6, 4, 4, 4));
            conteudo.setPrefWidth(360);
            dialog.getDialogPane().setContent(conteudo);
            // Buttons never carry a result; only an ended transaction closes with one.
            dialog.setResultConverter(botao -> null);
            botao(tentarDeNovo).addEventFilter(ActionEvent.ACTION, e -> {
                e.consume();
                disparar();
            });
            botao(cancelar).addEventFilter(ActionEvent.ACTION, e -> {
                // A charge still pending is cancelled on the terminal before the dialog closes.
                if (!estorno && transacao == null && botao(tentarDeNovo).isDisabled()) {
                    // No answer yet: the cancel goes to the terminal once the charge has an id.
                    e.consume();
                    cancelarAoResponder = true;
                    status.setText("Cancelando na maquininha…");
                    return;
                }
                if (estorno || transacao == null || transacao.finalizada) return;
                e.consume();
                status.setText("Cancelando na maquininha…");
                vm.cancelarCobrancaTef(transacao.transacaoId).whenComplete((t, falha) -> Platform.runLater(() -> {
                    if (falha != null) {
                        status.setText(Erros.mensagem(falha, "Não foi possível cancelar na maquininha."));
                        return;
                    }
                    dialog.close();
                }));
            });
        }

        Optional<TransacaoTef> mostrar() {
            Platform.runLater(this::disparar);
            return dialog.showAndWait();
        }

        private Button botao(ButtonType tipo) {
            return (Button) dialog.getDialogPane().lookupButton(tipo);
        }

        private void disparar() {
            botao(tentarDeNovo).setDisable(true);
            status.setText(aguardando);
            acao.get().whenComplete(this::tratar);
        }

        private void tratar(TransacaoTef t, Throwable falha) {
            Platform.runLater(() -> {
                if (!dialog.isShowing()) return;
                boolean cancelarAgora = cancelarAoResponder;
                cancelarAoResponder = false;
                if (falha != null) {
                    status.setText(Erros.mensagem(falha, "Sem resposta da maquininha — confira a conexão."));
                    botao(tentarDeNovo).setDisable(false);
                    return;
                }
                transacao = t;
                if (!t.finalizada) {
                    status.setText(t.status == null ? aguardando : t.status);
                    if (cancelarAgora) botao(cancelar).fire();
                    CompletableFuture.delayedExecutor(INTERVALO_MS, TimeUnit.MILLISECONDS).execute(() ->
                            vm.consultarCobrancaTef(t.transacaoId).whenComplete(this::tratar));
                    return;
                }
                if (sucesso.test(t)) {
                    dialog.setResult(t);
                    dialog.close();
                    return;
                }
                status.setText(t.motivo != null ? t.motivo : "Recusada na maquininha (" + t.status + ").");
                botao(tentarDeNovo).setDisable(false);
            });
        }
    }
}
