package fr.obrozo.confee.ui.widget;

import fr.obrozo.confee.api.Theme;
import fr.obrozo.confee.ui.Ui;
import fr.obrozo.confee.ui.render.Draw;
import fr.obrozo.confee.ui.render.Icon;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * A set of choices as one labelled checkbox per value, all shown at once, one per line. A click,
 * Space or Enter flips a box; Up and Down move between them. The selection is written in the
 * order of the values.
 */
public class CheckboxesWidget<T> extends ConfeeWidget {

    private static final int ROW = 14;
    private static final int BOX = 11;

    private final Component label;
    private final List<T> values;
    private final Function<T, Component> names;
    private final Supplier<List<T>> getter;
    private final Consumer<? super List<T>> setter;
    /** The box the keyboard acts on. */
    private int cursor;

    public CheckboxesWidget(Ui ui, Component label, List<T> values, Function<T, Component> names,
                            Supplier<List<T>> getter, Consumer<? super List<T>> setter) {
        super(ui, 100, values.size() * ROW);
        this.label = label;
        this.values = values;
        this.names = names;
        this.getter = getter;
        this.setter = setter;
    }

    @Override
    public int heightFor(int width) {
        return values.size() * ROW;
    }

    @Override
    public void render(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        if (!visible) return;
        Theme t = ui.theme();
        List<T> checked = getter.get();
        for (int i = 0; i < values.size(); i++) {
            int iy = y + i * ROW;
            boolean on = checked.contains(values.get(i));
            boolean hover = enabled && hovered(mouseX, mouseY) && mouseY >= iy && mouseY < iy + ROW;
            int box = !enabled ? Draw.mix(on ? t.accent() : t.panelBgDeep(), t.panelBg(), 0.55f)
                    : on ? (hover ? t.accentLight() : t.accent())
                    : (hover ? Draw.mix(t.panelBgDeep(), t.textOnDark(), 0.1f) : t.panelBgDeep());
            Draw.rect(g, x, iy + 1, BOX, BOX, box);
            Draw.outline(g, x, iy + 1, BOX, BOX, t.outline());
            if (on) {
                Icon.CHECK.drawCentered(g, x, iy + 1, BOX, BOX, enabled ? t.onAccentText() : t.textDisabled());
            }
            Draw.textFit(g, ui.font(), names.apply(values.get(i)), x + BOX + 6, iy + (ROW - 8) / 2,
                    width - BOX - 6, enabled ? t.textOnDark() : t.textDisabled());
            if (focused && i == cursor) Draw.focusRing(g, x, iy + 1, BOX, BOX, t.accent());
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != 1 || !enabled || !contains(mouseX, mouseY)) return false;
        int index = (int) ((mouseY - y) / ROW);
        if (index >= 0 && index < values.size()) {
            cursor = index;
            flip(index);
        }
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!enabled || values.isEmpty()) return false;
        switch (keyCode) {
            // Space, Enter and numpad Enter flip the box under the cursor.
            case 44, 40, 88 -> flip(cursor);
            // Down (81) / Up (82) move the cursor, stopping at the ends.
            case 81 -> cursor = Math.min(values.size() - 1, cursor + 1);
            case 82 -> cursor = Math.max(0, cursor - 1);
            default -> {
                return false;
            }
        }
        return true;
    }

    private void flip(int index) {
        ui.click();
        List<T> checked = getter.get();
        T value = values.get(index);
        boolean on = !checked.contains(value);
        // Rebuilt in the order of the values, whatever the order of the current list.
        List<T> next = new ArrayList<>();
        for (T v : values) {
            if (v.equals(value) ? on : checked.contains(v)) next.add(v);
        }
        setter.accept(next);
    }

    @Override
    public Component narration() {
        if (values.isEmpty()) return label;
        T value = values.get(Math.min(cursor, values.size() - 1));
        return Component.translatable("confee.narration.toggle", names.apply(value),
                Component.translatable(getter.get().contains(value) ? "confee.toggle.on" : "confee.toggle.off"));
    }
}
