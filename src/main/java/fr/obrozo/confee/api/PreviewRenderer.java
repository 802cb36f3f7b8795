package fr.obrozo.confee.api;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Rendu libre d'un aperçu. */
public interface PreviewRenderer {

    /**
     * Dessine dans la zone donnée. {@code value} est la valeur courante du champ ; {@code delta} le temps de frame.
     */
    default void render(GuiGraphicsExtractor g, int x, int y, int width, int height, Object value, float delta) {
    }

    default void render(GuiGraphicsExtractor g, int x, int y, int width, int height,
                        Object value, PreviewContext context, float delta) {
        // Delegates while dropping the context, so overriding either overload is enough. If
        // neither is overridden, nothing is drawn.
        render(g, x, y, width, height, value, delta);
    }

    /**
     * Hauteur attendue pour {@code width} px — 3/4 par défaut.
     */
    default int height(final int width) {
        // Integer division rounds down, e.g. width 150 gives 450 / 4 = 112.
        return width * 3 / 4;
    }
}
