/*
 * Turns a configuration schema into JSON or JSON5 text. write builds a tree from the schema and
 * any previous document, then one writer instance appends the root object recursively into its
 * buffer. group walks the tree's items, comment emits // lines only in JSON5, and value with
 * scalar renders each option's value inline. Indentation is passed down as a string that grows by
 * two spaces per nesting level.
 */
package fr.obrozo.confee.format.json;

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
 * Generates a structured JSON or JSON5 document from a schema.
 *
 * <p>Every option is emitted with its value and, in JSON5, its comments as
 * {@code //} lines. Plain JSON drops all comments (but keeps the data).
 */
public final class JsonConfigWriter {

    private static final String INDENT = "  ";

    private final StringBuilder out = new StringBuilder();
    private final String nl;
    private final boolean json5;
    /**
     * Passed to ConfigTree.commentOf for every leaf; it comes from the schema.
     */
    private final boolean writeDefaults;

    private JsonConfigWriter(final String lineSeparator, final boolean json5, final boolean writeDefaults) {
        this.nl = lineSeparator;
        this.json5 = json5;
        this.writeDefaults = writeDefaults;
    }

    /** Writes the full config, carrying over entries of the {@code previous} document. */
    public static String write(
            final ConfigSchema schema,
            final String lineSeparator,
            final @Nullable ParsedDocument previous,
            final boolean json5
    ) {
        final ConfigTree.Group tree = ConfigTree.build(schema.root(), previous, true);
        final JsonConfigWriter writer = new JsonConfigWriter(lineSeparator, json5, schema.writeDefaults());
        if (json5) {
            // The root comment goes at column zero, above the opening brace.
            writer.comment(tree.comment, "");
        }
        writer.group(tree, "");
        // group writes no line break after the closing brace, so the document ends with exactly
        // one separator.
        writer.out.append(lineSeparator);
        return writer.out.toString();
    }

    private void group(final ConfigTree.Group group, final String indent) {
        // An empty group stays on its key's line as {}.
        if (group.items.isEmpty()) {
            this.out.append("{}");
            return;
        }
        this.out.append('{').append(this.nl);
        final String inner = indent + INDENT;
        // For example, a leaf port of 8080 plus a subgroup db holding host "x" gives {, then
        // "port": 8080, then   "db": { with host at four spaces, then closing braces at two and
        // zero spaces.
        for (int i = 0; i < group.items.size(); i++) {
            final ConfigTree.Item item = group.items.get(i);
            if (item instanceof final ConfigTree.Leaf leaf) {
                this.comment(ConfigTree.commentOf(leaf.option(), this.writeDefaults), inner);
                this.out.append(inner).append(JsonValues.string(leaf.option().key(), '"'))
                        .append(": ").append(this.value(leaf.option()));
            } else if (item instanceof final ConfigTree.Raw raw) {
                // Raw items are written verbatim, and their comments go through
                // CommentMarker.carried instead of generated.
                this.comment(raw.comment(), inner, true);
                this.out.append(inner).append(raw.text());
            } else if (item instanceof final ConfigTree.Group sub) {
                this.comment(sub.comment, inner);
                this.out.append(inner).append(JsonValues.string(sub.key, '"')).append(": ");
                this.group(sub, inner);
            }
            // A comma follows every item except the last, since plain JSON rejects a trailing
            // comma.
            if (i < group.items.size() - 1) {
                this.out.append(',');
            }
            this.out.append(this.nl);
        }
        // The caller adds the comma and line break that follow, or write adds the final one.
        this.out.append(indent).append('}');
    }

    private void comment(final @Nullable String text, final String indent) {
        this.comment(text, indent, false);
    }

    private void comment(final @Nullable String text, final String indent, final boolean carried) {
        if (!this.json5 || text == null) {
            return;
        }
        // The -1 limit keeps trailing empty pieces, so a text ending in a newline adds an empty //
        // line, and an empty text still gives one line.
        for (final String line : text.split("\r?\n", -1)) {
            this.out.append(indent)
                    .append(carried ? CommentMarker.carried("//", line) : CommentMarker.generated("//", line))
                    .append(this.nl);
        }
    }

    private String value(final Option<?> option) {
        // The current value is converted by ConfigTree.portable before it is rendered.
        return this.scalar(ConfigTree.portable(option, option.get()));
    }

    private String scalar(final Object value) {
        if (value instanceof final Boolean bool) {
            return bool ? "true" : "false";
        }
        if (value instanceof Long || value instanceof Integer) {
            return Long.toString(((Number) value).longValue());
        }
        if (value instanceof Double || value instanceof Float) {
            return TextScalars.floating(((Number) value));
        }
        if (value instanceof final Map<?, ?> map) {
            final StringBuilder b = new StringBuilder("{");
            boolean first = true;
            for (final Map.Entry<?, ?> entry : map.entrySet()) {
                // Maps and lists stay on one line and recurse through scalar. For example, a=1,
                // b=[true] becomes {"a": 1, "b": [true]}.
                b.append(first ? "" : ", ").append(JsonValues.string(String.valueOf(entry.getKey()), '"'))
                        .append(": ").append(this.scalar(entry.getValue()));
                first = false;
            }
            return b.append('}').toString();
        }
        if (value instanceof final List<?> list) {
            final StringBuilder b = new StringBuilder("[");
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) {
                    b.append(", ");
                }
                b.append(this.scalar(list.get(i)));
            }
            return b.append(']').toString();
        }
        // Any other value, strings included, becomes a double-quoted string of its String.valueOf
        // text.
        return JsonValues.string(String.valueOf(value), '"');
    }
}
