/*
 * Renders a schema as a fresh YAML document. The static write builds a ConfigTree from the schema
 * and the optional previous document, then a private writer walks that tree recursively. Groups go
 * through items, leaf values through value and scalar, keys through key, and comments through
 * comment. All of these append to one StringBuilder, using a line separator and defaults flag
 * fixed for that call.
 */
package fr.obrozo.confee.format.yaml;

import fr.obrozo.confee.core.ConfigSchema;
import fr.obrozo.confee.core.Option;
import fr.obrozo.confee.format.CommentMarker;
import fr.obrozo.confee.format.ConfigTree;
import fr.obrozo.confee.format.ParsedDocument;
import fr.obrozo.confee.format.TextScalars;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Writes the first-install YAML document from a {@link ConfigSchema}: each nested {@link ConfigTree.Group}
 * becomes an indented block mapping, and comments become {@code #} lines above the entry.
 */
public final class YamlConfigWriter {

    /**
     * Added once per nesting level; entries of a map or list value sit one level deeper than their
     * key.
     */
    private static final String INDENT = "  ";

    private final StringBuilder out = new StringBuilder();
    private final String nl;
    private final boolean writeDefaults;

    private YamlConfigWriter(String lineSeparator, boolean writeDefaults) {
        this.nl = lineSeparator;
        this.writeDefaults = writeDefaults;
    }

    /** Renders the whole document for {@code schema} with the given line separator. */
    public static String write(ConfigSchema schema, String lineSeparator, @Nullable ParsedDocument previous) {
        // previous may be null, and the tree is then built from the schema alone.
        ConfigTree.Group tree = ConfigTree.build(schema.root(), previous, false);
        YamlConfigWriter writer = new YamlConfigWriter(lineSeparator, schema.writeDefaults());
        // A document-level comment is followed by a blank line so it stays apart from the first
        // entry's own comment.
        if (tree.comment != null) {
            writer.comment(tree.comment, "");
            writer.out.append(lineSeparator);
        }
        writer.items(tree, "");
        return writer.out.toString();
    }

    private void items(ConfigTree.Group group, String indent) {
        // Suppresses the separator before the first item. At top level, items A, B, C get blank
        // lines only before B and C; nested levels get none.
        boolean first = true;
        for (ConfigTree.Item node : group.items) {
            // Blank lines only separate top-level sections.
            if (!first && indent.isEmpty()) {
                out.append(nl);
            }
            first = false;
            if (node instanceof ConfigTree.Leaf leaf) {
                Option<?> option = leaf.option();
                comment(ConfigTree.commentOf(option, writeDefaults), indent);
                // Only the colon is written here; value decides whether a space and scalar or a
                // line break follows.
                out.append(indent).append(key(option.key())).append(':');
                value(ConfigTree.portable(option, option.get()), indent);
            } else if (node instanceof ConfigTree.Raw raw) {
                // A preserved line written as-is at this level, with its comment marked as carried.
                comment(raw.comment(), indent, true);
                out.append(indent).append(raw.text()).append(nl);
            } else if (node instanceof ConfigTree.Group sub) {
                comment(sub.comment, indent);
                out.append(indent).append(key(sub.key)).append(':');
                // An empty group is written as a flow mapping, so the key reads back as a mapping
                // rather than a null value.
                if (sub.items.isEmpty()) {
                    out.append(" {}").append(nl);
                } else {
                    out.append(nl);
                    items(sub, indent + INDENT);
                }
            }
        }
    }

    /**
     * Writes a value after its {@code key:} — on the same line for scalars and empty collections, on deeper
     * lines for block mappings and sequences (one entry per line).
     */
    private void value(Object value, String indent) {
        // Map entries render their values through scalar, so any nested structure ends up as its
        // String.valueOf text.
        if (value instanceof Map<?, ?> map) {
            if (map.isEmpty()) {
                out.append(" {}").append(nl);
                return;
            }
            out.append(nl);
            for (Map.Entry<?, ?> e : map.entrySet()) {
                out.append(indent).append(INDENT)
                        .append(key(String.valueOf(e.getKey()))).append(": ")
                        .append(scalar(e.getValue())).append(nl);
            }
        } else if (value instanceof List<?> list) {
            if (list.isEmpty()) {
                out.append(" []").append(nl);
                return;
            }
            out.append(nl);
            for (Object element : list) {
                if (element instanceof Map<?, ?> map) {
                    // An empty map element becomes "- {}" and the entry loop below then runs zero
                    // times.
                    if (map.isEmpty()) out.append(indent).append(INDENT).append("- {}").append(nl);
                    boolean first = true;
                    for (Map.Entry<?, ?> e : map.entrySet()) {
                        // Only the first entry of a map element carries the dash; the rest align
                        // under it. With indent "" and {a=1, b=2} this gives "  - a: 1" then "
                        // b: 2".
                        out.append(indent).append(INDENT).append(first ? "- " : "  ")
                                .append(key(String.valueOf(e.getKey()))).append(": ").append(scalar(e.getValue())).append(nl);
                        first = false;
                    }
                } else {
                    out.append(indent).append(INDENT).append("- ").append(scalar(element)).append(nl);
                }
            }
        } else {
            out.append(' ').append(scalar(value)).append(nl);
        }
    }

    /** Renders one scalar portably — plain when unambiguous, a double-quoted scalar when not. */
    private static String scalar(Object value) {
        // Booleans and integers are written bare. Anything else goes through YamlValues.string in
        // PLAIN mode, so a string like "true" comes out double-quoted.
        if (value instanceof Boolean flag) {
            return flag ? "true" : "false";
        }
        if (value instanceof Long || value instanceof Integer) {
            return Long.toString(((Number) value).longValue());
        }
        if (value instanceof Double || value instanceof Float) {
            return YamlValues.floating((Number) value);
        }
        return YamlValues.string(String.valueOf(value), YamlParser.Quote.PLAIN);
    }

    private static String key(String key) {
        // A colon anywhere forces quoting even when safePlain allows it. For example, "a:b" passes
        // safePlain but is still written double-quoted.
        return YamlValues.safePlain(key) && !key.contains(":") ? key
                : YamlValues.string(key, YamlParser.Quote.DOUBLE);
    }

    /** Writes {@code text} as generated {@code #} comment lines. */
    private void comment(@Nullable String text, String indent) {
        comment(text, indent, false);
    }

    private void comment(@Nullable String text, String indent, boolean carried) {
        if (text == null) {
            return;
        }
        // The -1 limit keeps trailing empty pieces, so "a\n" yields two comment lines, the second
        // empty; CRLF input splits the same way.
        for (String line : text.split("\r?\n", -1)) {
            // Preserved raw items use the carried marker, and every other comment uses the
            // generated one.
            out.append(indent).append(carried
                    ? CommentMarker.carried("#", line) : CommentMarker.generated("#", line)).append(nl);
        }
    }

    /**
     * Booleans here are rendered lower-case, matching what scalar emits.
     */
    static String bool(boolean value) {
        return TextScalars.bool(value, TextScalars.BoolCase.LOWER);
    }
}
