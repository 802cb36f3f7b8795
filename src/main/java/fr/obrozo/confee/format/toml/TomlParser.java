/*
 * Parses TOML text in one forward pass over the cursor pos. document alternates between headers
 * and key assignments, and value dispatches to the string, array, inline-table and scalar readers,
 * which all advance the same pos. The defined map records how each path was made, so headers,
 * dotted keys and plain keys can reject redefinitions, and blocks tracks the spans of each array
 * of tables as it grows. Main keys go to values and header tables to tables, while elements of
 * mixed arrays and the keys of their inline tables go to nested, where simple arrays drop them
 * again. Once the pass ends, parse turns each array of tables into a list of its blocks.
 */
package fr.obrozo.confee.format.toml;

import fr.obrozo.confee.format.FormatException;
import fr.obrozo.confee.format.ListStyle;
import fr.obrozo.confee.format.Nested;
import fr.obrozo.confee.format.ParsedDocument;
import fr.obrozo.confee.format.ParsedList;
import fr.obrozo.confee.format.ParsedTable;
import fr.obrozo.confee.format.ParsedValue;
import fr.obrozo.confee.format.SourceText;
import fr.obrozo.confee.format.ValueKind;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

/**
 * Parses TOML into a {@link ParsedDocument}.
 *
 * <p>Every key of the main document, under a {@code [table]} or {@code [[array of tables]]}
 * header or dotted, is a value of the document, in source order, with the {@code #} lines right
 * above it and its same-line comment. Scalars and arrays of scalars of one kind are editable;
 * dates, inline tables and other arrays are read only. The elements of those other arrays, and the
 * blocks of an array of tables, are recorded as lists, so they can be edited one by one.
 * A block of an array of tables sits at a path segment {@code [i]}.
 *
 * <p>Inline tables may span lines and end with a comma, as TOML 1.1 allows. Dates and times are
 * kept as their text.
 */
public final class TomlParser {

    /**
     * Optional sign, no leading zero before other digits, and an underscore only between two
     * digits: '1_000' passes, while '01' and '1__0' do not.
     */
    private static final Pattern DECIMAL = Pattern.compile("[+-]?(0|[1-9](_?[0-9])*)");
    /**
     * Prefixes are lower case and take no sign; the digits after a prefix may be either case.
     */
    private static final Pattern RADIX = Pattern.compile("0x[0-9A-Fa-f](_?[0-9A-Fa-f])*|0o[0-7](_?[0-7])*|0b[01](_?[01])*");
    /**
     * Also matches plain integers, which is why scalar tries DECIMAL first. A fraction or exponent
     * needs a digit right after '.' or 'e', so '1.' fails.
     */
    private static final Pattern FLOAT = Pattern.compile(
            "[+-]?(0|[1-9](_?[0-9])*)(\\.[0-9](_?[0-9])*)?([eE][+-]?[0-9](_?[0-9])*)?");
    /**
     * A bare date, used only to decide whether a space may join it to a time.
     */
    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");
    /**
     * Checks only the layout of digits and separators: a date with an optional time and offset or
     * 'Z', or a time alone.
     */
    private static final Pattern DATE_TIME = Pattern.compile(
            "(\\d{4}-\\d{2}-\\d{2}([Tt ]\\d{2}:\\d{2}(:\\d{2}(\\.\\d+)?)?([Zz]|[+-]\\d{2}:\\d{2})?)?)"
                    + "|\\d{2}:\\d{2}(:\\d{2}(\\.\\d+)?)?");

    /** How a path was defined, for TOML's rules against defining it again. */
    private enum Defined { VALUE, TABLE, IMPLICIT, DOTTED, ARRAY }

    /**
     * Where a value's parts are recorded: a key of the main document records the elements of its
     * non-simple arrays, an element records those and the keys of its inline tables too.
     */
    private enum Sink { MAIN, NESTED, NONE }

    /** A value parsed in place. */
    private record Raw(ValueKind kind, Object value, int start, int end, @Nullable Object style, @Nullable ValueKind elementKind) {}

