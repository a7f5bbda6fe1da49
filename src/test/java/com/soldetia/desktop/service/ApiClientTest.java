/*
 * Checks how ApiClient turns server answers into results. A non-2xx status becomes an ApiException
 * carrying the status code and the server's message, while snake_case JSON and JSON null are read
 * through. A transport failure is a different exception and marks the client offline.
 */
package com.soldetia.desktop.service;

import com.soldetia.desktop.AppContext;
import com.soldetia.desktop.Fx;
import com.soldetia.desktop.Servidor;
import com.soldetia.desktop.model.Plano;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Map;
import java.util.concurrent.CompletionException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ApiClientTest {

    @Test
    void statusForaDe2xxViraApiExceptionComAMensagemDoServidor() {
        try (Servidor servidor = new Servidor()) {
            AppContext ctx = servidor.entrarComoAdmin();
            // The stub doesn't recognise code "X", so it answers 422. join wraps the error, and
            // causaReal unwraps it.
            CompletionException falha = assertThrows(CompletionException.class, () -> ctx.api
                    .post("/empresa/licenca", Map.of("codigo", "X"), new TypeReference<Object>() { }).join());
            ApiException api = assertInstanceOf(ApiException.class, ApiException.causaReal(falha));
            assertEquals(422, api.statusCode);
            assertTrue(api.getMessage().startsWith("Código de licença não reconhecido"));
            // The token goes on every call, snake_case fields are read, and a JSON null is null.
            Plano plano = ctx.api.get("/plano", new TypeReference<Plano>() { }).join();
            // Only the seeded admin exists, so one user is counted as used.
            assertEquals(1, plano.usuarios.usados);
            // The company is not registered yet, so the JSON null answer comes back as null.
            assertNull(ctx.api.get("/empresa", new TypeReference<Object>() { }).join());
            assertTrue(ctx.api.isOnline());
        }
    }

    @Test
    void falhaDeTransporteNaoEApiExceptionEDeixaOffline() {
        // ApiClient passes its online state to the FX thread, so the toolkit must be running.
        Fx.iniciar();
        // Port 1 on the loopback address has no stub server behind it, so the request fails at the
        // transport level.
        ApiClient api = new ApiClient("http://127.0.0.1:1");
        CompletionException falha = assertThrows(CompletionException.class,
                () -> api.get("/plano", new TypeReference<Object>() { }).join());
        assertNotNull(ApiException.causaReal(falha));
        assertFalse(ApiException.causaReal(falha) instanceof ApiException);
        // isOnline drops at once. The FX property follows later, hence the wait.
        assertFalse(api.isOnline());
        Fx.esperar("a propriedade online cair", () -> !api.onlineProperty().get());
    }
}
