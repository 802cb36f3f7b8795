package fr.obrozo.confee.ui.widget;

import fr.obrozo.confee.api.Theme;
import fr.obrozo.confee.ui.RegistryIcons;
import fr.obrozo.confee.ui.Ui;
import fr.obrozo.confee.ui.render.Draw;
import fr.obrozo.confee.ui.render.Icon;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * The Confee text field: a recessed edit area with an optional swatch or picker button.
 *
 * <p>It wraps vanilla's {@link EditBox} for the actual text editing. Validation is opt-in: a
 * {@link #filter} rejects edits whose resulting text does not pass (see
 * {@link #filtered(java.util.function.BooleanSupplier)}), and errors are reported by the caller
 * via {@link #setError(Component)}, which colours the border and becomes the tooltip.
 */
public class TextFieldWidget extends ConfeeWidget {

    /**
     * The side button is drawn at the field's full height, so with SIDE_BUTTON also 18 it is an
     * 18×18 square.
     */
    public static final int HEIGHT = 18;
    private static final int SIDE_BUTTON = 18;
    /**
     * At most this many dropdown rows are drawn; longer lists scroll, and Page Up/Down move the
     * selection by this many rows.
     */
    private static final int VISIBLE_SUGGESTIONS = 6;

    private final EditBox box;
    private final Component label;
    private Consumer<String> responder;
    @Nullable private final Predicate<String> filter;
    @Nullable private Component error;
    @Nullable private Component disabledReason;
    @Nullable private Component suffix;
    @Nullable private Icon leadingIcon;
    @Nullable private Integer swatchColor;
    private boolean showSwatch;
    @Nullable private Runnable swatchAction;
    @Nullable private Runnable pickerAction;
    @Nullable private Component pickerTooltip;
    @Nullable private String iconRegistry;
    @Nullable private Function<String, List<String>> suggester;
    @Nullable private Component persistentHint;

    /**
     * The open suggestion dropdown: refreshed as the text changes, ↑/↓ to navigate, Enter or a
     * click to accept. {@link #suggestionScroll} keeps lists longer than the visible rows browsable.
     */
    private List<String> suggestions = List.of();
    /**
     * -1 means no row is highlighted. Enter then falls through to the edit box, while Tab still
     * accepts row 0.
     */
    private int selectedSuggestion = -1;
    private int suggestionScroll;

    public TextFieldWidget(Ui ui, Component label, String value, int maxLength,
            @Nullable Predicate<String> filter, Consumer<String> responder) {
        super(ui, 100, HEIGHT);
        this.label = label;
        // The box's position and width are recomputed on every render, so the geometry given here
        // only lasts until the first frame.
        this.box = new EditBox(ui.font(), 0, 0, 100, 9, label);
        this.box.setBordered(false);
        this.box.setMaxLength(maxLength);
        this.box.setTextColor(ui.theme().textOnDark());
        this.box.setTextColorUneditable(ui.theme().textDisabled());
        this.box.setValue(value);
        // Unfocused, a long value shows its beginning; gaining focus later moves the caret to the
        // end.
        this.box.moveCursorToStart(false);
        this.filter = filter;
        this.responder = responder;
        // The box notifies this responder on every edit; filtered() and setTextSilently() swap it
        // out temporarily and restore it from the field.
        this.box.setResponder(responder);
    }

    // ---- configuration ----

    public void setHint(Component hint) {
        this.box.setHint(hint);
    }

    /**
     * A hint that stays on screen while the field is focused *and* empty, drawn in the disabled
     * colour, unlike {@link #setHint(Component)}.
     */
    public void setPersistentHint(@Nullable Component hint) {
        this.persistentHint = hint;
    }

    /** An icon drawn at the left edge of the field, shifting the text and hint right. */
    public void setLeadingIcon(@Nullable Icon icon) {
        this.leadingIcon = icon;
    }

    /** Shows a colour swatch at the right edge; {@code null} draws an empty slot. */
    public void setSwatch(@Nullable Integer argb) {
        // Once called, the swatch stays shown; null keeps the slot but leaves it empty.
        this.showSwatch = true;
        this.swatchColor = argb;
    }

    public void setSwatchAction(@Nullable Runnable action) {
        this.swatchAction = action;
    }

    /**
     * A generic picker button at the right edge. Replaced by the colour swatch when one is
     * configured.
     */
    public void setPickerAction(@Nullable Runnable action, @Nullable Component tooltip) {
        this.pickerAction = action;
        this.pickerTooltip = tooltip;
    }

    /**
     * Shows the registry's object icon at the left and in the dropdown rows; ignored for registries
     * without icons.
     */
    public void setIconRegistry(@Nullable String registryId) {
        // Ids without icons store null, so row height and text offset keep their plain defaults.
        this.iconRegistry = RegistryIcons.hasIcons(registryId) ? registryId : null;
    }

    /** A hint drawn inside the right edge. */
    public void setSuffix(@Nullable Component suffix) {
        this.suffix = suffix;
    }

    /** Enables the dropdown; the function maps the current text to the matching full values. */
    public void setSuggester(@Nullable Function<String, List<String>> suggester) {
        this.suggester = suggester;
    }

    public void setDisabledReason(@Nullable Component reason) {
        this.disabledReason = reason;
    }

    public void setError(@Nullable Component error) {
        this.error = error;
    }

    @Nullable
    public Component error() {
        return error;
    }

    public String text() {
        return box.getValue();
    }

    /**
     * Replaces the content without firing the responder. The caret moves to the start only when
     * the text actually changed.
     */
    public void setTextSilently(String value) {
        if (!value.equals(box.getValue())) {
            // Muting by swapping the responder around setValue; the field copy is what gets
            // restored afterwards.
            box.setResponder(s -> {
            });
            box.setValue(value);
            box.moveCursorToStart(false);
            box.setResponder(responder);
        }
    }

    /** Replaces the content and DOES notify the responder. */
    public void setTextAndNotify(String value) {
        // This goes straight to the box, not through filtered(), so the filter is not applied
        // here.
        box.setValue(value);
        box.moveCursorToEnd(false);
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
        // Both copies must agree, because the muting code restores the box's responder from the
        // field.
        this.box.setResponder(responder);
    }

    // ---- layout ----

    /** Whether a swatch or picker button owns the right 18px. */
    private boolean hasSideButton() {
        return showSwatch || pickerAction != null;
    }

    private int fieldWidth() {
        // 4px gap between the field and the button. With width 100 and a button, the field is 78
        // wide and the button starts at x + 82.
        return hasSideButton() ? width - SIDE_BUTTON - 4 : width;
    }

    /** Dropdown rows are taller when they carry registry icons. */
    private int rowHeight() {
        // 18 fits a 16px icon with a 1px margin above and below; text-only rows need 12.
        return iconRegistry != null ? 18 : 12;
    }

    // ---- rendering ----

    @Override
    public void render(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        if (!visible) {
            return;
        }
        Theme t = ui.theme();
        int fw = fieldWidth();

        // Recessed field.
        int border = error != null ? t.error() : focused ? t.accent() : t.textDisabled();
        if (!enabled) {
            border = Draw.mix(t.textDisabled(), t.panelBg(), 0.5f);
        }
        Draw.rect(g, x, y, fw, height, enabled ? t.panelBgDeep() : Draw.mix(t.panelBgDeep(), t.panelBg(), 0.5f));
        Draw.outline(g, x, y, fw, height, border);

        int textX = x + 5;
        if (leadingIcon != null) {
            leadingIcon.draw(g, x + 5, y + (height - leadingIcon.height()) / 2, t.textDisabled());
            textX += leadingIcon.width() + 4;
        }
        if (iconRegistry != null) {
            // Object icon at the left; an outlined placeholder when the id has no icon.
            if (!RegistryIcons.draw(g, iconRegistry, box.getValue().trim(), x + 2, y + 1, 16)) {
                Draw.outline(g, x + 4, y + 3, 12, 12, Draw.mix(t.textDisabled(), t.panelBgDeep(), 0.4f));
            }
            // x + 21 clears the 16px icon drawn at x + 2, whatever the leading icon set.
            textX = x + 21;
        }
        // The suffix is anchored by its right edge, so the box must not reach under it.
        int suffixW = suffix == null ? 0 : ui.font().width(suffix) + 6;
        if (suffix != null) {
            Draw.text(g, ui.font(), suffix,
                    x + fw - 5 - ui.font().width(suffix), y + (height - 8) / 2, ui.secondaryText());
        }

        box.setX(textX);
        // (18 - 8) / 2 = 5 centres the 8px text line in the field.
        box.setY(y + (height - 8) / 2);
        // With width 100, no icons, button or suffix, the box spans x + 5 to x + 95, 90px wide.
        box.setWidth(x + fw - 5 - textX - suffixW);
        box.setEditable(enabled);
        box.extractRenderState(g, mouseX, mouseY, partialTick);
        // Drawn after the box so it sits on top of the empty edit area.
        if (persistentHint != null && box.getValue().isEmpty() && focused) {
            // Starts 6px further right and is 6px narrower, so it ends where the box does.
            Draw.textFit(g, ui.font(), persistentHint, textX + 6, y + (height - 8) / 2,
                    x + fw - 11 - textX - suffixW, t.textDisabled());
        }

        // The button takes the rightmost 18px of the full width, past the 4px gap after
        // fieldWidth().
        int sx = x + width - SIDE_BUTTON;
        if (showSwatch) {
            // Hover is shown only when a click would actually do something.
            boolean hover = swatchAction != null && enabled
                    && mouseX >= sx && mouseX < sx + SIDE_BUTTON && mouseY >= y && mouseY < y + height;
            Draw.outline(g, sx, y, SIDE_BUTTON, height, hover ? t.accent() : t.outline());
            if (swatchColor == null) {
                // No value: hollow slot.
                Draw.rect(g, sx + 1, y + 1, SIDE_BUTTON - 2, height - 2, t.panelBgDeep());
            } else {
                // Checker first so a translucent swatch shows what it flattens against.
                checker(g, sx + 1, y + 1, SIDE_BUTTON - 2, height - 2);
                Draw.rect(g, sx + 1, y + 1, SIDE_BUTTON - 2, height - 2, swatchColor);
            }
        } else if (pickerAction != null) {
            boolean hover = enabled
                    && mouseX >= sx && mouseX < sx + SIDE_BUTTON && mouseY >= y && mouseY < y + height;
            int face = !enabled ? Draw.mix(t.buttonFace(), t.panelBg(), 0.55f)
                    : hover ? t.buttonFaceHover() : t.buttonFace();
            Draw.bevel(g, sx, y, SIDE_BUTTON, height, face, t.buttonShadow(), t.outline(), false);
            Icon.GRID.drawCentered(g, sx, y, SIDE_BUTTON, height - 2,
                    enabled ? t.textOnLight() : t.textDisabled());
        }
    }

    /** 4px checkerboard filling a region — translucent swatches show what they flatten against. */
    public static void checker(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        for (int cy = 0; cy < h; cy += 4) {
            for (int cx = 0; cx < w; cx += 4) {
                // cx and cy step by 4, so this alternates cells. For example, cx 4 and cy 0 give
                // 1, a dark cell.
                boolean light = ((cx + cy) / 4) % 2 == 0;
                // min() clips the last cell so a width that is not a multiple of 4 never spills
                // past the region.
                Draw.rect(g, x + cx, y + cy, Math.min(4, w - cx), Math.min(4, h - cy),
                        light ? 0xFFCCCCCC : 0xFF888888);
            }
        }
    }

    // ---- suggestions ----

    /** Re-evaluates the suggestions against the current text (call after programmatic refills). */
    public void refreshSuggestions() {
        // With empty text the current list is left as it is rather than cleared.
        if (!box.getValue().isEmpty()) {
            updateSuggestions(false);
        }
    }

    /** Keystrokes refresh only a non-empty list — the field should open quiet, not pop a wall of
     *  values; {@code force} (the Down-arrow shortcut) lists even with no text. */
    private void updateSuggestions(boolean force) {
        // An unfocused field never keeps a list open.
        if (suggester == null || !focused) {
            suggestions = List.of();
            return;
        }
        String text = box.getValue();
        if (text.isEmpty() && !force) {
            suggestions = List.of();
            return;
        }
        List<String> all = suggester.apply(text);
        // A list whose only entry is exactly what's typed offers nothing.
        suggestions = all.size() == 1 && all.get(0).equals(text) ? List.of() : all;
        // The selection is clamped into the new list; -1 stays -1 because min(-1, n - 1) is -1.
        selectedSuggestion = suggestions.isEmpty() ? -1
                : Math.min(selectedSuggestion, suggestions.size() - 1);
        // Scroll resets to the top, then keepSelectionVisible() brings the selected row back into
        // view.
        suggestionScroll = 0;
        keepSelectionVisible();
    }

    private void keepSelectionVisible() {
        if (selectedSuggestion < 0) {
            return;
        }
        if (selectedSuggestion < suggestionScroll) {
            suggestionScroll = selectedSuggestion;
        } else if (selectedSuggestion >= suggestionScroll + VISIBLE_SUGGESTIONS) {
            // With selection 8 and 6 visible rows, scroll becomes 3, showing rows 3 to 8.
            suggestionScroll = selectedSuggestion - VISIBLE_SUGGESTIONS + 1;
        }
    }

    private int listHeight() {
        // +2 for the 1px border above and below. Ten plain suggestions give 6 × 12 + 2 = 74.
        return Math.min(VISIBLE_SUGGESTIONS, suggestions.size()) * rowHeight() + 2;
    }

    /** Flips the dropdown upward when the list would run off the bottom of the screen. */
    private int suggestionsY() {
        int sh = listHeight();
        int below = y + height + 1;
        int screenH = Minecraft.getInstance().getWindow().getGuiScaledHeight();
        // It flips only if the list fits above; otherwise it stays below even if that runs off the
        // screen.
        return below + sh > screenH && y - 1 - sh >= 0 ? y - 1 - sh : below;
    }

    @Override
    public void renderFloating(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        if (suggestions.isEmpty() || !focused) {
            return;
        }
        Theme t = ui.theme();
        int sx = x;
        int sy = suggestionsY();
        int sw = fieldWidth();
        int sh = listHeight();
        int rowH = rowHeight();
        // The shadow is offset by 2px, which floatingBounds() adds to the size.
        Draw.rect(g, sx + 2, sy + 2, sw, sh, 0x66000000);
        Draw.rect(g, sx, sy, sw, sh, t.panelBgDeep());
        Draw.outline(g, sx, sy, sw, sh, t.outline());

        int count = Math.min(VISIBLE_SUGGESTIONS, suggestions.size());
        boolean scrollable = suggestions.size() > VISIBLE_SUGGESTIONS;
        // Reserve the scrollbar band whenever scrolling is possible.
        int textRight = sw - (scrollable ? 8 : 4);
        for (int i = 0; i < count; i++) {
            int index = suggestionScroll + i;
            int iy = sy + 1 + i * rowH;
            boolean hover = mouseX >= sx && mouseX < sx + sw && mouseY >= iy && mouseY < iy + rowH;
            boolean selected = index == selectedSuggestion;
            if (selected || hover) {
                Draw.rect(g, sx + 1, iy, sw - 2, rowH,
                        selected ? t.accent() : Draw.mix(t.panelBgDeep(), t.textOnDark(), 0.1f));
            }
            String value = suggestions.get(index);
            int tx = sx + 5;
            if (iconRegistry != null) {
                if (value.startsWith("#")) {
                    // Tag suggestions have no object to draw a picture of.
                    Draw.text(g, ui.font(), "#", sx + 7, iy + 5, ui.secondaryText());
                } else {
                    RegistryIcons.draw(g, iconRegistry, value, sx + 2, iy + 1, 16);
                }
                tx = sx + 21;
            }
            Draw.textFit(g, ui.font(), Component.literal(value), tx, iy + (rowH - 8) / 2,
                    textRight - (tx - sx), selected ? t.onAccentText() : t.textOnDark());
        }
        if (scrollable) {
            int trackH = sh - 2;
            // The handle is proportional with an 8px minimum. Twelve plain suggestions give a
            // track of 72, a handle of 72 × 6 / 12 = 36 and a maxScroll of 6.
            int handleH = Math.max(8, trackH * VISIBLE_SUGGESTIONS / suggestions.size());
            int maxScroll = suggestions.size() - VISIBLE_SUGGESTIONS;
            // Math.max keeps the divisor at least 1.
            int handleY = sy + 1 + (trackH - handleH) * suggestionScroll / Math.max(1, maxScroll);
            Draw.rect(g, sx + sw - 4, sy + 1, 3, trackH, Draw.mix(t.panelBgDeep(), t.textOnDark(), 0.08f));
            Draw.rect(g, sx + sw - 4, handleY, 3, handleH, t.buttonFace());
        }
    }

    @Override
    @Nullable
    public int[] floatingBounds() {
        if (suggestions.isEmpty() || !focused) {
            return null;
        }
        // The list plus its shadow, matching what renderFloating draws.
        return new int[]{x, suggestionsY(), fieldWidth() + 2, listHeight() + 2};
    }

    @Override
    public boolean floatingClicked(double mx, double my, int button) {
        if (!floatingContains(mx, my)) {
            return false;
        }
        // Subtracting 1 skips the top border. Clicks on the bottom shadow or border map past the
        // visible rows and accept nothing.
        int index = suggestionScroll + (int) ((my - suggestionsY() - 1) / rowHeight());
        if (index >= 0 && index < suggestions.size() && index < suggestionScroll + VISIBLE_SUGGESTIONS) {
            accept(suggestions.get(index));
        }
        // The click is consumed even when it hits no row, so it never reaches widgets underneath.
        return true;
    }

    @Override
    public boolean floatingScrolled(double mx, double my, double amount) {
        if (!floatingContains(mx, my)) {
            return false;
        }
        int maxScroll = Math.max(0, suggestions.size() - VISIBLE_SUGGESTIONS);
        // One row per wheel event regardless of its magnitude, clamped to 0..maxScroll.
        suggestionScroll = Math.max(0, Math.min(maxScroll, suggestionScroll - (int) Math.signum(amount)));
        return true;
    }

    private void accept(String value) {
        ui.click();
        // This does not go through filtered(). setValue notifies the responder with the accepted
        // value.
        box.setValue(value);
        box.moveCursorToEnd(false);
        // Picking a value closes the list.
        suggestions = List.of();
        selectedSuggestion = -1;
    }

    // ---- input ----

    @Override
    public void setFocused(boolean focused) {
        // This must be read before super.setFocused() overwrites this.focused.
        boolean gained = focused && !this.focused;
        super.setFocused(focused);
        box.setFocused(focused);
        if (gained) {
            // A refilled field presents its END, where the distinguishing part of a value is.
            box.moveCursorToEnd(false);
        }
        if (!focused) {
            suggestions = List.of();
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!enabled || !contains(mouseX, mouseY)) {
            return false;
        }
        // The 4px gap and the button strip never reach the edit box; only the button strip itself
        // triggers the action.
        if (mouseX >= x + fieldWidth()) {
            // The side button (swatch or picker) owns the click.
            Runnable action = showSwatch ? swatchAction : pickerAction;
            if (action != null && mouseX >= x + width - SIDE_BUTTON) {
                ui.click();
                action.run();
                return true;
            }
            return false;
        }
        box.setFocused(true);
        box.mouseClicked(new MouseButtonEvent(mouseX, mouseY, new MouseButtonInfo(button, 0)), false);
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!enabled) {
            return false;
        }
        // Navigation keys are intercepted only while a list is open; otherwise they reach the box.
        if (!suggestions.isEmpty()) {
            switch (keyCode) {
                case 81 -> { // down
                    // From -1, Down selects row 0.
                    selectedSuggestion = Math.min(suggestions.size() - 1, selectedSuggestion + 1);
                    keepSelectionVisible();
                    return true;
                }
                case 82 -> { // up
                    // From -1, Up also selects row 0.
                    selectedSuggestion = Math.max(0, selectedSuggestion - 1);
                    keepSelectionVisible();
                    return true;
                }
                case 75 -> { // page up
                    selectedSuggestion = Math.max(0, selectedSuggestion - VISIBLE_SUGGESTIONS);
                    keepSelectionVisible();
                    return true;
                }
                case 78 -> { // page down
                    selectedSuggestion = Math.min(suggestions.size() - 1, selectedSuggestion + VISIBLE_SUGGESTIONS);
                    keepSelectionVisible();
                    return true;
                }
                case 40, 43, 88 -> { // enter / numpad enter accept a highlighted row; tab always accepts
                    // With nothing highlighted, Enter leaves the switch and reaches the edit box
                    // below.
                    if (selectedSuggestion >= 0 || keyCode == 43) {
                        accept(suggestions.get(Math.max(0, selectedSuggestion)));
                        return true;
                    }
                }
                case 41 -> { // escape closes the list, not the screen
                    suggestions = List.of();
                    return true;
                }
                default -> {
                }
            }
        } else if (suggester != null && keyCode == 81 /* down: open the list */) {
            // A forced update lists values even for empty text. If nothing comes back, Down goes
            // on to the box.
            updateSuggestions(true);
            if (!suggestions.isEmpty()) {
                selectedSuggestion = 0;
                return true;
            }
        }
        // Edits made by keys, such as deletion, are checked against the filter like typed
        // characters.
        boolean handled = filtered(() -> box.keyPressed(new KeyEvent(keyCode, scanCode, modifiers)));
        if (handled) {
            // Refreshes after every handled key, caret moves included.
            updateSuggestions(false);
        }
        return handled;
    }

    @Override
    public boolean charTyped(char chr, int modifiers) {
        // A disabled field consumes no characters.
        boolean handled = enabled && filtered(() -> box.charTyped(new CharacterEvent(chr)));
        if (handled) {
            // Drop a stale keyboard highlight so Enter commits the text, not the row that
            // happened to be selected.
            selectedSuggestion = -1;
            updateSuggestions(false);
        }
        return handled;
    }

    @Override
    public boolean capturesText() {
        return true;
    }

    @Override
    public void tick() {
        // No per-tick work.
    }

    @Override
    @Nullable
    public Component tooltip(double mouseX, double mouseY) {
        // The disabled reason outranks every other tooltip.
        if (!enabled && disabledReason != null) {
            return disabledReason;
        }
        // A picker without a tooltip returns null here, so the error is not shown while over the
        // button.
        if (pickerAction != null && !showSwatch && mouseX >= x + width - SIDE_BUTTON) {
            return pickerTooltip;
        }
        if (showSwatch && swatchAction != null && mouseX >= x + width - SIDE_BUTTON) {
            return Component.translatable("confee.tooltip.color_picker");
        }
        return error;
    }

    @Override
    public Component narration() {
        Component value = Component.literal(box.getValue());
        return error == null
                ? Component.translatable("confee.narration.field", label, value)
                : Component.translatable("confee.narration.field_error", label, value, error);
    }

    /**
     * Runs a text edit, but only lets it through if the whole resulting text still passes the
     * filter; otherwise the previous text and caret are restored without notifying the responder.
     */
    private boolean filtered(BooleanSupplier edit) {
        if (filter == null) {
            // Without a filter, the box notifies the responder itself.
            return edit.getAsBoolean();
        }
        String before = box.getValue();
        int cursor = box.getCursorPosition();
        // Muted so that text which is about to be rejected is never reported.
        box.setResponder(s -> {
        });
        boolean handled;
        try {
            handled = edit.getAsBoolean();
        } finally {
            box.setResponder(responder);
        }
        String after = box.getValue();
        // Unchanged text, such as after a caret move, skips both the filter and the notification.
        if (after.equals(before)) {
            return handled;
        }
        if (!this.filter.test(after)) {
            box.setResponder(s -> {
            });
            box.setValue(before);
            box.setCursorPosition(cursor);
            box.setResponder(responder);
            // true consumes the rejected keystroke so it is not handled elsewhere.
            return true;
        }
        if (responder != null) {
            // Called by hand, exactly once, because the responder was muted during the edit.
            responder.accept(after);
        }
        return handled;
    }
}
