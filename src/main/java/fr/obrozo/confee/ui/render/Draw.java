package fr.obrozo.confee.ui.render;

import fr.obrozo.confee.api.Theme;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Confee's drawing primitives: flat rects, outlines, the raised bevel face, text helpers and the
 * colour and easing maths every widget shares. Colours are packed ARGB ints.
 */
public final class Draw {

    private static final String ELLIPSIS = "...";

    private Draw() {
    }

    /** A filled rect; an empty size draws nothing. */
    public static void rect(GuiGraphicsExtractor g, int x, int y, int width, int height, int argb) {
        if (width <= 0 || height <= 0) return;
        g.fill(x, y, x + width, y + height, argb);
    }

    /** A 1px border on the rect's own edge pixels; the inside is left untouched. */
    public static void outline(GuiGraphicsExtractor g, int x, int y, int width, int height, int argb) {
        if (width <= 0 || height <= 0) return;
        rect(g, x, y, width, 1, argb);
        rect(g, x, y + height - 1, width, 1, argb);
        // The sides skip the corner pixels the top and bottom rows already cover.
        rect(g, x, y + 1, 1, height - 2, argb);
        rect(g, x + width - 1, y + 1, 1, height - 2, argb);
    }

    /**
     * A raised face: the outline, the face colour and a 2px shadow band along the bottom. Pressed,
     * the face sinks: the band shrinks to 1px at the top, so the content moves down 1px with it.
     */
    public static void bevel(GuiGraphicsExtractor g, int x, int y, int width, int height,
                             int face, int shadow, int outline, boolean pressed) {
        outline(g, x, y, width, height, outline);
        int innerW = width - 2;
        int innerH = height - 2;
        if (pressed) {
            rect(g, x + 1, y + 1, innerW, 1, shadow);
            rect(g, x + 1, y + 2, innerW, innerH - 1, face);
        } else {
            rect(g, x + 1, y + 1, innerW, innerH - 2, face);
            rect(g, x + 1, y + height - 3, innerW, 2, shadow);
        }
    }

    /** Draws the text and returns the x just past its end. */
    public static int text(GuiGraphicsExtractor g, Font font, Component text, int x, int y, int argb) {
        g.drawString(font, text, x, y, argb);
        return x + font.width(text);
    }

    /** Draws the text and returns the x just past its end. */
    public static int text(GuiGraphicsExtractor g, Font font, FormattedCharSequence text, int x, int y, int argb) {
        g.drawString(font, text, x, y, argb);
        return x + font.width(text);
    }

    /** Draws the text and returns the x just past its end. */
    public static int text(GuiGraphicsExtractor g, Font font, String text, int x, int y, int argb) {
        g.drawString(font, text, x, y, argb);
        return x + font.width(text);
    }

    /** Left-aligned text, cut with an ellipsis when wider than {@code maxWidth}. */
    public static void textFit(GuiGraphicsExtractor g, Font font, Component text, int x, int y,
                               int maxWidth, int argb) {
        if (maxWidth <= 0) return;
        // Text that fits is drawn as a component, so its styling is kept.
        if (font.width(text) <= maxWidth) {
            g.drawString(font, text, x, y, argb);
        } else {
            g.drawString(font, fit(font, text.getString(), maxWidth), x, y, argb);
        }
    }

    /** Text centred on {@code centerX}. */
    public static void textCentered(GuiGraphicsExtractor g, Font font, String text, int centerX, int y, int argb) {
        g.drawString(font, text, centerX - font.width(text) / 2, y, argb);
    }

    /**
     * The text unchanged when it is at most {@code maxWidth} wide, else its longest prefix that
     * still fits with an ellipsis after it (empty when not even the ellipsis fits).
     */
    public static String fit(Font font, String text, int maxWidth) {
        if (font.width(text) <= maxWidth) return text;
        int room = maxWidth - font.width(ELLIPSIS);
        if (room < 0) return "";
        int end = text.length();
        while (end > 0 && font.width(text.substring(0, end)) > room) {
            end--;
        }
        return text.substring(0, end) + ELLIPSIS;
    }

    /** Per-channel blend from {@code a} to {@code b}, {@code t} clamped to 0..1. */
    public static int mix(int a, int b, float t) {
        return Theme.mix(a, b, t);
    }

    /** The colour with its own alpha multiplied by {@code alpha} (clamped to 0..1). */
    public static int withAlpha(int argb, float alpha) {
        float f = Math.max(0f, Math.min(1f, alpha));
        int a = Math.round((argb >>> 24) * f);
        return (a << 24) | (argb & 0x00FFFFFF);
    }

    /** Cubic ease-out of a progress clamped to 0..1: exactly 0 at 0 and 1 from 1 on. */
    public static float easeOut(float t) {
        if (t <= 0f) return 0f;
        if (t >= 1f) return 1f;
        float inverse = 1f - t;
        return 1f - inverse * inverse * inverse;
    }

    /** The keyboard-focus ring: a 1px border on the widget's edge. */
    public static void focusRing(GuiGraphicsExtractor g, int x, int y, int width, int height, int argb) {
        outline(g, x, y, width, height, argb);
    }
}
