/*
 * Builds one option line of the editor. The row reads the option's value and its visibility and
 * enabled conditions from the edit session. It lays out a label header and a wrapped subtitle
 * above the control, and draws a modified dot, a restart marker, a reset icon and any validation
 * error. sync first re-evaluates the conditions, then pushes session values into unfocused text
 * controls, and finally shows the reset icon only when the row is visible and editable and its
 * value is not the default. layout must run before render and tooltip, because it stores the
 * position, wraps the subtitle and computes the label width they use. A toggle control switches
 * the row to an inline layout, where the toggle sits on the left and carries the label itself.
 */
package fr.obrozo.confee.ui.screen;

import fr.obrozo.confee.api.Theme;
import fr.obrozo.confee.core.Conditions;
import fr.obrozo.confee.core.ConfigSource;
import fr.obrozo.confee.core.Option;
import fr.obrozo.confee.core.Section;
import fr.obrozo.confee.ui.EditSession;
import fr.obrozo.confee.ui.Labels;
import fr.obrozo.confee.ui.Ui;
import fr.obrozo.confee.ui.ValueText;
import fr.obrozo.confee.ui.render.Draw;
import fr.obrozo.confee.ui.render.Icon;
import fr.obrozo.confee.ui.widget.ConfeeWidget;
import fr.obrozo.confee.ui.widget.IconButton;
import fr.obrozo.confee.ui.widget.MultilineFieldWidget;
import fr.obrozo.confee.ui.widget.SliderWidget;
import fr.obrozo.confee.ui.widget.StepperWidget;
import fr.obrozo.confee.ui.widget.TextFieldWidget;
import fr.obrozo.confee.ui.widget.ToggleWidget;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.Nullable;

/** One option line: (accent dot when modified) label + restart marker + reset icon, optional subtitle, the control. */
class OptionRow extends Row {
    /**
     * Pixel height of the label line in stacked rows; inline rows use 14 instead.
     */
    static final int LABEL_H = 11;
    /**
     * Side of the reset icon; the restart marker is drawn two pixels smaller.
     */
    static final int ICON = 11;
    /**
     * Left gutter that holds the modified dot; the label and the content start this far right of
     * x.
     */
    static final int DOT_GUTTER = 6;

    protected final EditSession session;
    protected final Option<?> option;
    protected final Component name;
    @Nullable protected final Component description;
    /** The control, or null for rows without one. */
    @Nullable protected final ConfeeWidget control;
    /** Text field of the control ({@code null} for non-text controls), synced/errored here too. */
    @Nullable protected final TextFieldWidget field;
    /** Shown as grey text under the label. */
    @Nullable protected final Component subtitle;
    /**
     * Subtitle wrapped to the current width; layoutSubtitle refills it, and it stays empty until
     * the first layout.
     */
    private List<FormattedCharSequence> subtitleLines = List.of();
    protected final IconButton reset;
    /** Inline rows put the label right of the toggle and shift the content area. */
    private final boolean inline;
    /** Sliders render their value into their label. */
    private final boolean slider;
    /**
     * Width available to the label text, set by layout and used both to clip the label and to size
     * its tooltip hit box.
     */
    private int labelW;
    /**
     * Set by updateConditions when the visibleIf condition fails; the row then reports itself
     * hidden and hides every widget.
     */
    protected boolean hiddenByCondition;
    /** False when disabled by a condition OR read-only: controls greyed. */
    protected boolean editable = true;

    OptionRow(Ui ui, EditSession session, Option<?> option, Component name, @Nullable Component description, @Nullable ConfeeWidget control) {
        super(ui);
        this.session = session;
        this.option = option;
        this.name = name;
        this.description = description;
        this.control = control;
        // A plain text control is used directly; for a stepper its inner field is used, so value
        // syncing and error display also apply there. Any other control leaves field null.
        this.field = control instanceof TextFieldWidget t ? t
                : control instanceof StepperWidget st ? st.field() : null;
        this.subtitle = Labels.subtitle(session.handle().schema(), option);
        this.inline = control instanceof ToggleWidget;
        this.slider = control instanceof SliderWidget;
        // Resetting goes through the session, so the next sync shows the default value and hides
        // this icon again.
        this.reset = new IconButton(ui, Icon.RESET, Component.translatable(resetKey(session)),
                ICON, () -> ui.theme().textOnDark(), () -> session.resetToDefault(option));
    }

    /** `restore_option` on a raw file, `reset_option` elsewhere. */
    static String resetKey(EditSession session) {
        return session.handle().schema().source() == ConfigSource.RAW_FILE
                ? "confee.tooltip.restore_option" : "confee.tooltip.reset_option";
    }

    Option<?> option() {
        return option;
    }

    /** Sliders show their live value in the label. */
    Component labelText() {
        if (slider) {
            String value = ValueText.number(session.get(option));
            Component unit = Labels.unit(option);
            return Component.translatable("confee.slider.label", name,
                    unit == null ? Component.literal(value) : Component.literal(value + " ").append(unit));
        }
        return name;
    }

