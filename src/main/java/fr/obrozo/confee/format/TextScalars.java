package fr.obrozo.confee.format;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The scalar grammar of the text formats and the mapping from raw text to Java
 * values. Boolean case is preserved: it is what a line rewrite reproduces.
 */
public final class TextScalars {
    /**
     * No leading zeros, so "007" is classified as STRING.
     */
    private static final Pattern INTEGER = Pattern.compile("[-+]?(0|[1-9][0-9]*)");

    /**
     * Accepts ".5" and "1.5e3", "1e3" (exponent without a point) and "1." (trailing point), each
     * with an optional sign.
     */
    private static final Pattern DECIMAL = Pattern.compile(
            "[-+]?(0|[1-9][0-9]*)?\\.[0-9]+([eE][-+]?[0-9]+)?"
                    + "|[-+]?(0|[1-9][0-9]*)[eE][-+]?[0-9]+"
                    + "|[-+]?(0|[1-9][0-9]*)\\.[0-9]*");

    private TextScalars() {
    }

    /** How a boolean is cased in the file, so a rewrite reproduces it. */
    public enum BoolCase {
        LOWER, CAPITALIZED, UPPER
    }

    /** Classifies raw scalar text. */
    public static ValueKind kindOf(final String text) {
        // Booleans are tested first, and only these exact spellings count: "tRUE" is a string.
        if (boolCase(text) != null) {
            return ValueKind.BOOLEAN;
        }
        if (INTEGER.matcher(text).matches()) {
            try {
                // Integers outside the long range stay text.
                Long.parseLong(text.startsWith("+") ? text.substring(1) : text);
                return ValueKind.INTEGER;
            } catch (final NumberFormatException tooLarge) {
                // For example 9223372036854775808, one past Long.MAX_VALUE, stays text.
                return ValueKind.STRING;
            }
        }
        if (DECIMAL.matcher(text).matches()) {
            return ValueKind.FLOAT;
        }
        // Hex, octal and special floats are not recognized.
        return ValueKind.STRING;
    }

    /** The Java value a scalar of the given kind has, read from its raw text. */
    public static Object valueOf(final String text, final ValueKind kind) {
        return switch (kind) {
            // parseBoolean ignores case, so "TRUE" and "True" both give true.
            case BOOLEAN -> Boolean.parseBoolean(text);
            case INTEGER -> Long.parseLong(text.startsWith("+") ? text.substring(1) : text);
            case FLOAT -> Double.parseDouble(text);
            default -> text;
        };
    }

    /** Recognizes the three boolean spellings and returns how this one is written, or null. */
    public static BoolCase boolCase(final String text) {
        return switch (text) {
            case "true", "false" -> BoolCase.LOWER;
            case "True", "False" -> BoolCase.CAPITALIZED;
            case "TRUE", "FALSE" -> BoolCase.UPPER;
            default -> null;
        };
    }

    /** Writes a boolean in the given case, lower case by default. */
    public static String bool(final boolean value, final BoolCase style) {
        final var literal = value ? "true" : "false";
        // A null style writes lower case.
        return switch (style == null ? BoolCase.LOWER : style) {
            case LOWER -> literal;
            case CAPITALIZED -> Character.toUpperCase(literal.charAt(0)) + literal.substring(1);
            case UPPER -> literal.toUpperCase(Locale.ROOT);
        };
    }

    /** A finite float, spelled with Java's decimal notation. */
    public static String floating(final Number value) {
        // NaN and infinities cannot be written.
        final double number = value.doubleValue();
        if (Double.isNaN(number) || Double.isInfinite(number)) {
            throw new IllegalArgumentException("This format cannot store " + number);
        }
        // A Float keeps float precision, so 0.1f is written as "0.1" and not
        // "0.10000000149011612".
        return value instanceof Float fl ? Float.toString(fl) : Double.toString(number);
    }

    /** An integral value widened to a long. */
    public static long integral(final Object value, final ParsedValue original) {
        // Only integral boxed types are accepted; a Double 3.0 is rejected even though it is
        // whole.
        if (!(value instanceof Long) && !(value instanceof Integer)
                && !(value instanceof Short) && !(value instanceof Byte)) {
            throw new IllegalArgumentException("'" + original.joinedPath()
                    + "' expects an integer, got " + value);
        }
        return ((Number) value).longValue();
    }

    /** A floating-point value; any other value is rejected. */
    public static Number fractional(final Object value, final ParsedValue original) {
        // Integers are rejected too; nothing here widens them to a decimal.
        if (!(value instanceof Double) && !(value instanceof Float)) {
            throw new IllegalArgumentException("'" + original.joinedPath()
                    + "' expects a decimal number, got " + value);
        }
        return (Number) value;
    }

    /** A value of the expected type, or a diagnosed failure. */
    public static <T> T expect(final Object value, final Class<T> type, final ParsedValue original) {
        // Null fails isInstance, and the message then names null.
        if (!type.isInstance(value)) {
            throw new IllegalArgumentException("'" + original.joinedPath()
                    + "' expects " + type.getSimpleName() + ", got "
                    + (value == null ? "null" : value.getClass().getSimpleName()));
        }
        return type.cast(value);
    }
}
