package fr.obrozo.confee.format.properties;

import fr.obrozo.confee.core.ConfigSchema;
import fr.obrozo.confee.core.Option;
import fr.obrozo.confee.core.OptionType;
import fr.obrozo.confee.format.CommentMarker;
import fr.obrozo.confee.format.ConfigTree;
import fr.obrozo.confee.format.FormatAdapter;
import fr.obrozo.confee.format.FormatException;
import fr.obrozo.confee.format.ParsedDocument;
import fr.obrozo.confee.format.ParsedValue;
import fr.obrozo.confee.format.SourceText;
import fr.obrozo.confee.format.TextScalars;
import fr.obrozo.confee.format.ValueWriter;
import fr.obrozo.confee.format.toml.TomlStyle;
import fr.obrozo.confee.format.toml.TomlValues;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.jetbrains.annotations.Nullable;

/**
 * The {@code .properties} format: flat {@code key=value} lines, as {@code java.util.Properties}
 * reads them.
 *
 * <p>A Confee config is written with one line per option, its dotted path as the key. A list is
 * packed into one value ({@code a, b, c}), a map gets one {@code option.key=value} line per entry
 * and a list of objects one {@code option.index.field=value} line per field; an empty list of
 * objects or map is written {@code option=}.
 *
 * <p>Schema loading reads every value as text (see {@link #parseForSchema}), since only the
 * option knows whether {@code 5} is a number or a list of one number.
 */
public final class PropertiesAdapter implements FormatAdapter {

    @Override
    public String name() {
        return "PROPERTIES";
    }

    @Override
    public ParsedDocument parse(final SourceText source) throws FormatException {
        return PropertiesParser.parse(source, true);
    }

    @Override
    public ParsedDocument parseForSchema(final SourceText source) throws FormatException {
        return PropertiesParser.parse(source, false);
    }

    @Override
    public ValueWriter values() {
        return PropertiesAdapter::write;
    }

    @Override
    public String commentPrefix() {
        // '!' comments are read too, but Confee writes '#'.
        return "#";
    }

    @Override
    public ConfigWriter configWriter() {
        return PropertiesAdapter::writeConfig;
    }

