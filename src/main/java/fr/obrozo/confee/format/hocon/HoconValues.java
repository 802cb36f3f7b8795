package fr.obrozo.confee.format.hocon;

import fr.obrozo.confee.format.ListStyle;
import fr.obrozo.confee.format.ParsedValue;
import fr.obrozo.confee.format.TextScalars;
import fr.obrozo.confee.format.ValueKind;
import fr.obrozo.confee.format.ValueWriter;
import fr.obrozo.confee.format.json.JsonValues;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

/**
 * Writes scalar values for the HOCON backend, using the original {@link HoconStyle} recorded at parse time.
 *
 * <p><b>Overview</b>: booleans render as {@code true} / {@code false}, integers and floats via
 * {@link TextScalars#integral(Object, ParsedValue)} / {@link TextScalars#fractional(Object, ParsedValue)}, strings per
 * {@link HoconStyle.Quote} ({@code "…"}, {@code """…"""}, or a bare word when that is unambiguous), and lists in
 * the recorded {@link HoconStyle.ArrayStyle} layout.
 *
 * <p><b>Scope</b>: implements {@link #write(ParsedValue, Object, String)}; read-only kinds are rejected during value
 * encoding.
 */
public final class HoconValues implements ValueWriter {

    /**
     * A string that looks like a number would round-trip as a number, so it must be quoted.
     */
    private static final Pattern NUMBER_LIKE = Pattern.compile("-?[0-9.].*");

    /**
     * Characters that are significant to the HOCON lexer and so force quoting.
     */
    private static final String FORBIDDEN = "$\"{}[]:=,+#`^?!@*&\\";

    /**
     * The kind recorded at parse time picks the encoding, not the class of newValue, so a value
     * keeps the kind it was read as.
     */
    @Override
    public String write(final ParsedValue original, final Object newValue, final String lineSeparator) {
        return switch (original.kind()) {
            case BOOLEAN -> TextScalars.expect(newValue, Boolean.class, original) ? "true" : "false";
            case INTEGER -> Long.toString(TextScalars.integral(newValue, original));
            case FLOAT -> floating(TextScalars.fractional(newValue, original));
            case STRING -> string(TextScalars.expect(newValue, String.class, original), original.style());
            case LIST -> list(original, TextScalars.expect(newValue, List.class, original), lineSeparator);
            // Any kind other than the five handled here is refused rather than re-rendered.
            default -> throw new IllegalArgumentException("Value '" + original.joinedPath() + "' is read-only");
        };
    }

    private static String floating(final Number value) {
        final double d = value.doubleValue();
        // HOCON numbers follow JSON syntax, which has no NaN or infinity literal, so these values
        // are refused outright.
        if (Double.isNaN(d) || Double.isInfinite(d)) {
            throw new IllegalArgumentException("HOCON cannot store " + d);
        }
        return TextScalars.floating(value);
    }

    /**
     * Renders a string according to its quoting style, quoting whenever the rules demand it.
     */
    static String string(final String value, final @Nullable Object style) {
        // Without a recorded StringStyle, the value is written as a JSON-quoted string.
        // CONCATENATED also ends up in the default branch and is quoted.
        final HoconStyle.Quote quote = style instanceof HoconStyle.StringStyle s ? s.quote() : HoconStyle.Quote.QUOTED;
        return switch (quote) {
            // Triple-quoted text has no escapes, so a value containing """ cannot be enclosed. A
            // value ending in " is also sent to the escaped form so the closing delimiter stays
            // unambiguous.
            case TRIPLE -> value.contains("\"\"\"") || value.endsWith("\"")
                    ? JsonValues.string(value, '"')
                    : "\"\"\"" + value + "\"\"\"";
            case UNQUOTED -> canStayUnquoted(value) ? value : JsonValues.string(value, '"');
            default -> JsonValues.string(value, '"');
        };
    }

