package fr.obrozo.confee.format;

import fr.obrozo.confee.core.ConfigSchema;

import org.jetbrains.annotations.Nullable;

/**
 * A concrete config format.
 *
 * <p>An adapter parses one source of text into a {@link ParsedDocument}: the values as read,
 * their comments and the {@code [table]} sections. Writing goes through the {@link ConfigWriter},
 * when the format has one, or through the {@link ValueWriter} for in-place value edits.
 */
public interface FormatAdapter {

    /**
     * A short format name for error reporting and diagnostics.
     *
     * @return the format label.
     */
    String name();

    /**
     * Parses the given source into a document.
     *
     * @param source the source text to parse.
     * @return the parsed document
     * @throws FormatException when the text cannot be parsed.
     */
    ParsedDocument parse(SourceText source) throws FormatException;

    /**
     * Parses the given source for schema loading; by default the same as {@link #parse}.
     */
    default ParsedDocument parseForSchema(SourceText source) throws FormatException {
        // Adapters override this when schema loading needs a different parse than reading values.
        return parse(source);
    }

    /**
     * The format's in-place value patcher – editing saved values back into the file.
     *
     * @return the value writer.
     */
    ValueWriter values();

    /**
     * The format's whole-file writer, or {@code null} when it has none.
     */
    @Nullable
    default ConfigWriter configWriter() {
        // null by default, so writing falls to the in-place ValueWriter of values().
        return null;
    }

    /**
     * The format's comment marker, or {@code null} for formats without comments.
     *
     * @return the comment marker.
     */
    @Nullable
    default String commentPrefix() {
        // null by default, meaning the format has no comment syntax.
        return null;
    }

    /** Writes a whole config file. */
    @FunctionalInterface
    interface ConfigWriter {
        /** Returns the text of a rewritten config file. */
        String write(ConfigSchema schema, String lineSeparator, @Nullable ParsedDocument previous);
    }
}
