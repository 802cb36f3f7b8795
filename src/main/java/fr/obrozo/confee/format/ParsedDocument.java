package fr.obrozo.confee.format;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * The parse of a config text: its values, tables and lists, with their positions in the source.
 */
public final class ParsedDocument {

    private final SourceText source;
    private final List<ParsedValue> values;
    private final List<ParsedTable> tables;
    private final Map<List<String>, ParsedValue> byPath = new HashMap<>();
    private final boolean looselyTyped;
    /** Every entry at any depth. */
    private final List<ParsedValue> nestedValues;
    /** Every section at any depth. */
    private final List<ParsedTable> nestedTables;
    /** Every recorded list by path. */
    private final Map<List<String>, ParsedList> lists = new HashMap<>();

    public ParsedDocument(SourceText source, List<ParsedValue> values, List<ParsedTable> tables) {
        this(source, values, tables, false);
    }

    public ParsedDocument(SourceText source, List<ParsedValue> values,
                           List<ParsedTable> tables, boolean looselyTyped) {
        this(source, values, tables, looselyTyped, Nested.EMPTY);
    }

    public ParsedDocument(SourceText source, List<ParsedValue> values, List<ParsedTable> tables,
                           boolean looselyTyped, Nested nested) {
        // The nested model is copied at construction, so later additions to it do not reach the
        // document. List.copyOf rejects null elements.
        this.nestedValues = List.copyOf(nested.values());
        this.nestedTables = List.copyOf(nested.tables());
        // When lists share a path, the last one recorded is kept.
        for (ParsedList list : nested.lists()) {
            this.lists.put(list.path(), list);
        }
        this.looselyTyped = looselyTyped;
        this.source = source;
        this.values = List.copyOf(values);
        this.tables = List.copyOf(tables);
        // Top-level values are indexed before nested ones and putIfAbsent keeps the first, so a
        // top-level value wins over a nested value at the same path.
        for (ParsedValue value : this.values) {
            byPath.putIfAbsent(value.path(), value);
        }
        for (ParsedValue value : nestedValues) {
            byPath.putIfAbsent(value.path(), value);
        }
    }

    /**
     * The source text the document was parsed from.
     *
     * @return the source text.
     */
    public SourceText source() {
        return source;
    }

    /**
     * Whether the document was parsed as loosely typed.
     *
     * @return true when loosely typed.
     */
    public boolean looselyTyped() {
        return looselyTyped;
    }

    /** The source text of a value, from its start to its end. */
    public String rawText(ParsedValue value) {
        // Spans the value alone, from start to end, not the entry from entryStart.
        return source.text().substring(value.start(), value.end());
    }

    /** The document's values. */
    public List<ParsedValue> values() {
        return values;
    }

    public List<ParsedTable> tables() {
        return tables;
    }

    /** Every entry at any depth. */
    public List<ParsedValue> nestedValues() {
        return nestedValues;
    }

    /** Every section at any depth. */
    public List<ParsedTable> nestedTables() {
        return nestedTables;
    }

    /** Every recorded list of the document. */
    public Collection<ParsedList> lists() {
        // A read-only view over the live map values.
        return Collections.unmodifiableCollection(lists.values());
    }

    /** The parsed list at a path, or nothing. */
    public Optional<ParsedList> list(List<String> path) {
        return Optional.ofNullable(lists.get(path));
    }

    /**
     * Returns the value located at the given path.
     *
     * @param path the path of the value to look up.
     * @return the corresponding parsed value
     */
    public Optional<ParsedValue> find(List<String> path) {
        return Optional.ofNullable(byPath.get(path));
    }

    /**
     * Produces the new file's text by applying the changes in one pass over the parsed positions:
     * the format's {@link ValueWriter} rewrites only each target value, the rest of the text is kept
     * verbatim. Unchanged values are skipped; a read-only target or overlapping edits fail the whole edit.
     *
     * @param changes new values, by the parsed values they replace.
     * @param writer the format's value writer.
     * @return the new file's text.
     */
    public String edit(Map<ParsedValue, Object> changes, ValueWriter writer) {
        // Sorting by start lets one forward pass copy the text between edits.
        List<Map.Entry<ParsedValue, Object>> sorted = new ArrayList<>(changes.entrySet());
        sorted.sort(Comparator.comparingInt(e -> e.getKey().start()));
        String text = source.text();
        // The extra 16 is only an initial capacity; replacements may grow or shrink the text.
        StringBuilder out = new StringBuilder(text.length() + 16);
        int cursor = 0;
        for (Map.Entry<ParsedValue, Object> change : sorted) {
            ParsedValue target = change.getKey();
            // Read-only is checked before the unchanged test, so even an unchanged read-only
            // target fails. The exception leaves no partial text.
            if (!target.editable()) {
                throw new IllegalArgumentException("Value '" + target.joinedPath() + "' is read-only");
            }
            // An unchanged value keeps its original text exactly and is not checked for overlap.
            if (sameValue(target.value(), change.getValue())) {
                continue;
            }
            // A target starting inside the previously edited span fails the edit, as when a list
            // and one of its elements are both changed.
            if (target.start() < cursor) {
                throw new IllegalArgumentException("Overlapping edits at '" + target.joinedPath() + "'");
            }
            out.append(text, cursor, target.start());
            // The writer gets the source's line separator so new lines match the file.
            out.append(writer.write(target, change.getValue(), source.lineSeparator()));
            cursor = target.end();
        }
        out.append(text, cursor, text.length());
        return out.toString();
    }

    /**
     * Whether a saved value already matches the parsed one: numbers compare by value (an int
     * read as a long, a float's binary noise), so saving an untouched file changes nothing.
     */
    static boolean sameValue(Object parsed, Object updated) {
        // Integral types compare as long: an Integer 5 equals a Long 5.
        if (parsed instanceof Number a && updated instanceof Number b) {
            if (isIntegral(a) && isIntegral(b)) {
                return a.longValue() == b.longValue();
            }
            // Integral against floating never matches, so 5 and 5.0 count as a change.
            if (isIntegral(a) != isIntegral(b)) {
                return false;
            }
            // Double.compare treats NaN as equal to NaN, and 0.0 as different from -0.0.
            return Double.compare(a.doubleValue(), b.doubleValue()) == 0
                    // a float drifts too: 2.2f re-stores as the double 2.200000047683716d
                    || updated instanceof Float f && Float.compare(a.floatValue(), f.floatValue()) == 0;
        }
        // Lists compare element by element with these rules; everything else uses equals.
        if (parsed instanceof List<?> la && updated instanceof List<?> lb) {
            if (la.size() != lb.size()) {
                return false;
            }
            for (int i = 0; i < la.size(); i++) {
                if (!sameValue(la.get(i), lb.get(i))) {
                    return false;
                }
            }
            return true;
        }
        return Objects.equals(parsed, updated);
    }

    private static boolean isIntegral(Number n) {
        // Other Number types, such as BigInteger, count as floating here.
        return n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte;
    }

    /** The parsed values strictly under the prefix. */
    public List<ParsedValue> valuesUnder(List<String> prefix) {
        List<ParsedValue> out = new ArrayList<>();
        // Only top-level values are searched, not nestedValues. A value exactly at the prefix is
        // excluded.
        for (ParsedValue value : values) {
            if (value.path().size() > prefix.size()
                    && value.path().subList(0, prefix.size()).equals(prefix)) {
                out.add(value);
            }
        }
        return Collections.unmodifiableList(out);
    }
}
