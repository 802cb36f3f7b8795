/*
 * Reads properties text in one forward pass, one logical line at a time. parse walks the physical
 * lines and joins those continued by a trailing backslash, then passes the key and value spans to
 * read, which resolves escapes. Each entry becomes a single-segment value that carries its source
 * offsets, the comment lines right above it and a Style for rewriting it. A key is editable only
 * the first time it appears. The static helpers only move an index over the text, so the lists
 * built in parse are the only state.
 */
package fr.obrozo.confee.format.properties;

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
 * Reads a {@code .properties} file, as {@code java.util.Properties} does, into the shared
 * {@link ParsedDocument} model.
 *
 * <p><b>Reads</b>: {@code key=value}, {@code key:value} and {@code key value} entries,
 * {@code #} and {@code !} comment lines, blank lines, the escapes {@code \t \n \r \f \\},
 * {@code \}{@code uXXXX} and any escaped character, and lines continued by a trailing backslash.
 * Every key is one path segment: a dotted key like {@code a.b} keeps its dot. A value runs to the
 * end of its line, trailing blanks included. A repeated key is read, but only its first entry is
 * editable.
 */
public final class PropertiesParser {

    /**
     * How one value was written, for rewriting it the same way.
     *
     * @param boolCase the letter case a boolean was written in, or {@code null} for any other kind
     * @param integer  how an integer was written, or {@code null} for any other kind
     */
    public record Style(@Nullable TextScalars.BoolCase boolCase, @Nullable TomlStyle.IntegerStyle integer) {
    }

    /**
     * No instances; parse is the only entry point.
     */
    private PropertiesParser() {
    }

    /**
     * Parses a properties source.
     *
     * @param typed whether a value gets the kind its text reads as ({@code true} is a boolean,
     *              {@code 5} an integer); otherwise every value is a string. Schema loading reads
     *              strings only, so a packed one-element list such as {@code 5} stays a list's
     *              text; in that mode an empty value also counts as an empty table at its dotted
     *              path, which is how an empty map option is written.
     */
    public static ParsedDocument parse(SourceText source, boolean typed) throws FormatException {
        String s = source.text();
        List<ParsedValue> values = new ArrayList<>();
        List<ParsedTable> tables = new ArrayList<>();
        // Keys read so far; add returns false on a repeat, and that flag becomes the entry's
        // editable bit.
        Set<String> seen = new HashSet<>();
        // Comment lines gathered since the last entry; a blank line discards them.
        List<String> comment = new ArrayList<>();
        int pos = 0;
        while (pos < s.length()) {
            // Leading blanks are skipped first, so a line of only spaces, tabs or form feeds gives
            // p == end and counts as blank.
            int p = blanks(s, pos, s.length());
            int end = lineEnd(s, p);
            if (p == end) {
                comment.clear();
            } else if (s.charAt(p) == '#' || s.charAt(p) == '!') {
                // Comment lines never continue, so a trailing backslash here stays in the comment
                // text.
                String text = s.substring(p + 1, end);
                // One space after the marker is dropped: "# note" records "note".
                comment.add((text.startsWith(" ") ? text.substring(1) : text).stripTrailing());
            } else {
                // A line ending in an odd number of backslashes goes on with the next one.
                while (end < s.length() && continues(s, p, end)) {
                    // Each round jumps past the line break and the next line's leading blanks, so
                    // end finishes at the end of the entry's last physical line.
                    end = lineEnd(s, afterBreak(s, end));
                }
                // A one-element array lets read report where it stopped.
                int[] at = {p};
                String key = read(s, at, end, true);
                // After the key come blanks, then at most one '=' or ':' taken as the separator,
                // then more blanks. For 'k = v' the key ends at the space, gap lands on '=', and
                // the value starts at 'v'. For 'k v' the blank alone separates.
                int v = gap(s, at[0], end);
                if (v < end && (s.charAt(v) == '=' || s.charAt(v) == ':')) {
                    v = gap(s, v + 1, end);
                }
                at[0] = v;
                String text = read(s, at, end, false);
                // Untyped mode keeps every value a string; typed mode lets TextScalars choose the
                // kind from the text.
                ValueKind kind = typed ? TextScalars.kindOf(text) : ValueKind.STRING;
                // The value span runs from v to the end of the logical line, and p records where
                // the key begins. Integers are always recorded as base 10, keeping whether a
                // leading '+' was written.
                values.add(new ParsedValue(List.of(key), kind, TextScalars.valueOf(text, kind), v, end,
                        comment.isEmpty() ? null : String.join("\n", comment), seen.add(key),
                        new Style(TextScalars.boolCase(text),
                                kind == ValueKind.INTEGER ? new TomlStyle.IntegerStyle(10, false, text.startsWith("+")) : null),
                        null, p, List.of()));
                // The split keeps empty segments: 'a.b=' gives the table path a, b and 'a..b='
                // gives a, an empty segment, b.
                if (!typed && text.isEmpty()) {
                    tables.add(new ParsedTable(List.of(key.split("\\.", -1)), null, false, false));
                }
                // A comment block belongs to one entry only.
                comment.clear();
            }
            // A line may end in \r\n, \r or \n, and each counts as a single break.
            pos = end < s.length() && s.charAt(end) == '\r' ? end + 1 : end;
            if (pos < s.length() && s.charAt(pos) == '\n') {
                pos++;
            }
        }
        return new ParsedDocument(source, values, tables, true);
    }

    /**
     * Reads a key (up to an unescaped separator or blank) or a value (up to {@code end}),
     * resolving escapes and line continuations; {@code at[0]} is moved past what was read.
     */
    private static String read(String s, int[] at, int end, boolean key) throws FormatException {
        StringBuilder out = new StringBuilder();
        int i = at[0];
        while (i < end) {
            char c = s.charAt(i);
            // Only a key stops early; a value always runs to end, so '=', ':' and blanks inside it
            // stay literal.
            if (key && (c == '=' || c == ':' || c == ' ' || c == '\t' || c == '\f')) {
                break;
            }
            i++;
            if (c != '\\') {
                out.append(c);
                continue;
            }
            // A backslash ending the text is dropped.
            if (i == end) {
                break;
            }
            char e = s.charAt(i++);
            switch (e) {
                // An escaped line break joins the next line after its leading blanks: 'a\'
                // followed by a line '   b' reads as 'ab'.
                case '\r', '\n' -> i = afterBreak(s, i - 1);
                case 't' -> out.append('\t');
                case 'n' -> out.append('\n');
                case 'r' -> out.append('\r');
                case 'f' -> out.append('\f');
                case 'u' -> {
                    // The four hex digits must lie before end. If they do not, or if one is not
                    // hex, the error points at the backslash.
                    String hex = i + 4 <= end ? s.substring(i, i + 4) : "";
                    if (!hex.matches("[0-9A-Fa-f]{4}")) {
                        throw FormatException.at(s, i - 2, "Malformed \\uXXXX escape");
                    }
                    out.append((char) Integer.parseInt(hex, 16));
                    i += 4;
                }
                // Any other escaped character stands for itself, so '\=', '\:' and '\ ' can put a
                // separator inside a key.
                default -> out.append(e);
            }
        }
        at[0] = i;
        return out.toString();
    }

    /** Skips the blanks and line continuations between a key and its value. */
    private static int gap(String s, int i, int end) {
        while (i < end) {
            char c = s.charAt(i);
            if (c == ' ' || c == '\t' || c == '\f') {
                i++;
            } else if (c == '\\' && i + 1 < end && (s.charAt(i + 1) == '\n' || s.charAt(i + 1) == '\r')) {
                i = afterBreak(s, i + 1);
            } else {
                break;
            }
        }
        return i;
    }

    /**
     * Counts the backslashes that end the line; an odd count leaves one unpaired, and that one
     * continues the line. Two backslashes form one escaped backslash and end the entry, while
     * three continue it.
     */
    private static boolean continues(String s, int from, int end) {
        int k = end;
        while (k > from && s.charAt(k - 1) == '\\') {
            k--;
        }
        return (end - k) % 2 == 1;
    }

    /** The start of the next line's content: past the line break at {@code i} and the blanks after it. */
    private static int afterBreak(String s, int i) {
        // A \r\n pair counts as one break.
        i += s.startsWith("\r\n", i) ? 2 : 1;
        return blanks(s, i, s.length());
    }

    /**
     * Blanks are space, tab and form feed, the same set the key reader stops at.
     */
    private static int blanks(String s, int i, int end) {
        while (i < end && (s.charAt(i) == ' ' || s.charAt(i) == '\t' || s.charAt(i) == '\f')) {
            i++;
        }
        return i;
    }

    /**
     * Returns the offset of the next \n or \r, or the text length on the last line.
     */
    private static int lineEnd(String s, int from) {
        int end = from;
        while (end < s.length() && s.charAt(end) != '\n' && s.charAt(end) != '\r') {
            end++;
        }
        return end;
    }
}
