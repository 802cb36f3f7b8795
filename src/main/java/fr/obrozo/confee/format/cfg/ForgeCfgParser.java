/*
 * Splits the source into lines, then walks them once while keeping a stack of group names, a
 * buffer of pending comment lines and a set of seen key paths. Each typed entry becomes a
 * ParsedValue and each group a ParsedTable. A ParsedValue holds absolute offsets of its value
 * text, so CfgAdapter can splice in replacement text, and a Style recording the prefix letter and
 * item indent. Malformed scalars and lists with a bad or missing element become read-only COMPLEX
 * values. Structural problems (a stray or missing brace, an unknown line, a duplicate key, an
 * unterminated list, no entry at all) raise FormatException with a 1-based line.
 */
package fr.obrozo.confee.format.cfg;

import fr.obrozo.confee.format.FormatException;
import fr.obrozo.confee.format.ParsedDocument;
import fr.obrozo.confee.format.ParsedTable;
import fr.obrozo.confee.format.ParsedValue;
import fr.obrozo.confee.format.SourceText;
import fr.obrozo.confee.format.ValueKind;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

/**
 * The Forge config format: nested {@code Group { ... }} blocks, typed entries
 * ({@code B:}/{@code I:}/{@code D:}/{@code S:}, quoted or bare names),
 * {@code =} scalars and {@code <} lists terminated by a {@code >} line.
 *
 * <p>Comments are exactly those directly above a key (or a group's opening
 * line) without a blank separator, and min/max bounds are read from them:
 * {@code min:}/{@code max:} lines or a {@code [range: 0 ~ 100} marker.
 */
public final class ForgeCfgParser {
    /**
     * Bound numbers are matched loosely as digits, dots and exponent letters; number() turns any
     * text that fails to parse into null.
     */
    private static final Pattern MIN = Pattern.compile("(?i)min(?:imum)?\\s*:\\s*([-+]?[0-9.eE]+)");
    private static final Pattern MAX = Pattern.compile("(?i)max(?:imum)?\\s*:\\s*([-+]?[0-9.eE]+)");
    /**
     * For example, [range: 0 ~ 100 gives 0 and 100; no closing bracket is required.
     */
    private static final Pattern RANGE =
            Pattern.compile("(?i)\\[range:\\s*([-+]?[0-9.eE]+)\\s*~\\s*([-+]?[0-9.eE]+)");
    /** A typed entry; the name is quoted or bare. */
    private static final Pattern ENTRY = Pattern.compile("([BIDS]):(\"[^\"]*\"|[^=<\\s]+)\\s*(=|<)");

    /** How an entry was written, so {@link CfgAdapter#values()} can rewrite it. */
    public record Style(char prefix, String itemIndent) {
    }

    /**
     * One physical line. start and end are absolute source offsets, with end placed before any CR.
     * indent counts leading spaces and tabs, and text is the rest with trailing whitespace
     * stripped.
     */
    private record Line(int start, int end, int indent, String text) {
    }

    private ForgeCfgParser() {
    }

