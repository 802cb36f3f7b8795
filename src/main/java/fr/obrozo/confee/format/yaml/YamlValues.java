package fr.obrozo.confee.format.yaml;

import fr.obrozo.confee.format.ListStyle;
import fr.obrozo.confee.format.ParsedValue;
import fr.obrozo.confee.format.TextScalars;
import fr.obrozo.confee.format.ValueKind;
import fr.obrozo.confee.format.ValueWriter;
import fr.obrozo.confee.format.json.JsonValues;
import fr.obrozo.confee.format.toml.TomlStyle;
import fr.obrozo.confee.format.toml.TomlValues;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * YAML editing for {@link YamlAdapter}: renders a value in the style it was parsed from — preserving a
 * scalar's quoting, an integer's style and a boolean's case — and falls back to plain style where the
 * original carries none.
 */
public final class YamlValues implements ValueWriter {

    public static final YamlValues INSTANCE = new YamlValues();

    /** Words YAML may resolve to a non-string scalar, which must be quoted to stay a string. */
    private static final Set<String> SPECIAL = Set.of("null", "~", "true", "false", "yes", "no", "on", "off",
            "y", "n", ".inf", "-.inf", "+.inf", ".nan");

    private YamlValues() {
    }

    @Override
    public String write(ParsedValue original, Object newValue, String lineSeparator) {
        // Values that carry no YAML scalar style are treated as plain: lowercase booleans, default
        // integers, plain strings.
        YamlParser.ScalarStyle style = original.style() instanceof YamlParser.ScalarStyle s ? s
                : YamlParser.ScalarStyle.PLAIN;
        return switch (original.kind()) {
            case BOOLEAN -> TextScalars.bool(
                    TextScalars.expect(newValue, Boolean.class, original), style.boolCase());
            case INTEGER -> TomlValues.integer(TextScalars.integral(newValue, original),
                    style.integer() != null ? style.integer() : TomlStyle.IntegerStyle.DEFAULT);
            case FLOAT -> floating(TextScalars.fractional(newValue, original));
            case STRING -> string(TextScalars.expect(newValue, String.class, original), style.quote());
            case LIST -> list(original, TextScalars.expect(newValue, List.class, original), lineSeparator);
            // Other kinds, such as mappings, cannot be rewritten in place and fail with the
            // value's path.
            default -> throw new IllegalArgumentException("Value '" + original.joinedPath() + "' is read-only");
        };
    }

    /** A finite float rendered by {@link TextScalars#floating}, or one of the YAML non-finite scalars. */
    static String floating(Number value) {
        double d = value.doubleValue();
        if (Double.isNaN(d)) {
            return ".nan";
        }
        if (Double.isInfinite(d)) {
            // Signed infinities only: positive is written without a sign, negative as "-.inf".
            return d > 0 ? ".inf" : "-.inf";
        }
        return TextScalars.floating(value);
    }

    /** Quotes {@code value} in {@code quote}, or plainly when safe and {@code quote} is {@code PLAIN}. */
    public static String string(String value, YamlParser.Quote quote) {
        return switch (quote) {
            // Plain is only a preference. Text that would not read back as the same string gets
            // double quotes.
            case PLAIN -> safePlain(value) ? value : JsonValues.string(value, '"');
            // Single quotes escape nothing but '', so line breaks and control characters need the double-quoted form.
            case SINGLE -> value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0
                    || !noControl(value) ? JsonValues.string(value, '"')
                    : "'" + value.replace("'", "''") + "'";
            case DOUBLE -> JsonValues.string(value, '"');
        };
    }

    /** Whether {@code value} is valid, unambiguous as a bare plain scalar. */
    public static boolean safePlain(String value) {
        // An empty plain scalar reads as null, and surrounding whitespace would be dropped. Tabs
        // and other control characters fail noControl.
        if (value.isEmpty() || !value.equals(value.strip()) || !noControl(value)) {
            return false;
        }
        char first = value.charAt(0);
        // These characters at the start would begin a sequence, mapping, flow collection, comment,
        // anchor, alias, tag, block scalar, quoted scalar or directive.
        if ("-?:,[]{}#&*!|>'\"%@`".indexOf(first) >= 0) {
            return false;
        }
        // ": " or a trailing colon would make a mapping key, and " #" would start a comment.
        if (value.contains(": ") || value.contains(" #") || value.endsWith(":") || value.contains("\t")) {
            return false;
        }
        // Reserved words, hex/octal prefixes and number-like text would read back as something other than a string.
        String lower = value.toLowerCase(Locale.ROOT);
        // For example, "Yes" lowers to "yes" and is quoted, and "1_000", "1,5" and "-3e2" match
        // the number pattern.
        return !SPECIAL.contains(lower) && !lower.startsWith("0x") && !lower.startsWith("0o")
                && TextScalars.kindOf(value) == ValueKind.STRING
                && !value.matches("[-+]?[0-9][0-9_.,eE+-]*");
    }

