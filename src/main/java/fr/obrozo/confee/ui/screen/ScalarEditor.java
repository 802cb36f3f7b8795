/*
 * Picks the inline widget for one scalar option by its type: BOOLEAN becomes a toggle, ENUM a
 * dropdown over the enum's constants, and every other type a text field. The text field parses
 * each edit with ValueText.parseScalar and either passes the parsed value to onChange or shows the
 * problem as the field's error. The toggle and dropdown keep reading the value supplier, while the
 * text field reads it only once, for its starting text.
 */
package fr.obrozo.confee.ui.screen;

import fr.obrozo.confee.core.OptionType;
import fr.obrozo.confee.ui.Labels;
import fr.obrozo.confee.ui.Ui;
import fr.obrozo.confee.ui.ValueText;
import fr.obrozo.confee.ui.widget.ConfeeWidget;
import fr.obrozo.confee.ui.widget.DropdownWidget;
import fr.obrozo.confee.ui.widget.TextFieldWidget;
import fr.obrozo.confee.ui.widget.ToggleWidget;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/** The inline editor one scalar option draws in place: a toggle, a dropdown or a text field. */
final class ScalarEditor {
    /**
     * The widget the caller lays out and renders; field is the same object in the text case and
     * null otherwise, so error() is null for toggles and dropdowns.
     */
    final ConfeeWidget widget;
    @Nullable
    final TextFieldWidget field;

    @SuppressWarnings({"unchecked", "rawtypes"})
    ScalarEditor(Ui ui, Component label, OptionType type, @Nullable Class<? extends Enum<?>> enumClass,
                 Supplier<Object> value, Consumer<Object> onChange,
                 Function<ValueText.Problem, Component> problemText, DropdownWidget.Opener opener) {
        switch (type) {
            case BOOLEAN -> {
                widget = new ToggleWidget(ui, Component.empty(), () -> Boolean.TRUE.equals(value.get()), v -> onChange.accept(v));
                field = null;
            }
            default -> {
                // Integer types pass false and floating types pass true to isNumberText; every
                // other type gets a null filter.
                Predicate<String> filter = type == OptionType.INT || type == OptionType.LONG
                        ? s -> ValueText.isNumberText(s, false)
                        : type == OptionType.FLOAT || type == OptionType.DOUBLE
                        ? s -> ValueText.isNumberText(s, true) : null;
                Object initial = value.get();
                // Float and Double go through ValueText.number; anything else uses String.valueOf,
                // which turns a null value into the text "null".
                String text = initial instanceof Double || initial instanceof Float
                        ? ValueText.number(initial) : String.valueOf(initial);
                // A one-element array lets the change callback refer to the field that is still
                // being constructed.
                TextFieldWidget[] box = new TextFieldWidget[1];
                box[0] = new TextFieldWidget(ui, label, text, Short.MAX_VALUE, filter, s -> {
                    ValueText.Parsed parsed = ValueText.parseScalar(type, s);
                    if (parsed.ok()) {
                        // onChange runs only for text that parses; unparsable text sets an error
                        // and commits nothing.
                        box[0].setError(null);
                        onChange.accept(parsed.value());
                    } else {
                        box[0].setError(problemText.apply(parsed.problem()));
                    }
                });
                widget = box[0];
                field = box[0];
            }
            // enumClass must be non-null for ENUM options, since only this case reads its
            // constants.
            case ENUM -> {
                List<Object> values = Arrays.asList(enumClass.getEnumConstants());
                widget = new DropdownWidget<>(ui, label, values, Labels::enumValue, value, onChange, opener);
                field = null;
            }
        }
    }

    /** The field's current parse error. */
    @Nullable
    Component error() {
        return field == null ? null : field.error();
    }

    int height() {
        // Toggles take 14px of height, while dropdowns and text fields take 18px.
        return widget instanceof ToggleWidget ? 14 : 18;
    }
}
