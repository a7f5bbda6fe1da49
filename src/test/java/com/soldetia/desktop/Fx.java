/*
 * Starts the JavaFX toolkit once per JVM in the static block, and gives tests two tools. naFx runs
 * code on the FX thread and blocks for its result. esperar polls a condition on the FX thread
 * until it holds or 20 seconds pass. naFx must not be called from the FX thread itself, since it
 * would wait on a task queued behind the current one.
 */
package com.soldetia.desktop;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;

import static org.junit.jupiter.api.Assertions.fail;

/** Toolkit do JavaFX para os testes: sobe uma vez, roda código na thread FX e espera condições. */
public final class Fx {

    static {
        try {
            // startup throws IllegalStateException when the toolkit is already running, which is
            // accepted here.
            Platform.startup(() -> { });
        } catch (IllegalStateException jaIniciado) {
            // Another test class already started it.
        }
        // Keeps the toolkit alive when the last window of a test closes.
        Platform.setImplicitExit(false);
    }

    private Fx() {}

    /** Só garante que o toolkit subiu (o bloco estático acima). */
    public static void iniciar() {
    }

    /** Roda na thread FX e devolve o resultado. */
    public static <T> T naFx(Callable<T> acao) {
        CompletableFuture<T> resultado = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                resultado.complete(acao.call());
            } catch (Throwable t) {
                resultado.completeExceptionally(t);
            }
        });
        // Failures from the action come back wrapped in CompletionException.
        return resultado.join();
    }

    public static void naFx(Runnable acao) {
        naFx(() -> {
            acao.run();
            return null;
        });
    }

    /** Espera a condição (lida na thread FX) por até 20 s. */
    public static void esperar(String oQue, BooleanSupplier condicao) {
        Instant limite = Instant.now().plus(Duration.ofSeconds(20));
        while (Instant.now().isBefore(limite)) {
            // The condition is read on the FX thread and checked again every 50 ms.
            if (naFx(condicao::getAsBoolean)) return;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt restores the flag and returns without failing.
                Thread.currentThread().interrupt();
                return;
            }
        }
        fail("Esperei 20 s por: " + oQue);
    }
}
