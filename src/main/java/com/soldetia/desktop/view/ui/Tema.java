package com.soldetia.desktop.view.ui;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.Parent;
import javafx.scene.control.DialogPane;

/**
 * Controle do tema (claro/escuro) e sua aplicação.
 *
 * <p>A cor vem exclusivamente por classe CSS: alternar o tema é
 * adicionar/remover a classe "dark" na raiz do layout. Aqui não há nenhum
 * estilo aplicado por objeto.
 */
public final class Tema {

    /**
     * Static, so one theme is shared by every window. It starts light.
     */
    private static final BooleanProperty ESCURO = new SimpleBooleanProperty(false);

    private Tema() {}

    public static BooleanProperty escuroProperty() {
        return ESCURO;
    }

    public static boolean escuro() {
        return ESCURO.get();
    }

    /** Alterna o tema entre claro e escuro. */
    public static void alternar() {
        ESCURO.set(!ESCURO.get());
    }

    /** Aplica a classe "dark" (ou a remove) na raiz do layout conforme o tema atual. */
    public static void aplicarClasse(Parent raiz) {
        // Removing first keeps repeated calls from adding "dark" twice.
        raiz.getStyleClass().remove("dark");
        if (escuro()) {
            raiz.getStyleClass().add("dark");
        }
    }

    /** Folha de estilo principal (tokens e componentes). */
    public static String folhaDeEstilo() {
        // getResource returns null for a missing resource, so toExternalForm would throw.
        return Tema.class.getResource("/com/soldetia/desktop/theme.css").toExternalForm();
    }

    /** Compatibilidade visual para componentes novos compartilhados. */
    public static String folhaAbaku() {
        return Tema.class.getResource("/com/soldetia/desktop/abaku-javafx.css").toExternalForm();
    }

    /**
     * Aplica as folhas de estilo do design system e a classe do tema atual a
     * um {@link DialogPane}, que renderiza numa janela separada sem herdar a
     * cena da tela de origem.
     */
    public static void aplicarEm(DialogPane painel) {
        // The shared sheet goes first so theme.css, later in the list, overrides it. The contains
        // checks keep repeated calls from duplicating either sheet.
        if (!painel.getStylesheets().contains(folhaAbaku())) {
            painel.getStylesheets().add(0, folhaAbaku());
        }
        if (!painel.getStylesheets().contains(folhaDeEstilo())) {
            painel.getStylesheets().add(folhaDeEstilo());
        }
        // Reads the theme once; a later toggle does not update an open dialog.
        aplicarClasse(painel);
    }

}
