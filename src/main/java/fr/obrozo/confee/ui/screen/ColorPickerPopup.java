/*
 * Edits one color as hue, saturation, value and an alpha byte, and turns each drag or valid hex
 * edit back into a packed ARGB int sent to onChange. render recomputes the panel position from the
 * current GUI size before drawing. The mouse handlers read those same px/py fields, so hit tests
 * match the last rendered frame. A press on the square, hue bar or alpha bar picks a drag target
 * that later drags keep updating until release. Other clicks go to the buttons and hex field, and
 * keys go to the hex field except the confirm and cancel keys.
 */
package fr.obrozo.confee.ui.screen;

import fr.obrozo.confee.api.Theme;
import fr.obrozo.confee.ui.Ui;
import fr.obrozo.confee.ui.render.Draw;
import fr.obrozo.confee.ui.widget.ButtonWidget;
import fr.obrozo.confee.ui.widget.TextFieldWidget;

import java.util.Locale;
import java.util.function.IntConsumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * An HSV color picker (2D saturation/value square, hue bar, optional alpha
 * bar) plus a hex entry box.
 *
 * <p><b>Live preview:</b> the popup reports the current value through
 * {@code onChange} on every drag / keystroke. Cancel reports the original
 * value through {@code onChange} again before closing; {@code onClose}
 * collapses the popup.
 */
final class ColorPickerPopup implements Overlay {

    private static final int PAD = 8;

    private final Ui ui;
    private final Component title;
    /**
     * Original ARGB value: cancel sends it back through onChange, and it is drawn as the "old"
     * swatch.
     */
    private final int initial;
    /**
     * When false, alpha is pinned to 0xFF, the hex field takes six digits and no alpha bar is
     * drawn or hit-tested.
     */
    private final boolean alpha;
    private final IntConsumer onChange;
    private final Runnable onClose;

    private final TextFieldWidget hex;
    private final ButtonWidget ok;
    private final ButtonWidget cancel;

    /**
     * Fraction of the hue circle, 0 at the top of the hue bar; drags keep it at most 0.9999.
     */
    private float hue;
    private float sat;
    private float val;
    private int alphaValue;

    /** 0 none, 1 square, 2 hue bar, 3 alpha bar. */
    private int dragging;

    // Layout, recomputed on every render.
    private int px;
    private int py;
    private int pw;
    private int ph;

    ColorPickerPopup(Ui ui, Component title, int argb, boolean alpha,
                     IntConsumer onChange, Runnable onClose) {
        this.ui = ui;
        this.title = title;
        this.initial = argb;
        this.alpha = alpha;
        this.onChange = onChange;
        this.onClose = onClose;

        // setFrom reads this.alpha, so it must run after that field is set; for grey or black
        // input hue is left at its default 0.
        setFrom(argb);
        // Max length 9 fits "#AARRGGBB" and 7 fits "#RRGGBB".
        this.hex = new TextFieldWidget(ui, title, hexText(argb),
                alpha ? 9 : 7, null, this::hexEdited);
        this.hex.setFocused(true);
        // OK only closes: the previewed value already reached onChange, so it stays applied.
        this.ok = new ButtonWidget(ui, Component.translatable("confee.button.ok"),
                ButtonWidget.Style.PRIMARY, onClose);
        this.cancel = new ButtonWidget(ui, Component.translatable("confee.button.cancel"),
                ButtonWidget.Style.NORMAL, this::cancel);
    }

    private void cancel() {
        onChange.accept(initial);
        onClose.run();
    }