    private final String s;
    /**
     * Keys of the main document, in source order.
     */
    private final List<ParsedValue> values = new ArrayList<>();
    /**
     * Tables from [..] and [[..]] headers.
     */
    private final List<ParsedTable> tables = new ArrayList<>();
    /**
     * Elements of mixed arrays, the keys of their inline tables, and the lists that parse adds at
     * the end.
     */
    private final Nested nested = new Nested();
    /**
     * Paths under an array of tables include the block's [i] segment, so each block starts with
     * fresh keys.
     */
    private final Map<List<String>, Defined> defined = new HashMap<>();
    /** The blocks of each array of tables: start (comment included), header start and end. */
    private final Map<List<String>, List<int[]>> blocks = new LinkedHashMap<>();
    /**
     * The cursor that every reader advances; all offsets stored in the results are positions in s.
     */
    private int pos;
    /** Where the comment block last returned by {@link #trivia()} starts. */
    private int commentStart;
    /**
     * Offset of a '#' already taken by sameLineComment as an element's own comment, so trivia does
     * not hand it to the next element; -1 matches no offset.
     */
    private int consumedComment = -1;

    private TomlParser(String text) {
        this.s = text;
    }

    public static ParsedDocument parse(SourceText source) throws FormatException {
        TomlParser parser = new TomlParser(source.text());
        parser.document();
        // blocks keeps insertion order, so the lists come out in the order their first [[header]]
        // appeared. This runs after document, when every block end is final.
        for (Map.Entry<List<String>, List<int[]>> e : parser.blocks.entrySet()) {
            List<ParsedList.Item> items = new ArrayList<>();
            for (int[] block : e.getValue()) {
                // Each item is the block start with its comment lines, the header start and the
                // block end.
                items.add(new ParsedList.Item(block[0], block[1], block[2]));
            }
            // A copied block goes after a blank line; the last block removed leaves nothing behind.
            parser.nested.lists().add(new ParsedList(e.getKey(), items.get(0).start(), items.get(items.size() - 1).end(),
                    items, source.lineSeparator() + source.lineSeparator(), ""));
        }
        return new ParsedDocument(source, parser.values, parser.tables, false, parser.nested);
    }

    // --- document -----------------------------------------------------------

    private void document() throws FormatException {
        // The path that following keys go under: empty at the root, and for an array of tables
        // ending in the current block's [i] segment.
        List<String> table = List.of();
        while (true) {
            String comment = trivia();
            if (eof()) {
                return;
            }
            if (peek() == '[') {
                table = header(comment);
            } else {
                // keyStart is where the key text begins, quotes included.
                int keyStart = pos;
                List<String> path = assignment(table);
                Raw raw = value(path, Sink.MAIN);
                String inline = lineRest();
                // Only kinds that report isScalar, and simple arrays, are editable; inline tables
                // and mixed arrays come back as COMPLEX.
                boolean editable = raw.kind.isScalar() || raw.kind == ValueKind.LIST;
                values.add(new ParsedValue(path, raw.kind, raw.value, raw.start, raw.end, join(comment, inline),
                        editable, raw.style, raw.elementKind, keyStart, table));
                // lineRest has left pos at the line break, so any open block holding this key now
                // ends on this line.
                extendBlocks(path);
            }
        }
    }

