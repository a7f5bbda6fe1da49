package com.soldetia.desktop.dev;

import com.soldetia.desktop.AppContext;
import com.soldetia.desktop.view.AberturaCaixaView;
import com.soldetia.desktop.view.LoginView;
import com.soldetia.desktop.view.PagamentoView;
import com.soldetia.desktop.view.VendaView;
import com.soldetia.desktop.viewmodel.CaixaViewModel;
import com.soldetia.desktop.viewmodel.PdvViewModel;

import java.io.File;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.stage.Stage;

/**
 * Atalho de desenvolvimento que monta uma tela do PDV, tira um snapshot e grava um PNG.
 *
 * <h2>Propriedades</h2>
 * <ul>
 *   <li>{@code preview.tela} — {@code venda} (padrão), {@code pagamento}, {@code login},
 *       {@code abertura}.</li>
 *   <li>{@code preview.exemplo=true} — carrega a venda de exemplo via {@link ExemploPdv}.</li>
 *   <li>{@code preview.largura} / {@code preview.altura} / {@code preview.saida} — o padrão é 1920×1080
 *       em {@code /tmp/preview.png}.</li>
 *   <li>{@code preview.taxa} — taxa de serviço percentual da comanda de exemplo.</li>
 * </ul>
 */
public final class PreviewPdv extends Application {

    @Override
    public void start(Stage stage) {
        com.soldetia.desktop.view.ui.Fontes.carregar();
        AppContext ctx = new AppContext("http://127.0.0.1:1/api");
        String modo = System.getProperty("preview.tela", "venda");
        // A non-numeric size throws NumberFormatException and aborts start.
        double largura = Double.parseDouble(System.getProperty("preview.largura", "1920"));
        double altura = Double.parseDouble(System.getProperty("preview.altura", "1080"));
        String saida = System.getProperty("preview.saida", "/tmp/preview.png");
        // True only when the property equals true, ignoring case; any other value or no value
        // gives false.
        boolean exemplo = Boolean.getBoolean("preview.exemplo");

        // Stays null for login and abertura, which take no PdvViewModel.
        PdvViewModel pdv = null;
        if (modo.equals("venda") || modo.equals("pagamento")) {
            try {
                // The context is prepared before PdvViewModel is built, and the view model is
                // filled only after construction.
                if (exemplo) com.soldetia.desktop.dev.ExemploPdv.prepararContexto(ctx);
                pdv = new PdvViewModel(ctx);
                if (exemplo) com.soldetia.desktop.dev.ExemploPdv.preencher(pdv);
            } catch (Exception e) { throw new IllegalStateException("Não montou o exemplo do PDV", e); }
        }

        // Any unrecognised mode falls back to the sales screen.
        javafx.scene.layout.Pane raiz = switch (modo) {
            case "login"      -> new LoginView(new com.soldetia.desktop.viewmodel.LoginViewModel(ctx.auth));
            case "abertura"   -> new AberturaCaixaView(new CaixaViewModel(ctx), () -> {}, () -> {});
            case "pagamento"  -> new PagamentoView(pdv, () -> {}, () -> {});
            default           -> new VendaView(pdv, () -> {}, () -> {});
        };
        // No pagamento de exemplo já há uma forma de pagamento lançada.
        if (exemplo && modo.equals("pagamento")) com.soldetia.desktop.dev.ExemploPdv.pagamentoParcial(pdv);
        com.soldetia.desktop.view.ui.Tema.aplicarClasse(raiz);
        Scene cena = new Scene(raiz, largura, altura);
        // Added first, so the later sheets win over it at equal specificity.
        cena.getStylesheets().add(com.soldetia.desktop.view.ui.Tema.folhaAbaku());
        // Folhas aplicadas em ordem: tema base, PDV e marca.
        cena.getStylesheets().add(getClass().getResource("/com/soldetia/desktop/theme.css").toExternalForm());
        cena.getStylesheets().add(getClass().getResource("/com/soldetia/desktop/pdv.css").toExternalForm());
        cena.getStylesheets().add(getClass().getResource("/com/soldetia/desktop/barbosa-pdv.css").toExternalForm());
        stage.setScene(cena);
        stage.show();

        // Espera a tela se desenhar antes de capturar e encerrar.
        new Thread(() -> {
            // A fixed 900 ms delay; if interrupted, the capture simply happens earlier.
            try { Thread.sleep(900); } catch (InterruptedException ignorado) {}
            // Snapshots must be taken on the JavaFX application thread, hence runLater from this
            // background thread.
            Platform.runLater(() -> {
                SnapshotParameters params = new SnapshotParameters();
                javafx.scene.image.WritableImage imagem =
                        raiz.snapshot(params, new javafx.scene.image.WritableImage((int) largura, (int) altura));
                try {
                    javax.imageio.ImageIO.write(paraBufferedImage(imagem), "png", new File(saida));
                    // Prefixed lines on standard output report the outcome.
                    System.out.println("PREVIEW_OK:" + saida);
                } catch (Exception e) {
                    System.out.println("PREVIEW_ERRO:" + e);
                }
                // Exits after both a successful write and a write failure, ending the process.
                Platform.exit();
            });
        }).start();
    }

    /** Converte a imagem do JavaFX em {@link java.awt.image.BufferedImage} pixel a pixel. */
    private static java.awt.image.BufferedImage paraBufferedImage(javafx.scene.image.WritableImage imagem) {
        // TYPE_INT_ARGB uses the same packed int layout as getArgb, so pixels copy unchanged.
        int w = (int) imagem.getWidth();
        int h = (int) imagem.getHeight();
        java.awt.image.BufferedImage destino = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        javafx.scene.image.PixelReader leitor = imagem.getPixelReader();
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                destino.setRGB(x, y, leitor.getArgb(x, y));
        return destino;
    }

    /** Ponto de entrada do preview. */
    public static void main(String[] args) { launch(args); }
}
