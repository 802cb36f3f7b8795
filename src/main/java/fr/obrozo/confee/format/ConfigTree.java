package fr.obrozo.confee.format;

import fr.obrozo.confee.core.Node;
import fr.obrozo.confee.core.Option;
import fr.obrozo.confee.core.OptionType;
import fr.obrozo.confee.core.Section;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import org.jetbrains.annotations.Nullable;

/**
 * Builds the tree of a writable config: the schema sections, comments and options as leaves,
 * with the non-option entries of the previous document preserved verbatim in place.
 */
public final class ConfigTree {

    private ConfigTree() {}

    /** An entry of the tree: an option, a raw entry kept verbatim from the previous file, or a section. */
    public sealed interface Item permits Leaf, Raw, Group {
    }

    /** An option rendered at this point of the tree. */
    public record Leaf(Option<?> option) implements Item {
    }

    /** A previous entry kept verbatim – a value outside the schema. */
    public record Raw(String text, @Nullable String comment) implements Item {
        @Nullable
        public String comment() {
            return comment;
        }
    }

    /** A section rendered as a table. */
    public static final class Group implements Item {
        public final String key;
        @Nullable
        public final String comment;
        public final List<Item> items = new ArrayList<>();

        /**
         * Starts with no items. fill and build append children in order, so render order is
         * insertion order.
         */
        Group(String key, @Nullable String comment) {
            this.key = key;
            this.comment = comment;
        }

        /** The existing or freshly created child group for {@code segment}. */
        Group child(String segment) {
            // Returns the first group with this key. A raw whose section is outside the schema
            // gets a new group, added after every existing item.
            for (Item item : items) {
                if (item instanceof Group group && group.key.equals(segment)) {
                    return group;
                }
            }
            Group group = new Group(segment, null);
            items.add(group);
            return group;
        }
    }

    /**
     * Builds the tree from the schema, with the non-option entries of {@code previous} kept verbatim.
     * Raws are inserted into their original section. A previous entry whose path is an option's,
     * lies under an option or holds an option is dropped.
     */
    public static Group build(Section root, @Nullable ParsedDocument previous, boolean multiLineRaw) {
        // The root group has an empty key and carries the root section's comment.
        Group top = new Group("", root.comment());
        fill(top, root);
        // With no previous document, the tree holds only schema sections and options.
        if (previous == null) {
            return top;
        }
        // Dotted paths of every schema option, compared against each previous value's joined path.
        Set<String> options = new HashSet<>();
        root.forEachOption(o -> options.add(o.path()));
        String text = previous.source().text();
        for (ParsedValue value : previous.values()) {
            // Values without an entry span and list elements are not kept.
            if (value.entryStart() < 0 || value.path().stream().anyMatch(segment -> segment.startsWith("["))) {
                continue;
            }
            String path = value.joinedPath();
            // Drops exact matches, and any entry that is an ancestor or descendant of an option,
            // so a stale value never renders beside the option that replaces it.
            if (options.contains(path) || collides(path, options)) {
                continue;
            }
            // The raw span runs from the entry start to the value end, so the key text is kept
            // together with the value.
            String raw = text.substring(value.entryStart(), value.end());
            if (!multiLineRaw && raw.indexOf('\n') >= 0) {
                continue; // multi-line entries are kept only when allowed
            }
            Group group = top;
            // All segments but the last name the section, and a one-segment path lands in the root
            // group. The path must not be empty, or subList(0, -1) throws.
            for (String segment : value.path().subList(0, value.path().size() - 1)) {
                group = group.child(segment);
            }
            // Raws go after the schema items already in that group, in document order.
            group.items.add(new Raw(raw, value.comment()));
        }
        return top;
    }

    private static void fill(Group group, Section section) {
        for (Node child : section.children()) {
            // An option whose current value is null gets no leaf. A section always gets a group,
            // even when it ends up empty.
            if (child instanceof Option<?> option && option.get() != null) {
                group.items.add(new Leaf(option));
            } else if (child instanceof Section sub) {
                Group g = new Group(sub.key(), sub.comment());
                group.items.add(g);
                fill(g, sub);
            }
        }
    }

    /** {@code true} when the schema declares an option nested under {@code path}, or {@code path} lies under an option. */
    private static boolean collides(String path, Set<String> known) {
        // The appended dot makes these segment tests: path "a.b" collides with option "a.b.c", and
        // path "a.b.c" with option "a.b", but "a.bc" and "a.b" do not collide.
        for (String option : known) {
            if (option.startsWith(path + ".") || path.startsWith(option + ".")) {
                return true;
            }
        }
        return false;
    }

    /** A human constraint hint ("Range: 1 ~ 65535", "Allowed: ...") or {@code null}. */
    @Nullable
    public static String hint(Option<?> option) {
        // Bounds take precedence: an option with a min or max never shows its allowed values.
        Number min = option.min();
        Number max = option.max();
        if (min != null && max != null) {
            // An INT option with 1 and 65535 gives "Range: 1 ~ 65535". A one-sided bound gives
            // ">=" or "<=".
            return "Range: " + number(min, option.type()) + " ~ " + number(max, option.type());
        }
        if (min != null) {
            return "Range: >= " + number(min, option.type());
        }
        if (max != null) {
            return "Range: <= " + number(max, option.type());
        }
        List<?> allowed = option.allowedValues();
        // Explicit allowed values win; otherwise an enum option lists its constants in declaration
        // order. An empty allowed list still yields "Allowed: ".
        if (allowed == null && option.type() == OptionType.ENUM && option.enumClass() != null) {
            allowed = List.of(option.enumClass().getEnumConstants());
        }
        if (allowed != null) {
            StringJoiner joiner = new StringJoiner(", ", "Allowed: ", "");
            for (Object value : allowed) {
                // Enum elements render by name; any other element, null included, goes through
                // String.valueOf.
                joiner.add(value instanceof Enum<?> e ? e.name() : String.valueOf(value));
            }
            return joiner.toString();
        }
        return null;
    }