    /** Reads a {@code [table]} or {@code [[array]]} header; returns the table's path. */
    private List<String> header(@Nullable String comment) throws FormatException {
        int start = pos;
        // When comment lines sit above the header, the block starts at the first of them, so they
        // move with it.
        int blockStart = comment == null ? start : commentStart;
        boolean repeated = s.startsWith("[[", pos);
        pos += repeated ? 2 : 1;
        blanks();
        List<String> keys = key();
        String close = repeated ? "]]" : "]";
        if (!s.startsWith(close, pos)) {
            throw error("Expected '" + close + "'");
        }
        pos += close.length();
        // Parent parts are resolved as IMPLICIT: a missing part is created, and a part naming an
        // array of tables stands for its last block, so [[a]] followed by [a.b] lands at a, [i],
        // b.
        List<String> path = concat(within(List.of(), keys.subList(0, keys.size() - 1), Defined.IMPLICIT, start), keys.get(keys.size() - 1));
        Defined was = defined.get(path);
        // [[x]] may only repeat over another [[x]], and [x] may only turn a table that an earlier
        // header made implicitly into a real one. [a.b] followed by [a] is accepted; [a] twice, or
        // [a] followed by [[a]], is rejected.
        if (repeated && (was == null || was == Defined.ARRAY)) {
            defined.put(path, Defined.ARRAY);
            List<int[]> list = blocks.computeIfAbsent(path, k -> new ArrayList<>());
            // The new block starts and ends at its header until extendBlocks stretches it.
            list.add(new int[] {blockStart, start, start});
            // Keys below this header go under the block's own segment.
            path = concat(path, ParsedList.segment(list.size() - 1));
        } else if (!repeated && (was == null || was == Defined.IMPLICIT)) {
            defined.put(path, Defined.TABLE);
        } else {
            throw errorAt("Table '" + String.join(".", keys) + "' is already defined", start);
        }
        String inline = lineRest();
        tables.add(new ParsedTable(path, join(comment, inline), repeated, false));
        // Stretches the new block over its header line, along with any enclosing block.
        extendBlocks(path);
        return path;
    }

    /**
     * Resolves the leading parts of a key or header under {@code base}, defining the missing ones
     * as {@code as}. In a header, a part naming an array of tables stands for its last block.
     */
    private List<String> within(List<String> base, List<String> keys, Defined as, int at) throws FormatException {
        List<String> path = new ArrayList<>(base);
        for (String key : keys) {
            path.add(key);
            Defined was = defined.get(path);
            // A missing part is defined as as, and a dotted key may also take over a part that an
            // earlier header left implicit. A header passes silently through tables of any kind,
            // while a dotted key passes only through parts that dotted keys made.
            if (was == null || was == Defined.IMPLICIT && as == Defined.DOTTED) {
                // Copied because path keeps growing.
                defined.put(List.copyOf(path), as);
            } else if (was == Defined.ARRAY && as == Defined.IMPLICIT) {
                // Only headers step into the last block of an array; a dotted key naming one fails
                // in the next branch.
                path.add(ParsedList.segment(blocks.get(path).size() - 1));
            } else if (was == Defined.VALUE || as == Defined.DOTTED && was != Defined.DOTTED) {
                // A dotted key can only extend a table that dotted keys made.
                throw errorAt("'" + String.join(".", path) + "' is already defined", at);
            }
        }
        // Returned immutable because it becomes both a map key and a value path.
        return List.copyOf(path);
    }

    /** Reads {@code key =}; returns the key's full path under {@code base}, now defined. */
    private List<String> assignment(List<String> base) throws FormatException {
        int at = pos;
        List<String> keys = key();
        // Leading parts are resolved as DOTTED: 'a.b.c = 1' defines a and a.b as dotted tables and
        // a.b.c as a value.
        List<String> path = concat(within(base, keys.subList(0, keys.size() - 1), Defined.DOTTED, at), keys.get(keys.size() - 1));
        // Any earlier definition of the full path counts as a duplicate, so a key cannot reuse a
        // path that a header or a dotted key already made.
        if (defined.putIfAbsent(path, Defined.VALUE) != null) {
            throw errorAt("Duplicate key '" + String.join(".", keys) + "'", at);
        }
        // key() has already skipped the blanks before '='.
        if (eof() || peek() != '=') {
            throw error("Expected '='");
        }
        pos++;
        blanks();
        return path;
    }

    /** The end of an entry's line: blanks, a comment, then a line break. Returns the comment. */
    private @Nullable String lineRest() throws FormatException {
        blanks();
        String comment = null;
        if (!eof() && peek() == '#') {
            int end = lineEnd(pos);
            comment = clean(s.substring(pos + 1, end));
            // pos stops on the break itself, which the next trivia consumes.
            pos = end;
        }
        // Only \n or \r\n ends the line here; a lone \r is an error.
        if (!eof() && peek() != '\n' && !s.startsWith("\r\n", pos)) {
            throw error("Expected the end of the line");
        }
        return comment;
    }

