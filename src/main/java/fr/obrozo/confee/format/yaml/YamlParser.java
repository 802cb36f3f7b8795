/*
 * Turns block-style YAML text into a ParsedDocument of path-keyed values and tables, each with
 * source offsets so that editable scalars can be rewritten in place. The constructor splits the
 * text into Line records, and a shared cursor i walks them. parseDocument skips directives and
 * takes either a root sequence or a mapping; parseMapping calls parseEntry for each key, and
 * parseEntry recurses into nested mappings and block lists. Comment lines collect in
 * pendingComment until the next key or item claims them. Lists that are not flat get a second,
 * structured pass into Nested through the swapped valueSink and tableSink.
 */
package fr.obrozo.confee.format.yaml;

import fr.obrozo.confee.format.FormatException;
import fr.obrozo.confee.format.ListStyle;
import fr.obrozo.confee.format.Nested;
import fr.obrozo.confee.format.ParsedDocument;
import fr.obrozo.confee.format.ParsedList;
import fr.obrozo.confee.format.ParsedTable;
import fr.obrozo.confee.format.ParsedValue;
import fr.obrozo.confee.format.SourceText;
import fr.obrozo.confee.format.TextScalars;
import fr.obrozo.confee.format.ValueKind;
import fr.obrozo.confee.format.toml.TomlStyle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/** A line-based reader of a block-style YAML subset. */
public final class YamlParser {

    /** The spelling of a scalar. */
    public enum Quote {
        /**
         * inlineValue and flowList pick these from the opening character: a double quote gives
         * DOUBLE, a single quote SINGLE, and unquoted text PLAIN.
         */
        PLAIN, SINGLE, DOUBLE
    }

    /** The spelling of a scalar, recorded where it changes the rendering. */
    public record ScalarStyle(Quote quote, @Nullable TextScalars.BoolCase boolCase,
                              @Nullable TomlStyle.IntegerStyle integer) {

        /**
         * Plain spelling with no boolean case and no integer format, used when hex digits do not
         * fit a long and the text is kept as a string.
         */
        public static final ScalarStyle PLAIN = new ScalarStyle(Quote.PLAIN, null, null);
    }

    /** The shape of a block list, with the spelling of its elements. */
    public record BlockListStyle(int column, @Nullable ScalarStyle elementStyle) {
    }

    /**
     * start is the offset of the line's first character, and end is the offset before the line
     * feed and any carriage return. indent counts leading spaces only, and text is the rest with
     * trailing whitespace stripped, so start + indent is where text begins in s.
     */
    private record Line(int start, int end, int indent, String text) {

        /**
         * A line of spaces or trailing whitespace is blank, since both are removed from text.
         */
        boolean blank() {
            return text.isEmpty();
        }

        /**
         * Only a '#' as the first non-space character makes a comment line; a '#' after a value is
         * read by trailingComment instead.
         */
        boolean comment() {
            return text.startsWith("#");
        }
    }

    /**
     * start and end bound the scalar's text in s. style holds a ScalarStyle or a ListStyle, and
     * elementKind is set only for flow lists. When editable is false, callers record the raw text
     * as a COMPLEX leaf instead of value.
     */
    private record Scalar(ValueKind kind, Object value, int start, int end, @Nullable Object style,
                          @Nullable ValueKind elementKind, boolean editable) {
    }

    /**
     * The whole source; every offset in lines, scalars and errors indexes into it.
     */
    private final String s;
    /**
     * One entry per physical line. structuredList replaces an entry with a shifted copy when an
     * item's content starts after its dash.
     */
    private final List<Line> lines = new ArrayList<>();
    /**
     * Index of the next unread line, shared by every parse method; each method leaves it on the
     * first line it did not consume.
     */
    private int i;

    private final List<ParsedValue> values = new ArrayList<>();
    private final List<ParsedTable> tables = new ArrayList<>();
    /**
     * Full key paths registered by parseEntry, so the same key may appear under different parents
     * but not twice under one.
     */
    private final Set<List<String>> seen = new HashSet<>();
    /**
     * Comment lines waiting for the next key or list item; a blank line empties it, and
     * takeComment hands it over once.
     */
    private final List<String> pendingComment = new ArrayList<>();
    /**
     * Receives the structured view of lists; mark and truncate let parseBlockList undo a failed
     * pass.
     */
    private final Nested nested = new Nested();

    /**
     * parseEntry, parseMapping and structuredList write here; structuredList points both sinks
     * into nested for its pass and restores them afterwards.
     */
    private List<ParsedValue> valueSink = values;
    private List<ParsedTable> tableSink = tables;
    /**
     * End offset of the last line read by mappingItem, which parseBlockList reads right after the
     * call.
     */
    private int lastEnd;

    /**
     * Splits the text into lines. For "a: 1\r\nb: 2" this gives start 0 and end 4, then start 6
     * and end 10. The loop test uses <= so that a text ending in a line feed gets a final empty
     * line, and an empty text gets one empty line.
     */
    private YamlParser(String text) {
        this.s = text;
        for (int start = 0; start <= text.length(); ) {
            int lf = text.indexOf('\n', start);
            int end = lf < 0 ? text.length() : lf;
            // Drops a carriage return before the line feed so CRLF files give the same text and
            // offsets as LF files.
            int contentEnd = end > start && text.charAt(end - 1) == '\r' ? end - 1 : end;
            int indent = 0;
            // Only spaces count as indentation; a tab stays at the front of text, where
            // parseDocument can see it.
            while (start + indent < contentEnd && text.charAt(start + indent) == ' ') {
                indent++;
            }
            lines.add(new Line(start, contentEnd, indent, text.substring(start + indent, contentEnd).stripTrailing()));
            if (lf < 0) {
                break;
            }
            start = lf + 1;
        }
    }

