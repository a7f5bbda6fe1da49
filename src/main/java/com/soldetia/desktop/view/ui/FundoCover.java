/*
 * Scales an ImageView so it fully covers its container without distortion and clips whatever
 * spills over. aplicar binds a clip to the container's size. It then reruns one resize routine
 * whenever the container's width or height changes.
 */
package com.soldetia.desktop.view.ui;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Region;
import javafx.scene.shape.Rectangle;

/**
 * Implementa no ImageView o modo "cover" do CSS da web (cobre o container, mantendo a proporção,
 * cortando o excedente). O JavaFX não tem preserveRatio com "preencher cortando", só
 * "encaixar"; isto calcula a escala que cobre a área e corta o excedente via clip.
 * Re-aplica ao redimensionar o container. Usar em imagens de fundo para não distorcer.
 */
public final class FundoCover {

    private FundoCover() {}

    /** Faz a {@code imagem} cobrir o {@code container} (a imagem deve ser filha desse container). */
    public static void aplicar(ImageView imagem, Region container) {
        Image img = imagem.getImage();
        // The image dimensions are read once here and reused by every later resize.
        double imgW = img.getWidth();
        double imgH = img.getHeight();

        Runnable ajustar = () -> {
            double cw = container.getWidth();
            double ch = container.getHeight();
            if (cw <= 0 || ch <= 0 || imgW <= 0 || imgH <= 0) return; // layout ainda não resolvido
            // Example: a 800x600 container and a 1600x900 image give max(0.5, 0.667) = 0.667, so
            // the image becomes about 1067x600 and the extra width is clipped.
            double escala = Math.max(cw / imgW, ch / imgH); // cover = maior escala
            imagem.setFitWidth(imgW * escala);
            imagem.setFitHeight(imgH * escala); // preserveRatio=false: calcula os dois lados
        };

        imagem.setPreserveRatio(false); // nós controlamos proporção e corte
        Rectangle clip = new Rectangle();
        clip.widthProperty().bind(container.widthProperty());
        clip.heightProperty().bind(container.heightProperty());
        container.setClip(clip);

        container.widthProperty().addListener((obs, a, b) -> ajustar.run());
        container.heightProperty().addListener((obs, a, b) -> ajustar.run());
        // This covers a container that is already laid out; if its size is still zero, the
        // listeners do the first real fit.
        ajustar.run();
    }
}