    /** Stretches the open block of every array of tables holding {@code path} to the current line end. */
    private void extendBlocks(List<String> path) {
        for (Map.Entry<List<String>, List<int[]>> e : blocks.entrySet()) {
            List<int[]> list = e.getValue();
            // Only the last block of each array is open, and a path under it starts with that
            // block's [i] segment.
            List<String> block = concat(e.getKey(), ParsedList.segment(list.size() - 1));
            if (path.size() >= block.size() && path.subList(0, block.size()).equals(block)) {
                // pos is the end of the current line's content, before its break.
                list.get(list.size() - 1)[2] = pos;
            }
        }
    }

    // --- keys and values ----------------------------------------------------

    /** A bare, quoted or dotted key, and the blanks after it. */
    private List<String> key() throws FormatException {
        List<String> keys = new ArrayList<>();
        while (true) {
            blanks();
            int start = pos;
            if (!eof() && (peek() == '"' || peek() == '\'')) {
                // A multi-line delimiter is rejected, but an empty quoted key such as "" is still
                // read as a string.
                if (s.startsWith(peek() == '"' ? "\"\"\"" : "'''", pos)) {
                    throw error("A key cannot be a multi-line string");
                }
                keys.add((String) string().value);
            } else {
                // Bare keys take ASCII letters and digits, '_' and '-'; the 0x80 test keeps
                // isLetterOrDigit from admitting other scripts.
                while (!eof() && (Character.isLetterOrDigit(peek()) && peek() < 0x80 || peek() == '_' || peek() == '-')) {
                    pos++;
                }
                if (start == pos) {
                    throw error("Expected a key");
                }
                keys.add(s.substring(start, pos));
            }
            // Blanks are allowed around each dot: 'a . "b.c"' gives the parts a and b.c.
            blanks();
            if (eof() || peek() != '.') {
                return keys;
            }
            pos++;
        }
    }

    private Raw value(List<String> path, Sink sink) throws FormatException {
        if (eof()) {
            throw error("Expected a value");
        }
        int start = pos;
        return switch (peek()) {
            case '"', '\'' -> string();
            case '[' -> array(path, sink);
            // Keys inside an inline table are recorded only when it sits in an array element.
            case '{' -> new Raw(ValueKind.COMPLEX, inlineTable(path, sink == Sink.NESTED), start, pos, null, null);
            default -> scalar();
        };
    }

    private Raw scalar() throws FormatException {
        int start = pos;
        // A token runs up to a blank, a line break, a comma, a closing bracket or brace, or '#'.
        while (!eof() && " \t\r\n,]}#".indexOf(peek()) < 0) {
            pos++;
        }
        // A date and a time may be parted by a space.
        if (pos + 3 < s.length() && peek() == ' ' && Character.isDigit(s.charAt(pos + 1)) && Character.isDigit(s.charAt(pos + 2))
                && s.charAt(pos + 3) == ':' && DATE.matcher(s.substring(start, pos)).matches()) {
            // '1979-05-27 07:32:00' becomes one token: this needs a full date before the space,
            // and two digits and a colon after it.
            pos++;
            while (!eof() && " \t\r\n,]}#".indexOf(peek()) < 0) {
                pos++;
            }
        }
        String token = s.substring(start, pos);
        if (token.isEmpty()) {
            // At a line end the value is missing; otherwise the character that stopped the token
            // is named.
            throw error(eof() || peek() == '\n' || peek() == '\r' ? "Expected a value" : "Unexpected character '" + peek() + "'");
        }
        // Underscores are dropped only for conversion; the patterns test the token as written.
        String digits = token.replace("_", "");
        switch (token) {
            case "true", "false" -> {
                return new Raw(ValueKind.BOOLEAN, Boolean.valueOf(token), start, pos, null, null);
            }
            case "inf", "+inf", "-inf" -> {
                return new Raw(ValueKind.FLOAT, token.startsWith("-") ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY, start, pos, null, null);
            }
            case "nan", "+nan", "-nan" -> {
                return new Raw(ValueKind.FLOAT, Double.NaN, start, pos, null, null);
            }
            default -> {
            }
        }
        try {
            // Both integer forms parse into a long, so an overflowing token fails as out of range
            // rather than as invalid.
            if (RADIX.matcher(token).matches()) {
                int radix = token.charAt(1) == 'x' ? 16 : token.charAt(1) == 'o' ? 8 : 2;
                String body = digits.substring(2);
                return new Raw(ValueKind.INTEGER, Long.parseLong(body, radix), start, pos,
                        new TomlStyle.IntegerStyle(radix, !body.equals(body.toLowerCase(Locale.ROOT)), false), null);
            }
            if (DECIMAL.matcher(token).matches()) {
                // Long.parseLong accepts the leading '+' that DECIMAL allows.
                return new Raw(ValueKind.INTEGER, Long.parseLong(digits), start, pos,
                        new TomlStyle.IntegerStyle(10, false, token.startsWith("+")), null);
            }
        } catch (NumberFormatException e) {
            throw errorAt("Integer out of range '" + token + "'", start);
        }
        // Every plain integer has already returned, so a token matching here always has a fraction
        // or an exponent.
        if (FLOAT.matcher(token).matches()) {
            return new Raw(ValueKind.FLOAT, Double.parseDouble(digits), start, pos, null, null);
        }
        if (DATE_TIME.matcher(token).matches()) {
            return new Raw(ValueKind.DATETIME, token, start, pos, null, null);
        }
        // Anything else, such as '01' or 'yes', is an error at the token's start.
        throw errorAt("Invalid value '" + token + "'", start);
    }

