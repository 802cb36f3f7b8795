/*
 * Builds TOML text into one StringBuilder from a schema tree, optionally splicing in entries from
 * a previously parsed document. write creates a single-use instance and runs two passes in a fixed
 * order. First it groups the previous document's undeclared entries by table path. Then it writes
 * root options, root leftovers, each declared sub-table depth-first, and finally any leftover
 * groups that no declared table consumed. Values for declared options are rendered by the static
 * value/scalar helpers through TomlValues with default styles, so they do not take their
 * formatting from the previous document; only undeclared entries are copied verbatim.
 */
package fr.obrozo.confee.format.toml;

import fr.obrozo.confee.core.ConfigSchema;
import fr.obrozo.confee.core.Node;
import fr.obrozo.confee.core.ObjectField;
import fr.obrozo.confee.core.Option;
import fr.obrozo.confee.core.OptionType;
import fr.obrozo.confee.core.Section;
import fr.obrozo.confee.format.CommentMarker;
import fr.obrozo.confee.format.ConfigTree;
import fr.obrozo.confee.format.ParsedDocument;
import fr.obrozo.confee.format.ParsedValue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import org.jetbrains.annotations.Nullable;

/**
 * Writes a configuration tree to TOML text that re-parses to the schema's typed values.
 *
 * <p>The writer walks the schema in declaration order, emitting root options first,
 * then each sub-section under its <code>[a.b]</code> table header.
 *
 * <p>When the schema is opted in ({@code writeDefaults}), each option also gets a default
 * hint comment. Original keys, comments and values the schema does not declare are
 * carried back into the table they came from.
 */
public final class TomlConfigWriter {

    /**
     * Line separator written after every emitted line and before each row of an object-list value.
     */
    private final String nl;
    private final StringBuilder out = new StringBuilder();
    /**
     * Keyed by the dot-joined table path, with "" for the root. Insertion order is first-seen
     * order, which is the order in which leftover tables are written at the end. A list is cleared
     * once written, marking it consumed.
     */
    private final Map<String, List<ParsedValue>> unknownByTable = new LinkedHashMap<>();
    /**
     * Null when there is no earlier document; then nothing is carried over and writeUnknown writes
     * nothing.
     */
    @Nullable
    private final ParsedDocument previous;
    private final boolean writeDefaults;

    /**
     * Instances are single-use because out only ever grows.
     */
    private TomlConfigWriter(String nl, @Nullable ParsedDocument previous, boolean writeDefaults) {
        this.nl = nl;
        this.previous = previous;
        this.writeDefaults = writeDefaults;
    }

    /**
     * collectUnknown must run before writeDocument, because every writeUnknown call reads the
     * groups it fills.
     */
    public static String write(ConfigSchema schema, String lineSeparator, @Nullable ParsedDocument previous) {
        TomlConfigWriter w = new TomlConfigWriter(lineSeparator, previous, schema.writeDefaults());
        w.collectUnknown(schema.root());
        w.writeDocument(schema.root());
        return w.out.toString();
    }

    /** Groups preserved unknown entries by the table they came from, as long as the path is unambiguous. */
    private void collectUnknown(Section root) {
        if (previous == null) {
            return;
        }
        // Known option paths are full dotted paths such as "net.port", collected from the whole
        // tree and not just the root.
        Set<String> knownKeys = new HashSet<>();
        Set<String> knownSections = new HashSet<>();
        collectPaths(root, knownKeys, knownSections);

        for (ParsedValue entry : previous.values()) {
            // Entries without a source position or inside repeated tables are skipped.
            if (entry.entryStart() < 0 || isRepeated(entry.tablePath())) {
                continue;
            }
            String joined = entry.joinedPath();
            // An entry is dropped when its path equals a declared option or extends one. For
            // example, a previous "net.port.x" with "net.port" declared is dropped, so a declared
            // key and a leftover never claim the same path.
            if (knownKeys.contains(joined) || collides(joined, knownKeys)) {
                continue;
            }
            // String.join of an empty table path gives "", which matches the root call
            // writeUnknown("", …).
            unknownByTable.computeIfAbsent(String.join(".", entry.tablePath()), i -> new ArrayList<>()).add(entry);
        }
    }

    private static void collectPaths(Section section, Set<String> keys, Set<String> sections) {
        // Recurses depth-first, so options of every nesting level end up in the same sets.
        for (Node n : section.children()) {
            if (n instanceof Option<?> o) {
                keys.add(o.path());
            } else if (n instanceof Section s) {
                sections.add(s.path());
                collectPaths(s, keys, sections);
            }
        }
    }

    private static boolean collides(String key, Set<String> knownKeys) {
        // Linear scan over all known keys for each entry. Example: key "net" against known
        // "net.port": "net.port".startsWith("net.") is true, so they collide.
        for (String k : knownKeys) {
            // The appended dot keeps sibling names such as "netx" and "net" from counting as a
            // collision.
            if (k.startsWith(key + ".") || key.startsWith(k + ".")) {
                return true;
            }
        }
        return false;
    }