    private static boolean noControl(String value) {
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // C0 controls and DEL fail; a tab (0x09) is below 0x20 and fails too.
            if (c < 0x20 || c == 0x7f) {
                return false;
            }
        }
        return true;
    }

    private String list(ParsedValue original, List<?> value, String lineSeparator) {
        // guess returns null only for an empty list, and then no element is ever rendered.
        ValueKind element = original.elementKind() != null ? original.elementKind() : guess(value);
        if (original.style() instanceof YamlParser.BlockListStyle block) {
            if (value.isEmpty()) {
                // A block sequence cannot be empty, so an empty list becomes the flow form.
                return "[]";
            }
            StringBuilder body = new StringBuilder();
            // The first "- " follows text already on the line. Later items start on a new line
            // padded to the original column, e.g. column 2 and ["a", "b"] give "- a", then "  -
            // b".
            String indent = " ".repeat(block.column());
            for (int i = 0; i < value.size(); i++) {
                if (i > 0) {
                    body.append(lineSeparator).append(indent);
                }
                body.append("- ").append(element(value.get(i), element, block.elementStyle(), original));
            }
            return body.toString();
        }
        ListStyle style = original.style() instanceof ListStyle s ? s : ListStyle.INLINE;
        String[] items = new String[value.size()];
        YamlParser.ScalarStyle elementStyle = null;
        for (int i = 0; i < value.size(); i++) {
            elementStyle = style.elementStyle() instanceof YamlParser.ScalarStyle s ? s : null;
            String rendered = element(value.get(i), element, elementStyle, original);
            // A plain string element containing a `,`, a bracket or a brace re-reads as two/extra flow
            // elements: fall back to a double-quoted scalar, which is unambiguous inside flow brackets.
            if (element == ValueKind.STRING && (elementStyle == null || elementStyle.quote() == YamlParser.Quote.PLAIN)
                    && (rendered.contains(",") || rendered.contains("[") || rendered.contains("]")
                    || rendered.contains("{") || rendered.contains("}"))) {
                rendered = JsonValues.string((String) value.get(i), '"');
            }
            items[i] = rendered;
        }
        // The list style joins the rendered items, keeping the parsed list's layout.
        return style.format(items, lineSeparator);
    }

    private static String element(Object item, @Nullable ValueKind element, @Nullable YamlParser.ScalarStyle style,
                                  ParsedValue original) {
        // The element kind could be neither taken from the parse nor guessed.
        if (element == null) {
            throw new IllegalArgumentException("Cannot write element " + item + " of '" + original.joinedPath() + "'");
        }
        YamlParser.ScalarStyle s = style == null ? YamlParser.ScalarStyle.PLAIN : style;
        return switch (element) {
            case BOOLEAN -> TextScalars.bool(TextScalars.expect(item, Boolean.class, original), s.boolCase());
            case INTEGER -> TomlValues.integer(TextScalars.integral(item, original),
                    s.integer() != null ? s.integer() : TomlStyle.IntegerStyle.DEFAULT);
            case FLOAT -> floating(TextScalars.fractional(item, original));
            case STRING -> string(TextScalars.expect(item, String.class, original), s.quote());
            default -> throw new IllegalArgumentException("Unsupported list element in '" + original.joinedPath() + "'");
        };
    }

    /**
     * Only the first element is inspected; every element is then rendered as that kind.
     */
    public static @Nullable ValueKind guess(List<?> value) {
        if (value.isEmpty()) {
            return null;
        }
        Object first = value.get(0);
        if (first instanceof Boolean) {
            return ValueKind.BOOLEAN;
        }
        if (first instanceof Long || first instanceof Integer) {
            return ValueKind.INTEGER;
        }
        if (first instanceof Double || first instanceof Float) {
            return ValueKind.FLOAT;
        }
        // Anything that is not a boolean or number is written as a string.
        return ValueKind.STRING;
    }
}