    /** A basic, literal or multi-line string. */
    private Raw string() throws FormatException {
        int start = pos;
        char quote = peek();
        boolean basic = quote == '"';
        String triple = String.valueOf(quote).repeat(3);
        boolean multi = s.startsWith(triple, pos);
        pos += multi ? 3 : 1;
        // A line break right after the opening delimiter is not part of the text.
        boolean openNewline = multi && (s.startsWith("\n", pos) || s.startsWith("\r\n", pos));
        if (openNewline) {
            // The skipped break is kept in the style, so a rewrite can put it back.
            pos += peek() == '\r' ? 2 : 1;
        }
        StringBuilder out = new StringBuilder();
        while (true) {
            if (eof()) {
                throw errorAt("Unterminated string", start);
            }
            char c = peek();
            // A quote ends a one-line string; in a multi-line string a single quote falls through
            // and is kept as text.
            if (c == quote && !multi) {
                pos++;
                break;
            }
            if (c == quote && s.startsWith(triple, pos)) {
                // Up to two more quotes right before the closing ones belong to the text.
                int run = 3;
                // A multi-line string ending in five quotes keeps two of them in the text and
                // closes on the last three.
                while (run < 5 && pos + run < s.length() && s.charAt(pos + run) == quote) {
                    run++;
                }
                out.append(String.valueOf(quote).repeat(run - 3));
                pos += run;
                break;
            }
            if (c == '\\' && basic) {
                // Only basic strings have escapes; in a literal string a backslash is plain text.
                escape(out, multi);
            } else if (c == '\n' || c == '\r' && s.startsWith("\r\n", pos)) {
                if (!multi) {
                    throw errorAt("Unterminated string", start);
                }
                out.append(c);
                pos++;
            } else if (c < 0x20 && c != '\t' || c == 0x7F) {
                throw error("Control character in a string");
            } else {
                out.append(c);
                pos++;
            }
        }
        TomlStyle.Quote style = basic ? (multi ? TomlStyle.Quote.ML_BASIC : TomlStyle.Quote.BASIC)
                : (multi ? TomlStyle.Quote.ML_LITERAL : TomlStyle.Quote.LITERAL);
        return new Raw(ValueKind.STRING, out.toString(), start, pos, new TomlStyle.StringStyle(style, openNewline), null);
    }