    private static boolean isRepeated(List<String> tablePath) {
        // A single bracketed segment anywhere in the path is enough to skip the whole entry.
        for (String segment : tablePath) {
            if (segment.startsWith("[")) {
                return true;
            }
        }
        return false;
    }

    private void writeDocument(Section root) {
        // The root comment is followed by a blank line so it stays apart from the first option's
        // own comments.
        if (root.comment() != null) {
            comment(root.comment());
            out.append(nl);
        }
        // writeOptions returns true when nothing was written, so writeUnknown adds no leading
        // blank line before the first leftover.
        boolean first = writeOptions(root, true);
        writeUnknown("", first);
        writeSubSections(root);
        // Sub-tables the schema doesn't declare keep their original table headers.
        for (Map.Entry<String, List<ParsedValue>> e : unknownByTable.entrySet()) {
            // Groups already written and cleared under a declared section remain in the map as
            // empty lists; skipping them keeps those tables from being written twice.
            if (e.getValue().isEmpty()) {
                continue;
            }
            separate();
            // The header is rebuilt from the first entry's segments, not by splitting the map key,
            // so a segment that itself contains a dot stays one quoted key.
            out.append('[').append(TomlValues.dottedKey(e.getValue().get(0).tablePath())).append(']').append(nl);
            writeUnknown(e.getKey(), true);
        }
    }

    private void writeSubSections(Section section) {
        // TOML headers are not nested, so each sub-section gets its own header with the full path,
        // written after its parent's options and leftovers.
        for (Node n : section.children()) {
            if (n instanceof Section sub) {
                separate();
                if (sub.comment() != null) {
                    comment(sub.comment());
                }
                // The section path is split on dots and each segment is re-quoted as needed. For
                // example, "a.b" becomes the header [a.b].
                out.append('[').append(TomlValues.dottedKey(List.of(sub.path().split("\\.")))).append(']').append(nl);
                boolean first = writeOptions(sub, true);
                // Leftovers of the same table follow the declared options under the same header.
                writeUnknown(sub.path(), first);
                writeSubSections(sub);
            }
        }
    }

    /** Writes the set options declared directly in a section; returns whether none was written. */
    private boolean writeOptions(Section section, boolean first) {
        // Options whose current value is null are left out entirely, with no key and no comments.
        // A blank line separates consecutive written options.
        for (Node n : section.children()) {
            if (n instanceof Option<?> o && o.get() != null) {
                if (!first) {
                    out.append(nl);
                }
                writeOption(o);
                first = false;
            }
        }
        return first;
    }

    private void writeOption(Option<?> option) {
        // The order is the user comment, then the range or allowed hint, then the default hint
        // when enabled, and last the key = value line.
        if (option.comment() != null) {
            comment(option.comment());
        }
        String hint = hint(option);
        if (hint != null) {
            comment(hint);
        }
        String defaultHint = writeDefaults ? ConfigTree.defaultHint(option) : null;
        if (defaultHint != null) {
            comment(defaultHint);
        }
        out.append(TomlValues.key(option.key())).append(" = ")
                .append(value(option, option.get(), nl)).append(nl);
    }

    /** Re-emits original values the schema doesn't declare, in their table, copying their source text. */
    private void writeUnknown(String tablePath, boolean first) {
        // Entries are copied as the raw source slice from entryStart to end, so their original
        // spelling, quoting and layout are preserved.
        List<ParsedValue> entries = unknownByTable.get(tablePath);
        if (entries == null || previous == null) {
            return;
        }
        String text = previous.source().text();
        for (ParsedValue e : entries) {
            if (!first) {
                out.append(nl);
            }
            if (e.comment() != null) {
                carriedComment(e.comment());
            }
            out.append(text, e.entryStart(), e.end()).append(nl);
            first = false;
        }
        // Clearing the list marks the table as consumed for the trailing loop in writeDocument.
        entries.clear();
    }

    private void separate() {
        // The check keeps the document from starting with an empty line.
        if (out.length() > 0) {
            out.append(nl);
        }
    }

    private void comment(String text) {
        // The -1 limit keeps trailing empty pieces, so "a\n" yields two comment lines, the second
        // empty. Both LF and CRLF breaks are split.
        for (String line : text.split("\r?\n", -1)) {
            out.append(CommentMarker.generated("#", line)).append(nl);
        }
    }

    /** A comment carried from the original file: kept as-is (it is user text, not generated). */
    private void carriedComment(String text) {
        // Splits the same way as comment, but each line goes through CommentMarker.carried instead
        // of generated.
        for (String line : text.split("\r?\n", -1)) {
            out.append(CommentMarker.carried("#", line)).append(nl);
        }
    }

    // ---- value writing (scalar / list / map / object-list / color) ------

