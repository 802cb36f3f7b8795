/*
 * Adapts a MultiLineEditBox to the widget interface. The constructor builds the box at the fixed
 * editor height, then applies the character limit and starting text, and registers the change
 * listener last. Each frame, render copies the widget's position, width and enabled state onto the
 * box, then draws the inset surface and outline before letting the box draw itself. Mouse, key and
 * character input are wrapped in the box's event types and forwarded, and focus is mirrored onto
 * the box. The listener field keeps the current responder so silent updates can mute the box and
 * then restore it.
 */
package fr.obrozo.confee.ui.widget;

import fr.obrozo.confee.api.Theme;
import fr.obrozo.confee.ui.Ui;
import fr.obrozo.confee.ui.render.Draw;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/** A multi-line text editor — an inset control wrapping a {@link MultiLineEditBox}. A limited length
 * reserves extra height below the editor for the character counter. */
public class MultilineFieldWidget extends ConfeeWidget {

    /**
     * Height of the editor surface itself. The widget grows by COUNTER_H beyond this when a limit
     * is set.
     */
    public static final int HEIGHT = 58;
    private static final int COUNTER_H = 11;

    private final MultiLineEditBox box;
    private final Component label;
    /**
     * Kept separately from the box so setTextSilently can re-register it after muting.
     */
    private Consumer<String> listener;
    /**
     * Set from outside. While non-null it turns the ring to the error colour and becomes the
     * tooltip.
     */
    private @Nullable Component error;

    public MultilineFieldWidget(Ui ui, Component label, String current, int maxLength,
                                Consumer<String> onChanged) {
        // Integer.MAX_VALUE counts as no limit. For example, maxLength 500 gives height 69 (58 +
        // 11), and an unlimited field gives 58.
        super(ui, 100, maxLength < Integer.MAX_VALUE ? HEIGHT + COUNTER_H : HEIGHT);
        this.label = label;
        this.box = MultiLineEditBox.builder()
                .setPlaceholder(Component.empty()).setShowBackground(false)
                .build(ui.font(), 100, HEIGHT, label);
        this.box.setCharacterLimit(maxLength);
        this.box.setValue(current);
        this.listener = onChanged;
        // Registered after setValue, so loading the starting text does not call onChanged.
        this.box.setValueListener(onChanged);
    }

    public String text() {
        return box.getValue();
    }

    /** Replace the content without firing the change listener. */
    public void setTextSilently(String text) {
        // Equal text skips the whole mute-and-restore sequence.
        if (text.equals(box.getValue())) return;
        // A no-op listener is swapped in around setValue, then the stored listener is put back, so
        // only this replacement goes unreported.
        box.setValueListener(s -> {});
        box.setValue(text);
        box.setValueListener(listener);
    }

    public void setResponder(Consumer<String> onChanged) {
        this.listener = onChanged;
        // Updates both the stored listener and the box, keeping later silent updates restoring the
        // new one.
        box.setValueListener(onChanged);
    }

    public void setError(@Nullable Component message) {
        this.error = message;
    }

    @Override
    public @Nullable Component widgetError() {
        return error;
    }

    @Override
    public void render(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        if (!visible) return;
        // Layout moves only the widget, so position, width and enabled state are pushed to the box
        // every frame. The box's height stays HEIGHT.
        box.setX(x);
        box.setY(y);
        box.setWidth(width);
        box.active = enabled;
        Theme theme = ui.theme();
        // Error outranks focus, and focus outranks the idle colour. The disabled line below then
        // overrides all three, even an error.
        int ring = error != null ? theme.error() : (focused ? theme.accent() : theme.textDisabled());
        if (!enabled) ring = Draw.mix(theme.textDisabled(), theme.panelBg(), 0.5f);
        // The recessed editor surface in the theme's deepest panel tone.
        Draw.rect(g, x, y, width, HEIGHT,
                enabled ? theme.panelBgDeep() : Draw.mix(theme.panelBgDeep(), theme.panelBg(), 0.5f));
        // Surface and outline cover only HEIGHT, leaving any counter strip below undrawn by this
        // method.
        Draw.outline(g, x, y, width, HEIGHT, ring);
        box.extractRenderState(g, mouseX, mouseY, partialTick);   // text, selection, caret, scrollbar
    }

    @Override
    public void setFocused(boolean focused) {
        super.setFocused(focused);
        box.setFocused(focused); // show/hide the blinking caret
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (enabled && contains(mouseX, mouseY)) {
            // Focuses the inner box directly before forwarding, whether or not setFocused has been
            // called on the widget.
            box.setFocused(true);
            box.mouseClicked(new MouseButtonEvent(mouseX, mouseY, new MouseButtonInfo(button, 0)), false);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Forwarded without checking enabled or bounds, so the box itself decides whether a drag
        // applies.
        return box.mouseDragged(new MouseButtonEvent(mouseX, mouseY, new MouseButtonInfo(button, 0)),
                dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollY) {
        double before = box.scrollAmount();
        // The horizontal scroll amount is passed as 0.
        box.mouseScrolled(mouseX, mouseY, 0, scrollY);
        // Consume only when the editor actually scrolled, so the wheel otherwise keeps scrolling the page.
        return box.scrollAmount() != before;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!enabled) return false;
        // Tab (43) and Escape (41) are left to the screen.
        if (keyCode == 43 || keyCode == 41) return false;
        // Modifiers are passed through unchanged, unlike the capture in KeybindWidget.
        return box.keyPressed(new KeyEvent(keyCode, scanCode, modifiers));
    }

    @Override
    public boolean charTyped(char chr, int modifiers) {
        // A disabled widget rejects characters before the box sees them.
        return enabled && box.charTyped(new CharacterEvent(chr));
    }

    @Override
    public boolean capturesText() {
        // Always true, even when disabled.
        return true;
    }

    @Override
    public void tick() {
        // The wrapped editor needs no tick.
    }

    @Override
    public @Nullable Component tooltip(double mouseX, double mouseY) {
        // Shows no tooltip unless an error is set.
        return error;
    }

    @Override
    public Component narration() {
        // Narrates the full raw text, not a fitted or shortened version.
        return Component.translatable("confee.narration.field", label, Component.literal(box.getValue()));
    }
}
