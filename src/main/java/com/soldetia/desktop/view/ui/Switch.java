package com.soldetia.desktop.view.ui;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.css.PseudoClass;
import javafx.geometry.Pos;
import javafx.scene.AccessibleAttribute;
import javafx.scene.AccessibleRole;
import javafx.scene.Cursor;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Circle;

/**
 * Interruptor de duas posições (trilho + bolinha que muda de lado),
 * desenhado por CSS.
 *
 * <p>A posição fica numa {@link BooleanProperty} (use {@link #ligadoProperty()} ou
 * {@link #isLigado()} / {@link #setLigado(boolean)}). Quando "ligado", a
 * pseudo-classe {@code :ligado} ativa o visual correspondente via CSS. O clique alterna a
 * posição; {@code disable} é respeitado. Acessibilidade: expõe papel de caixa de
 * seleção ({@code AccessibleRole.CHECK_BOX} + {@code AccessibleAttribute.SELECTED})
 * e alterna via teclado com Espaço ou Enter quando focado.
 */
public final class Switch extends StackPane {

    private static final PseudoClass LIGADO = PseudoClass.getPseudoClass("ligado");

    private final StackPane trilho = new StackPane();
    private final Circle bolinha = new Circle(9);
    private final BooleanProperty ligado = new SimpleBooleanProperty(false);

    public Switch() {
        getStyleClass().add("switch");

        trilho.getStyleClass().add("switch-trilho");
        trilho.setPrefSize(40, 22);
        trilho.setMinSize(40, 22);
        trilho.setMaxSize(40, 22);

        bolinha.getStyleClass().add("switch-bolinha");
        StackPane.setAlignment(bolinha, Pos.CENTER_LEFT);
        // Off position: 3 px from the left edge of the track.
        bolinha.setTranslateX(3);

        getChildren().addAll(trilho, bolinha);

        // Fixed at the track size, so a parent layout cannot stretch the clickable area.
        setMaxSize(40, 22);
        setMinSize(40, 22);

        setCursor(Cursor.HAND);
        setFocusTraversable(true);

        // Acessibilidade: expõe o switch como caixa de seleção, para
        // leitores de tela anunciarem "selecionado" em vez de só "botão".
        setAccessibleRole(AccessibleRole.CHECK_BOX);

        // Any click on the control, track or knob, toggles it.
        setOnMouseClicked(e -> alternar());
        setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.SPACE || e.getCode() == KeyCode.ENTER) {
                alternar();
            }
        });

        // A pseudo-classe dirige o visual via CSS; a bolinha muda de lado no
        // trilho e o estado "selecionado" acompanha a propriedade.
        ligado.addListener((obs, antes, agora) -> {
            pseudoClassStateChanged(LIGADO, agora);
            // On position: the 18 px knob spans 21–39 inside the 40 px track.
            bolinha.setTranslateX(agora ? 21 : 3);
            notifyAccessibleAttributeChanged(AccessibleAttribute.SELECTED);
        });
    }

    private void alternar() {
        // Disabled blocks only user toggling; setLigado still changes the state.
        if (isDisabled()) {
            return;
        }
        ligado.set(!ligado.get());
    }

    @Override
    public Object queryAccessibleAttribute(AccessibleAttribute attribute, Object... parameters) {
        if (attribute == AccessibleAttribute.SELECTED) {
            // Kept in step with the SELECTED notification in the listener.
            return ligado.get();
        }
        return super.queryAccessibleAttribute(attribute, parameters);
    }

    public BooleanProperty ligadoProperty() {
        return ligado;
    }

    public boolean isLigado() {
        return ligado.get();
    }

    public void setLigado(boolean valor) {
        ligado.set(valor);
    }
}
