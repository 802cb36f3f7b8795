package fr.obrozo.confee.format;

import org.jetbrains.annotations.Nullable;

/**
 * The observed layout of a bracketed list, reused by appended items and copies.
 */
public record ListStyle(
        boolean multiline,
        boolean spaceInside,
        boolean trailingComma,
        String elementIndent,
        String closingIndent,
        @Nullable Object elementStyle
) {

    /** A single-line list with no inner padding and no trailing comma. */
    public static final ListStyle INLINE = new ListStyle(false, false, false, "", "", null);

    /**
     * Observes the layout of a bracketed list.
     *
     * @param text           the file text.
     * @param open           the index of the opening bracket.
     * @param close          the index of the closing bracket.
     * @param firstElement   the first element offset (-1 for an empty list).
     * @param trailingComma  whether the list ends with a comma.
     * @param elementStyle   the observed element rendering.
     * @return the detected layout.
     */
    public static ListStyle detect(String text, int open, int close, int firstElement,
                                    boolean trailingComma, @Nullable Object elementStyle) {
        // Both brackets are included, and a newline anywhere between them makes the list
        // multi-line.
        String body = text.substring(open, close + 1);
        boolean multiline = body.indexOf('\n') >= 0;
        // Only the character right after the opening bracket decides inner padding. The bound
        // check covers a bracket at the end of the text.
        boolean spaceInside = open + 1 < text.length()
                && (text.charAt(open + 1) == ' ' || text.charAt(open + 1) == '\t');
        String elementIndent = "";
        String closingIndent = "";
        if (multiline) {
            // An empty multi-line list has no element to copy from, so it defaults to two spaces.
            elementIndent = firstElement < 0 ? "  " : indentBefore(text, firstElement);
            closingIndent = indentBefore(text, close);
        }
        return new ListStyle(multiline, spaceInside, trailingComma, elementIndent, closingIndent, elementStyle);
    }

    /**
     * Same-line indentation – only when the offset starts its line.
     */
    public static String indentBefore(String text, int offset) {
        // In "  x" at offset 2 this returns "  ". In "a = [x" at the x it returns "", because a
        // non-blank precedes the run.
        int i = offset;
        while (i > 0 && (text.charAt(i - 1) == ' ' || text.charAt(i - 1) == '\t')) {
            i--;
        }
        return i == 0 || text.charAt(i - 1) == '\n' ? text.substring(i, offset) : "";
    }

    /** Renders the elements as a bracketed list in this layout. */
    public String format(String[] elements, String lineSeparator) {
        // An empty list is "[]" in every layout.
        StringBuilder out = new StringBuilder(elements.length == 0 ? "[]" : "[");
        if (elements.length == 0) {
            return out.toString();
        }
        if (multiline) {
            String indent = elementIndent.isEmpty() ? "  " : elementIndent;
            for (int i = 0; i < elements.length; i++) {
                out.append(lineSeparator).append(indent).append(elements[i]);
                // Every element but the last takes a comma; the last takes one only with
                // trailingComma.
                if (i < elements.length - 1 || trailingComma) {
                    out.append(',');
                }
            }
            // The closing bracket goes on its own line at the observed closing indent.
            out.append(lineSeparator).append(closingIndent);
        } else {
            String pad = spaceInside ? " " : "";
            // With padding and a trailing comma, {"1","2"} renders "[ 1, 2, ]".
            out.append(pad).append(String.join(", ", elements));
            if (trailingComma) {
                out.append(',');
            }
            out.append(pad);
        }
        return out.append(']').toString();
    }

    @Nullable
    public Object elementStyle() {
        return elementStyle;
    }
}