    private void escape(StringBuilder out, boolean multi) throws FormatException {
        // at is the backslash, used for error positions, and pos moves past it.
        int at = pos++;
        if (eof()) {
            throw errorAt("Unterminated string", at);
        }
        char e = s.charAt(pos++);
        switch (e) {
            case 'b' -> out.append('\b');
            case 't' -> out.append('\t');
            case 'n' -> out.append('\n');
            case 'f' -> out.append('\f');
            case 'r' -> out.append('\r');
            case '"', '\\' -> out.append(e);
            case 'u', 'U' -> {
                int length = e == 'u' ? 4 : 8;
                String hex = pos + length <= s.length() ? s.substring(pos, pos + length) : "";
                // Anything but hex digits gives -1, which fails the check below. Eight digits
                // always fit a long; a cast result of 0x80000000 or more turns negative and fails
                // like any value past U+10FFFF.
                int code = hex.matches("[0-9A-Fa-f]+") ? (int) Long.parseLong(hex, 16) : -1;
                // Surrogate code points are rejected; any other valid one is appended as one or
                // two chars.
                if (!Character.isValidCodePoint(code) || code >= 0xD800 && code <= 0xDFFF) {
                    throw errorAt("Invalid escape", at);
                }
                out.appendCodePoint(code);
                pos += length;
            }
            default -> {
                // A backslash ending a line of a multi-line string trims the blanks and line
                // breaks after it.
                int p = at + 1;
                // p starts at the escaped character itself, so a backslash directly before a break
                // also qualifies.
                while (p < s.length() && (s.charAt(p) == ' ' || s.charAt(p) == '\t')) {
                    p++;
                }
                // Outside a multi-line string, or with anything but blanks before the break, the
                // escape is invalid, for example '\q'.
                if (!multi || p == s.length() || s.charAt(p) != '\n' && s.charAt(p) != '\r') {
                    throw errorAt("Invalid escape '\\" + e + "'", at);
                }
                // Every blank and break after the backslash is trimmed, whole empty lines
                // included, up to the next text.
                while (p < s.length() && " \t\r\n".indexOf(s.charAt(p)) >= 0) {
                    p++;
                }
                pos = p;
            }
        }
    }

    private Raw array(List<String> path, Sink sink) throws FormatException {
        int open = pos++;
        // NONE arises inside an inline table of the main document, whose parts stay unrecorded.
        boolean record = sink != Sink.NONE;
        // Elements are recorded as they come, and dropped again if the array turns out simple.
        int[] mark = nested.mark();
        List<Object> items = new ArrayList<>();
        List<Raw> raws = new ArrayList<>();
        List<ParsedList.Item> spans = new ArrayList<>();
        // The text between '[' and the first element, used later to choose the separator for added
        // elements.
        String lead = null;
        int firstElement = -1;
        boolean trailingComma = false;
        while (true) {
            // Where this element's surrounding text begins: right after '[' or after the previous
            // comma.
            int before = pos;
            String comment = trivia();
            if (lead == null) {
                lead = s.substring(before, pos);
            }
            if (eof()) {
                throw errorAt("Unterminated array", open);
            }
            if (peek() == ']') {
                break;
            }
            int start = pos;
            if (firstElement < 0) {
                firstElement = start;
            }
            // Each element sits at its index segment under the array's path.
            List<String> itemPath = concat(path, ParsedList.segment(raws.size()));
            boolean table = peek() == '{';
            int tableIndex = nested.tables().size();
            if (record && table) {
                // The table is added before its value is read, so it precedes its own keys in
                // nested.tables. It is replaced once the same-line comment is known.
                nested.tables().add(new ParsedTable(itemPath, comment, false, true));
            }
            Raw raw = value(itemPath, record ? Sink.NESTED : Sink.NONE);
            if (record) {
                // The comment is marked consumed, so the trivia before the next element does not
                // take it as that element's comment.
                String inline = sameLineComment();
                if (table) {
                    nested.tables().set(tableIndex, new ParsedTable(itemPath, join(comment, inline), false, true));
                } else if (!nested.hasList(itemPath)) {
                    // An array recorded as a list of its own gets no value entry.
                    nested.values().add(new ParsedValue(itemPath, raw.kind, raw.value, raw.start, raw.end, join(comment, inline),
                            raw.kind.isScalar() || raw.kind == ValueKind.LIST, raw.style, raw.elementKind, -1, path));
                }
            }
            // The item starts at the comment lines above the element, leaves a comment that trails
            // the previous element with that element, and ends right after this one.
            spans.add(new ParsedList.Item(leadingStart(before, start, !raws.isEmpty()), start, pos));
            raws.add(raw);
            items.add(raw.value);
            // Blanks, breaks and comments may also come before the comma.
            trivia();
            // Ends true only if the last element was followed by a comma.
            trailingComma = !eof() && peek() == ',';
            if (trailingComma) {
                pos++;
            } else if (eof() || peek() != ']') {
                throw error("Expected ',' or ']'");
            }
        }
        int close = pos++;
        // An array is a list when all its elements are scalars of one kind.
        ValueKind elementKind = raws.isEmpty() ? null : raws.get(0).kind;
        // An empty array counts as simple, with no element kind.
        boolean simple = raws.stream().allMatch(r -> r.kind.isScalar() && r.kind == elementKind);
        List<Object> value = Collections.unmodifiableList(items);
        if (!simple) {
            if (record) {
                // Added elements reuse the whitespace that followed '[': '[\n  {a=1}]' gives ',\n
                // ', while '[{a=1}]', or a comment after '[', falls back to ', '.
                String indent = !lead.isEmpty() && lead.isBlank() ? lead : " ";
                nested.lists().add(new ParsedList(path, open, pos, spans, "," + indent, "[]"));
            }
            return new Raw(ValueKind.COMPLEX, value, open, pos, null, null);
        }
        // The scalars recorded above are dropped because a simple list is edited as one value.
        nested.truncate(mark);
        // The first element's string or integer style stands for every element.
        Object first = raws.isEmpty() ? null : raws.get(0).style;
        ListStyle layout = ListStyle.detect(s, open, close, firstElement, trailingComma, null);
        return new Raw(ValueKind.LIST, value, open, pos, new TomlStyle.ArrayStyle(layout.multiline(), layout.spaceInside(),
                layout.trailingComma(), layout.elementIndent(), layout.closingIndent(),
                first instanceof TomlStyle.StringStyle ss ? ss : null,
                first instanceof TomlStyle.IntegerStyle is ? is : null), elementKind);
    }