    public static ParsedDocument parse(final SourceText source) throws FormatException {
        final var s = source.text();
        final var lines = new ArrayList<Line>();
        // Because the loop runs while pos is at most the length, a trailing newline yields a final
        // empty line; the loop ends when no further LF is found.
        for (int pos = 0; pos <= s.length(); ) {
            final int lf = s.indexOf('\n', pos);
            final int end = lf < 0 ? s.length() : lf;
            // A CRLF ending is trimmed so the CR never enters a value's text or offset range.
            final int contentEnd = end > pos && s.charAt(end - 1) == '\r' ? end - 1 : end;
            int indent = 0;
            while (pos + indent < contentEnd
                    && (s.charAt(pos + indent) == ' ' || s.charAt(pos + indent) == '\t')) {
                indent++;
            }
            // For example, the line two spaces then I:x=5 starting at offset 10 gives start 10,
            // indent 2 and text I:x=5.
            lines.add(new Line(pos, contentEnd, indent,
                    s.substring(pos + indent, contentEnd).stripTrailing()));
            if (lf < 0) {
                break;
            }
            pos = lf + 1;
        }

        final var values = new ArrayList<ParsedValue>();
        final var tables = new ArrayList<ParsedTable>();
        // Paths include group names, so one key may appear under two groups but not twice in the
        // same group.
        final Set<List<String>> seen = new HashSet<>();
        final var comment = new ArrayList<String>();
        final var path = new ArrayList<String>();
        // Set by the first typed entry; a file holding only groups and comments is rejected, which
        // lets CfgAdapter fall back to INI.
        boolean sawEntry = false;

        for (int i = 0; i < lines.size(); i++) {
            final var line = lines.get(i);
            final var t = line.text;
            if (t.isEmpty()) {
                comment.clear(); // A blank line separates the comment from what follows.
            } else if (t.startsWith("#")) {
                // A comment line stays pending until a key or group opening consumes it, or a
                // blank line or closing brace drops it.
                comment.add(t.substring(1).trim());
            } else if (t.startsWith("~")) {
                // Lines starting with '~' are skipped.
                continue;
            } else if (t.equals("}")) {
                if (path.isEmpty()) {
                    throw error("Unexpected '}'", i);
                }
                path.remove(path.size() - 1);
                comment.clear(); // A pending comment does not carry past a closing brace.
            } else if (t.endsWith("{") && !t.contains("=")) {
                // The group is opened here and quotes around its name are removed, so "my group" {
                // pushes my group.
                var name = t.substring(0, t.length() - 1).trim();
                if (name.startsWith("\"") && name.endsWith("\"") && name.length() >= 2) {
                    name = name.substring(1, name.length() - 1);
                }
                path.add(name);
                // The table's path includes the new group itself, and its comment is the one
                // pending above the opening line.
                tables.add(new ParsedTable(List.copyOf(path), joined(comment), false, false));
                comment.clear();
            } else {
                final var m = ENTRY.matcher(t);
                // lookingAt anchors the match at the start of the line but leaves the rest of the
                // line after = or < unmatched.
                if (!m.lookingAt()) {
                    throw error("Not a Forge config line", i);
                }
                sawEntry = true;
                // The prefix letter sets the value type; S reads as text.
                final char prefix = m.group(1).charAt(0);
                var key = m.group(2);
                if (key.startsWith("\"")) {
                    key = key.substring(1, key.length() - 1);
                }
                final List<String> keyPath = new ArrayList<>(path);
                keyPath.add(key);
                final var fullPath = List.copyOf(keyPath);
                // The duplicate check runs before any list lines are consumed, so the error points
                // at the repeated entry's own line.
                if (!seen.add(fullPath)) {
                    throw error("Duplicate key '" + key + "'", i);
                }
                // Bounds and description both come from the comment lines collected directly above
                // this key.
                final var bounds = bounds(comment);
                final var desc = joined(comment);
                comment.clear();
                // Absolute offset of the entry's first non-blank character.
                final int entryStart = line.start + line.indent;

                if (!m.group(3).equals("=")) { // A list, closed by a line holding '>'.
                    final var items = new ArrayList<>();
                    int start = -1;
                    int end = -1;
                    String itemIndent = "";
                    boolean ok = true;
                    int j = i + 1;
                    for (; j < lines.size(); j++) {
                        final var item = lines.get(j);
                        // Inside a list, every line counts as an element, even a blank one or one
                        // starting with '#'; only a line that is exactly > ends the list.
                        if (item.text.equals(">")) {
                            break;
                        }
                        if (start < 0) {
                            start = item.start + item.indent;
                            // The indent is taken verbatim, so a rewrite reproduces the same mix
                            // of tabs and spaces.
                            itemIndent = s.substring(item.start, item.start + item.indent);
                        }
                        // end follows each item's trimmed text, so the span runs from the first
                        // item's content to the last item's end and leaves out the closing > line.
                        end = item.start + item.indent + item.text.length();
                        try {
                            items.add(convert(item.text, kindOf(prefix)));
                        } catch (final NumberFormatException malformed) {
                            // One bad element makes the whole list read-only, but scanning goes on
                            // so the closing > is still found.
                            ok = false;
                        }
                    }
                    // A list with no closing > is reported at its opening line.
                    if (j >= lines.size()) {
                        throw error("Unterminated list", i);
                    }
                    i = j; // Skip the item lines and the closing '>' line.
                    final boolean editable = ok && start >= 0;
                    // An empty list is not editable; its position is the closing line.
                    if (start < 0) {
                        // The span is then empty and sits on the > character.
                        start = end = lines.get(j).start + lines.get(j).indent;
                    }
                    values.add(new ParsedValue(fullPath,
                            editable ? ValueKind.LIST : ValueKind.COMPLEX,
                            editable ? Collections.unmodifiableList(items)
                                     : String.join(", ", items.stream().map(String::valueOf).toList()),
                            start, end, desc, editable,
                            new Style(prefix, itemIndent),
                            editable ? kindOf(prefix) : null,
                            entryStart, List.copyOf(path), bounds[0], bounds[1]));
                } else {
                    // m.end() is measured within the indent-stripped text, so adding entryStart
                    // makes it absolute; any spaces after = belong to the value.
                    final int valueStart = entryStart + m.end();
                    // The value runs to line.end, which still includes trailing spaces because
                    // only the Line's text was stripped.
                    final var text = s.substring(valueStart, line.end);
                    var kind = kindOf(prefix);
                    Object value = text;
                    boolean editable = true;
                    try {
                        value = convert(text, kind);
                    } catch (final NumberFormatException malformed) {
                        // A scalar that fails to convert keeps its raw text as its value but
                        // becomes read-only COMPLEX, as with I:x=abc.
                        kind = ValueKind.COMPLEX;
                        editable = false;
                    }
                    values.add(new ParsedValue(fullPath, kind, value, valueStart, line.end, desc,
                            editable, new Style(prefix, ""),
                            null, entryStart, List.copyOf(path), bounds[0], bounds[1]));
                }
            }
        }
        // An unclosed group is reported at the last line.
        if (!path.isEmpty()) {
            throw error("Missing '}'", lines.size() - 1);
        }
        if (!sawEntry) {
            // Reported at the first line and column because no single line is at fault.
            throw new FormatException("Not a Forge config file", 1, 1);
        }
        return new ParsedDocument(source, values, tables);
    }