    @Override
    final void sync() {
        // Conditions are evaluated first because the widget states and the reset visibility below
        // both depend on hiddenByCondition and editable.
        updateConditions();
        syncValue();
        reset.setVisible(!hiddenByCondition && editable && !session.isDefault(option));
    }

    private void updateConditions() {
        Section root = session.handle().schema().root();
        // Conditions are tested against live session values, not saved ones, so dependent rows
        // react to unsaved edits.
        hiddenByCondition = !Conditions.test(option.visibleIf(), root, o -> session.get(o));
        editable = !option.readOnly() && Conditions.test(option.enabledIf(), root, o -> session.get(o));
        for (ConfeeWidget widget : widgets()) {
            widget.setVisible(!hiddenByCondition);
            // The reset icon keeps its enabled state; when the row is not editable, sync hides it
            // instead.
            if (widget != reset) widget.setEnabled(editable);
        }
    }

    /** Push external changes (reset) into unfocused text fields, without clobbering in-progress typing. */
    void syncValue() {
        // Multiline areas are never captured in field, so they are handled here on their own; a
        // focused area is left alone so text being typed is not overwritten.
        if (control instanceof MultilineFieldWidget area && !area.isFocused()) {
            String shown = String.valueOf(session.get(option));
            if (!shown.equals(area.text())) {
                area.setTextSilently(shown);
                area.setError(null);
            }
        }
        if (field == null || field.isFocused()) return;
        Object shown = session.get(option);
        ValueText.Parsed parsed = ValueText.parse(option, field.text());
        // If the current text already parses to the session value, it is kept as typed, so an
        // equivalent spelling the user entered is preserved.
        if (parsed.ok() && Objects.equals(parsed.value(), shown)) return;
        String text = ValueText.toFieldText(option, shown);
        field.setTextSilently(text);
        // The new text is parsed again so that an invalid stored value still shows its reason
        // under the field; a valid value clears the error.
        ValueText.Parsed check = ValueText.parse(option, text);
        field.setError(check.reason() != null ? ValueText.reason(check.reason()) : null);
    }

    @Override
    boolean hidden() {
        return hiddenByCondition;
    }

    /** Height of the label line plus the wrapped subtitle lines. */
    protected int headerHeight() {
        int base = inline ? 14 : LABEL_H;
        // Example: a stacked row with two subtitle lines is 11 + 2 * 10 + 2 = 33 pixels tall;
        // inline rows use a base of 14 and a spacing of 3.
        return subtitleLines.isEmpty() ? base : base + subtitleLines.size() * 10 + (inline ? 3 : 2);
    }

    /** Wrap the subtitle to the content width (call from {@link #layout}). */
    protected void layoutSubtitle(int width) {
        // The wrap width leaves out the dot gutter and 4 pixels of padding, but never drops below
        // 40 pixels.
        subtitleLines = subtitle == null ? List.of()
                : ui.font().split(subtitle, Math.max(40, width - DOT_GUTTER - 4));
    }

    protected void renderSubtitle(GuiGraphicsExtractor g) {
        // The subtitle starts right below the label line, 17 pixels down for inline rows and 11
        // otherwise; each line advances 10 pixels, matching headerHeight.
        int ly = y + (inline ? 17 : 11);
        int color = editable ? ui.secondaryText() : ui.theme().textDisabled();
        for (FormattedCharSequence line : subtitleLines) {
            Draw.text(g, ui.font(), line, x + DOT_GUTTER, ly, color);
            ly += 10;
        }
    }

    @Override
    int layout(int x, int y, int width) {
        this.x = x;
        this.y = y;
        this.width = width;
        layoutSubtitle(width);

        int iconsX = x + width - ICON;
        // The icon sits flush right, one pixel down on the taller inline line or one pixel up on
        // the stacked label.
        reset.setBounds(iconsX, y + (inline ? 1 : -1), ICON, ICON);

        int contentX = x + DOT_GUTTER;
        int contentW = width - DOT_GUTTER;
        if (inline) {
            // The inline toggle is a 28x14 box on the left. Example: width 200 leaves 200 - 6 - 28
            // - 6 - 22 - 6 = 132 for the label, which keeps room for the marker, the reset icon
            // and the gutters.
            control.setBounds(contentX, y, 28, 14);
            labelW = width - DOT_GUTTER - 28 - DOT_GUTTER - ICON * 2 - DOT_GUTTER;
            return height = headerHeight();
        }
        // Example: width 200 gives contentW 194 and labelW 194 - 22 - 6 = 166.
        labelW = contentW - ICON * 2 - DOT_GUTTER;
        int h = headerHeight();
        // The control goes below the header at full content width; its height comes from
        // heightFor, so a multi-line control makes the row taller.
        if (control != null) {
            int controlH = control.heightFor(contentW);
            control.setBounds(contentX, y + h, contentW, controlH);
            h += controlH;
        }
        // One extra label line is reserved for the error text that render draws below the control.
        if (error() != null) h += LABEL_H;
        return height = h;
    }

    /** Label color: white when enabled, disabled grey when read-only/conditioned. */
    protected int labelColor() {
        return editable ? ui.theme().textOnDark() : ui.theme().textDisabled();
    }