    /** Parse {@code source}, or fail with in-memory coordinates. */
    public static ParsedDocument parse(SourceText source) throws FormatException {
        YamlParser parser = new YamlParser(source.text());
        parser.parseDocument();
        return new ParsedDocument(source, parser.values, parser.tables, true, parser.nested);
    }

    /**
     * Skips a leading directive area, parses one root node, then checks that only markers, blanks
     * and comments follow it.
     */
    private void parseDocument() throws FormatException {
        // Tabs are only illegal as indentation; rejected up front.
        for (Line line : lines) {
            // Because indent counts spaces only, a line whose first character is a tab has indent
            // 0 and text starting with the tab.
            if (line.indent == 0 && !line.blank() && line.text.startsWith("\t")) {
                throw errorAt("Tabs cannot indent YAML", line.start);
            }
        }

        // Everything before the first content line is directive territory or
        // the comment block that anchors the first key — skip directives, but
        // keep whatever a '#...' line could attach to that key.
        while (i < lines.size()) {
            Line line = lines.get(i);
            // '%' directives and document-start markers at column 0 are skipped. They do not touch
            // pendingComment, so a comment above a marker still reaches the first key.
            if (line.indent == 0 && (line.text.startsWith("%")
                    || line.text.equals("---") || line.text.startsWith("--- "))) {
                // "--- # note" passes because what follows the marker is a comment, while "--- a"
                // is rejected.
                if (line.text.startsWith("--- ") && !line.text.substring(4).trim().isEmpty()
                        && !line.text.substring(4).trim().startsWith("#")) {
                    throw errorAt("Content on the '---' line is not supported", line.start);
                }
                i++;
                continue;
            }
            // A blank line empties the collected comments, so only the block directly above the
            // first key attaches to it.
            if (line.blank() || line.comment()) {
                if (line.comment()) {
                    pendingComment.add(commentText(line.text));
                } else {
                    pendingComment.clear();
                }
                i++;
                continue;
            }
            break;
        }

        // A document of only comments, blanks or directives yields no values and no tables.
        if (i >= lines.size()) {
            return;
        }

        Line first = lines.get(i);
        // A root sequence is kept whole under the path ["value"] as raw, non-editable text.
        if (isSequenceItem(first.text)) {
            // Root-level block sequence: the whole document is the value.
            int start = first.start + first.indent;
            // Passing first.indent - 1 consumes every following line indented at least as deep as
            // the first dash, up to the last such content line.
            int end = consumeDeeperThan(first.indent - 1);
            values.add(new ParsedValue(List.of("value"), ValueKind.COMPLEX,
                    s.substring(start, end).trim(), start, end, takeComment(),
                    false, null, null, -1, List.of()));
        } else {
            // The root mapping's column is the first content line's indent, and its path is empty.
            parseMapping(first.indent, List.of());
        }

        // A second document lives behind an explicit '---'; refuse it rather
        // than silently merging two YAML documents into one blob.
        while (i < lines.size()) {
            // parseMapping stops at a column-0 marker or at a line shallower than the root;
            // markers are accepted here, but any other content line is an error.
            Line line = lines.get(i);
            if (line.indent == 0 && (line.text.equals("---") || line.text.equals("..."))) {
                // A trailing '---' followed only by blanks or comments is allowed.
                if (line.text.equals("---") && hasContentAfter(i + 1)) {
                    throw errorAt("Several YAML documents in one file are not supported", line.start);
                }
                i++;
                continue;
            }
            if (!line.blank() && !line.comment()) {
                throw errorAt("Unexpected indentation", line.start + line.indent);
            }
            i++;
        }
    }

