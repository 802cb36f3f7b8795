package fr.obrozo.confee.format;

/**
 * Rewrites one value in place: returns the text that replaces the original
 * value inside an otherwise untouched document.
 */
@FunctionalInterface
public interface ValueWriter {
    /**
     * Returns only the replacement for the value's span; the rest of the document, line separators
     * included, stays as read.
     */
    String write(ParsedValue original, Object newValue, String lineSeparator);
}
