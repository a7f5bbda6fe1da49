/*
 * Backs a license-renewal screen. The constructor reads the current session from ctx.auth to fill
 * the tenant slug and an expiry message. ativar sends the trimmed pasted code to ctx.empresa
 * asynchronously; on success, back on the JavaFX thread, it restarts the authenticated session for
 * the same tenant and then runs the ativada listeners. sair logs out through ctx.auth and then
 * runs the sair listeners.
 */
package com.soldetia.desktop.viewmodel;

import com.soldetia.desktop.AppContext;
import com.soldetia.desktop.model.SessaoInfo;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Estado da tela de renovação de licença: a pessoa cola o código de licença recebido
 * para reativar o acesso. Ao ativar com sucesso, reinicia a sessão autenticada.
 */
public final class RenovarLicencaViewModel {

    private final AppContext ctx;

    private final StringProperty tenantSlug = new SimpleStringProperty("");
    private final StringProperty expiracaoTexto = new SimpleStringProperty("");
    private final StringProperty codigo = new SimpleStringProperty("");
    private final StringProperty erro = new SimpleStringProperty(null);
    private final BooleanProperty ativando = new SimpleBooleanProperty(false);

    /**
     * Listeners can only be appended; they run in registration order, and the ativada ones run on
     * the JavaFX thread after a successful activation.
     */
    private final List<Runnable> ativadaListeners = new ArrayList<>();
    private final List<Runnable> sairListeners = new ArrayList<>();

    public RenovarLicencaViewModel(AppContext ctx) {
        this.ctx = ctx;
        SessaoInfo sessao = ctx.auth.getSessaoAtual();
        // Without a current session, tenantSlug and expiracaoTexto both stay empty.
        if (sessao != null) {
            tenantSlug.set(sessao.tenantSlug);
            expiracaoTexto.set(sessao.licencaExpiraEm != null
                    ? "A licença deste acesso venceu em " + formatarData(sessao.licencaExpiraEm) + "."
                    : "Este acesso não tem uma licença ativa.");
        }
    }

    public StringProperty tenantSlugProperty() { return tenantSlug; }

    public StringProperty expiracaoTextoProperty() { return expiracaoTexto; }

    public StringProperty codigoProperty() { return codigo; }

    public StringProperty erroProperty() { return erro; }

    public BooleanProperty ativandoProperty() { return ativando; }

    public void addAtivadaListener(Runnable listener) { ativadaListeners.add(listener); }

    public void addSairListener(Runnable listener) { sairListeners.add(listener); }

    public void ativar() {
        erro.set(null);
        // A null code is treated as empty and surrounding whitespace is trimmed, so a code made
        // only of spaces fails here without calling the service.
        String cod = codigo.get() == null ? "" : codigo.get().trim();
        if (cod.isEmpty()) {
            erro.set("Cole o código de licença recebido antes de continuar.");
            return;
        }
        ativando.set(true);
        ctx.empresa.ativarLicenca(cod)
                .whenComplete((resultado, falha) -> Platform.runLater(() -> {
                    ativando.set(false);
                    if (falha != null) {
                        erro.set(Erros.mensagem(falha, "Não foi possível ativar a licença."));
                        return;
                    }
                    // Licença reativada: reinicia a sessão autenticada do mesmo acesso.
                    SessaoInfo sessao = ctx.auth.getSessaoAtual();
                    // The session is read again after activation; if there is none, no session is
                    // restarted but the ativada listeners still run.
                    if (sessao != null) {
                        ctx.iniciarSessaoAutenticada(sessao.tenantSlug);
                    }
                    ativadaListeners.forEach(Runnable::run);
                }));
    }

    public void sair() {
        // Logout completes synchronously before the listeners run.
        ctx.auth.sair();
        sairListeners.forEach(Runnable::run);
    }

    /**
     * A plain ISO date becomes day/month/year; text that LocalDate.parse rejects, such as a value
     * with a time part, is shown exactly as received.
     */
    private static String formatarData(String iso) {
        try {
            return LocalDate.parse(iso)
                    .format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        } catch (Exception e) {
            return iso;
        }
    }
}