    /**
     * True when any line from the given index on is neither blank nor a comment.
     */
    private boolean hasContentAfter(int from) {
        for (int k = from; k < lines.size(); k++) {
            if (!lines.get(k).blank() && !lines.get(k).comment()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads entries at exactly the given column and returns, with i on that line, at the first
     * shallower content line or a column-0 marker. A deeper content line that no entry consumed is
     * an error. Comment lines are collected whatever their indent.
     */
    private void parseMapping(int indent, List<String> path) throws FormatException {
        while (i < lines.size()) {
            Line line = lines.get(i);
            if (line.blank()) {
                // Blank lines end a comment block.
                pendingComment.clear();
                i++;
                continue;
            }
            if (line.comment()) {
                if (line.indent < indent && !pendingComment.isEmpty()) {
                }
                pendingComment.add(commentText(line.text));
                i++;
                continue;
            }
            if (line.indent < indent) {
                return;
            }
            if (line.indent > indent) {
                throw errorAt("Unexpected indentation", line.start + line.indent);
            }
            // Only the root mapping at column 0 reaches this test, because a column-0 line under a
            // deeper mapping has already returned above.
            if (line.indent == 0 && (line.text.equals("---") || line.text.equals("..."))) {
                return;
            }
            // parseEntry always moves i past the key line, so the loop makes progress.
            parseEntry(line, indent, path);
        }
    }

    /**
     * Reads one "key: value" line and whatever belongs to it on deeper lines. It records a leaf
     * value, a table followed by its children, or a list. On every path, i is advanced past all it
     * consumed.
     */
    private void parseEntry(Line line, int indent, List<String> path) throws FormatException {
        int keyStart = line.start + indent;
        int p = keyStart;
        String key;
        // The line's indent equals the mapping column here, so c is the first character of the
        // key.
        char c = s.charAt(p);
        if (c == '"' || c == '\'') {
            int[] end = new int[1];
            // A quoted key must be followed directly by ':', so "'a' : 1" is rejected at the
            // space.
            key = quoted(p, line.end, end);
            if (key == null) {
                throw errorAt("Unterminated quoted key", p);
            }
            p = end[0];
            if (p >= line.end || s.charAt(p) != ':') {
                throw errorAt("Expected ':' after the key", p);
            }
        } else if (c == '?' || (c == '-' && isSequenceItem(line.text)) || c == '[' || c == '{') {
            throw errorAt("Unsupported YAML construct", p);
        } else {
            int colon = keyColon(p, line.end);
            if (colon < 0) {
                throw errorAt("Expected 'key: value'", p);
            }
            key = s.substring(p, colon).stripTrailing();
            p = colon;
        }

        // Steps over the colon, wherever it came from.
        p++;
        List<String> childPath = concat(path, key);
        if (!seen.add(childPath)) {
            throw errorAt("Duplicate key '" + key + "'", keyStart);
        }
        // The comment block is claimed before the value is read, so nested entries do not inherit
        // it.
        String comment = takeComment();

        while (p < line.end && s.charAt(p) == ' ') {
            p++;
        }
        // The cursor moves to the next line before the value is examined, so nextContent and
        // consumeDeeperThan start below the key.
        i++;

        // An empty flow map, as Confee writes an empty map, is an empty mapping.
        if (p < line.end && s.substring(p, plainEnd(p, line.end)).equals("{}")) {
            tableSink.add(new ParsedTable(childPath, join(comment, trailingComment(p + 2, line.end)), false, false));
            return;
        }
        if (p < line.end && s.charAt(p) != '#') {
            Scalar scalar = inlineValue(p, line.end);
            int end = scalar.end;
            boolean editable = scalar.editable;
            // For "k: a" followed by a deeper line "b", the span stretches over both lines and the
            // value becomes the text "a b".
            int next = nextContent(i);
            if (next >= 0 && lines.get(next).indent > indent) {
                // A scalar may continue on deeper lines (folded plain scalar).
                // Never rewritable in place: the replacement text would drop
                // the continuation.
                end = consumeDeeperThan(indent);
                editable = false;
            }
            String inline = trailingComment(scalar.end, line.end);
            // The raw text is the display form when the value is not rewritable.
            Object value = editable ? scalar.value : s.substring(scalar.start, end).replaceAll("\\s+", " ").trim();
            ValueKind kind = editable ? scalar.kind : ValueKind.COMPLEX;
            valueSink.add(new ParsedValue(childPath, kind, value, scalar.start, end,
                    join(comment, inline), editable, scalar.style,
                    editable ? scalar.elementKind : null, keyStart, path));
            return;
        }

        // 'key:' with the value on following lines (or nothing at all).
        String inline = p < line.end ? commentText(s.substring(p, line.end)) : null;
        comment = join(comment, inline);
        int next = nextContent(i);
        if (next >= 0 && isSequenceItem(lines.get(next).text)
                && (lines.get(next).indent > indent || lines.get(next).indent == indent)) {
            // YAML allows sequence items at the key's own indentation.
            i = next;
            parseBlockList(lines.get(next).indent, childPath, path, keyStart, comment);
            return;
        }
        // A flow list on its own deeper line is read as if it were inline, and i moves past that
        // single line.
        if (next >= 0 && lines.get(next).indent > indent && lines.get(next).text.startsWith("[")) {
            // A flow list under the key — single-line only; a flow list
            // spanning several lines falls back to complex.
            Line valueLine = lines.get(next);
            i = next + 1;
            Scalar scalar = inlineValue(valueLine.start + valueLine.indent, valueLine.end);
            String inlineNext = trailingComment(scalar.end, valueLine.end);
            valueSink.add(new ParsedValue(childPath, scalar.kind, scalar.value, scalar.start, scalar.end,
                    join(comment, inlineNext), scalar.editable, scalar.style,
                    scalar.elementKind, keyStart, path));
            return;
        }
        // The table is recorded before its children, so a parent always comes before its entries
        // in the table list.
        if (next >= 0 && lines.get(next).indent > indent) {
            tableSink.add(new ParsedTable(childPath, comment, false, false));
            parseMapping(lines.get(next).indent, childPath);
            return;
        }
        // An empty value with no block under it: a null. Keep it visible as a
        // complex (un-editable) leaf.
        valueSink.add(new ParsedValue(childPath, ValueKind.COMPLEX, "", p, p, comment, false, null, null, keyStart, path));
    }

    /**
     * Returns the first ':' that is followed by a space or ends the line, or -1. Scanning stops at
     * a '#' preceded by a space, so "a #: b" has no key colon. In "a:b: c" the colon at offset 3
     * is returned.
     */
    private int keyColon(int from, int lineEnd) {
        for (int k = from; k < lineEnd; k++) {
            char c = s.charAt(k);
            if (c == ':' && (k + 1 >= lineEnd || s.charAt(k + 1) == ' ')) {
                return k;
            }
            if (c == '#' && k > from && s.charAt(k - 1) == ' ') {
                return -1;
            }
        }
        return -1;
    }

    /**
     * The first pass reads the whole list and classifies it. It is simple when every item is a
     * one-line editable scalar of one kind, with no comment inside or after an item and no nested
     * content. A simple list becomes one editable LIST value. Any other list gets a structured
     * pass and a flat COMPLEX fallback.
     */
    private void parseBlockList(int column, List<String> path, List<String> tablePath,
                                int keyStart, @Nullable String comment) throws FormatException {
        int firstLine = i;
        List<Object> items = new ArrayList<>();
        List<Scalar> scalars = new ArrayList<>();
        List<Object> objects = new ArrayList<>();
        boolean objectsOk = true;
        boolean simple = true;
        int start = -1;
        int end = -1;

        while (i < lines.size()) {
            Line line = lines.get(i);
            // Blank and comment lines are skipped only when the next content line is another item
            // at this column. A comment makes the list non-simple; a blank line does not.
            if (line.blank() || line.comment()) {
                if (nextContent(i) >= 0 && lines.get(nextContent(i)).indent == column
                        && isSequenceItem(lines.get(nextContent(i)).text)) {
                    i++;
                    simple = simple && line.blank();
                    continue;
                }
                break;
            }
            // Deeper lines, such as nested content under an item, are swallowed whole and make the
            // list non-simple; a shallower or non-item line ends the list.
            if (line.indent != column || !isSequenceItem(line.text)) {
                if (line.indent > column) {
                    simple = false;
                    end = consumeDeeperThan(column);
                    continue;
                }
                break;
            }
            // Offset of the item's dash; the first one is where the list's span starts.
            int dash = line.start + column;
            if (start < 0) {
                start = dash;
            }
            int p = dash + 1;
            while (p < line.end && s.charAt(p) == ' ') {
                p++;
            }
            i++;
            // A bare dash, or one followed only by a comment, holds no inline value.
            if (p >= line.end || s.charAt(p) == '#') {
                // A bare '-' with no value.
                simple = false;
                end = line.end;
                continue;
            }
            char c = s.charAt(p);
            // A dash followed by an unquoted "key: value" is a mapping item; quoted text, a flow
            // collection and a nested "- x" are not.
            if (c != '"' && c != '\'' && c != '[' && c != '{'
                    && (c != '-' || !isSequenceItem(s.substring(p, line.end)))
                    && keyColon(p, line.end) >= 0) {
                simple = false;
                // mappingItem reads the following keys at the same column. When it returns null,
                // the rest of the item's deeper lines are skipped and the list can no longer be
                // shown as a list of maps.
                Map<String, Object> object = mappingItem(line, p);
                if (object == null) {
                    objectsOk = false;
                    end = consumeDeeperThan(column);
                    continue;
                }
                objects.add(object);
                end = lastEnd;
            } else if (c == '-' && isSequenceItem(s.substring(p, line.end))) {
                // '- - x' nested sequence.
                simple = false;
                objectsOk = false;
                end = line.end;
            } else {
                objectsOk = false;
                Scalar scalar = inlineValue(p, line.end);
                // An item such as "- [1, 2]" or "- null" is readable but not a simple scalar, so
                // the list loses its editable form.
                if (!scalar.editable || !scalar.kind.isScalar()) {
                    simple = false;
                }
                scalars.add(scalar);
                items.add(scalar.value);
                end = scalar.end;
                if (trailingComment(scalar.end, line.end) != null) {
                    simple = false;
                }
            }
        }

        // The first scalar's kind stands for the list; any scalar of another kind makes it
        // non-simple.
        ValueKind elementKind = scalars.isEmpty() ? null : scalars.get(0).kind;
        for (Scalar scalar : scalars) {
            if (scalar.kind != elementKind) {
                simple = false;
            }
        }
        // When no item line was read, the span collapses to the end offset.
        if (start < 0) {
            start = end;
        }

        if (simple) {
            // The first element's spelling stands for all elements when the list is rendered
            // again.
            ScalarStyle elementStyle = scalars.isEmpty() ? null : (ScalarStyle) scalars.get(0).style;
            valueSink.add(new ParsedValue(path, ValueKind.LIST, Collections.unmodifiableList(items),
                    start, end, comment, true, new BlockListStyle(column, elementStyle),
                    elementKind, keyStart, tablePath));
            return;
        }

        // Not a simple list: try the structured view, then record the flat
        // fallback as a complex leaf.
        int endLine = i;
        // The sinks point away from the top-level lists only while an enclosing structuredList
        // pass is running, so this detects a list nested in a list element.
        boolean inElement = valueSink != values;
        // A failed structured pass may have registered list records; truncate
        // them. The pending comment is restored either way.
        List<String> savedComment = new ArrayList<>(pendingComment);
        int[] mark = nested.mark();
        try {
            // Rewinds to the first item so the structured pass rereads the same lines.
            i = firstLine;
            structuredList(column, path, endLine);
        } catch (FormatException e) {
            // A structured failure is dropped here; the flat fallback below is still recorded.
            nested.truncate(mark);
        } finally {
            // The cursor always ends after the list as the first pass found it, whatever the
            // structured pass consumed.
            i = endLine;
            pendingComment.clear();
            pendingComment.addAll(savedComment);
        }
        // Inside a list element the flat fallback is not recorded.
        if (!inElement) {
            // A list made only of plain mapping items is shown as a list of maps; any other mix is
            // shown as its collapsed raw text.
            if (objectsOk && !objects.isEmpty() && scalars.isEmpty()) {
                values.add(new ParsedValue(path, ValueKind.COMPLEX, Collections.unmodifiableList(objects),
                        start, end, comment, false, null, null, keyStart, tablePath));
            } else {
                values.add(new ParsedValue(path, ValueKind.COMPLEX, s.substring(start, end).replaceAll("\\s+", " ").trim(),
                        start, end, comment, false, null, null, keyStart, tablePath));
            }
        }
    }

    /**
     * The structured view of a block list: every element becomes a child
     * path, scalars get exact span provenance, nested maps/lists parse
     * recursively. Fails when an element cannot be given a trustworthy span.
     */
    private void structuredList(int column, List<String> path, int endLine) throws FormatException {
        // Every value and table recorded while this pass runs goes into nested, including those
        // from nested parseMapping and parseBlockList calls.
        List<ParsedValue> savedValues = valueSink;
        List<ParsedTable> savedTables = tableSink;
        valueSink = nested.values();
        tableSink = nested.tables();
        try {
            List<ParsedList.Item> items = new ArrayList<>();
            int listStart = -1;
            pendingComment.clear();
            // Re-collect the comment block directly above the first item.
            int above = i;
            while (above > 0 && lines.get(above - 1).comment()) {
                above--;
            }
            // Offset of the first comment line above the current item, or -1 when there is none.
            int commentStart = above < i ? lines.get(above).start + lines.get(above).indent : -1;
            for (int k = above; k < i; k++) {
                pendingComment.add(commentText(lines.get(k).text));
            }
            while (i < endLine) {
                Line line = lines.get(i);
                // A blank line detaches the comments read so far, so the next item's span starts
                // at its dash.
                if (line.blank()) {
                    pendingComment.clear();
                    commentStart = -1;
                    i++;
                    continue;
                }
                if (line.comment()) {
                    pendingComment.add(commentText(line.text));
                    if (commentStart < 0) {
                        commentStart = line.start + line.indent;
                    }
                    i++;
                    continue;
                }
                // Any content line that is not a dash at this column fails the pass;
                // parseBlockList catches the error.
                if (line.indent != column || !isSequenceItem(line.text)) {
                    throw errorAt("Unexpected line in a list", line.start + line.indent);
                }
                int dash = line.start + column;
                // An item's span includes its leading comment block, so moving or deleting the
                // item carries the comment with it.
                int itemStart = commentStart >= 0 ? commentStart : dash;
                commentStart = -1;
                if (listStart < 0) {
                    listStart = itemStart;
                }
                // The element path is the list path plus a segment for the element's zero-based
                // index.
                List<String> itemPath = concat(path, ParsedList.segment(items.size()));
                String comment = takeComment();
                int p = dash + 1;
                while (p < line.end && s.charAt(p) == ' ') {
                    p++;
                }
                // A bare dash: the element's content, if any, is on deeper lines before endLine.
                if (p >= line.end || s.charAt(p) == '#') {
                    i++;
                    int next = nextContent(i);
                    if (next >= 0 && next < endLine && lines.get(next).indent > column) {
                        if (isSequenceItem(lines.get(next).text)) {
                            // A nested sequence under a bare dash belongs to the item.
                            i = next;
                            // List elements have no key, so the key offset is -1.
                            parseBlockList(lines.get(next).indent, itemPath, path, -1, comment);
                        } else {
                            // A nested mapping under a bare dash.
                            tableSink.add(new ParsedTable(itemPath, comment, false, false));
                            i = next;
                            parseMapping(lines.get(next).indent, itemPath);
                        }
                    } else {
                        valueSink.add(new ParsedValue(itemPath, ValueKind.COMPLEX, "", p, p, comment,
                                false, null, null, -1, path));
                    }
                } else {
                    char c = s.charAt(p);
                    // Column of the text after the dash. For "  - a: 1" the dash is at column 2
                    // and inner is 4.
                    int inner = p - line.start;
                    // The shifted copy reads as if the text after the dash were indented by inner
                    // spaces, so the ordinary parsers can start on this line.
                    Line shifted = new Line(line.start, line.end, inner, s.substring(p, line.end).stripTrailing());
                    if (c == '-' && isSequenceItem(shifted.text)) {
                        // '- - x': the inner sequence belongs to this item;
                        // parse it from its own column (the dash reads as
                        // indentation).
                        lines.set(i, shifted);
                        parseBlockList(inner, itemPath, path, -1, comment);
                    } else if (c == '"' || c == '\'' || c == '['
                            || c == '{' || keyColon(p, line.end) < 0) {
                        // Past this line first, so a quoted value that runs on reads its later lines.
                        i++;
                        Scalar scalar = inlineValue(p, line.end);
                        int end = scalar.end;
                        boolean editable = scalar.editable;
                        int next = nextContent(i);
                        // Deeper lines after a scalar element continue it, making it non-editable
                        // text, as in parseEntry.
                        if (next >= 0 && next < endLine && lines.get(next).indent > column) {
                            end = consumeDeeperThan(column);
                            editable = false;
                        }
                        String inline = trailingComment(scalar.end, line.end);
                        Object value = editable ? scalar.value : s.substring(scalar.start, end).replaceAll("\\s+", " ").trim();
                        valueSink.add(new ParsedValue(itemPath, editable ? scalar.kind : ValueKind.COMPLEX,
                                value, scalar.start, end, join(comment, inline), editable,
                                scalar.style, editable ? scalar.elementKind : null, -1, path));
                    } else {
                        // 'key: value' / 'key:' right after the dash: a
                        // dash-indented map. Keys sit at the shifted column,
                        // so re-run the ordinary mapping parser there.
                        lines.set(i, shifted);
                        tableSink.add(new ParsedTable(itemPath, comment, false, false));
                        parseMapping(inner, itemPath);
                    }
                }
                // Fails when a nested parse consumed a content line at or after endLine, because
                // that line lies outside the list the first pass measured.
                if (i > endLine && nextContent(endLine) >= 0 && nextContent(endLine) < i) {
                    // The delegated value consumed past the end of the list.
                    throw errorAt("List element past the end of the list", dash);
                }
                // Each item records its span start (comment or dash), its dash, and the end of its
                // last content line, so trailing blanks and comments stay outside it.
                items.add(new ParsedList.Item(itemStart, dash, contentEndBefore(i)));
            }
            if (items.isEmpty()) {
                return;
            }
            // New items are joined with the file's own line separator followed by the list's
            // column in spaces.
            String newline = SourceText.detectLineSeparator(s);
            nested.lists().add(new ParsedList(path, listStart, items.get(items.size() - 1).end(), items,
                    newline + " ".repeat(column), "[]"));
        } finally {
            valueSink = savedValues;
            tableSink = savedTables;
        }
    }

    /**
     * Returns the end of the last content line before the given index, or 0 when there is none.
     */
    private int contentEndBefore(int index) {
        for (int k = index - 1; k >= 0; k--) {
            Line line = lines.get(k);
            if (!line.blank() && !line.comment()) {
                return line.start + line.indent + line.text.length();
            }
        }
        return 0;
    }

    /** Null when the item is not a plain mapping of scalars. */
    private @Nullable Map<String, Object> mappingItem(Line line, int p) throws FormatException {
        Map<String, Object> object = new LinkedHashMap<>();
        int keyColumn = p - line.start;
        if (!mappingEntry(object, p, line.end)) {
            return null;
        }
        lastEnd = line.end;
        while (i < lines.size()) {
            Line next = lines.get(i);
            if (next.blank() || next.comment()) {
                int content = nextContent(i);
                if (content >= 0 && lines.get(content).indent == keyColumn) {
                    i++;
                    continue;
                }
                break;
            }
            // A dash at the key column or a shallower line ends the item normally.
            if (next.indent != keyColumn || isSequenceItem(next.text)) {
                if (next.indent > keyColumn) {
                    return null;
                }
                break;
            }
            if (!mappingEntry(object, next.start + next.indent, next.end)) {
                return null;
            }
            lastEnd = next.end;
            i++;
        }
        return object;
    }

    /**
     * Reads one "key: scalar" line into the map and returns false for an empty value, a
     * comment-only value, or a value that is not an editable scalar. A repeated key replaces the
     * earlier value but keeps its first position, as LinkedHashMap does.
     */
    private boolean mappingEntry(Map<String, Object> object, int p, int lineEnd) throws FormatException {
        String key;
        char c = s.charAt(p);
        int k;
        if (c == '"' || c == '\'') {
            int[] end = new int[1];
            key = quoted(p, lineEnd, end);
            if (key == null || end[0] >= lineEnd || s.charAt(end[0]) != ':') {
                return false;
            }
            k = end[0] + 1;
        } else {
            int colon = keyColon(p, lineEnd);
            if (colon < 0) {
                return false;
            }
            key = s.substring(p, colon).stripTrailing();
            k = colon + 1;
        }
        while (k < lineEnd && s.charAt(k) == ' ') {
            k++;
        }
        if (k >= lineEnd || s.charAt(k) == '#') {
            return false;
        }
        Scalar scalar = inlineValue(k, lineEnd);
        if (!scalar.editable || !scalar.kind.isScalar()) {
            return false;
        }
        object.put(key, scalar.value);
        return true;
    }

    /**
     * Chooses how to read the value from its first character: quoted string, flow list, an
     * unsupported indicator, or plain text.
     */
    private Scalar inlineValue(int p, int lineEnd) throws FormatException {
        char c = s.charAt(p);
        if (c == '"' || c == '\'') {
            int[] end = new int[1];
            String value = quoted(p, lineEnd, end);
            if (value == null) {
                // An unterminated quote makes the value run on to the first later line containing
                // the same quote character. This relies on the caller having moved i past the
                // current line.
                return new Scalar(ValueKind.COMPLEX, "", p, consumeQuotedLines(c), null, null, false);
            }
            return new Scalar(ValueKind.STRING, value, p, end[0],
                    new ScalarStyle(c == '"' ? Quote.DOUBLE : Quote.SINGLE, null, null), null, true);
        }
        if (c == '[') {
            return flowList(p, lineEnd);
        }
        // Block scalars, anchors, aliases, tags and reserved indicators are kept as raw text up to
        // any comment and are never editable.
        if (c == '{' || c == '|' || c == '>' || c == '&' || c == '*' || c == '!' || c == '@' || c == '`') {
            int e = plainEnd(p, lineEnd);
            return new Scalar(ValueKind.COMPLEX, s.substring(p, e), p, e, null, null, false);
        }
        int e = plainEnd(p, lineEnd);
        return plain(s.substring(p, e), p, e);
    }

    /**
     * Classifies unquoted text. Null, infinity and NaN are kept as non-editable text. Hex is
     * parsed here, and every other text goes to TextScalars.
     */
    private Scalar plain(String text, int start, int end) {
        String lower = text.toLowerCase(Locale.ROOT);
        if (lower.equals("null") || text.equals("~")) {
            return new Scalar(ValueKind.COMPLEX, text, start, end, null, null, false);
        }
        if (lower.equals(".inf") || lower.equals("+.inf") || lower.equals("-.inf") || lower.equals(".nan")) {
            return new Scalar(ValueKind.COMPLEX, text, start, end, null, null, false);
        }
        // "0xFF" gives 255 in base 16 with the uppercase flag set, because "FF" differs from its
        // lowercase form. "-0x10" gives -16 but is not editable.
        if ((lower.startsWith("0x") || lower.startsWith("-0x")) && text.length() > 2) {
            try {
                boolean negative = text.startsWith("-");
                String hex = text.substring(negative ? 3 : 2);
                long v = Long.parseLong(hex, 16);
                return new Scalar(ValueKind.INTEGER, negative ? -v : v, start, end,
                        new ScalarStyle(Quote.PLAIN, null,
                                new TomlStyle.IntegerStyle(16, !hex.equals(hex.toLowerCase(Locale.ROOT)), false)),
                        null, !negative);
            } catch (NumberFormatException e) {
                // Hex digits that do not parse as a long read as a string.
                return new Scalar(ValueKind.STRING, text, start, end, ScalarStyle.PLAIN, null, true);
            }
        }
        ValueKind kind = TextScalars.kindOf(text);
        Object value = TextScalars.valueOf(text, kind);
        // The style keeps a boolean's letter case and, for integers, whether an explicit '+' was
        // written, so rewrites keep the original spelling.
        ScalarStyle style = new ScalarStyle(Quote.PLAIN, TextScalars.boolCase(text),
                kind == ValueKind.INTEGER ? new TomlStyle.IntegerStyle(10, false, text.startsWith("+")) : null);
        return new Scalar(kind, value, start, end, style, null, true);
    }

    /**
     * The plain value ends before a '#' that follows a space or tab, and trailing blanks are
     * trimmed. "a b # c" gives "a b", while "a#b" stays whole.
     */
    private int plainEnd(int p, int lineEnd) {
        int e = p;
        while (e < lineEnd && !(s.charAt(e) == '#' && e > p && (s.charAt(e - 1) == ' ' || s.charAt(e - 1) == '\t'))) {
            e++;
        }
        while (e > p && (s.charAt(e - 1) == ' ' || s.charAt(e - 1) == '\t')) {
            e--;
        }
        return e;
    }

    /**
     * The first loop finds the closing ']' on this line, skipping quoted text. A nested bracket or
     * brace, or no ']' at all, makes the whole rest a non-editable text value. The second loop
     * splits the elements on commas.
     */
    private Scalar flowList(int open, int lineEnd) throws FormatException {
        int close = -1;
        boolean inQuote = false;
        char quote = 0;
        for (int k = open + 1; k < lineEnd; k++) {
            char c = s.charAt(k);
            if (inQuote) {
                // Only double-quoted strings use backslash escapes; in single quotes a doubled
                // quote simply closes and reopens the string.
                if (c == '\\' && quote == '"') {
                    k++;
                } else if (c == quote) {
                    inQuote = false;
                }
                continue;
            }
            if (c == '"' || c == '\'') {
                inQuote = true;
                quote = c;
            } else if (c == '[' || c == '{') {
                int e = plainEnd(open, lineEnd);
                return new Scalar(ValueKind.COMPLEX, s.substring(open, e), open, e, null, null, false);
            } else if (c == ']') {
                close = k;
                break;
            }
        }
        if (close < 0) {
            int e = plainEnd(open, lineEnd);
            return new Scalar(ValueKind.COMPLEX, s.substring(open, e), open, e, null, null, false);
        }
        List<Object> items = new ArrayList<>();
        List<Scalar> scalars = new ArrayList<>();
        int k = open + 1;
        boolean trailingComma = false;
        int firstElement = -1;
        while (true) {
            while (k < close && s.charAt(k) == ' ') {
                k++;
            }
            if (k >= close) {
                break;
            }
            if (firstElement < 0) {
                firstElement = k;
            }
            char c = s.charAt(k);
            Scalar item;
            int itemEnd;
            if (c == '"' || c == '\'') {
                int[] end = new int[1];
                String value = quoted(k, close, end);
                if (value == null) {
                    throw errorAt("Unterminated string", k);
                }
                item = new Scalar(ValueKind.STRING, value, k, end[0],
                        new ScalarStyle(c == '"' ? Quote.DOUBLE : Quote.SINGLE, null, null), null, true);
                itemEnd = end[0];
            } else {
                // A plain element runs to the next comma, or to ']' when no comma comes before it,
                // with trailing spaces dropped.
                int comma = s.indexOf(',', k);
                itemEnd = comma >= 0 && comma <= close ? comma : close;
                int e = itemEnd;
                while (e > k && s.charAt(e - 1) == ' ') {
                    e--;
                }
                item = plain(s.substring(k, e), k, e);
            }
            scalars.add(item);
            items.add(item.value);
            k = itemEnd;
            while (k < close && s.charAt(k) == ' ') {
                k++;
            }
            // Set only when a comma follows the last element, as in "[1, 2,]".
            trailingComma = false;
            if (k < close && s.charAt(k) == ',') {
                k++;
                trailingComma = true;
            }
        }
        // The list stays editable only when all elements are editable scalars of the same kind as
        // the first; otherwise the text including the brackets is kept.
        ValueKind elementKind = scalars.isEmpty() ? null : scalars.get(0).kind;
        boolean simple = true;
        for (Scalar scalar : scalars) {
            if (!scalar.editable || !scalar.kind.isScalar() || scalar.kind != elementKind) {
                simple = false;
            }
        }
        if (!simple) {
            return new Scalar(ValueKind.COMPLEX, s.substring(open, close + 1), open, close + 1, null, null, false);
        }
        ListStyle style = ListStyle.detect(s, open, close, firstElement, trailingComma,
                scalars.isEmpty() ? null : scalars.get(0).style);
        return new Scalar(ValueKind.LIST, Collections.unmodifiableList(items), open, close + 1, style, elementKind, true);
    }

    /** Reads a quoted scalar starting at the quote; null when unterminated. */
    private @Nullable String quoted(int p, int lineEnd, int[] end) throws FormatException {
        char quote = s.charAt(p);
        StringBuilder out = new StringBuilder();
        for (int k = p + 1; k < lineEnd; ) {
            char c = s.charAt(k);
            if (quote == '\'') {
                if (c != '\'') {
                    out.append(c);
                    k++;
                } else if (k + 1 < lineEnd && s.charAt(k + 1) == '\'') {
                    out.append('\'');
                    k += 2;
                } else {
                    end[0] = k + 1;
                    return out.toString();
                }
            } else if (c == '"') {
                end[0] = k + 1;
                return out.toString();
            } else if (c == '\\') {
                // A backslash as the last character of the line leaves the string unterminated.
                if (k + 1 >= lineEnd) {
                    return null;
                }
                char e = s.charAt(k + 1);
                k += 2;
                switch (e) {
                    case 'n' -> out.append('\n');
                    case 't' -> out.append('\t');
                    case 'r' -> out.append('\r');
                    case '0' -> out.append('\0');
                    case 'b' -> out.append('\b');
                    case 'f' -> out.append('\f');
                    case 'e' -> out.append('\u001B');
                    case '"' -> out.append('"');
                    case '\\' -> out.append('\\');
                    case '/' -> out.append('/');
                    case ' ' -> out.append(' ');
                    case 'x', 'u', 'U' -> {
                        int len = e == 'x' ? 2 : e == 'u' ? 4 : 8;
                        if (k + len > lineEnd) {
                            throw errorAt("Invalid escape", k);
                        }
                        try {
                            out.appendCodePoint(Integer.parseInt(s.substring(k, k + len), 16));
                        } catch (IllegalArgumentException ex) {
                            throw errorAt("Invalid escape", k);
                        }
                        k += len;
                    }
                    // The error points at the backslash, two characters before k.
                    default -> throw errorAt("Invalid escape '\\" + e + "'", k - 2);
                }
            } else {
                out.append(c);
                k++;
            }
        }
        return null;
    }

    /**
     * Skips spaces and tabs after a value and returns the comment text when a '#' comes next, or
     * null when anything else or nothing follows.
     */
    private @Nullable String trailingComment(int from, int lineEnd) {
        int k = from;
        while (k < lineEnd && (s.charAt(k) == ' ' || s.charAt(k) == '\t')) {
            k++;
        }
        return k < lineEnd && s.charAt(k) == '#' ? commentText(s.substring(k, lineEnd)) : null;
    }

    /**
     * "-" alone or "- x" is an item; "-1" and "--" are not.
     */
    private static boolean isSequenceItem(String text) {
        return text.equals("-") || text.startsWith("- ");
    }

    /**
     * Index of the first line from the given index on that is neither blank nor a comment, or -1
     * when there is none.
     */
    private int nextContent(int from) {
        for (int k = from; k < lines.size(); k++) {
            if (!lines.get(k).blank() && !lines.get(k).comment()) {
                return k;
            }
        }
        return -1;
    }

    /**
     * Advances i past lines indented more than the given column, and past blank lines only when
     * deeper content follows. It returns the end of the last consumed line's text, or the end of
     * the line before i when nothing deeper follows. Comment lines are treated like content lines.
     */
    private int consumeDeeperThan(int indent) {
        int end = i > 0 ? lines.get(i - 1).end : 0;
        while (i < lines.size()) {
            Line line = lines.get(i);
            if (line.blank()) {
                int next = nextContent(i);
                if (next >= 0 && lines.get(next).indent > indent) {
                    i++;
                    continue;
                }
                break;
            }
            if (line.indent <= indent) {
                break;
            }
            end = line.start + line.indent + line.text.length();
            i++;
        }
        return end;
    }

    /**
     * Advances i past lines up to and including the first one whose text contains the quote
     * character, and returns the end of that text; with no such line it reaches the end of the
     * source.
     */
    private int consumeQuotedLines(char quote) {
        while (i < lines.size()) {
            Line line = lines.get(i++);
            int q = line.text.indexOf(quote);
            if (q >= 0) {
                return line.start + line.indent + line.text.length();
            }
        }
        return s.length();
    }

    /**
     * Joins the waiting comment lines with line feeds and clears them, so each block is claimed
     * only once.
     */
    private @Nullable String takeComment() {
        if (pendingComment.isEmpty()) {
            return null;
        }
        String text = String.join("\n", pendingComment);
        pendingComment.clear();
        return text;
    }

    /**
     * Drops the '#' and at most one following space, plus trailing whitespace. "#  x " gives " x".
     */
    private static String commentText(String text) {
        String t = text.startsWith("#") ? text.substring(1) : text;
        return t.startsWith(" ") ? t.substring(1).stripTrailing() : t.stripTrailing();
    }

    /**
     * Converts an offset into a one-based line and column by counting line feeds; an offset past
     * the text is clamped to its length.
     */
    private FormatException errorAt(String message, int offset) {
        int line = 1, col = 1;
        for (int k = 0; k < Math.min(offset, s.length()); k++) {
            if (s.charAt(k) == '\n') {
                line++;
                col = 1;
            } else {
                col++;
            }
        }
        return new FormatException(message, line, col);
    }

    /**
     * Returns a new immutable list each time, so the paths stored in seen and in records cannot
     * change afterwards.
     */
    private static List<String> concat(List<String> path, String key) {
        List<String> out = new ArrayList<>(path);
        out.add(key);
        return List.copyOf(out);
    }

    /**
     * Places the comment block above first and the inline comment on the next line; it returns
     * null only when both are null.
     */
    private static @Nullable String join(@Nullable String above, @Nullable String inline) {
        if (above == null) {
            return inline;
        }
        return inline == null ? above : above + "\n" + inline;
    }
}
