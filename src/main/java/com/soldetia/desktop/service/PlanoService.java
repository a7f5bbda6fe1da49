/*
 * Fetches the account's current plan with a single GET to /plano and returns it as a future.
 */
package com.soldetia.desktop.service;

import com.soldetia.desktop.model.Plano;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.concurrent.CompletableFuture;

public final class PlanoService {

    private final ApiClient api;

    public PlanoService(ApiClient api) {
        this.api = api;
    }

    public CompletableFuture<Plano> obter() {
        return api.get("/plano", new TypeReference<Plano>() {});
    }
}