    /**
     * Splits a packed list value at its commas; each element is trimmed, {@code \,} is a comma
     * inside an element, {@code \\} a backslash and a backslash before a blank keeps that blank.
     * Blank text is an empty list.
     *
     * @param text the packed value, already unescaped from the properties syntax.
     * @return the elements.
     */
    public static List<String> splitList(final String text) {
        final List<String> out = new ArrayList<>();
        if (text.isBlank()) {
            return out;
        }
        final StringBuilder item = new StringBuilder();
        // Trimming stops at escaped characters: [first, end) spans them in the item.
        int first = -1;
        int end = 0;
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length() && (text.charAt(i + 1) == ',' || text.charAt(i + 1) <= ' ' || text.charAt(i + 1) == '\\')) {
                first = first < 0 ? item.length() : first;
                item.append(text.charAt(++i));
                end = item.length();
            } else if (c == ',') {
                out.add(trim(item, first, end));
                item.setLength(0);
                first = -1;
                end = 0;
            } else {
                item.append(c);
            }
        }
        out.add(trim(item, first, end));
        return out;
    }

    /** The item without its outer blanks, escaped ones (between {@code first} and {@code end}) kept. */
    private static String trim(final StringBuilder item, final int first, final int end) {
        int from = 0;
        int to = item.length();
        while (from < to && (first < 0 || from < first) && item.charAt(from) <= ' ') {
            from++;
        }
        while (to > Math.max(from, end) && item.charAt(to - 1) <= ' ') {
            to--;
        }
        return item.substring(from, to);
    }

    /** Rewrites one value in place, in the case and sign it was written with. */
    static String write(final ParsedValue original, final Object newValue, final String lineSeparator) {
        final PropertiesParser.Style style = original.style() instanceof final PropertiesParser.Style s
                ? s : new PropertiesParser.Style(null, null);
        return switch (original.kind()) {
            case BOOLEAN -> TextScalars.bool(TextScalars.expect(newValue, Boolean.class, original), style.boolCase());
            case INTEGER -> TomlValues.integer(TextScalars.integral(newValue, original),
                    style.integer() != null ? style.integer() : TomlStyle.IntegerStyle.DEFAULT);
            case FLOAT -> TextScalars.floating(TextScalars.fractional(newValue, original));
            case STRING -> escape(TextScalars.expect(newValue, String.class, original), false);
            default -> throw new IllegalArgumentException("Value '" + original.joinedPath() + "' is read-only");
        };
    }

    /** Writes a whole config: comments as {@code #:} lines, then one line per value. */
    static String writeConfig(final ConfigSchema schema, final String lineSeparator, final @Nullable ParsedDocument previous) {
        final StringBuilder out = new StringBuilder();
        // Keys the schema does not know are carried over from the previous file, continued lines included.
        final ConfigTree.Group tree = ConfigTree.build(schema.root(), previous, true);
        if (tree.comment != null) {
            comment(out, tree.comment, false, lineSeparator);
            // A blank line keeps the file header apart from the first entry's comment.
            out.append(lineSeparator);
        }
        group(out, tree, schema.writeDefaults(), lineSeparator);
        return out.toString();
    }

    private static void group(final StringBuilder out, final ConfigTree.Group group, final boolean writeDefaults, final String nl) {
        for (final ConfigTree.Item item : group.items) {
            if (item instanceof final ConfigTree.Leaf leaf) {
                final Option<?> option = leaf.option();
                comment(out, ConfigTree.commentOf(option, writeDefaults), false, nl);
                entries(out, option, ConfigTree.portable(option, option.get()), nl);
            } else if (item instanceof final ConfigTree.Raw raw) {
                comment(out, raw.comment(), true, nl);
                out.append(raw.text()).append(nl);
            } else if (item instanceof final ConfigTree.Group sub) {
                // Keys carry their section in their path; a blank line and the comment mark where it starts.
                if (out.length() > 0) {
                    out.append(nl);
                }
                comment(out, sub.comment, false, nl);
                group(out, sub, writeDefaults, nl);
            }
        }
    }

    private static void entries(final StringBuilder out, final Option<?> option, final Object value, final String nl) {
        final String key = option.path();
        if (value instanceof final Map<?, ?> map && !map.isEmpty()) {
            map.forEach((k, v) -> entry(out, key + "." + k, v, nl));
        } else if (option.type() == OptionType.OBJECT_LIST && !((List<?>) value).isEmpty()) {
            final List<?> rows = (List<?>) value;
            for (int i = 0; i < rows.size(); i++) {
                final int index = i;
                ((Map<?, ?>) rows.get(i)).forEach((k, v) -> entry(out, key + "." + index + "." + k, v, nl));
            }
        } else {
            // An empty map or list of objects is "option=": read as an empty table or list.
            entry(out, key, value instanceof Map<?, ?> || option.type() == OptionType.OBJECT_LIST ? "" : value, nl);
        }
    }

    private static void entry(final StringBuilder out, final String key, final Object value, final String nl) {
        String text = String.valueOf(value);
        if (value instanceof final List<?> list) {
            final StringJoiner packed = new StringJoiner(", ");
            for (final Object element : list) {
                // Outer blanks are escaped, so splitList does not trim them away.
                packed.add(String.valueOf(element).replace("\\", "\\\\").replace(",", "\\,")
                        .replaceAll("^[\\x00-\\x20]|[\\x00-\\x20]$", "\\\\$0"));
            }
            text = packed.toString();
        }
        out.append(escape(key, true)).append('=').append(escape(text, false)).append(nl);
    }

    private static void comment(final StringBuilder out, final @Nullable String text, final boolean carried, final String nl) {
        if (text == null) {
            return;
        }
        for (final String line : text.split("\r?\n", -1)) {
            out.append(carried ? CommentMarker.carried("#", line) : CommentMarker.generated("#", line)).append(nl);
        }
    }

    /**
     * Escapes text for a key or a value. A value keeps its inner blanks; a leading one, and every
     * blank, {@code =} and {@code :} of a key, is escaped, and so is a leading {@code #} or
     * {@code !} of a key, which would read as a comment.
     */
    static String escape(final String text, final boolean key) {
        final StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            switch (c) {
                case '\\' -> out.append("\\\\");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                case '\f' -> out.append("\\f");
                case ' ' -> out.append(key || i == 0 ? "\\ " : " ");
                case '=', ':' -> out.append(key ? "\\" : "").append(c);
                case '#', '!' -> out.append(key && i == 0 ? "\\" : "").append(c);
                default -> {
                    if (c < 0x20 || c == 0x7F) {
                        out.append(String.format("\\u%04X", (int) c));
                    } else {
                        out.append(c);
                    }
                }
            }
        }
        return out.toString();
    }
}
