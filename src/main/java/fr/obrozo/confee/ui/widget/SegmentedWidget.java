package fr.obrozo.confee.ui.widget;

import fr.obrozo.confee.api.Theme;
import fr.obrozo.confee.ui.Ui;
import fr.obrozo.confee.ui.render.Draw;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/** A segmented control: the values as equal segments of one pill, the selected one a solid accent
 * block. When the selection changes the accent block slides between segments (100ms ease-out);
 * keyboard changes jump instantly. */
public class SegmentedWidget<T> extends ChoiceWidget<T> {

    public static final int HEIGHT = 18;
    private static final long SLIDE_MS = 100;

    /**
     * -1 means no press is in progress.
     */
    private int pressedIndex = -1;
    /**
     * Starting at -1 makes the first render adopt the selection without sliding.
     */
    private int shownIndex = -1;     // selection we last rendered (detects changes)
    private int fromIndex;           // slide start
    private long changedAt = -SLIDE_MS;
    private boolean instant;         // the next change jumps, no slide

    /** Segment {@code i}'s left edge: the width split evenly, each edge rounded, so the segments
     * partition the width exactly. */
    private int segmentX(int i) {
        // Rounding each edge leaves no gaps. For example, width 100 with 3 values gives edges 0,
        // 33, 67, 100.
        return x + Math.round((float) (i * width) / values.size());
    }

    public SegmentedWidget(Ui ui, Component label, List<T> values,
                           Function<T, Component> names,
                           Supplier<T> getter,
                           Consumer<T> setter) {
        super(ui, HEIGHT, label, values, names, getter, setter);
    }

    @Override
    public void render(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        if (!visible) return;
        Theme theme = ui.theme();
        int selected = currentIndex();
        if (selected != shownIndex) {
            // Slide from the previously shown segment, unless the change was flagged instant.
            fromIndex = (shownIndex >= 0 && !instant) ? shownIndex : selected;
            shownIndex = selected;
            changedAt = ui.now();
            instant = false;
        }
        // The raw progress is elapsed / 100ms, so 50ms gives 0.5 before easing.
        float t = Draw.easeOut((ui.now() - changedAt) / (float) SLIDE_MS);
        // A disabled widget never slides; it draws the settled state at once.
        if (enabled && t < 1f && fromIndex != selected) {
            renderSliding(g, theme, mouseX, mouseY, selected, t);
            return;
        }
        for (int i = 0; i < values.size(); i++) {
            // Every segment but the last overlaps the next by one pixel, so neighbours share a border.
            int sx = segmentX(i);
            // Widths 33, 34, 33 are drawn as 34, 35, 33, so the shared border pixel lies under
            // both neighbours.
            int sw = segmentX(i + 1) - sx + (i < values.size() - 1 ? 1 : 0);
            boolean active = i == selected;
            // The overlap pixel lies inside two segments, so both can show hover there.
            boolean hover = enabled && contains(mouseX, mouseY) && mouseX >= sx && mouseX < sx + sw;
            int face, shadow, text;
            if (!enabled) {
                int base = active ? theme.accent() : theme.buttonFace();
                face = Draw.mix(base, theme.panelBg(), 0.55f);
                shadow = Draw.mix(theme.buttonShadow(), theme.panelBg(), 0.55f);
                text = theme.textDisabled();
            } else if (active) {
                face = hover ? theme.accentLight() : theme.accent();
                shadow = theme.accentDark();
                text = theme.onAccentText();
            } else {
                face = hover ? theme.buttonFaceHover() : theme.buttonFace();
                shadow = theme.buttonShadow();
                text = theme.textOnLight();
            }
            // A pressed segment is drawn sunken only while the pointer stays on it.
            boolean sunken = pressedIndex == i && hover;
            Draw.bevel(g, sx, y, sw, height, face, shadow, theme.outline(), sunken);

            String label = Draw.fit(ui.font(), names.apply(values.get(i)).getString(), sw - 6);
            // (18 - 2 - 8) / 2 = 4px down from the top.
            int textY = y + (height - 2 - 8) / 2 + (sunken ? 1 : 0);
            Draw.textCentered(g, ui.font(), label, sx + sw / 2, textY, text);
            if (active && enabled) {   // underline the selected label
                // Capped at sw - 10 so the underline keeps clear of the segment edges.
                int underline = Math.min(ui.font().width(label), sw - 10);
                Draw.rect(g, sx + (sw - underline) / 2, y + height - 5 + (sunken ? 1 : 0),
                        underline, 1, theme.onAccentText());
            }
        }
        if (focused) Draw.focusRing(g, x, y, width, height, theme.accent());
    }

