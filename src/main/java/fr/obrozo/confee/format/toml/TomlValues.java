/*
 * Stateless singleton ValueWriter. write dispatches on the original parsed value's kind, checks
 * that the new Java value has the matching type, and renders it with the original's style record
 * when one of the right kind is attached, otherwise with defaults. TomlConfigWriter also calls the
 * static scalar, array and key helpers directly with default styles. A type mismatch throws
 * IllegalArgumentException naming the value's joined path. Kinds other than boolean, integer,
 * float, string and list are refused as read-only.
 */
package fr.obrozo.confee.format.toml;

import fr.obrozo.confee.format.ParsedValue;
import fr.obrozo.confee.format.ValueKind;
import fr.obrozo.confee.format.ValueWriter;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

/**
 * Rewrites a scalar TOML value or array, keeping the original's quoting, radix and
 * array layout where possible.
 */
public final class TomlValues implements ValueWriter {

    public static final TomlValues INSTANCE = new TomlValues();

    /**
     * TOML bare keys allow only ASCII letters, digits, underscore and hyphen; any other key must
     * be quoted.
     */
    private static final Pattern BARE_KEY = Pattern.compile("[A-Za-z0-9_-]+");

    private TomlValues() {
    }

    @Override
    public String write(ParsedValue original, Object value, String nl) {
        // Example: an integer originally written as 0xff carries IntegerStyle(16, false, false),
        // so the new value 255 is written back as "0xff".
        return switch (original.kind()) {
            case BOOLEAN -> bool(expect(value, Boolean.class, original));
            case INTEGER -> integer(integral(value, original), original.style() instanceof TomlStyle.IntegerStyle s ? s : TomlStyle.IntegerStyle.DEFAULT);
            case FLOAT ->
                    floating(fractional(value, original));
            case STRING ->
                    string(expect(value, String.class, original), original.style() instanceof TomlStyle.StringStyle s ? s : TomlStyle.StringStyle.DEFAULT, nl);
            case LIST -> list(original, expect(value, List.class, original), nl);
            default -> throw new IllegalArgumentException("Value '" + original.joinedPath() + "' is read-only");
        };
    }

    // ---- scalars ---------------------------------------------------------

    public static String bool(boolean value) {
        return value ? "true" : "false";
    }

    public static String integer(long value, TomlStyle.IntegerStyle style) {
        // Negative values always fall back to decimal, so -5 with a hex style becomes "-5". The
        // plus sign is only added on this decimal path and only for values of zero or more.
        if (style.radix() == 10 || value < 0) {
            String digits = Long.toString(value);
            return style.plusSign() && value >= 0 ? "+" + digits : digits;
        }
        String digits = Long.toString(value, style.radix());
        if (style.upperCase()) {
            digits = digits.toUpperCase(Locale.ROOT);
        }
        // Any radix other than 16 or 8 gets the binary prefix.
        String prefix = switch (style.radix()) {
            case 16 -> "0x";
            case 8 -> "0o";
            default -> "0b";
        };
        return prefix + digits;
    }

    public static String floating(Number value) {
        double d = value.doubleValue();
        // NaN and infinities use TOML's nan, inf and -inf keywords. A Float is printed at float
        // precision, so 0.1f gives "0.1".
        if (Double.isNaN(d)) {
            return "nan";
        }
        if (Double.isInfinite(d)) {
            return d > 0 ? "inf" : "-inf";
        }
        return value instanceof Float f ? Float.toString(f) : Double.toString(d);
    }