    /** Renders a number with the precision of the option type. */
    private static String number(Number n, OptionType type) {
        return switch (type) {
            // Integral types truncate, so 2.7 renders "2". FLOAT renders 0.1f as "0.1" rather than
            // the double "0.10000000149011612". Other types render as double.
            case INT, LONG -> Long.toString(n.longValue());
            case FLOAT -> Float.toString(n.floatValue());
            default -> Double.toString(n.doubleValue());
        };
    }

    /** Comment text combining the option comment and its constraint hint, or {@code null} when empty. */
    @Nullable
    public static String commentOf(Option<?> option) {
        return commentOf(option, false);
    }

    /**
     * Comment text: the option comment, its constraint hint, and – when {@code withDefault} – its
     * default value. {@code null} when empty.
     */
    @Nullable
    public static String commentOf(Option<?> option, boolean withDefault) {
        // Lines join with "\n" in a fixed order: comment, constraint hint, default.
        StringJoiner lines = new StringJoiner("\n");
        if (option.comment() != null) {
            lines.add(option.comment());
        }
        String hint = hint(option);
        if (hint != null) {
            lines.add(hint);
        }
        String defaultLine = withDefault ? defaultHint(option) : null;
        if (defaultLine != null) {
            lines.add(defaultLine);
        }
        return lines.length() == 0 ? null : lines.toString();
    }

    /** The option's default as a "Default: ..." line, or {@code null} when the default is
     *  absent, the option is a map or object list, or the value does not render on one line. */
    @Nullable
    public static String defaultHint(Option<?> option) {
        Object value = option.getDefault();
        // Maps and object lists never get a default line, whatever their value.
        if (value == null || option.type() == OptionType.MAP || option.type() == OptionType.OBJECT_LIST) {
            return null;
        }
        // portable runs first, so colours arrive as hex strings and enum constants as names.
        String text = defaultText(option, portable(option, value));
        // The whole line is dropped rather than wrapped when the text spans lines.
        if (text == null || text.contains("\n") || text.contains("\r")) {
            return null;
        }
        return "Default: " + text;
    }

    /** The default as inline text – strings quoted, lists bracketed, {@code null} when the shape
     *  cannot render (a map inside a list, say). */
    @Nullable
    private static String defaultText(Option<?> option, Object value) {
        // One unrenderable element voids the whole list. An empty list renders "[]".
        if (value instanceof List<?> list) {
            StringJoiner joiner = new StringJoiner(", ", "[", "]");
            for (Object element : list) {
                String text = defaultText(option, element);
                if (text == null) {
                    return null;
                }
                joiner.add(text);
            }
            return joiner.toString();
        }
        // && binds before ||: the option is ENUM, or a LIST whose elements are ENUM. portable has
        // already turned constants into Strings, which this check keeps unquoted.
        boolean enumName = option.type() == OptionType.ENUM
                || option.type() == OptionType.LIST && option.elementType() == OptionType.ENUM;
        if (value instanceof String s && enumName) {
            return s; // enum names are not quoted
        }
        if (value instanceof String s) {
            // quoted and escaped JSON-style
            return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        }
        if (value instanceof Enum<?> e) {
            return e.name();
        }
        if (value instanceof Number n) {
            // Numbers inside a list render with the list's element type. A non-numeric type falls
            // back to String.valueOf.
            OptionType type = option.type() == OptionType.LIST && option.elementType() != null
                    ? option.elementType() : option.type();
            return type.isNumeric() ? number(n, type) : String.valueOf(n);
        }
        // Anything else, such as a map inside a list, cannot render and yields null.
        return value instanceof Boolean ? String.valueOf(value) : null;
    }

    /** The value in a neutral shape: a colour as its hex string, enum constants as their names,
     *  leaf by leaf through lists and maps. */
    public static Object portable(Option<?> option, Object value) {
        // The colour value must be an Integer, or the cast throws. With alpha, 0xFF112233 gives
        // "#FF112233"; without it, the top byte is masked off, giving "#112233".
        if (option.type() == OptionType.COLOR) {
            return option.colorAlpha()
                    ? String.format("#%08X", (int) value)
                    : String.format("#%06X", ((int) value) & 0xFFFFFF);
        }
        return deep(value);
    }

    /**
     * Builds new lists and maps and leaves the input as it is. Map keys become strings through
     * String.valueOf, so two keys with the same string form collapse into one, and the later one
     * iterated wins. Values of other types pass through unchanged.
     */
    private static Object deep(Object value) {
        if (value instanceof Enum<?> e) {
            return e.name();
        }
        if (value instanceof List<?> list) {
            List<Object> out = new ArrayList<>(list.size());
            for (Object element : list) {
                out.add(deep(element));
            }
            return out;
        }
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> out = new LinkedHashMap<>();
            map.forEach((k, v) -> out.put(String.valueOf(k), deep(v)));
            return out;
        }
        return value;
    }
}
