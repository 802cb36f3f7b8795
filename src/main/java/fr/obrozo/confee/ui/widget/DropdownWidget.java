/*
 * Draws a dropdown's closed face and, on a left click or an Enter, numpad Enter or Space key,
 * plays the UI click and passes itself to the Opener, which shows the list. The list side reads
 * values, current and nameOf to build its rows and picks one through chooseIndex, which goes
 * through the inherited choose, so the getter and setter given to the constructor stay the only
 * source of the value. setOpen changes only how the face is drawn: while true it is highlighted
 * and ringed as if hovered and focused.
 */
package fr.obrozo.confee.ui.widget;

import fr.obrozo.confee.api.Theme;
import fr.obrozo.confee.ui.Ui;
import fr.obrozo.confee.ui.render.Draw;
import fr.obrozo.confee.ui.render.Icon;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * A closed dropdown: a face showing the current value and a down chevron. A click, Enter or Space
 * hands it to the {@link Opener}, which shows the list above the page and chooses through
 * {@link #chooseIndex(int)}.
 */
public class DropdownWidget<T> extends ChoiceWidget<T> {

    /**
     * Fixed face height, passed to the superclass as the widget's height.
     */
    public static final int HEIGHT = 18;

    /** Shows the list of a dropdown (the screen's popup). */
    public interface Opener {
        void open(DropdownWidget<?> dropdown);
    }

    private final Opener opener;
    /** Set while the popup is showing this dropdown's list. */
    private boolean open;

    public DropdownWidget(Ui ui, Component label, List<T> values, Function<T, Component> names,
                          Supplier<T> getter, Consumer<T> setter, Opener opener) {
        super(ui, HEIGHT, label, values, names, getter, setter);
        this.opener = opener;
    }

    public List<T> values() {
        return values;
    }

    /** The current value, listed or not. */
    public T current() {
        return getter.get();
    }

    public Component nameOf(T value) {
        return names.apply(value);
    }

    /** Chooses the value at {@code index}; an index outside the list does nothing. */
    public void chooseIndex(int index) {
        // An index of -1 or of values.size() is ignored instead of throwing; with three values
        // only 0, 1 and 2 choose.
        if (index >= 0 && index < values.size()) {
            choose(values.get(index));
        }
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    private Component currentName() {
        // A negative index shows an empty name instead of throwing, while current() still returns
        // the getter's value whether listed or not.
        int i = currentIndex();
        return i < 0 ? Component.empty() : names.apply(values.get(i));
    }

    @Override
    public void render(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        if (!visible) return;
        Theme t = ui.theme();
        boolean hover = enabled && hovered(mouseX, mouseY);
        // Open counts as hover, so the face stays highlighted while its list is showing, wherever
        // the pointer is.
        int[] colors = ButtonWidget.colors(t, enabled, false, hover || open);
        Draw.bevel(g, x, y, width, height, colors[0], colors[1], t.outline(), false);
        // Centring leaves out the face's lower 2px, as the chevron does: with height 18 this gives
        // y + (18 - 2 - 8) / 2 = y + 4.
        int textY = y + (height - 2 - 8) / 2;
        // The name keeps clear of the chevron's 16px strip on the right.
        Draw.textFit(g, ui.font(), currentName(), x + 6, textY, width - 6 - 16, colors[2]);
        // The 12px-wide chevron sits at the left of the 16px strip reserved for it.
        Icon.CHEVRON_DOWN.drawCentered(g, x + width - 16, y, 12, height - 2, colors[2]);
        if (focused || open) Draw.focusRing(g, x, y, width, height, t.accent());
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only button 1, the left button in this numbering, opens the list; clicks outside the
        // widget or while disabled fall through.
        if (button != 1 || !enabled || !contains(mouseX, mouseY)) return false;
        openList();
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Enter, numpad Enter and Space open the list.
        if (!enabled || (keyCode != 40 && keyCode != 88 && keyCode != 44)) return false;
        openList();
        return true;
    }

    /**
     * The click and key paths both end here, so the sound plays once per opening.
     */
    private void openList() {
        ui.click();
        opener.open(this);
    }

    @Override
    public @Nullable Component tooltip(double mouseX, double mouseY) {
        // The full name, only when the face had to cut it.
        Component name = currentName();
        // Uses the same width budget as render: on a 100px face, names wider than 78px get a
        // tooltip.
        return ui.font().width(name) > width - 6 - 16 ? name : null;
    }
}
