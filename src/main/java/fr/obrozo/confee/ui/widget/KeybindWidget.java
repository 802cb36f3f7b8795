/*
 * Shows a saved key-binding string as a button and lets the user capture a new one. The listening
 * flag is the shared state. A click, Return, Space or keypad Enter sets it. The next key or mouse
 * button hands that input's saved name to the setter and clears it. Losing focus clears it without
 * writing. While listening, the colours, text, focus ring, text capture and tooltip all switch,
 * and render reads the getter each frame, so outside changes to the binding show at once.
 */
package fr.obrozo.confee.ui.widget;

import com.mojang.blaze3d.platform.InputConstants;

import fr.obrozo.confee.api.Theme;
import fr.obrozo.confee.ui.Ui;
import fr.obrozo.confee.ui.render.Draw;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/** Click-to-rebind button. While listening, the next key (or mouse button) pressed becomes its value;
 * Escape cancels the capture. Delete and Backspace unbind. Produces only push setter writes. */
public class KeybindWidget extends ConfeeWidget {

    /** The saved value of a key with no binding. */
    public static final String UNBOUND = "key.keyboard.unknown";

    /**
     * Used only when building the narration.
     */
    private final Component label;
    /**
     * Read on every render and narration call rather than cached, so the widget always reflects
     * the stored binding.
     */
    private final Supplier<String> getter;
    private final Consumer<String> setter;
    /**
     * True from the start of a capture until the next key, click or loss of focus.
     */
    private boolean listening;

    public KeybindWidget(Ui ui, Component label, Supplier<String> getter, Consumer<String> setter) {
        super(ui, 100, 20);
        this.label = label;
        this.getter = getter;
        this.setter = setter;
    }

    /** The human key name for a saved binding string. */
    public static Component keyName(String saveKey) {
        try {
            // Parses the saved name. A string it does not recognise throws
            // IllegalArgumentException, which the catch below turns into literal text.
            return InputConstants.getKey(saveKey).getDisplayName();
        } catch (IllegalArgumentException ex) {
            return Component.literal(saveKey); // unrecognised saved value — show it as-is
        }
    }

    @Override
    public void render(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        if (!visible) return;
        Theme theme = ui.theme();
        boolean hover = hovered(mouseX, mouseY);
        int face, text;
        if (!enabled) {
            face = Draw.mix(theme.buttonFace(), theme.panelBg(), 0.55f);
            text = theme.textDisabled();
        } else if (listening) {
            face = theme.accent();
            text = theme.onAccentText();
        } else {
            face = hover ? theme.buttonFaceHover() : theme.buttonFace();
            text = theme.textOnLight();
        }
        Draw.bevel(g, x, y, width, height, face,
                listening ? theme.accentDark() : theme.buttonShadow(), theme.outline(), false);

        // UNBOUND is tested before keyName, so an unbound key shows the translated "none" text
        // instead of the display name of that string.
        Component shown = listening
                ? Component.translatable("confee.keybind.listening")
                : (UNBOUND.equals(getter.get())
                        ? Component.translatable("confee.keybind.none")
                        : keyName(getter.get()));
        String fitted = Draw.fit(ui.font(), shown.getString(), width - 10);
        // The vertical offset centres 8 pixels of text in height minus 2, so at height 20 the text
        // sits 5 pixels below y.
        Draw.textCentered(g, ui.font(), listening ? ("> " + fitted + " <") : fitted,
                x + width / 2, y + (height - 2 - 8) / 2, text);
        if (focused) {
            Draw.focusRing(g, x, y, width, height, listening ? theme.textOnDark() : theme.accent());
        }
    }

    @Override
    public void setFocused(boolean focused) {
        super.setFocused(focused);
        // Leaving the widget abandons a capture without calling the setter, so the old binding
        // stays.
        if (!focused) listening = false;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (enabled && contains(mouseX, mouseY)) {
            if (listening) {
                // Clicking the button itself while listening binds whichever mouse button was
                // used.
                setter.accept(InputConstants.Type.MOUSE.getOrCreate(button).getName());
                listening = false;
            } else {
                ui.click();
                listening = true;
            }
            return true;
        }
        // A click elsewhere while listening binds that mouse button and ends the capture.
        if (listening && enabled) {
            setter.accept(InputConstants.Type.MOUSE.getOrCreate(button).getName());
            listening = false;
        }
        // Reports the outside click as unhandled even when it has just bound a button.
        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!enabled) return false;
        if (listening) {
            // Escape (41) cancels; anything else becomes the binding. Modifiers stand alone.
            if (keyCode != 41) {
                setter.accept(InputConstants.getKey(new KeyEvent(keyCode, scanCode, 0)).getName());
            }
            // Escape and a real key both end the capture. Returning true marks the key as handled
            // either way.
            listening = false;
            return true;
        }
        // Return (40), Space (44) or keypad Enter (88) start listening.
        if (keyCode == 40 || keyCode == 88 || keyCode == 44) {
            ui.click();
            listening = true;
            return true;
        }
        // Delete (76) or Backspace (42) unbind.
        if (keyCode == 76 || keyCode == 42) {
            // Writes UNBOUND even when the binding is already unbound, so the setter is called on
            // every Delete or Backspace.
            setter.accept(UNBOUND);
            return true;
        }
        return false; // let arrows / tab move focus
    }

    @Override
    public boolean capturesText() {
        // Claims text input only during a capture; otherwise keys such as arrows and Tab stay
        // available for focus movement.
        return listening;
    }

    @Override
    public @Nullable Component tooltip(double mouseX, double mouseY) {
        return listening ? null : Component.translatable("confee.tooltip.keybind");
    }

    @Override
    public Component narration() {
        // Uses keyName even for UNBOUND, so narration reads the name from that string rather than
        // the "none" text.
        return Component.translatable("confee.narration.keybind", label, keyName(getter.get()));
    }
}
