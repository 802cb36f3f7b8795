package fr.obrozo.confee.ui.widget;

import fr.obrozo.confee.api.Theme;
import fr.obrozo.confee.ui.Ui;
import fr.obrozo.confee.ui.render.Draw;
import fr.obrozo.confee.ui.render.Icon;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * The Confee on/off toggle: a switch with its label beside it. The body is the switch itself —
 * accent colour on the ON side, an "off" track on the OFF side, with an icon marking each side and
 * the raised knob riding the boundary.
 */
public class ToggleWidget extends ConfeeWidget {

    public static final int KNOB = 14;
    /**
     * The track is 28px, so the knob slides across KNOB = 14px, between x and x + 14.
     */
    public static final int TRACK = 2 * KNOB;

    /** How long the knob takes to slide to its new side. */
    private static final long ANIMATION_MS = 100;

    private final BooleanSupplier value;
    private final Consumer<Boolean> onChange;
    private Component label;
    /** Last value observed in {@link #render} (drives change detection for the animation). */
    private boolean shown;
    /** When the current slide started, in {@link Ui#now()} milliseconds. */
    private long changedAt = -ANIMATION_MS;

    public ToggleWidget(Ui ui, Component label, BooleanSupplier value, Consumer<Boolean> onChange) {
        // Width is the track only; the label is drawn beside the switch.
        super(ui, TRACK, KNOB);
        this.label = label;
        this.value = value;
        this.onChange = onChange;
        // Seeded from the current value so construction does not trigger a slide.
        this.shown = value.getAsBoolean();
    }

    public void setLabel(Component label) {
        this.label = label;
    }

    @Override
    public void render(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        if (!visible) {
            return;
        }
        Theme t = ui.theme();
        boolean on = value.getAsBoolean();
        if (on != shown) {
            // A flip (click or outside edit) starts a fresh slide.
            shown = on;
            changedAt = ui.now();
        }
        // 0 = hard left (off), 1 = hard right (on), easing out as it lands.
        float progress = Draw.easeOut((ui.now() - changedAt) / (float) ANIMATION_MS);
        float position = on ? progress : 1.0f - progress;
        // Position 1 puts the knob at x + 14, the right half of the track.
        int knobX = x + Math.round(position * KNOB);
        boolean hovered = hovered(mouseX, mouseY);

        // One outlined track, split by the knob: the ON side fills with the accent colour, the OFF
        // side with a muted "off" shade.
        Draw.outline(g, x, y, TRACK, KNOB, t.outline());
        int onWidth = knobX - x;
        // While disabled the sides fade toward the panel background.
        int onColor = enabled ? t.accent() : Draw.mix(t.accent(), t.panelBg(), 0.6f);
        int offColor = enabled ? t.toggleOffTrack() : Draw.mix(t.toggleOffTrack(), t.panelBg(), 0.6f);
        Draw.rect(g, x + 1, y + 1, onWidth, KNOB - 2, onColor);
        // The off fill runs from the knob's right edge to the inner right border. With the knob at
        // x it is 28 - 1 - 13 = 14px wide; with the knob at x + 14 it is 0.
        Draw.rect(g, knobX + KNOB - 1, y + 1, x + TRACK - 1 - (knobX + KNOB - 1), KNOB - 2, offColor);

        // The icon marking each side, drawn on top of the fill. A side too narrow for the glyph
        // yields to the knob instead of clipping against it.
        if (onWidth > Icon.TOGGLE_ON.width() + 4) {
            Icon.TOGGLE_ON.drawCentered(g, x + 1, y, KNOB - 1, KNOB, t.onAccentText());
        }
        int offAreaX = knobX + KNOB;
        if (x + TRACK - offAreaX > Icon.TOGGLE_OFF.width() + 4) {
            Icon.TOGGLE_OFF.drawCentered(g, x + KNOB, y, KNOB - 1, KNOB, Draw.mix(t.toggleOffTrack(), t.outline(), 0.55f));
        }

        // The raised knob.
        int knobFace = !enabled ? Draw.mix(t.buttonFace(), t.panelBg(), 0.55f)
                : hovered ? t.buttonFaceHover() : t.buttonFace();
        Draw.bevel(g, knobX, y, KNOB, KNOB, knobFace, t.buttonShadow(), t.outline(), false);

        // The label lives beside the track.
        int labelX = x + TRACK + 6;
        Draw.text(g, ui.font(), label, labelX, y + (KNOB - 8) / 2, enabled ? t.textOnDark() : t.textDisabled());

        if (focused) {
            Draw.focusRing(g, x, y, TRACK, KNOB, t.accent());
        }
    }

    @Override
    public boolean contains(double mouseX, double mouseY) {
        // The hit box covers the switch AND the label beside it; the width is widened only for
        // this check.
        int saved = this.width;
        // super.contains() reads this.width. Label width + 6 matches labelX, and the width is
        // restored so drawing still uses the track width.
        this.width = TRACK + 6 + ui.font().width(label);
        boolean hit = super.contains(mouseX, mouseY);
        this.width = saved;
        return hit;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only button 1 flips the toggle; the whole switch-plus-label row accepts the click.
        if (button == 1 && enabled && contains(mouseX, mouseY)) {
            toggle();
            return true;
        }
        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!enabled) {
            return false;
        }
        if (keyCode == 40 || keyCode == 88 || keyCode == 44) {
            // Enter, numpad Enter and Space toggle.
            toggle();
            return true;
        }
        return false;
    }

    private void toggle() {
        ui.click();
        // The widget keeps no value of its own. The knob moves only once the supplier reports the
        // change on a later render.
        onChange.accept(!value.getAsBoolean());
    }

    @Override
    public Component narration() {
        return Component.translatable("confee.narration.toggle", label,
                Component.translatable(value.getAsBoolean() ? "confee.toggle.on" : "confee.toggle.off"));
    }
}