    /** The sliding frame: every segment drawn light, the accent block gliding from the old value's
     * segment to the new one, each value's label blending toward the on-accent color by its overlap
     * with the block. */
    private void renderSliding(GuiGraphicsExtractor g, Theme theme, int mouseX, int mouseY,
                               int selected, float t) {
        int[] xs = new int[values.size()], ws = new int[values.size()];
        String[] labels = new String[values.size()];
        for (int i = 0; i < values.size(); i++) {
            xs[i] = segmentX(i);
            ws[i] = segmentX(i + 1) - xs[i] + (i < values.size() - 1 ? 1 : 0);
            labels[i] = Draw.fit(ui.font(), names.apply(values.get(i)).getString(), ws[i] - 6);
            boolean hover = contains(mouseX, mouseY) && mouseX >= xs[i] && mouseX < xs[i] + ws[i];
            Draw.bevel(g, xs[i], y, ws[i], height,
                    hover ? theme.buttonFaceHover() : theme.buttonFace(),
                    theme.buttonShadow(), theme.outline(), false);
        }
        // Linear between the two segments. From x 0 to 67 at t 0.5, 33.5 rounds to 34.
        int ax = Math.round(xs[fromIndex] + (xs[selected] - xs[fromIndex]) * t);
        int aw = Math.round(ws[fromIndex] + (ws[selected] - ws[fromIndex]) * t);
        Draw.bevel(g, ax, y, aw, height, theme.accent(), theme.accentDark(), theme.outline(), false);
        int textY = y + (height - 2 - 8) / 2;
        for (int i = 0; i < values.size(); i++) {
            int overlap = Math.max(0, Math.min(ax + aw, xs[i] + ws[i]) - Math.max(ax, xs[i]));
            // Math.max(1, ...) guards against a zero width. The result is clamped to 1 because the
            // block can be wider than the segment.
            float onAccent = Math.min(1f, overlap / (float) Math.max(1, ws[i]));
            Draw.textCentered(g, ui.font(), labels[i], xs[i] + ws[i] / 2, textY,
                    Draw.mix(theme.textOnLight(), theme.onAccentText(), onAccent));
        }
        // The underline rides the block too, lengths blending like the widths.
        int fromLine = Math.min(ui.font().width(labels[fromIndex]), ws[fromIndex] - 10);
        int toLine = Math.min(ui.font().width(labels[selected]), ws[selected] - 10);
        int line = Math.round(fromLine + (toLine - fromLine) * t);
        Draw.rect(g, ax + (aw - line) / 2, y + height - 5, line, 1, theme.onAccentText());
        if (focused) Draw.focusRing(g, x, y, width, height, theme.accent());
    }

    private int indexAt(double mouseX) {
        for (int i = 0; i < values.size(); i++) {
            // Uses the unoverlapped edges, so each x maps to exactly one segment. Returns -1
            // outside them.
            if (mouseX >= segmentX(i) && mouseX < segmentX(i + 1)) return i;
        }
        return -1;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // A press only records the segment. The value changes on release.
        if (button != 1 || !enabled || !contains(mouseX, mouseY)) return false;
        pressedIndex = indexAt(mouseX);
        return true;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (pressedIndex < 0) return false;
        int releaseIndex = contains(mouseX, mouseY) ? indexAt(mouseX) : -1;
        // The value changes only if the release lands on the pressed segment. Dragging off cancels
        // the press.
        if (releaseIndex == pressedIndex) {
            ui.click();
            choose(values.get(releaseIndex));
        }
        pressedIndex = -1;
        // The release is consumed whenever a press was recorded, even a cancelled one.
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!enabled) return false;
        // Right (79) / Left (80) move the selection.
        int delta = keyCode == 79 ? 1
                : keyCode == 80 ? -1 : 0;
        if (delta == 0) return false;
        int next = currentIndex() + delta;
        if (next >= 0 && next < values.size()) {
            // Keyboard changes jump without sliding.
            instant = true;
            ui.click();
            choose(values.get(next));
        }
        return true; // consumed even at the ends
    }

    @Override
    public @Nullable Component tooltip(double mouseX, double mouseY) {
        int i = indexAt(mouseX);
        if (i < 0) return null;
        Component full = names.apply(values.get(i));
        int sw = segmentX(i + 1) - segmentX(i);
        // Uses the same 6px margin as the fitted label, so the tooltip appears exactly when text
        // was cut.
        return ui.font().width(full) > sw - 6 ? full : null; // only when the label is cut
    }
}
