package fr.obrozo.confee.format;

/**
 * Text edits on a parsed list. Only touches what the edit needs: the values, the
 * comments and the layout of the rest of the file are kept verbatim.
 */
public final class ListEdits {

    private ListEdits() {
    }

    /**
     * Inserts a copy of the last item, mimicking the formatting of the previous items.
     *
     * @param text the file text.
     * @param list the parsed list.
     * @return the edited text.
     */
    public static String duplicateLast(String text, ParsedList list) {
        // Empty lists are rejected, since there is no item to copy the format from.
        int n = list.items().size();
        if (n == 0) {
            throw new IllegalArgumentException("Empty list: no element to copy");
        }
        ParsedList.Item last = list.items().get(n - 1);
        // a comment between two items belongs to the following one: the copy must not come with it
        String separator = list.separator();
        // With two or more items, the real text between the last two is reused unless it holds a
        // comment. A single item uses the list's separator.
        if (n >= 2) {
            String between = text.substring(list.items().get(n - 2).end(), last.start());
            if (isPlainSeparator(between)) {
                separator = between;
            }
        }
        // Only the value text from valueStart is copied, so any item marker must come from the
        // separator; this is why dashes count as plain separator. The text after the last item
        // follows the copy unchanged.
        return text.substring(0, last.end())
                + separator
                + text.substring(last.valueStart(), last.end())
                + text.substring(last.end());
    }

    /**
     * Removes an item and the comment lines bound above it.
     *
     * @param text the file text.
     * @param list the parsed list.
     * @param index the item index to remove.
     * @return the edited text.
     */
    public static String remove(String text, ParsedList list, int index) {
        int n = list.items().size();
        checkIndex(index, n);
        // For a sole item with no empty form, only its span goes. Otherwise the whole list span
        // from start to end is replaced by emptyText.
        if (n == 1) {
            ParsedList.Item only = list.items().get(0);
            return list.emptyText().isEmpty()
                    // no empty form for this list: drop only the item
                    ? text.substring(0, only.start()) + text.substring(only.end())
                    : text.substring(0, list.start()) + list.emptyText() + text.substring(list.end());
        }
        if (index < n - 1) {
            // drop the item up to the start of the next one - the comments bound to
            // it with it - so separators and layout of the survivors are kept
            return text.substring(0, list.items().get(index).start())
                    + text.substring(list.items().get(index + 1).start());
        }
        // last item: drop it together with the separator before it
        return text.substring(0, list.items().get(index - 1).end())
                + text.substring(list.items().get(index).end());
    }

    /**
     * Swaps an item with its neighbour.
     *
     * @param text the file text.
     * @param list the parsed list.
     * @param index the item index to move.
     * @param delta -1 (up) or 1 (down).
     * @return the edited text.
     */
    public static String move(String text, ParsedList list, int index, int delta) {
        int n = list.items().size();
        checkIndex(index, n);
        int other = index + delta;
        // A delta other than ±1, or a move past either end, returns the text unchanged. Only an
        // out-of-range index throws.
        if (delta != 1 && delta != -1 || other < 0 || other >= n) {
            return text;
        }
        // a always precedes b in the text, so the pieces join in offset order whichever way the
        // item moves.
        ParsedList.Item a = list.items().get(Math.min(index, other));
        ParsedList.Item b = list.items().get(Math.max(index, other));
        // exchange the two item texts, the separator between them stays in place
        return text.substring(0, a.start())
                + text.substring(b.start(), b.end())
                + text.substring(a.end(), b.start())
                + text.substring(a.start(), a.end())
                + text.substring(b.end());
    }

    /**
     * Whitespace, commas and dashes only – what may separate two items
     * without belonging to either of them.
     *
     * @param between the raw text between two items.
     * @return true when the text carries no comment.
     */
    private static boolean isPlainSeparator(String between) {
        // An empty gap, as between adjacent items, counts as plain.
        for (int i = 0; i < between.length(); i++) {
            char c = between.charAt(i);
            if (!Character.isWhitespace(c) && c != ',' && c != '-') {
                return false;
            }
        }
        return true;
    }

    private static void checkIndex(int index, int size) {
        // Checked before any slicing, so a bad index never yields a partial edit.
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("Element " + index + " of " + size);
        }
    }
}