    /** Reads an inline table; its keys are recorded as nested values when {@code record}. */
    private Map<String, Object> inlineTable(List<String> path, boolean record) throws FormatException {
        pos++;
        Map<String, Object> map = new LinkedHashMap<>();
        while (true) {
            // Calling trivia here lets the table span lines and hold comments.
            String comment = trivia();
            if (eof()) {
                throw error("Unterminated inline table");
            }
            if (peek() == '}') {
                // Since '}' is checked before each key, a comma before it is accepted.
                pos++;
                return Collections.unmodifiableMap(map);
            }
            int keyStart = pos;
            // Keys are defined under the table's own path, so a repeat inside it is a duplicate
            // and no later header or key can add to it.
            List<String> full = assignment(path);
            boolean table = !eof() && peek() == '{';
            if (record && table) {
                // As in array, the table entry goes in before its keys.
                nested.tables().add(new ParsedTable(full, comment, false, true));
            }
            Raw raw = value(full, record ? Sink.NESTED : Sink.NONE);
            if (record && !table) {
                nested.values().add(new ParsedValue(full, raw.kind, raw.value, raw.start, raw.end, join(comment, sameLineComment()),
                        raw.kind.isScalar() || raw.kind == ValueKind.LIST, raw.style, raw.elementKind, keyStart, path));
            }
            // A dotted key fills the tables it names; the checks of assignment keep them maps.
            Map<String, Object> target = map;
            // '{x.y = 1}' builds a map x holding y = 1.
            for (String part : full.subList(path.size(), full.size() - 1)) {
                @SuppressWarnings("unchecked")
                Map<String, Object> inner = (Map<String, Object>) target.computeIfAbsent(part, k -> new LinkedHashMap<>());
                target = inner;
            }
            // assignment has rejected any repeated full path, so put never overwrites an entry.
            target.put(full.get(full.size() - 1), raw.value);
            trivia();
            if (!eof() && peek() == ',') {
                pos++;
            } else if (eof() || peek() != '}') {
                throw error("Expected ',' or '}'");
            }
        }
    }

    // --- trivia -------------------------------------------------------------