    /** The {@code Range: …} / {@code Allowed: …} hint comment, or null when none applies. */
    @Nullable
    static String hint(Option<?> option) {
        // Element bounds take precedence: if either element bound is set, the option's own min and
        // max are ignored. Example: min 1 and max 10 on an INT option give "Range: 1 ~ 10", while
        // elementMin 0 alone gives "Range: >= 0 (each value)".
        boolean each = option.elementMin() != null || option.elementMax() != null;
        Number min = each ? option.elementMin() : option.min();
        Number max = each ? option.elementMax() : option.max();
        OptionType boundType = each && option.elementType() != null ? option.elementType() : option.type();
        String suffix = each ? " (each value)" : "";
        if (min != null && max != null) {
            return "Range: " + number(min, boundType) + " ~ " + number(max, boundType) + suffix;
        }
        if (min != null) {
            return "Range: >= " + number(min, boundType) + suffix;
        }
        if (max != null) {
            return "Range: <= " + number(max, boundType) + suffix;
        }
        List<?> allowed = option.allowedValues();
        // Without explicit allowed values, an enum option lists all its constants.
        if (allowed == null && option.type() == OptionType.ENUM && option.enumClass() != null) {
            allowed = List.of(option.enumClass().getEnumConstants());
        }
        if (allowed != null) {
            StringJoiner js = new StringJoiner(", ", "Allowed: ", "");
            for (Object a : allowed) {
                // Enum constants are shown by name(), matching how scalar writes ENUM values.
                js.add(a instanceof Enum<?> e ? e.name() : String.valueOf(a));
            }
            return js.toString();
        }
        return null;
    }

    private static String number(Number n, OptionType type) {
        // INT and LONG truncate through longValue. FLOAT prints at float precision, so 0.1f shows
        // as "0.1" instead of its widened double digits. Every other type prints as a double.
        return switch (type) {
            case INT, LONG -> Long.toString(n.longValue());
            case FLOAT -> Float.toString(n.floatValue());
            default -> Double.toString(n.doubleValue());
        };
    }

    /** The TOML literal for an option's value (scalar, or an inline container for list/map/object-list). */
    static String value(Option<?> option, Object value, String nl) {
        // A map becomes a single-line inline table such as { a = 1, b = 2 }; an empty map gives
        // "{}". Values are formatted by elementType with alpha off.
        if (option.type() == OptionType.MAP) {
            StringBuilder b = new StringBuilder("{");
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                b.append(first ? " " : ", ").append(TomlValues.key(String.valueOf(e.getKey())))
                        .append(" = ").append(scalar(option.elementType(), e.getValue(), false, null));
                first = false;
            }
            return b.append(first ? "}" : " }").toString();
        }
        if (option.type() == OptionType.OBJECT_LIST) {
            // Each row is written on its own line, indented four spaces, as an inline table whose
            // fields follow objectFields order. Every row, including the last, ends with a comma,
            // and the closing bracket goes on a new line.
            List<?> rows = (List<?>) value;
            if (rows.isEmpty()) {
                return "[]";
            }
            StringBuilder b = new StringBuilder("[");
            for (Object row : rows) {
                b.append(nl).append("    {");
                boolean first = true;
                for (ObjectField f : option.objectFields()) {
                    b.append(first ? " " : ", ").append(TomlValues.key(f.key())).append(" = ")
                            .append(scalar(f.type(), ((Map<?, ?>) row).get(f.key()), false, null));
                    first = false;
                }
                b.append(" },");
            }
            return b.append(nl).append(']').toString();
        }
        return scalar(option.type(), value, option.colorAlpha(), option.elementType());
    }

    private static String scalar(OptionType type, Object value, boolean alpha, @Nullable OptionType elementType) {
        // elementType only matters for LIST; nested calls pass null. The alpha flag does carry
        // into list elements, so a list of colours follows the option's colorAlpha.
        return switch (type) {
            case INT, LONG -> TomlValues.integer(((Number) value).longValue(), TomlStyle.IntegerStyle.DEFAULT);
            case FLOAT, DOUBLE -> TomlValues.floating((Number) value);
            case BOOLEAN -> TomlValues.bool((Boolean) value);
            case STRING, IDENTIFIER -> TomlValues.basic((String) value);
            case ENUM -> TomlValues.basic(((Enum<?>) value).name());
            case COLOR -> TomlValues.basic(color((Integer) value, alpha));
            case LIST -> {
                List<?> items = (List<?>) value;
                String[] parts = new String[items.size()];
                for (int i = 0; i < items.size(); i++) {
                    parts[i] = scalar(elementType, items.get(i), alpha, null);
                }
                // Lists always use the single-line, no-padding array style, so the "\n" separator
                // is never inserted.
                yield TomlValues.array(parts, new TomlStyle.ArrayStyle(false, false, false, "", "", null, null), "\n");
            }
            default -> throw new IllegalArgumentException("not a scalar: " + type);
        };
    }

    static String color(int argb, boolean alpha) {
        // Digits are uppercase hex. Example: 0x80FF0000 gives "#80FF0000" with alpha, and
        // "#FF0000" without, because the mask drops the top byte.
        return alpha
                ? String.format("#%08X", argb)
                : String.format("#%06X", argb & 0xFFFFFF);
    }
}
