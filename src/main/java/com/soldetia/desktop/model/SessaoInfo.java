package com.soldetia.desktop.model;

/** Sessão autenticada. */
public final class SessaoInfo {

    public String accessToken;
    public String usuarioId;
    public String nome;
    public String papel;
    public String tenantId;
    public String tenantSlug;
    /** Fim da licença em ISO-8601. */
    public String licencaExpiraEm;
    /**
     * Defaults to true, so an absent flag counts as valid.
     */
    public boolean licencaValida = true;
    /** Indica que o usuário precisa trocar a senha. */
    public boolean precisaTrocarSenha;

    public boolean ehGerenteOuAdmin() {
        // Exact, case-sensitive match; a null papel gives false, not an exception.
        return "GERENTE".equals(papel) || "ADMIN".equals(papel);
    }

    public boolean ehAdmin() {
        return "ADMIN".equals(papel);
    }
}