    /**
     * Package-private so CfgAdapter can get a list's element kind from the stored prefix.
     */
    static ValueKind kindOf(final char prefix) {
        return switch (prefix) {
            case 'B' -> ValueKind.BOOLEAN;
            case 'I' -> ValueKind.INTEGER;
            case 'D' -> ValueKind.FLOAT;
            default -> ValueKind.STRING;
        };
    }

    private static Object convert(final String text, final ValueKind kind) {
        return switch (kind) {
            case BOOLEAN -> {
                // Booleans are read case-insensitively; any other text is signalled as
                // NumberFormatException, so callers catch every conversion failure in one place.
                if (!text.equalsIgnoreCase("true") && !text.equalsIgnoreCase("false")) {
                    throw new NumberFormatException(text);
                }
                yield Boolean.parseBoolean(text);
            }
            // Numbers are trimmed because the value text can carry spaces around it.
            case INTEGER -> Long.parseLong(text.trim());
            case FLOAT -> Double.parseDouble(text.trim());
            default -> text;
        };
    }

    /**
     * A range line sets both bounds and skips the min/max checks for that line, and later lines
     * override earlier ones. A min: or max: match counts only when the trimmed line starts with
     * that word, so default min: 3 is ignored, and min: 1 max: 5 sets only the minimum.
     */
    private static Number[] bounds(final List<String> comment) {
        Number min = null;
        Number max = null;
        for (final var line : comment) {
            final var range = RANGE.matcher(line);
            if (range.find()) { // "[range: MIN ~ MAX"
                min = number(range.group(1));
                max = number(range.group(2));
                continue;
            }
            final var mn = MIN.matcher(line);
            if (mn.find() && line.trim().toLowerCase(Locale.ROOT).startsWith("min")) {
                min = number(mn.group(1));
            }
            final var mx = MAX.matcher(line);
            if (mx.find() && line.trim().toLowerCase(Locale.ROOT).startsWith("max")) {
                max = number(mx.group(1));
            }
        }
        return new Number[]{min, max};
    }

    @Nullable
    private static Number number(final String text) {
        try {
            // Text containing a dot or an exponent letter becomes a Double, and other text a Long:
            // 100 gives 100L, 1e3 gives 1000.0 and 1.2.3 gives null.
            return text.contains(".") || text.contains("e") || text.contains("E")
                    ? (Number) Double.parseDouble(text) : Long.parseLong(text);
        } catch (final NumberFormatException e) {
            return null;
        }
    }

    @Nullable
    private static String joined(final List<String> comment) {
        // Returns null rather than an empty string when nothing is pending; the lines are joined
        // with LF.
        return comment.isEmpty() ? null : String.join("\n", comment);
    }

    private static FormatException error(final String message, final int lineIndex) {
        // Turns the 0-based index into a 1-based line number; the column is always 1.
        return new FormatException(message, lineIndex + 1, 1);
    }
}