    /**
     * Returns whether {@code value} is safe to use as an unquoted HOCON token.
     */
    static boolean canStayUnquoted(final String value) {
        // Rejects empty or padded text, // (a comment start) and line breaks or tabs, all of which
        // an unquoted token cannot carry as written.
        if (value.isEmpty() || !value.equals(value.strip()) || value.contains("//") || value.contains("\n") || value.contains("\r") || value.contains("\t")) {
            return false;
        }
        final String lower = value.toLowerCase(Locale.ROOT);
        // Keywords in any case are quoted, and so is number-like text. The pattern matches
        // anything starting with a digit, '.', or '-' followed by either, so "1abc", ".5" and "-x"
        // stay quoted but "-x" does not.
        if (lower.equals("true") || lower.equals("false") || lower.equals("null") || NUMBER_LIKE.matcher(value).matches()) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            if (FORBIDDEN.indexOf(value.charAt(i)) >= 0) {
                return false;
            }
        }
        // A run of several spaces is not kept unquoted.
        return !value.contains("  ");
    }


    /**
     * Writes a HOCON array. A non-empty, multi-line array recorded without commas is written
     * one element per line with no separators; every other array goes through
     * {@link ListStyle#format}.
     */
    private static String list(final ParsedValue original, final List<?> items, final String lineSeparator) {
        // With no recorded ArrayStyle, the array is written inline with commas.
        final HoconStyle.ArrayStyle style = original.style() instanceof HoconStyle.ArrayStyle s
                ? s
                : new HoconStyle.ArrayStyle(ListStyle.INLINE, true, false);
        // A parsed element kind wins. Otherwise the first item's Java type decides for all items,
        // so later items of another type fail the element checks.
        final ValueKind kind = original.elementKind() != null ? original.elementKind() : guess(items);
        final String[] parts = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            parts[i] = element(items.get(i), kind, style.layout().elementStyle(), original);
        }
        final ListStyle layout = style.layout();
        // Comma-separated, single-line and empty arrays all go through ListStyle.format.
        if (style.commas() || !layout.multiline() || parts.length == 0) {
            return layout.format(parts, lineSeparator);
        }
        // Comma-free body: HOCON separates these elements by the line breaks alone.
        final String indent = layout.elementIndent().isEmpty() ? "  " : layout.elementIndent();
        final StringBuilder out = new StringBuilder("[");
        for (final String part : parts) {
            out.append(lineSeparator).append(indent).append(part);
        }
        return out.append(lineSeparator).append(layout.closingIndent()).append(']').toString();
    }

    private static String element(final Object item, final @Nullable ValueKind kind, final @Nullable Object style, final ParsedValue original) {
        if (kind == null) {
            throw new IllegalArgumentException("Cannot write element " + item + " of '" + original.joinedPath() + "'");
        }
        return switch (kind) {
            case BOOLEAN -> TextScalars.expect(item, Boolean.class, original) ? "true" : "false";
            case INTEGER -> Long.toString(TextScalars.integral(item, original));
            case FLOAT -> floating(TextScalars.fractional(item, original));
            case STRING -> string(TextScalars.expect(item, String.class, original), style);
            // Nested lists and other kinds cannot be list elements here.
            default -> throw new IllegalArgumentException("Unsupported list element in '" + original.joinedPath() + "'");
        };
    }

    /**
     * Inspects only the first item. Integer and Float count as well as Long and Double, and
     * anything else, null included, is treated as a string.
     */
    private static @Nullable ValueKind guess(final List<?> items) {
        if (items.isEmpty()) {
            return null;
        }
        final Object first = items.get(0);
        if (first instanceof Boolean) {
            return ValueKind.BOOLEAN;
        }
        if (first instanceof Long || first instanceof Integer) {
            return ValueKind.INTEGER;
        }
        if (first instanceof Double || first instanceof Float) {
            return ValueKind.FLOAT;
        }
        return ValueKind.STRING;
    }
}
