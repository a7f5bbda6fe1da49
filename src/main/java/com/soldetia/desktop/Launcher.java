package com.soldetia.desktop;

/**
 * Classe de entrada que não estende {@link javafx.application.Application}; apenas delega para
 * {@link App#main(String[])}.
 */
public final class Launcher {

    /**
     * Needed when JavaFX is on the classpath rather than the module path.
     */
    public static void main(String[] args) {
        App.main(args);
    }
}
