/*
 * TomlParser.parse is run on one sample text covering most TOML forms, and the resulting
 * ParsedDocument is queried for values, comments, kinds, editability, offsets, table paths and
 * list item spans. A second test rewrites several values through ParsedDocument.edit and checks
 * that only those literals change, in their original style. A third feeds broken inputs and checks
 * the exact error message with its 1-based line and column.
 */
package fr.obrozo.confee.format.toml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.obrozo.confee.format.FormatException;
import fr.obrozo.confee.format.Formats;
import fr.obrozo.confee.format.ParsedDocument;
import fr.obrozo.confee.format.ParsedList;
import fr.obrozo.confee.format.ParsedTable;
import fr.obrozo.confee.format.ParsedValue;
import fr.obrozo.confee.format.SourceText;
import fr.obrozo.confee.format.ValueKind;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TomlParserTest {

    /**
     * Covers a literal string, a quoted key with a hex value, a dotted key with a plus sign, a
     * local datetime, a multi-line string, an inline table, an array of inline tables, floats with
     * -inf, a quoted table name and an array of tables.
     */
    private static final String TEXT = """
        # file header

        # above
        title = 'lit' # same line
        "quoted key" = 0xFF
        a.b = +5
        when = 1979-05-27 07:32:00
        ml = \"\"\"
        two
        lines\"\"\"
        inline = { x = 1, y = "z" }
        objs = [ { n = 1 }, { n = 2 } ]
        f = [1.5, -inf]

        [t."s p"]
        k = true

        [[arr]]
        v = 1
        [[arr]]
        v = 2
        """;

    @Test
    void readsKeysTablesCommentsKindsAndSpans() throws Exception {
        ParsedDocument doc = parse(TEXT);

        ParsedValue title = value(doc, "title");
        // The comment joins the line above and the trailing comment with a newline; the file
        // header, split off by a blank line, is not included.
        assertEquals("above\nsame line", title.comment());
        assertEquals("'lit'", doc.rawText(title));
        // entryStart is the offset of the key, not of the value.
        assertEquals(TEXT.indexOf("title"), title.entryStart());
        assertEquals(255L, value(doc, "quoted key").value());
        assertEquals(5L, value(doc, "a", "b").value());
        assertEquals("two\nlines", value(doc, "ml").value());
        assertEquals(ValueKind.DATETIME, value(doc, "when").kind());
        // Datetimes and inline tables are read but marked not editable.
        assertFalse(value(doc, "when").editable());
        assertEquals(Map.of("x", 1L, "y", "z"), value(doc, "inline").value());
        assertFalse(value(doc, "inline").editable());
        assertEquals(List.of(1.5, Double.NEGATIVE_INFINITY), value(doc, "f").value());
        assertEquals(ValueKind.FLOAT, value(doc, "f").elementKind());

        ParsedValue k = value(doc, "t", "s p", "k");
        assertEquals(List.of("t", "s p"), k.tablePath());
        assertNull(k.comment());
        // Array-of-tables elements appear in paths as index segments such as "[1]".
        assertEquals(List.of("arr", "[1]"), value(doc, "arr", "[1]", "v").tablePath());
        assertTrue(doc.tables().contains(new ParsedTable(List.of("arr", "[0]"), null, true, false)));

        // Arrays that are not plain lists are kept whole and recorded element by element.
        assertEquals(ValueKind.COMPLEX, value(doc, "objs").kind());
        assertEquals(2L, doc.find(List.of("objs", "[1]", "n")).orElseThrow().value());
        ParsedList objs = doc.list(List.of("objs")).orElseThrow();
        // Item spans are offsets into the original text, so substring gives the raw element.
        assertEquals("{ n = 2 }", TEXT.substring(objs.items().get(1).start(), objs.items().get(1).end()));
        ParsedList arr = doc.list(List.of("arr")).orElseThrow();
        // An array-of-tables item spans from its header to its last value, without the following
        // newline.
        assertEquals("[[arr]]\nv = 2", TEXT.substring(arr.items().get(1).start(), arr.items().get(1).end()));
        assertEquals("", arr.emptyText());
    }

    @Test
    void rewritesValuesInTheStyleTheyWereReadIn() throws Exception {
        ParsedDocument doc = parse(TEXT);
        // edit takes each parsed value mapped to its new value, together with the TOML value
        // rules, and returns the whole new text.
        String edited = doc.edit(Map.of(
            value(doc, "title"), "new",
            value(doc, "quoted key"), 171L,
            value(doc, "a", "b"), 6L,
            value(doc, "f"), List.of(2.0)), Formats.TOML.values());

        // Each literal keeps its form: single quotes stay, 171 is written in hex as 0xAB, the plus
        // sign on 6 stays, and the float list is rewritten; everything else is unchanged.
        assertEquals(TEXT.replace("'lit'", "'new'").replace("0xFF", "0xAB").replace("+5", "+6")
            .replace("[1.5, -inf]", "[2.0]"), edited);
    }

    @Test
    void reportsDuplicatesRedefinitionsAndSyntaxErrorsWhereTheyAre() {
        assertError("a = 1\nb = 2\na = 3\n", "Duplicate key 'a' (line 3, column 1)");
        assertError("[x]\nk = 1\n\n[x]\n", "Table 'x' is already defined (line 4, column 1)");
        assertError("x = { a = 1 }\n[x]\n", "Table 'x' is already defined (line 2, column 1)");
        assertError("a = 1\na.b = 2\n", "'a' is already defined (line 2, column 1)");
        assertError("a = \"open\nb = 1\n", "Unterminated string (line 1, column 5)");
        assertError("a 1\n", "Expected '=' (line 1, column 3)");
        assertError("a = 1 b = 2\n", "Expected the end of the line (line 1, column 7)");
        assertError("a = [1, 2\n", "Expected ',' or ']' (line 2, column 1)");
        // Columns count from 1 and point at the first character of the bad token.
        assertError("\n\n  a = nope\n", "Invalid value 'nope' (line 3, column 7)");
    }

    private static void assertError(String text, String message) {
        FormatException e = assertThrows(FormatException.class, () -> parse(text));
        assertEquals(message, e.getMessage());
    }

    private static ParsedDocument parse(String text) throws FormatException {
        // Text is passed straight to SourceText with "\n" as the line ending, without the byte
        // decoding RawEditTest uses.
        return TomlParser.parse(new SourceText(text, false, "\n"));
    }

    private static ParsedValue value(ParsedDocument doc, String... path) {
        // Returns the first parsed value whose full path equals the given segments, or throws
        // NoSuchElementException.
        return doc.values().stream().filter(v -> v.path().equals(List.of(path))).findFirst().orElseThrow();
    }
}
