/*
 * A composite that owns a TextFieldWidget set between two square buttons. render lays out the
 * field each frame (bounds, clipping, enabled state) before drawing both buttons around it.
 * Button-zone clicks and Up/Down go through step(), which records the press for the brief sink and
 * reports a signed delta through stepBy. All other input, plus ticks, tooltips and narration, is
 * forwarded to the field. The value itself lives behind the field and the stepBy callback, not
 * here.
 */
package fr.obrozo.confee.ui.widget;

import fr.obrozo.confee.api.Theme;
import fr.obrozo.confee.ui.Ui;
import fr.obrozo.confee.ui.render.Draw;
import fr.obrozo.confee.ui.render.Icon;

import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/** A stepper: the value field flanked by ± buttons, ±1 per click (±10 with Shift). Up and Down
 * step the value as well. */
public class StepperWidget extends ConfeeWidget {

    private static final int BUTTON = 18;
    private static final int GAP = 2;

    private final TextFieldWidget field;
    /**
     * Receives ±1, or ±10 when Shift is held at the time of the press.
     */
    private final IntConsumer stepBy; // delta in steps
    /**
     * Not reset after the press; the sink ends purely because pressedAt ages past 90 ms.
     */
    private int pressed; // -1 minus, +1 plus
    private long pressedAt;

    public StepperWidget(Ui ui, TextFieldWidget field, IntConsumer stepBy) {
        super(ui, 100, 18);
        this.field = field;
        this.stepBy = stepBy;
    }

    public TextFieldWidget field() {
        return field;
    }

    @Override
    public void render(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        if (!visible) return;
        // The field sits between the buttons and their gaps. At width 100, it starts at x + 20 and
        // is 60 pixels wide.
        field.setBounds(x + BUTTON + GAP, y, width - 2 * (BUTTON + GAP), height);
        field.setClipFrom(this);
        field.setEnabled(enabled);
        field.render(g, mouseX, mouseY, partialTick);
        // The delta passed here is compared against pressed, to decide which button sinks.
        button(g, x, -1, Icon.MINUS, mouseX, mouseY);
        button(g, x + width - BUTTON, +1, Icon.PLUS, mouseX, mouseY);
    }

    private void button(GuiGraphicsExtractor g, int bx, int delta, Icon icon, int mouseX, int mouseY) {
        Theme theme = ui.theme();
        boolean hover = enabled && mouseX >= bx && mouseX < bx + BUTTON && mouseY >= y && mouseY < y + height;
        // A brief sink after a press (mouse or keyboard), so a key nudge reads like a click.
        boolean sunken = pressed == delta && ui.now() - pressedAt < 90;
        int face = !enabled ? Draw.mix(theme.buttonFace(), theme.panelBg(), 0.55f)
                : (hover ? theme.buttonFaceHover() : theme.buttonFace());
        // Stays sunken for 90 ms after a press. A press at time 1000 shows sunken until now
        // reaches 1090.
        Draw.bevel(g, bx, y, BUTTON, height, face, theme.buttonShadow(), theme.outline(), sunken);
        icon.drawCentered(g, bx, y + (sunken ? 1 : 0), BUTTON, height - 2,
                enabled ? theme.textOnLight() : theme.textDisabled());
    }

    private void step(int delta) {
        ui.click();
        pressed = delta;
        pressedAt = ui.now();
        // Shift is read when the step happens, for both clicks and key presses.
        stepBy.accept(delta * (Minecraft.getInstance().hasShiftDown() ? 10 : 1));
    }

    @Override
    public void setFocused(boolean focused) {
        super.setFocused(focused);
        field.setFocused(focused); // the field follows the stepper's focus
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!enabled || !contains(mouseX, mouseY)) return false;
        // The left zone covers x to x + 17, and the right zone covers the last 18 pixels. The
        // 2-pixel gaps fall through to the field.
        if (mouseX < x + BUTTON) {
            step(-1);
            return true;
        }
        if (mouseX >= x + width - BUTTON) {
            step(1);
            return true;
        }
        // Clicks between the buttons, including the gaps, go to the field's own handler.
        return field.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!enabled) return false;
        // Up (82) steps up, Down (81) steps down; everything else goes to the field.
        if (keyCode == 82 || keyCode == 81) {
            step(keyCode == 82 ? 1 : -1);
            return true;
        }
        // Every other key, including Left and Right, goes to the field, for example to move the
        // caret.
        return field.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char chr, int modifiers) {
        // Not gated on enabled here; the field's own enabled state was set during render.
        return field.charTyped(chr, modifiers);
    }

    @Override
    public boolean capturesText() {
        // Always true, since the field may be receiving typed text.
        return true;
    }

    @Override
    public void tick() {
        field.tick();
    }

    @Override
    public @Nullable Component tooltip(double mouseX, double mouseY) {
        // Uses the same horizontal zones as mouseClicked. The middle zone defers to the field's
        // tooltip.
        if (mouseX < x + BUTTON) return Component.translatable("confee.tooltip.step_down");
        if (mouseX >= x + width - BUTTON) return Component.translatable("confee.tooltip.step_up");
        return field.tooltip(mouseX, mouseY);
    }

    @Override
    public Component narration() {
        return field.narration();
    }
}