    private void setFrom(int argb) {
        float[] hsv = toHsv((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF);
        // Keep the previous hue for greys and black, where hue is undefined.
        if (hsv[1] > 0.0f && hsv[2] > 0.0f) {
            this.hue = hsv[0];
        }
        this.sat = hsv[1];
        this.val = hsv[2];
        // Unsigned shift keeps the alpha byte in 0..255 even when the top bit is set.
        this.alphaValue = alpha ? (argb >>> 24) : 0xFF;
    }

    private int color() {
        // hsvToRgb always returns an opaque color, so its alpha byte is masked off and replaced by
        // alphaValue.
        return (alphaValue << 24) | (hsvToRgb(hue, sat, val) & 0x00FFFFFF);
    }

    /**
     * Chroma-based conversion: c is the chroma, hp the sector 0..5 of the hue, x the
     * second-largest channel, m the offset added to all three. Example h=0.5, s=1, v=1: c=1, hp=3,
     * x=1, case 3 gives r=0, g=1, b=1, so 0xFF00FFFF.
     */
    static int hsvToRgb(float h, float s, float v) {
        float c = v * s;
        // The modulo folds h=1 back onto 0, so hp stays below 6 and the cast picks a sector.
        float hp = (h % 1.0f) * 6.0f;
        float x = c * (1.0f - Math.abs(hp % 2.0f - 1.0f));
        float r, g, b;
        switch ((int) hp) {
            case 0 -> { r = c; g = x; b = 0.0f; }
            case 1 -> { r = x; g = c; b = 0.0f; }
            case 2 -> { r = 0.0f; g = c; b = x; }
            case 3 -> { r = 0.0f; g = x; b = c; }
            case 4 -> { r = x; g = 0.0f; b = c; }
            // Covers sector 5, magenta back toward red.
            default -> { r = c; g = 0.0f; b = x; }
        }
        float m = v - c;
        return 0xFF000000 | (Math.round((r + m) * 255.0f) << 16)
                | (Math.round((g + m) * 255.0f) << 8) | Math.round((b + m) * 255.0f);
    }

    /**
     * Returns {hue in 0..1, saturation, value}. Example (255, 0, 0): max=1, d=1, h=0, so {0, 1,
     * 1}.
     */
    static float[] toHsv(int r, int g, int b) {
        float rf = r / 255.0f;
        float gf = g / 255.0f;
        float bf = b / 255.0f;
        float max = Math.max(rf, Math.max(gf, bf));
        float min = Math.min(rf, Math.min(gf, bf));
        float d = max - min;
        float h;
        // Greys have no hue; 0 is returned, and setFrom ignores it.
        if (d == 0.0f) {
            h = 0.0f;
        } else if (max == rf) {
            // Can come out negative, e.g. (255, 0, 128) gives about -0.502, which becomes about
            // 0.916 after the division and the wrap below.
            h = ((gf - bf) / d) % 6.0f;
        } else if (max == gf) {
            h = (bf - rf) / d + 2.0f;
        } else {
            h = (rf - gf) / d + 4.0f;
        }
        h /= 6.0f;
        if (h < 0.0f) {
            h += 1.0f;
        }
        // Black has max 0, so saturation is set to 0 instead of dividing by zero.
        return new float[] {h, max == 0.0f ? 0.0f : d / max, max};
    }

    private String hexText(int argb) {
        return alpha
                ? String.format(Locale.ROOT, "#%08X", argb)
                : String.format(Locale.ROOT, "#%06X", argb & 0x00FFFFFF);
    }

    /**
     * Pushes the HSV state out to the hex field and clears any parse error left from earlier
     * typing, then reports the new color.
     */
    private void changed() {
        int c = color();
        hex.setTextSilently(hexText(c));
        hex.setResponder(this::hexEdited);
        hex.setError(null);
        onChange.accept(c);
    }

    /**
     * Accepts an optional leading "#" and six hex digits, or eight only when alpha is enabled.
     * Invalid text shows an error and leaves the color unchanged. Valid text updates the HSV state
     * without rewriting the field, so the user's typing stays as entered.
     */
    private void hexEdited(String text) {
        String h = text.trim();
        if (h.startsWith("#")) {
            h = h.substring(1);
        }
        if ((h.length() != 6 && !(alpha && h.length() == 8)) || !h.matches("[0-9a-fA-F]+")) {
            hex.setError(Component.translatable(alpha ? "confee.error.color_alpha" : "confee.error.color"));
            return;
        }
        // Parsed as long because eight digits such as 80FF0000 exceed int range; the cast keeps
        // the low 32 bits, giving alpha 0x80.
        long v = Long.parseLong(h, 16);
        // Six digits mean an opaque color, so 0xFF is supplied as alpha.
        int argb = h.length() == 6 ? (int) (0xFF000000L | v) : (int) v;
        setFrom(argb);
        hex.setError(null);
        onChange.accept(color());
    }

    private void layout(int screenW, int screenH) {
        int squareSize = 110;
        int barW = 12;
        int previewW = 90;
        // With alpha: 8+110+6+12+6+12+10+90+8 = 262 wide; without it 244. Height is 171 either
        // way.
        pw = PAD + squareSize + 6 + barW + (alpha ? 6 + barW : 0) + 10 + previewW + PAD;
        ph = PAD + 15 + squareSize + 10 + 20 + PAD;
        px = (screenW - pw) / 2;
        // The top edge never goes above 4 even when the screen is shorter than the panel.
        py = Math.max(4, (screenH - ph) / 2);
    }

    private int squareX() {
        return px + PAD;
    }

    private int barsY() {
        return py + PAD + 15;
    }

    private int hueX() {
        return squareX() + 110 + 6;
    }

    private int alphaX() {
        return hueX() + 12 + 6;
    }

    private int sideX() {
        return (alpha ? alphaX() : hueX()) + 12 + 10;
    }

    @Override
    public void render(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        Theme t = ui.theme();
        int squareSize = 110;
        int barW = 12;
        int sw = g.guiWidth();
        int sh = g.guiHeight();
        layout(sw, sh);

        g.pose().pushMatrix();
        g.nextStratum();

        Draw.rect(g, 0, 0, sw, sh, 0xB0000000);
        Draw.rect(g, px + 2, py + 2, pw, ph, 0x80000000);
        Draw.rect(g, px, py, pw, ph, t.panelBg());
        Draw.outline(g, px, py, pw, ph, t.outline());
        Draw.textFit(g, ui.font(), title, px + PAD, py + PAD, pw - PAD * 2, t.textOnDark());

        int sy = barsY();

        // SV square: column gradient white -> hue, darkened toward the bottom.
        int sx = squareX();
        for (int i = 0; i < squareSize; i++) {
            // Column i has saturation i/109 at full value; the vertical gradient to black then
            // lowers value toward the bottom.
            int top = hsvToRgb(hue, i / (float) (squareSize - 1), 1.0f);
            g.fillGradient(sx + i, sy, sx + i + 1, sy + squareSize, top, 0xFF000000);
        }
        Draw.outline(g, sx - 1, sy - 1, squareSize + 2, squareSize + 2, t.outline());
        int mx = sx + Math.round(sat * (squareSize - 1));
        int my = sy + Math.round((1.0f - val) * (squareSize - 1));
        // Marker is black on bright colors and white on dark ones so it stays visible.
        Draw.outline(g, mx - 2, my - 2, 5, 5, val > 0.5f ? 0xFF000000 : 0xFFFFFFFF);

        // Hue bar: vertical spectrum via six gradient segments.
        int hx = hueX();
        for (int s = 0; s < 6; s++) {
            // Integer division splits 110 pixels at 0, 18, 36, 55, 73, 91 and 110, so the segments
            // meet without gaps.
            int y0 = sy + s * squareSize / 6;
            int y1 = sy + (s + 1) * squareSize / 6;
            g.fillGradient(hx, y0, hx + barW, y1,
                    hsvToRgb(s / 6.0f, 1.0f, 1.0f),
                    hsvToRgb((s + 1) / 6.0f % 1.0f + (s == 5 ? 0.9999f : 0.0f), 1.0f, 1.0f));
        }
        Draw.outline(g, hx - 1, sy - 1, barW + 2, squareSize + 2, t.outline());
        int hy = sy + Math.round(hue * (squareSize - 1));
        Draw.rect(g, hx - 2, hy - 1, barW + 4, 3, 0xFFFFFFFF);
        Draw.outline(g, hx - 2, hy - 1, barW + 4, 3, 0xFF000000);

        // Alpha bar.
        if (alpha) {
            int ax = alphaX();
            TextFieldWidget.checker(g, ax, sy, barW, squareSize);
            int rgb = color() & 0x00FFFFFF;
            // Fades from the opaque current color at the top to fully transparent at the bottom,
            // over a checker so transparency shows.
            g.fillGradient(ax, sy, ax + barW, sy + squareSize, 0xFF000000 | rgb, rgb);
            Draw.outline(g, ax - 1, sy - 1, barW + 2, squareSize + 2, t.outline());
            int ay = sy + Math.round((1.0f - alphaValue / 255.0f) * (squareSize - 1));
            Draw.rect(g, ax - 2, ay - 1, barW + 4, 3, 0xFFFFFFFF);
            Draw.outline(g, ax - 2, ay - 1, barW + 4, 3, 0xFF000000);
        }

        // Preview: new over old.
        int rx = sideX();
        // Fills from the side column to the right padding: 90 pixels.
        int rw = px + pw - PAD - rx;
        Draw.text(g, ui.font(), Component.translatable("confee.color.new"), rx, sy, ui.secondaryText());
        TextFieldWidget.checker(g, rx, sy + 11, rw, 22);
        Draw.rect(g, rx, sy + 11, rw, 22, color());
        Draw.text(g, ui.font(), Component.translatable("confee.color.old"), rx, sy + 38, ui.secondaryText());
        TextFieldWidget.checker(g, rx, sy + 49, rw, 22);
        Draw.rect(g, rx, sy + 49, rw, 22, initial);
        Draw.outline(g, rx, sy + 11, rw, 22, t.outline());
        Draw.outline(g, rx, sy + 49, rw, 22, t.outline());

        // Bottom edge aligned with the bottom of the square.
        hex.setBounds(rx, sy + squareSize - 18, rw, 18);
        hex.render(g, mouseX, mouseY, delta);

        // OK / Cancel.
        int by = py + ph - PAD - 20;
        int okW = Math.max(56, ok.preferredWidth());
        int cancelW = Math.max(56, cancel.preferredWidth());
        ok.setBounds(px + pw - PAD - okW, by, okW, 20);
        // Placed 4 pixels left of OK, so it must follow ok.setBounds to read the updated ok.x.
        cancel.setBounds(ok.x - 4 - cancelW, by, cancelW, 20);
        cancel.render(g, mouseX, mouseY, delta);
        ok.render(g, mouseX, mouseY, delta);

        g.pose().popMatrix();
    }

    private void drag(double mx, double my) {
        int squareSize = 110;
        int sy = barsY();
        // Pointer height clamped to 0..1 over the 109-pixel track, e.g. 54.5 pixels below the top
        // gives 0.5.
        float fy = (float) Math.max(0.0, Math.min(1.0, (my - sy) / (squareSize - 1.0)));
        switch (dragging) {
            case 1 -> {
                sat = (float) Math.max(0.0, Math.min(1.0, (mx - squareX()) / (squareSize - 1.0)));
                val = 1.0f - fy;
            }
            // Keeps hue below 1, the range toHsv produces.
            case 2 -> hue = Math.min(0.9999f, fy);
            // Top of the bar is 255 (opaque), bottom 0.
            case 3 -> alphaValue = Math.round((1.0f - fy) * 255.0f);
            default -> {
                // With no drag target nothing changes and onChange is not called.
                return;
            }
        }
        changed();
    }

    private static boolean in(double mx, double my, int x, int y, int w, int h) {
        // Adds a 2-pixel margin on every side so presses just off an edge still grab the control.
        return mx >= x - 2 && mx < x + w + 2 && my >= y - 2 && my < y + h + 2;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        int sy = barsY();
        if (in(mx, my, squareX(), sy, 110, 110)) {
            dragging = 1;
        } else if (in(mx, my, hueX(), sy, 12, 110)) {
            dragging = 2;
        } else if (alpha && in(mx, my, alphaX(), sy, 12, 110)) {
            dragging = 3;
        } else {
            dragging = 0;
            // Short-circuit: when OK handles the click, Cancel is not asked.
            if (ok.mouseClicked(mx, my, button) || cancel.mouseClicked(mx, my, button)) {
                return true;
            }
            hex.mouseClicked(mx, my, button);
            // A click outside the panel closes like OK, keeping the previewed value instead of
            // restoring the original.
            if (mx < px || my < py || mx >= px + pw || my >= py + ph) {
                onClose.run();
            }
            // Every path returns true, so the overlay consumes all input while open.
            return true;
        }
        // Applies the press position at once, so a click without dragging still sets the color.
        drag(mx, my);
        return true;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        drag(mx, my);
        return true;
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        dragging = 0;
        ok.mouseReleased(mx, my, button);
        cancel.mouseReleased(mx, my, button);
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        // Escape cancels; Enter / keypad Enter confirm.
        if (key == 41) {
            ui.click();
            cancel();
            return true;
        }
        // Confirming only closes; the current value already went to onChange.
        if (key == 40 || key == 88) {
            ui.click();
            onClose.run();
            return true;
        }
        hex.keyPressed(key, scanCode, modifiers);
        return true;
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        hex.charTyped(c, modifiers);
        return true;
    }

    @Override
    public Component narration() {
        return Component.translatable("confee.narration.color_picker", title,
                Component.literal(hexText(color())));
    }

    @Override
    public @Nullable Component tooltip(double mx, double my) {
        // Only the hex field supplies a tooltip.
        return hex.tooltip(mx, my);
    }
}
