/*
 * Lists and creates users and removes them in two ways, each call going through the shared
 * ApiClient and returning its CompletableFuture.
 */
package com.soldetia.desktop.service;

import com.soldetia.desktop.model.Usuario;
import com.soldetia.desktop.model.UsuarioCriadoOutput;
import com.soldetia.desktop.model.UsuarioInput;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public final class UsuariosService {
    private final ApiClient api;

    public UsuariosService(ApiClient api) {
        this.api = api;
    }

    public CompletableFuture<List<Usuario>> listar() {
        return api.get("/usuarios", new TypeReference<>() { });
    }

    public CompletableFuture<UsuarioCriadoOutput> criar(UsuarioInput dados) {
        return api.post("/usuarios", dados, new TypeReference<>() { });
    }

    /**
     * Both removals send DELETE; only the "/definitivo" suffix in excluir tells them apart, so
     * swapping the paths would turn an inactivation into a permanent deletion.
     */
    public CompletableFuture<Void> inativar(UUID id) {
        return api.delete("/usuarios/" + id);
    }

    public CompletableFuture<Void> excluir(UUID id) {
        return api.delete("/usuarios/" + id + "/definitivo");
    }
}
