package fr.obrozo.confee.format;

import java.util.List;

/**
 * A list of a parsed document: where it starts and ends, and the span of each item.
 */
public record ParsedList(
        List<String> path,
        int start,
        int end,
        List<Item> items,
        String separator,
        String emptyText
) {

    /**
     * @param start      the offset of the item
     * @param valueStart the offset of the value alone, after any item marker
     * @param end        the offset just past the item
     */
    public record Item(int start, int valueStart, int end) {
        /**
         * With no item marker, the value starts where the item does.
         */
        public Item(int start, int end) {
            this(start, start, end);
        }
    }

    public ParsedList {
        // Copies taken here; List.copyOf rejects null elements.
        path = List.copyOf(path);
        items = List.copyOf(items);
    }

    /**
     * The path segment naming element {@code index} of a list.
     *
     * @param index the 0-based list index.
     * @return the bracketed segment.
     */
    public static String segment(int index) {
        // segment(2) is "[2]". ConfigTree skips any path holding such a segment.
        return "[" + index + "]";
    }

    /**
     * The list index of a bracketed segment, or {@code -1} when the segment is not one.
     *
     * @param segment a path segment, as returned by {@link #segment}.
     * @return the 0-based index, or {@code -1}.
     */
    public static int indexOf(String segment) {
        // "[]" is too short and "[x]" gives -1. "[+3]" parses to 3, and "[-1]" returns -1 just
        // like a non-index.
        if (segment.length() < 3 || segment.charAt(0) != '[' || segment.charAt(segment.length() - 1) != ']') {
            return -1;
        }
        try {
            return Integer.parseInt(segment.substring(1, segment.length() - 1));
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