    @Override
    void render(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        Theme t = ui.theme();
        int lineY = inline ? y + 3 : y + 1;
        // The accent dot marks a modified value; read-only options never get it.
        if (!session.isDefault(option) && !option.readOnly()) {
            Draw.rect(g, x, lineY + 2, 3, 3, t.accent());
        }
        // Inline rows hand the clipped plain name to the toggle, which draws the label itself, so
        // no slider value appears there.
        if (inline) {
            ((ToggleWidget) control).setLabel(Component.literal(Draw.fit(ui.font(), name.getString(), labelW)));
        } else {
            Draw.textFit(g, ui.font(), labelText(), x + DOT_GUTTER, lineY, labelW, labelColor());
        }
        renderSubtitle(g);
        renderRestartIcon(g);
        reset.render(g, mouseX, mouseY, delta);
        if (control != null) control.render(g, mouseX, mouseY, delta);
        Component error = error();
        if (error != null) {
            // The error goes under the text field when there is one (including a stepper's inner
            // field), otherwise under the control; error() is non-null only when one of these
            // exists.
            ConfeeWidget under = field != null ? field : control;
            Draw.textFit(g, ui.font(), error, x + 6, under.y + under.height + 2, width - 6, t.error());
        }
    }

    /** Exclamation mark for restart-required options, to the left of the reset icon. */
    protected void renderRestartIcon(GuiGraphicsExtractor g) {
        if (!option.requiresRestart()) return;
        int wx = warningX();
        int wy = inline ? y + 2 : y;
        Draw.rect(g, wx, wy, ICON - 2, ICON - 2, ui.theme().warning());
        Icon.EXCLAMATION.drawCentered(g, wx, wy, ICON - 2, ICON - 2, ui.theme().outline());
    }

    protected int warningX() {
        // The marker sits left of the reset icon with a 3-pixel gap; e.g. x 0 and width 200 give
        // 200 - 11 - 3 - 9 = 177.
        return x + width - ICON - 3 - (ICON - 2);
    }

    @Override
    List<ConfeeWidget> widgets() {
        // The reset icon is always in the list, so updateConditions also sets its visibility along
        // with the control's.
        List<ConfeeWidget> list = new ArrayList<>(2);
        if (control != null) list.add(control);
        list.add(reset);
        return list;
    }

    @Override
    @Nullable
    ConfeeScreen.TooltipTarget tooltip(double mx, double my) {
        // The restart marker is checked first, so hovering it shows the restart tooltip rather
        // than the label's.
        if (option.requiresRestart()) {
            int wx = warningX();
            int wy = inline ? y + 2 : y;
            if (mx >= wx && mx < wx + ICON - 2 && my >= wy && my < wy + ICON - 2) {
                return new ConfeeScreen.TooltipTarget(List.of(option, "restart"),
                        Component.translatable("confee.tooltip.requires_restart"), new int[]{wx, wy, ICON - 2, ICON - 2});
            }
        }
        int labelX = inline ? x + DOT_GUTTER + 28 + DOT_GUTTER : x + DOT_GUTTER;
        int lineH = inline ? 14 : LABEL_H;
        // The hit width is the drawn label width, clipped to labelW (or to the full width before
        // any layout), and at least 20 pixels so a short label can still be hovered.
        int textW = Math.min(labelW <= 0 ? width : labelW, ui.font().width(inline ? name : labelText()));
        if (mx < labelX || mx >= labelX + Math.max(textW, 20) || my < y || my >= y + lineH) return null;
        Component text = tooltipText();
        // Stacked rows anchor the tooltip to the whole header including the subtitle; inline rows
        // anchor it to the label line only.
        int blockH = inline ? lineH : headerHeight();
        return text == null ? null : new ConfeeScreen.TooltipTarget(List.of(option, "label"), text,
                new int[]{labelX, y, Math.max(textW, 20), blockH});
    }

    /**
     * Description, plus the disabled-reason hint when a condition locks the option
     * (naming the controlling option).
     */
    @Nullable
    protected Component tooltipText() {
        Component condition = null;
        // The hint is added only when an enabledIf condition, not read-only status, is what
        // disables the row.
        if (!editable && !option.readOnly() && option.enabledIf() != null) {
            Section root = session.handle().schema().root();
            String target = Conditions.target(option.enabledIf());
            // The controlling option's display name is looked up in the schema; an unknown path
            // falls back to the raw path text.
            Component targetName = root.findOption(target)
                    .map(o -> Labels.name(session.handle().schema(), o, o.path()))
                    .orElse(Component.literal(target));
            condition = Component.translatable("confee.tooltip.condition", targetName);
        }
        if (description == null) return condition;
        // Description and hint are joined by a newline; copy() keeps the shared description
        // component unchanged.
        return condition == null ? description : description.copy().append("\n").append(condition);
    }

    /** The field-validation reason (text fields) or control error, rendered under the control. */
    @Nullable
    private Component error() {
        return field != null ? field.error() : (control != null ? control.widgetError() : null);
    }

    @Override
    boolean hasError() {
        // A hidden row never reports an error, so an invalid field that a condition hides does not
        // count.
        return !hiddenByCondition && error() != null;
    }
}
