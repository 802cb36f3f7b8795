package fr.obrozo.confee.format.ini;

import fr.obrozo.confee.format.FormatException;
import fr.obrozo.confee.format.ParsedDocument;
import fr.obrozo.confee.format.ParsedTable;
import fr.obrozo.confee.format.ParsedValue;
import fr.obrozo.confee.format.SourceText;
import fr.obrozo.confee.format.TextScalars;
import fr.obrozo.confee.format.ValueKind;
import fr.obrozo.confee.format.toml.TomlStyle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Reads an INI file into the shared {@link ParsedDocument} model.
 *
 * <p><b>Reads</b>: {@code [section]} headers, {@code key=value} entries (a colon works too),
 * {@code ;} and {@code #} comments, and blank lines. Values may be quoted or left bare.
 * Keys written before any section header live at the root.
 *
 * <p><b>Does not read</b>: nested sections (a dotted key like {@code a.b} keeps its dot
 * literally), multi-line values, value lists and escape sequences.
 */
public final class IniParser {

    /**
     * How one value was written — everything the writer needs to put it back the way it was.
     *
     * @param quoted   whether the value was written inside double quotes
     * @param boolCase the letter case a boolean was written in, or {@code null} for any other kind
     * @param integer  how an integer was written, or {@code null} for any other kind
     */
    public record Style(
            boolean quoted,
            @Nullable TextScalars.BoolCase boolCase,
            @Nullable TomlStyle.IntegerStyle integer
    ) {
    }

    private IniParser() {
    }

    /**
     * Parses an INI source into a {@link ParsedDocument}.
     */
    public static ParsedDocument parse(final SourceText source) throws FormatException {
        final String s = source.text();
        final List<ParsedValue> values = new ArrayList<>();
        final List<ParsedTable> tables = new ArrayList<>();
        // Full paths seen so far. Only the first occurrence of a repeated key is flagged as first.
        final Set<List<String>> seen = new HashSet<>();
        // Comment lines gathered since the last header or entry. They attach to the next one, and
        // a blank line discards them.
        final List<String> comment = new ArrayList<>();
        // The root section is the empty path, so keys before any header have a one-element path.
        List<String> section = List.of();

        int pos = 0;
        int lineNumber = 0;
        while (pos < s.length()) {
            lineNumber++;
            int lineEnd = pos;
            // A line ends at \n or \r, so LF, CRLF and lone CR endings all split lines.
            while (lineEnd < s.length() && s.charAt(lineEnd) != '\n' && s.charAt(lineEnd) != '\r') {
                lineEnd++;
            }
            int p = pos;
            // A byte order mark is skipped like whitespace, at the start of any line.
            while (p < lineEnd && (s.charAt(p) == ' ' || s.charAt(p) == '\t' || s.charAt(p) == '\ufeff')) {
                p++;
            }
            int contentEnd = lineEnd;
            while (contentEnd > p && (s.charAt(contentEnd - 1) == ' ' || s.charAt(contentEnd - 1) == '\t')) {
                contentEnd--;
            }

            if (p == contentEnd) {
                comment.clear();
            } else if (s.charAt(p) == ';' || s.charAt(p) == '#') {
                final String text = s.substring(p + 1, contentEnd);
                // One space after the marker is dropped: "; note" records "note".
                comment.add(text.startsWith(" ") ? text.substring(1) : text);
            } else if (s.charAt(p) == '[') {
                // indexOf can run past this line, so a ']' beyond contentEnd means the header is
                // unterminated. Text after ']' on the same line is ignored.
                final int close = s.indexOf(']', p);
                if (close < 0 || close > contentEnd) {
                    // Column is 1-based within the line.
                    throw new FormatException("Unterminated section header", lineNumber, p - pos + 1);
                }
                // The whole bracket text is one segment: "[a.b]" gives the path ["a.b"].
                section = List.of(s.substring(p + 1, close).trim());
                tables.add(new ParsedTable(section, comment.isEmpty() ? null : String.join("\n", comment), false, false));
                comment.clear();
            } else {
                int sep = -1;
                // The first '=' or ':' splits the line, so "a=b:c" yields key "a" and value "b:c".
                // A key can contain neither character.
                for (int k = p; k < contentEnd; k++) {
                    if (s.charAt(k) == '=' || s.charAt(k) == ':') {
                        sep = k;
                        break;
                    }
                }
                if (sep < 0) {
                    throw new FormatException("Expected 'key=value'", lineNumber, p - pos + 1);
                }
                final String key = s.substring(p, sep).trim();
                int vs = sep + 1;
                while (vs < contentEnd && (s.charAt(vs) == ' ' || s.charAt(vs) == '\t')) {
                    vs++;
                }
                final String raw = s.substring(vs, contentEnd);
                // Quoted only when the value starts and ends with " and holds no other ". So
                // "\"a\"" is quoted, while "\"a\" \"b\"" is bare text. The length check excludes a
                // lone ".
                final boolean quoted = raw.length() >= 2 && raw.startsWith("\"") && raw.endsWith("\"")
                        && raw.indexOf('"', 1) == raw.length() - 1;
                final String text = quoted ? raw.substring(1, raw.length() - 1) : raw;
                // A quoted value is always a string; otherwise the kind is inferred from the text.
                final ValueKind kind = quoted ? ValueKind.STRING : TextScalars.kindOf(text);

                final List<String> path = new ArrayList<>(section);
                path.add(key);
                final boolean first = seen.add(path);
                // vs and contentEnd bound the raw value text in the source, quotes included and
                // trailing blanks excluded.
                values.add(new ParsedValue(
                        List.copyOf(path),
                        kind,
                        TextScalars.valueOf(text, kind),
                        vs,
                        contentEnd,
                        comment.isEmpty() ? null : String.join("\n", comment),
                        first,
                        new Style(
                                quoted,
                                TextScalars.boolCase(text),
                                kind == ValueKind.INTEGER ? new TomlStyle.IntegerStyle(10, false, text.startsWith("+")) : null
                        ),
                        null,
                        p,
                        section
                ));
                comment.clear();
            }

            pos = lineEnd;
            // \r then \n are consumed together, so CRLF counts as a single line break.
            if (pos < s.length() && s.charAt(pos) == '\r') {
                pos++;
            }
            if (pos < s.length() && s.charAt(pos) == '\n') {
                pos++;
            }
        }
        return new ParsedDocument(source, values, tables, true);
    }
}