    public static String string(String value, TomlStyle.StringStyle style, String nl) {
        // A line break right after the opening delimiter is trimmed on read, so a value that starts
        // with one gets one before it.
        String open = style.openNewline() || value.startsWith("\n") || value.startsWith("\r\n") ? nl : "";
        // open is only used by the two multiline quotes.
        return switch (style.quote()) {
            case BASIC -> basic(value);
            // A literal string cannot escape anything, so a value with an apostrophe or a control
            // character other than tab falls back to a basic string.
            case LITERAL -> canBeLiteral(value, false) ? "'" + value + "'" : basic(value);
            case ML_BASIC ->
                    "\"\"\"" + open + multilineBasicBody(value) + "\"\"\"";
            // Falls back to a multiline basic string when the value has control characters other
            // than tab, LF or CRLF, or contains ''' which would close the literal early.
            case ML_LITERAL -> canBeLiteral(value, true) && !value.contains("'''")
                    ? "'''" + open + value + "'''"
                    : "\"\"\"" + open + multilineBasicBody(value) + "\"\"\"";
        };
    }

    public static String basic(String value) {
        StringBuilder out = new StringBuilder(value.length() + 2).append('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\' -> out.append("\\\\");
                case '"' -> out.append("\\\"");
                case '\b' -> out.append("\\b");
                case '\t' -> out.append("\\t");
                case '\n' -> out.append("\\n");
                case '\f' -> out.append("\\f");
                case '\r' -> out.append("\\r");
                default -> {
                    if (c < 0x20 || c == 0x7F) {
                        out.append(String.format("\\u%04X", (int) c));
                    } else {
                        out.append(c);
                    }
                }
            }
        }
        return out.append('"').toString();
    }

    private static String multilineBasicBody(String value) {
        StringBuilder out = new StringBuilder(value.length());
        int consecutiveQuotes = 0;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '"') {
                consecutiveQuotes++;
                if (consecutiveQuotes == 3 || i == value.length() - 1) {
                    out.append("\\\"");
                    consecutiveQuotes = 0;
                } else {
                    out.append(c);
                }
                continue;
            }
            consecutiveQuotes = 0;
            if (c == '\\') {
                out.append("\\\\");
            } else if ((c < 0x20 && c != '\n' && c != '\t' && !isCrlf(value, i)) || c == 0x7F) {
                out.append(String.format("\\u%04X", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static boolean canBeLiteral(String value, boolean multiline) {
        // Tab is always allowed. Line breaks are allowed only in the multiline form. The
        // apostrophe check covers only the single-line form; the caller checks for ''' itself.
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\t') {
                continue;
            }
            if (multiline && (c == '\n' || isCrlf(value, i))) {
                continue;
            }
            if (c < 0x20 || c == 0x7F) {
                return false;
            }
            if (!multiline && c == '\'') {
                return false;
            }
        }
        return true;
    }

    private static boolean isCrlf(String value, int i) {
        // A CR counts only when an LF follows it; a trailing lone CR does not.
        return value.charAt(i) == '\r' && i + 1 < value.length() && value.charAt(i + 1) == '\n';
    }

    // ---- arrays ---------------------------------------------------------

    private String list(ParsedValue original, List<?> values, String nl) {
        // The element kind comes from the original list, or from the first new value when the
        // original recorded none. Element string and integer styles are reused for every element.
        TomlStyle.ArrayStyle style = original.style() instanceof TomlStyle.ArrayStyle s
                ? s
                : new TomlStyle.ArrayStyle(false, false, false, "", "", null, null);
        ValueKind kind = original.elementKind() != null ? original.elementKind() : guessKind(values);
        String[] rendered = new String[values.size()];
        for (int i = 0; i < values.size(); i++) {
            rendered[i] = element(values.get(i), kind, style, nl, original);
        }
        return array(rendered, style, nl);
    }

    static String array(String[] elements, TomlStyle.ArrayStyle style, String nl) {
        // An empty list is always "[]" whatever the style. Example: single-line, spaceInside,
        // elements 1 and 2 give "[ 1, 2 ]". Multiline puts each element on its own line, indented
        // four spaces when no indent was recorded, with the closing bracket after closingIndent.
        if (elements.length == 0) {
            return "[]";
        }
        StringBuilder out = new StringBuilder("[");
        if (style.multiline()) {
            String indent = style.elementIndent().isEmpty() ? "    " : style.elementIndent();
            for (int i = 0; i < elements.length; i++) {
                out.append(nl).append(indent).append(elements[i]);
                if (i < elements.length - 1 || style.trailingComma()) {
                    out.append(',');
                }
            }
            out.append(nl).append(style.closingIndent());
        } else {
            String inner = style.spaceInside() ? " " : "";
            out.append(inner).append(String.join(", ", elements));
            if (style.trailingComma()) {
                out.append(',');
            }
            out.append(inner);
        }
        return out.append(']').toString();
    }

    private static String element(Object value, @Nullable ValueKind kind, TomlStyle.ArrayStyle array, String nl, ParsedValue original) {
        if (kind == null) {
            throw new IllegalArgumentException("Cannot write element " + value + " of '" + original.joinedPath() + "'");
        }
        // Multiline quote styles are replaced by the default basic style, so every string element
        // is written on a single line.
        return switch (kind) {
            case BOOLEAN -> bool(expect(value, Boolean.class, original));
            case INTEGER -> integer(integral(value, original),
                    array.elementIntegerStyle() != null ? array.elementIntegerStyle() : TomlStyle.IntegerStyle.DEFAULT);
            case FLOAT -> floating(fractional(value, original));
            case STRING -> {
                TomlStyle.StringStyle ss = array.elementStringStyle() != null
                        ? array.elementStringStyle()
                        : TomlStyle.StringStyle.DEFAULT;
                if (ss.quote() == TomlStyle.Quote.ML_BASIC || ss.quote() == TomlStyle.Quote.ML_LITERAL) {
                    ss = TomlStyle.StringStyle.DEFAULT;
                }
                yield string(expect(value, String.class, original), ss, nl);
            }
            default -> throw new IllegalArgumentException("Unsupported list element in '" + original.joinedPath() + "'");
        };
    }

    @Nullable
    private static ValueKind guessKind(List<?> values) {
        // Only the first element is inspected. Anything that is not a Boolean, Long, Integer,
        // Double or Float is treated as a string, and expect then rejects non-String values.
        if (values.isEmpty()) {
            return null;
        }
        Object sample = values.get(0);
        if (sample instanceof Boolean) {
            return ValueKind.BOOLEAN;
        }
        if (sample instanceof Long || sample instanceof Integer) {
            return ValueKind.INTEGER;
        }
        if (sample instanceof Double || sample instanceof Float) {
            return ValueKind.FLOAT;
        }
        return ValueKind.STRING;
    }

    // ---- keys & validation ------------------------------------------------

    /** A key, bare when legal, otherwise as a basic string. */
    public static String key(String key) {
        // Example: "my key" and "a.b" are both quoted, so a dot inside one segment never splits it
        // into two keys.
        return BARE_KEY.matcher(key).matches() ? key : basic(key);
    }

    /** A dotted header path, e.g. {@code a.b."c d"}. */
    public static String dottedKey(List<String> segments) {
        // An empty segment list gives an empty string.
        StringBuilder out = new StringBuilder();
        for (String segment : segments) {
            if (out.length() > 0) {
                out.append('.');
            }
            out.append(key(segment));
        }
        return out.toString();
    }

    private static <T> T expect(Object value, Class<T> type, ParsedValue original) {
        // isInstance is false for null, so null is rejected with "got null" instead of failing
        // later.
        if (!type.isInstance(value)) {
            throw new IllegalArgumentException("'" + original.joinedPath() + "' expects " + type.getSimpleName()
                    + ", got " + (value == null ? "null" : value.getClass().getSimpleName()));
        }
        return type.cast(value);
    }

    private static long integral(Object value, ParsedValue original) {
        // Only integral boxes are accepted; a Double such as 1.0 is rejected rather than
        // truncated.
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        throw new IllegalArgumentException("'" + original.joinedPath() + "' expects an integer, got " + value);
    }

    private static Number fractional(Object value, ParsedValue original) {
        // Integer boxes are rejected, so a float-typed value never silently takes a Long.
        if (value instanceof Double || value instanceof Float) {
            return (Number) value;
        }
        throw new IllegalArgumentException("'" + original.joinedPath() + "' expects a decimal number, got " + value);
    }
}
