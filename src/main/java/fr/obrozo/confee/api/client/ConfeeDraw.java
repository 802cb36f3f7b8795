package fr.obrozo.confee.api.client;

import fr.obrozo.confee.api.Theme;
import fr.obrozo.confee.ui.render.Draw;
import fr.obrozo.confee.ui.render.MobDrawing;
import fr.obrozo.confee.ui.render.Tiles;
import fr.obrozo.confee.ui.widget.ButtonWidget;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** Drawing that matches Confee's own styling, for custom {@link OptionWidget}s. */
public final class ConfeeDraw {

    private ConfeeDraw() {
    }

    /** A bevelled button face. */
    public static void button(GuiGraphicsExtractor g, Theme theme, int x, int y, int width, int height,
                              Component label, boolean hovered, boolean pressed, boolean enabled) {
        draw(g, theme, x, y, width, height, label, hovered, pressed, enabled, false);
    }

    /** The same face with the accent colors. */
    public static void accentButton(GuiGraphicsExtractor g, Theme theme, int x, int y, int width, int height,
                                    Component label, boolean hovered, boolean pressed, boolean enabled) {
        draw(g, theme, x, y, width, height, label, hovered, pressed, enabled, true);
    }

    private static void draw(GuiGraphicsExtractor g, Theme theme, int x, int y, int width, int height,
                             Component label, boolean hovered, boolean pressed, boolean enabled, boolean accent) {
        // Hover only counts when enabled, so a disabled button never shows hover colors. Indexes 0
        // and 1 are the bevel colors and 2 is the text color.
        int[] colors = ButtonWidget.colors(theme, enabled, accent, hovered && enabled);
        // A disabled button never draws sunken, even while pressed.
        boolean down = pressed && enabled;
        Draw.bevel(g, x, y, width, height, colors[0], colors[1], theme.outline(), down);
        Font font = font();
        // The label is fitted to width - 6, leaving about 3 px on each side of the centered text.
        String text = Draw.fit(font, label.getString(), width - 6);
        // Centering assumes 8 px glyphs and 2 px of bevel at the bottom, e.g. height 20 puts the
        // text at y + 5. A pressed face shifts it down 1 px to match the sunken bevel.
        Draw.textCentered(g, font, text, x + width / 2, y + (height - 2 - 8) / 2 + (down ? 1 : 0),
                colors[2]);
    }

    /** Tiles a texture across the rect. Returns false when it cannot be drawn. */
    public static boolean tiled(GuiGraphicsExtractor g, String texture, int x, int y,
                                int width, int height) {
        // Any runtime failure is reported as false so the caller can draw its own fallback.
        try {
            return Tiles.tiled(g, texture, x, y, width, height);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /** Draws an entity by id. Returns false when it cannot be drawn. */
    public static boolean entity(GuiGraphicsExtractor g, String entityId, int x, int y,
                                 int width, int height, int outlineColor) {
        return entity(g, entityId, x, y, width, height, outlineColor, false);
    }

    /**
     * Like {@link #entity(GuiGraphicsExtractor, String, int, int, int, int, int)} with an outline-only mode.
     */
    public static boolean entity(GuiGraphicsExtractor g, String entityId, int x, int y,
                                 int width, int height, int outlineColor, boolean outlineOnly) {
        try {
            return MobDrawing.draw(g, entityId, x, y, width,
                    height, outlineColor, outlineOnly);
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    /** Plain text at a position. */
    public static int text(GuiGraphicsExtractor g, Component text, int x, int y, int color) {
        return Draw.text(g, font(), text, x, y, color);
    }

    public static void textFit(GuiGraphicsExtractor g, Component text, int x, int y,
                               int maxWidth, int color) {
        Draw.textFit(g, font(), text, x, y, maxWidth, color);
    }

    /** The standard focus ring, for widgets that draw their own face. */
    public static void focusRing(GuiGraphicsExtractor g, Theme theme, int x, int y,
                                 int width, int height) {
        Draw.focusRing(g, x, y, width, height, theme.accent());
    }

    private static Font font() {
        // The font is read on every call, not cached.
        return Minecraft.getInstance().font;
    }
}
