package fr.obrozo.confee.format;

import java.util.ArrayList;
import java.util.List;

/**
 * The values, sections and lists a parse records at every depth.
 */
public final class Nested {

    /** An empty model. */
    public static final Nested EMPTY = new Nested();

    /**
     * The three lists are mutable and handed out live; parsers record by adding to them.
     */
    private final List<ParsedValue> values = new ArrayList<>();
    private final List<ParsedTable> tables = new ArrayList<>();
    private final List<ParsedList> lists = new ArrayList<>();

    /**
     * The recorded values, at every depth.
     *
     * @return the values.
     */
    public List<ParsedValue> values() {
        return values;
    }

    /**
     * The sections the parse reported.
     *
     * @return the tables.
     */
    public List<ParsedTable> tables() {
        return tables;
    }

    /**
     * The recorded lists.
     *
     * @return the lists.
     */
    public List<ParsedList> lists() {
        return lists;
    }

    /**
     * Whether a list is recorded at the given path.
     *
     * @param path the list path.
     * @return true when recorded.
     */
    public boolean hasList(List<String> path) {
        // Linear scan over every recorded list.
        for (ParsedList list : lists) {
            if (list.path().equals(path)) {
                return true;
            }
        }
        return false;
    }

    /** The current lengths, to roll back a speculative descent. */
    public int[] mark() {
        // The order is values, tables, lists, as truncate reads it.
        return new int[] {values.size(), tables.size(), lists.size()};
    }

    /**
     * Rolls the three lists back to a {@linkplain #mark() marked} length, so a parser that
     * descends speculatively does not leak half-recorded entries when it backs out.
     *
     * @param mark the marked lengths of {@link #mark()}.
     */
    public void truncate(int[] mark) {
        // The mark must come from this instance, and no list may have shrunk below it since, or
        // subList throws. With mark {3, 1, 0} and five values now, the last two values are
        // dropped.
        values.subList(mark[0], values.size()).clear();
        tables.subList(mark[1], tables.size()).clear();
        lists.subList(mark[2], lists.size()).clear();
    }
}