    /**
     * Skips blanks, line breaks and comments; returns the comment lines right above what follows
     * (a blank line drops those before it).
     */
    private @Nullable String trivia() {
        List<String> comments = new ArrayList<>();
        // Counts line breaks since the last comment line; a second one means a blank line lay
        // between.
        int breaks = 0;
        while (!eof()) {
            char c = peek();
            if (c == '\n') {
                // '# a', a blank line, then '# b' gathers only 'b'.
                if (++breaks >= 2) {
                    comments.clear();
                }
                pos++;
            } else if (c == ' ' || c == '\t' || s.startsWith("\r\n", pos)) {
                pos++;
            } else if (c == '#') {
                int end = lineEnd(pos);
                // A comment already given to an element is skipped and does not reset breaks.
                if (pos != consumedComment) {
                    if (comments.isEmpty()) {
                        // Marks the first line of the block being gathered, which header reads
                        // through commentStart.
                        commentStart = pos;
                    }
                    comments.add(clean(s.substring(pos + 1, end)));
                    breaks = 0;
                }
                pos = end;
            } else {
                break;
            }
        }
        return comments.isEmpty() ? null : String.join("\n", comments);
    }

    /** A comment after an element on its line, past blanks and a comma; marked so trivia skips it. */
    private @Nullable String sameLineComment() {
        // Commas are skipped, so '1, # one' finds the comment after the separator; pos is not
        // moved.
        int i = pos;
        while (i < s.length() && (s.charAt(i) == ' ' || s.charAt(i) == '\t' || s.charAt(i) == ',')) {
            i++;
        }
        if (i < s.length() && s.charAt(i) == '#') {
            consumedComment = i;
            return clean(s.substring(i + 1, lineEnd(i)));
        }
        return null;
    }

    /**
     * Where an element's item starts: after an element, a comment on that element's line is
     * skipped, then blanks and line breaks, so comment lines above the element go with it.
     */
    private int leadingStart(int from, int element, boolean afterElement) {
        // For '1, # one', then '  # two', then '  2', the item of 2 starts at '# two', and '# one'
        // stays with 1.
        int k = from;
        if (afterElement) {
            while (k < element && (s.charAt(k) == ' ' || s.charAt(k) == '\t')) {
                k++;
            }
            if (k < element && s.charAt(k) == '#') {
                k = lineEnd(k);
            }
        }
        // isWhitespace also covers \r and \n, so whole line breaks are skipped.
        while (k < element && Character.isWhitespace(s.charAt(k))) {
            k++;
        }
        return k;
    }

    /**
     * TOML blanks are only space and tab.
     */
    private void blanks() {
        while (!eof() && (peek() == ' ' || peek() == '\t')) {
            pos++;
        }
    }

    /**
     * Stops at \n or \r, or at the end of the text.
     */
    private int lineEnd(int from) {
        int end = from;
        while (end < s.length() && s.charAt(end) != '\n' && s.charAt(end) != '\r') {
            end++;
        }
        return end;
    }

    private static String clean(String text) {
        // One space after '#' is dropped, so "#: x" gives ": x" and "# x" gives "x".
        return (text.startsWith(" ") ? text.substring(1) : text).stripTrailing();
    }

    // --- helpers ------------------------------------------------------------

    private boolean eof() {
        return pos >= s.length();
    }

    /**
     * Callers check eof() first, since this reads s at pos directly.
     */
    private char peek() {
        return s.charAt(pos);
    }

    private FormatException error(String message) {
        return errorAt(message, pos);
    }

    /**
     * The offset points into s, and FormatException.at places the message there.
     */
    private FormatException errorAt(String message, int offset) {
        return FormatException.at(s, offset, message);
    }

    /**
     * Always a new immutable list, leaving the input untouched.
     */
    private static List<String> concat(List<String> path, String key) {
        List<String> out = new ArrayList<>(path);
        out.add(key);
        return List.copyOf(out);
    }

    /**
     * Returns null when both are null; the comment lines above come before the same-line one.
     */
    private static @Nullable String join(@Nullable String above, @Nullable String inline) {
        if (above == null) {
            return inline;
        }
        return inline == null ? above : above + "\n" + inline;
    }
}
