package fr.obrozo.confee.ui.screen;

import fr.obrozo.confee.core.Option;
import fr.obrozo.confee.core.OptionType;
import fr.obrozo.confee.core.StackText;
import fr.obrozo.confee.core.Validated;
import fr.obrozo.confee.ui.Suggestions;
import fr.obrozo.confee.ui.Ui;
import fr.obrozo.confee.ui.ValueText;
import fr.obrozo.confee.ui.widget.ConfeeWidget;
import fr.obrozo.confee.ui.widget.TextFieldWidget;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

import org.jetbrains.annotations.Nullable;

/**
 * The inline editor a stack option draws in place: a compact id field with an item icon and the
 * item suggester, a count box when the spec has a count, and — when the spec has components — a
 * second line for the trailing SNBT, parsed by {@link StackText}. It re-checks the composed value
 * through the option's validator ({@link Option#validateElement} for list elements).
 */
final class StackEditor {
    /** Width of the count box on the id line. */
    static final int COUNT_W = 40;

    /**
     * Horizontal gap between the id and count boxes, and vertical gap before the SNBT line.
     */
    private static final int GAP = 2;

    private final Option<?> option;
    private final Option.StackSpec spec;
    final TextFieldWidget item;
    @Nullable
    final TextFieldWidget count;
    @Nullable
    final TextFieldWidget extra;
    /** Count parsed from the initial value, used while there is no count box. */
    private int hiddenCount = 1;
    @Nullable
    private Component error;

    StackEditor(Ui ui, Option<?> option, Component label, String value,
                BiConsumer<String, Consumer<String>> picker, Runnable edited) {
        this.option = option;
        this.spec = option.stackSpec();
        String id = value;
        String count = "1";
        String extra = "";
        // If the value does not parse, the whole string stays as the id, with count "1" and no
        // extra; check() then reports it.
        try {
            StackText stack = StackText.parse(value);
            id = stack.id();
            count = Integer.toString(stack.count());
            this.hiddenCount = stack.count();
            extra = stack.extra() == null ? "" : stack.extra();
        } catch (IllegalArgumentException ignored) {}
        this.item = new TextFieldWidget(ui, label, id, Short.MAX_VALUE, null, s -> edited.run());
        this.item.setIconRegistry("minecraft:item");
        this.item.setSuggester(Suggestions.forSources("minecraft:item", false, null, option.path()));
        this.item.setHint(Component.translatable("confee.stack.item"));
        TextFieldWidget itemField = this.item;
        // The picker gets the trimmed id and a setter that also notifies, so a pick runs the same
        // edit path as typing.
        this.item.setPickerAction(() -> picker.accept(itemField.text().trim(), itemField::setTextAndNotify),
                Component.translatable("confee.tooltip.pick"));
        if (spec.count()) {
            this.count = new TextFieldWidget(ui, Component.translatable("confee.stack.count"),
                    count, 6, s -> ValueText.isNumberText(s, false), s -> edited.run());
        } else {
            this.count = null;
        }
        if (spec.components()) {
            this.extra = new TextFieldWidget(ui, Component.translatable("confee.stack.extra"),
                    extra, Short.MAX_VALUE, null, s -> edited.run());
            this.extra.setHint(Component.translatable("confee.stack.extra_hint"));
        } else {
            this.extra = null;
        }
        // Checked at construction so an invalid initial value shows its error right away.
        check();
    }

    List<ConfeeWidget> widgets() {
        List<ConfeeWidget> list = new ArrayList<>(3);
        list.add(item);
        if (count != null) {
            list.add(count);
        }
        if (extra != null) {
            list.add(extra);
        }
        return list;
    }

    /** Lays out at {@code (x, y)} within {@code width}; returns the height consumed. */
    int layout(int x, int y, int width) {
        // e.g. width 200 with a count box: id box 158 px, count box at x + 160.
        int itemW = count == null ? width : width - COUNT_W - GAP;
        item.setBounds(x, y, itemW, 18);
        if (count != null) {
            count.setBounds(x + itemW + GAP, y, COUNT_W, 18);
        }
        int h = 18;
        if (extra != null) {
            extra.setBounds(x, y + h + GAP, width, 18);
            h += 18 + GAP;
        }
        // 11 px more for the error line drawn under the last field.
        return h + (error != null ? 11 : 0);
    }

    @Nullable
    Component error() {
        return error;
    }

    /**
     * Parses the fields and validates the composed SNBT; clears the error when valid and returns
     * that SNBT for the caller to commit, or {@code null} when the fields do not yet compose into
     * a clean stack (the field state is kept, the parse error shown).
     */
    @Nullable
    String check() {
        // Clears every error first, so after this pass at most one field carries the message.
        error = null;
        item.setError(null);
        if (count != null) {
            count.setError(null);
        }
        if (extra != null) {
            extra.setError(null);
        }
        String id = item.text().trim();
        // A brace-led id is rejected with the general stack error before the registry lookup.
        if (id.startsWith("{")) {
            return fail(item, Component.translatable("confee.error.stack"));
        }
        Identifier rl = Identifier.tryParse(id);
        if (rl == null || !BuiltInRegistries.ITEM.containsKey(rl)) {
            return fail(item, Component.translatable("confee.error.unknown_item", id));
        }
        Item found = BuiltInRegistries.ITEM.getValue(rl);
        int n = hiddenCount;
        if (count != null) {
            try {
                n = Integer.parseInt(count.text().trim());
            } catch (NumberFormatException nfe) {
                return fail(count, Component.translatable("confee.error.not_an_integer"));
            }
            // maxCount > 0 is an explicit limit; 0 means the item's default max stack size; a
            // negative value means no upper bound.
            int max = spec.maxCount() > 0 ? spec.maxCount()
                    : spec.maxCount() == 0 ? found.getDefaultMaxStackSize() : Integer.MAX_VALUE;
            if (n < 1 || n > max) {
                return fail(count, Component.translatable("confee.error.range", 1, max));
            }
        }
        String extraText = extra == null ? null : extra.text().trim();
        // Empty extra text is allowed; non-empty text must start with "{" and pass
        // StackText.extraProblem.
        if (extraText != null && !extraText.isEmpty()
                && (!extraText.startsWith("{") || StackText.extraProblem(extraText) != null)) {
            return fail(extra, Component.translatable("confee.error.snbt"));
        }
        String snbt = new StackText(rl.toString(), n, extraText).write();
        // Elements of a list option go through the element validator, not the whole-list one.
        Validated<?> validated = option.type() == OptionType.LIST ? option.validateElement(snbt) : option.validate(snbt);
        // A failure with no reason is not shown, and the SNBT is still returned.
        if (!validated.isOk() && validated.reason() != null) {
            return fail(item, ValueText.reason(validated.reason()));
        }
        return snbt;
    }

    @Nullable
    private String fail(TextFieldWidget field, Component message) {
        field.setError(message);
        this.error = message;
        return null;
    }
}
