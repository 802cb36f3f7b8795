/*
 * Maps a double between min and max onto a knob position and back. fraction() turns the current
 * value into 0..1 for render. setFromMouse inverts that mapping and clamps it, and set() snaps
 * through ValueText.snap, calling onChange only when the snapped value differs from the current
 * one. The value is never stored here; it is read from the supplier every time. The dragging flag,
 * set on click and cleared on release, keeps mouseDragged updating the value even after the
 * pointer leaves the bounds.
 */
package fr.obrozo.confee.ui.widget;

import fr.obrozo.confee.api.Theme;
import fr.obrozo.confee.ui.Ui;
import fr.obrozo.confee.ui.ValueText;
import fr.obrozo.confee.ui.render.Draw;

import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** A 10px track with an 8x16 draggable knob. Produces only push setter writes. */
public class SliderWidget extends ConfeeWidget {

    public static final int HEIGHT = 16;
    private static final int TRACK_H = 10;
    private static final int KNOB_W = 8;

    /**
     * A step of zero or less turns off the tick marks and makes keyboard nudges one hundredth of
     * the range.
     */
    private final double min, max, step;
    private final DoubleSupplier value;
    private final DoubleConsumer onChange;
    private final Supplier<Component> narration;
    private boolean dragging;

    public SliderWidget(Ui ui, double min, double max, double step,
                        DoubleSupplier value, DoubleConsumer onChange,
                        Supplier<Component> narration) {
        super(ui, 100, HEIGHT);
        this.min = min;
        this.max = max;
        this.step = step;
        this.value = value;
        this.onChange = onChange;
        this.narration = narration;
    }

    private double fraction() {
        // When max is not above min, this returns 0, so the knob sits at the left instead of
        // dividing by zero.
        return max > min ? (value.getAsDouble() - min) / (max - min) : 0.0;
    }

    @Override
    public void render(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        if (!visible) return;
        Theme theme = ui.theme();
        int trackY = y + 3;
        // The knob travels width minus KNOB_W. For example, with width 100 and a value halfway
        // along, knobX is x + 46.
        int knobX = x + (int) Math.round(fraction() * (width - KNOB_W));

        // Two-tone track: the filled side raised (buttonFace), the empty side sunken (panelBgDeep).
        int fill = enabled ? theme.buttonFace() : Draw.mix(theme.buttonFace(), theme.panelBg(), 0.6f);
        int rail = theme.panelBgDeep();
        Draw.outline(g, x, trackY, width, TRACK_H, theme.outline());
        // The filled part runs from x + 1 to the knob centre. With knobX at x + 46, that is 46 + 4
        // - 1 = 49 pixels.
        Draw.rect(g, x + 1, trackY + 1, knobX + KNOB_W / 2 - x - 1, TRACK_H - 2, fill);
        Draw.rect(g, knobX + KNOB_W / 2, trackY + 1,
                x + width - 1 - (knobX + KNOB_W / 2), TRACK_H - 2, rail);

        // Snap ticks, drawn only for 2 to 10 steps.
        if (step > 0 && max > min) {
            // Counts intervals, not marks. For example, 0..1 with step 0.25 gives 4, so interior
            // ticks are drawn at i = 1 to 3, and the ends get none.
            int ticks = (int) Math.round((max - min) / step);
            if (ticks >= 2 && ticks <= 10) {
                for (int i = 1; i < ticks; i++) {
                    // Uses the same travel and half-knob offset as the knob centre, so a snapped
                    // knob centres on its tick.
                    int tx = x + KNOB_W / 2 + (int) Math.round(i / (double) ticks * (width - KNOB_W));
                    int shade = tx < knobX + KNOB_W / 2 ? theme.buttonShadow() : theme.toggleOffTrack();
                    Draw.rect(g, tx, trackY + 3, 1, TRACK_H - 6, enabled ? shade : theme.textDisabled());
                }
            }
        }

        // Dragging keeps the hover face even after the pointer leaves the widget.
        boolean hover = hovered(mouseX, mouseY) || dragging;
        int knobFace = !enabled ? Draw.mix(theme.buttonFace(), theme.panelBg(), 0.55f)
                : hover ? theme.buttonFaceHover() : theme.buttonFace();
        // The knob spans the full 16 pixels while the track starts 3 pixels lower and is 10 tall,
        // so the knob overhangs it by 3 pixels above and below.
        Draw.bevel(g, knobX, y, KNOB_W, HEIGHT, knobFace, theme.buttonShadow(), theme.outline(), false);
        if (focused) Draw.focusRing(g, x, y, width, HEIGHT, theme.accent());
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != 1 || !enabled || !contains(mouseX, mouseY)) return false;
        // Set before the first update, so every following drag event moves the knob.
        dragging = true;
        setFromMouse(mouseX);
        return true;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Once a drag has started, updates continue outside the bounds; setFromMouse clamps them.
        if (!dragging) return false;
        setFromMouse(mouseX);
        return true;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (!dragging) return false;
        dragging = false;
        // Called only when a drag actually began on this widget.
        ui.click(); // a mouseup click, like every button
        return true;
    }

    private void setFromMouse(double mouseX) {
        // Inverse of the knob mapping, measured from the knob centre. With x 0 and width 100,
        // mouseX 54 gives (54 - 4) / 92, about 0.54, which is then clamped to 0..1.
        double f = (mouseX - x - KNOB_W / 2.0) / (width - KNOB_W);
        set(min + Math.max(0, Math.min(1, f)) * (max - min));
    }

    private void set(double raw) {
        double snapped = ValueText.snap(raw, min, max, step);
        // An exact comparison, so repeated drags that land on the same snapped value make no
        // further writes.
        if (snapped != value.getAsDouble()) onChange.accept(snapped);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!enabled) return false;
        // Right (79) / Left (80) nudge; Home (74) / End (77) jump to the ends.
        int direction = keyCode == 79 ? 1
                : keyCode == 80 ? -1 : 0;
        if (direction == 0) {
            // Home and End go through set, so snapping and the no-change check still apply.
            if (keyCode == 74) set(min);
            else if (keyCode == 77) set(max);
            else return false; // Up/Down fall through to the screen so focus still moves
            return true;
        }
        // Without a step, the nudge is 1% of the range, and Shift multiplies it by 10. For
        // example, 0..50 nudges by 0.5, or 5 with Shift, before snapping.
        double s = step > 0 ? step : (max - min) / 100.0;
        set(value.getAsDouble() + direction * s * (Minecraft.getInstance().hasShiftDown() ? 10 : 1));
        return true;
    }

    @Override
    public Component narration() {
        // Fetched from the supplier on each call, so it follows the current value.
        return narration.get();
    }
}
