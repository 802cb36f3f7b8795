package fr.obrozo.confee.format.json;

import fr.obrozo.confee.format.ListStyle;
import fr.obrozo.confee.format.ParsedValue;
import fr.obrozo.confee.format.TextScalars;
import fr.obrozo.confee.format.ValueKind;
import fr.obrozo.confee.format.ValueWriter;
import fr.obrozo.confee.format.toml.TomlStyle;
import fr.obrozo.confee.format.toml.TomlValues;
import fr.obrozo.confee.format.yaml.YamlValues;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Rewrites a JSON or JSON5 value in place, in the style {@link JsonParser} recorded: a string
 * keeps its quote, an integer its radix and sign, a list its layout.
 *
 * <p>Only JSON5 can store {@code NaN} and the infinities.
 */
public final class JsonValues implements ValueWriter {

    private final boolean json5;

    public JsonValues(final boolean json5) {
        this.json5 = json5;
    }

    @Override
    public String write(final ParsedValue original, final Object newValue, final String lineSeparator) {
        if (original.kind() == ValueKind.LIST) {
            return this.list(original, TextScalars.expect(newValue, List.class, original), lineSeparator);
        }
        // Objects, null and mixed arrays are refused rather than rewritten.
        if (!original.kind().isScalar()) {
            throw new IllegalArgumentException("Value '" + original.joinedPath() + "' is read-only");
        }
        return this.scalar(original.kind(), newValue, original.style(), original);
    }

    /**
     * Quotes a string for JSON, JSON5, a YAML double-quoted scalar or a HOCON quoted string.
     * Only the escapes all of them read are used: {@code \\}, the quote, {@code \b \f \n \r \t},
     * and {@code \}{@code u00XX} for the other control characters and DEL.
     *
     * @param value the text.
     * @param quote the quote character, {@code "} or, in JSON5, {@code '}.
     * @return the quoted text.
     */
    public static String string(final String value, final char quote) {
        final StringBuilder out = new StringBuilder(value.length() + 2).append(quote);
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            switch (c) {
                case '\\' -> out.append("\\\\");
                case '\b' -> out.append("\\b");
                case '\f' -> out.append("\\f");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                default -> {
                    if (c == quote) {
                        out.append('\\').append(c);
                    } else if (c < 0x20 || c == 0x7F) {
                        out.append(String.format("\\u%04X", (int) c));
                    } else {
                        out.append(c);
                    }
                }
            }
        }
        return out.append(quote).toString();
    }

    private String scalar(final ValueKind kind, final Object value, final @Nullable Object style, final ParsedValue original) {
        return switch (kind) {
            case BOOLEAN -> TextScalars.expect(value, Boolean.class, original) ? "true" : "false";
            // JSON5 hexadecimal and a leading + come back as they were written.
            case INTEGER -> TomlValues.integer(TextScalars.integral(value, original),
                    style instanceof final TomlStyle.IntegerStyle s ? s : TomlStyle.IntegerStyle.DEFAULT);
            case FLOAT -> this.floating(TextScalars.fractional(value, original));
            case STRING -> string(TextScalars.expect(value, String.class, original),
                    style instanceof final JsonParser.StringStyle s ? s.quote() : JsonParser.StringStyle.DOUBLE.quote());
            default -> throw new IllegalArgumentException("Unsupported list element in '" + original.joinedPath() + "'");
        };
    }

    private String floating(final Number value) {
        final double d = value.doubleValue();
        if (this.json5 && Double.isNaN(d)) {
            return "NaN";
        }
        if (this.json5 && Double.isInfinite(d)) {
            return d > 0 ? "Infinity" : "-Infinity";
        }
        // Plain JSON has no literal for them: TextScalars refuses NaN and the infinities.
        return TextScalars.floating(value);
    }

    private String list(final ParsedValue original, final List<?> values, final String lineSeparator) {
        final ListStyle style = original.style() instanceof final ListStyle s ? s : ListStyle.INLINE;
        // A list read empty has no element kind: the first new element decides it.
        final ValueKind kind = original.elementKind() != null ? original.elementKind() : YamlValues.guess(values);
        final String[] items = new String[values.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = this.scalar(kind, values.get(i), style.elementStyle(), original);
        }
        return style.format(items, lineSeparator);
    }
}
