package fr.obrozo.confee.format.json;

import fr.obrozo.confee.format.FormatException;
import fr.obrozo.confee.format.ListStyle;
import fr.obrozo.confee.format.Nested;
import fr.obrozo.confee.format.ParsedDocument;
import fr.obrozo.confee.format.ParsedList;
import fr.obrozo.confee.format.ParsedTable;
import fr.obrozo.confee.format.ParsedValue;
import fr.obrozo.confee.format.SourceText;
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

/**
 * Parses plain JSON or JSON5 into a {@link ParsedDocument}.
 *
 * <p>The model is indexed by path: values with their source ranges, and nested
 * objects as tables with their comments. Key order and comments are
 * preserved. {@code json5} enables strings with single quotes, extra escapes,
 * a leading {@code +}, hexadecimal numbers, infinities and {@code NaN}.
 */
public final class JsonParser {

    /** Quote style of a JSON string scalar. */
    public record StringStyle(char quote) {
        public static final StringStyle DOUBLE = new StringStyle('"');
    }

    private final String s;
    private final boolean json5;
    private final List<ParsedValue> values = new ArrayList<>();
    private final List<ParsedTable> tables = new ArrayList<>();
    private final Set<List<String>> seen = new HashSet<>();
    /** Values, tables and lists recorded while parsing inside an array (nested elements). */
    private final Nested nested = new Nested();

    /** Where values encountered in the current scope get recorded. */
    private enum Sink { MAIN, NESTED, NONE }
    private int pos;
    private int consumedComment = -1;

    private JsonParser(final String text, final boolean json5) {
        this.s = text;
        this.json5 = json5;
    }

    public static ParsedDocument parse(final SourceText source, final boolean json5) throws FormatException {
        final JsonParser parser = new JsonParser(source.text(), json5);
        parser.parseDocument();
        return new ParsedDocument(source, parser.values, parser.tables, false, parser.nested);
    }

    /** A value parsed in place (without being stored). */
    private record Raw(ValueKind kind, Object value, int start, int end, @Nullable Object style, @Nullable ValueKind elementKind) {}

    // --- grammar ------------------------------------------------------------

    private void parseDocument() throws FormatException {
        final String comment = this.skipIgnored();
        if (this.eof()) {
            return;
        }
        if (this.peek() == '{') {
            this.parseObject(List.of(), Sink.MAIN);
        } else {
            final int start = this.pos;
            final Raw raw = this.parseValue(List.of(), Sink.NONE);
            // A bare top-level value is addressed by the key "value".
            this.values.add(new ParsedValue(List.of("value"),
                    raw.kind == ValueKind.LIST ? ValueKind.COMPLEX : raw.kind,
                    raw.value, start, raw.end, comment, false, raw.style, null, -1, List.of()));
        }
        this.skipIgnored();
        if (!this.eof()) {
            throw this.error("Unexpected text after the end of the document");
        }
    }

    private Map<String, Object> parseObject(final List<String> path, final Sink sink) throws FormatException {
        final boolean record = sink != Sink.NONE;
        final List<ParsedValue> valueSink = sink == Sink.MAIN ? this.values : this.nested.values();
        final List<ParsedTable> tableSink = sink == Sink.MAIN ? this.tables : this.nested.tables();
        this.expect('{');
        final Map<String, Object> map = new LinkedHashMap<>();
        while (true) {
            final String comment = this.skipIgnored();
            if (this.eof()) {
                throw this.error("Unterminated object");
            }
            if (this.peek() == '}') {
                this.pos++;
                return Collections.unmodifiableMap(map);
            }
            final int keyStart = this.pos;
            final String key = this.parseKey();
            this.skipIgnored();
            this.expect(':');
            this.skipIgnored();
            final List<String> childPath = concat(path, key);
            if (record && !this.seen.add(childPath)) {
                throw this.errorAt("Duplicate key '" + key + "'", keyStart);
            }
            if (!this.eof() && this.peek() == '{') {
                final int tableIndex = tableSink.size();
                if (record) {
                    tableSink.add(new ParsedTable(childPath, comment, false, false));
                }
                map.put(key, this.parseObject(childPath, sink));
                if (record) {
                    // A same-line comment after the closing brace annotates the nested object.
                    final String inline = this.sameLineComment();
                    if (inline != null) {
                        tableSink.set(tableIndex, new ParsedTable(childPath, join(comment, inline), false, false));
                    }
                }
            } else {
                final Raw raw = this.parseValue(childPath, sink);
                map.put(key, raw.value);
                if (record) {
                    final String inline = this.sameLineComment();
                    // Objects and mixed arrays are not editable in place.
                    final boolean editable = raw.kind.isScalar() || raw.kind == ValueKind.LIST;
                    valueSink.add(new ParsedValue(childPath, raw.kind, raw.value,
                            raw.start, raw.end, join(comment, inline), editable, raw.style, raw.elementKind, keyStart, path));
                }
            }
            this.skipIgnored();
            if (this.eof()) {
                throw this.error("Unterminated object");
            }
            if (this.peek() == ',') {
                this.pos++;
            } else if (this.peek() != '}') {
                throw this.error("Expected ',' or '}'");
            }
        }
    }

    private String parseKey() throws FormatException {
        final char c = this.peek();
        if (c == '"' || (c == '\'' && this.json5)) {
            return this.parseString();
        }
        final int start = this.pos;
        while (!this.eof() && (Character.isLetterOrDigit(this.peek()) || this.peek() == '_' || this.peek() == '$' || this.peek() == '-')) {
            this.pos++;
        }
        if (start == this.pos) {
            throw this.error("Expected a key");
        }
        if (!this.json5) {
            // Strict JSON accepts unquoted keys as well.
        }
        return this.s.substring(start, this.pos);
    }

    private Raw parseValue(final List<String> path, final Sink sink) throws FormatException {
        if (this.eof()) {
            throw this.error("Expected a value");
        }
        final int start = this.pos;
        final char c = this.peek();
        if (c == '"' || (c == '\'' && this.json5)) {
            final String value = this.parseString();
            return new Raw(ValueKind.STRING, value, start, this.pos, new StringStyle(c), null);
        }
        if (c == '{') {
            final Map<String, Object> map = this.parseObject(path, sink);
            return new Raw(ValueKind.COMPLEX, map, start, this.pos, null, null);
        }
        if (c == '[') {
            return this.parseArray(path, sink);
        }
        if (this.s.startsWith("true", this.pos) && this.boundary(this.pos + 4)) {
            this.pos += 4;
            return new Raw(ValueKind.BOOLEAN, Boolean.TRUE, start, this.pos, null, null);
        }
        if (this.s.startsWith("false", this.pos) && this.boundary(this.pos + 5)) {
            this.pos += 5;
            return new Raw(ValueKind.BOOLEAN, Boolean.FALSE, start, this.pos, null, null);
        }
        if (this.s.startsWith("null", this.pos) && this.boundary(this.pos + 4)) {
            this.pos += 4;
            return new Raw(ValueKind.COMPLEX, "null", start, this.pos, null, null);
        }
        return this.parseNumber();
    }

    private boolean boundary(final int i) {
        return i >= this.s.length() || (!Character.isLetterOrDigit(this.s.charAt(i)) && this.s.charAt(i) != '_');
    }

    private Raw parseArray(final List<String> path, final Sink sink) throws FormatException {
        final int open = this.pos;
        this.pos++;
        final List<Object> items = new ArrayList<>();
        final List<Raw> raws = new ArrayList<>();
        boolean trailingComma = false;
        int firstElement = -1;
        while (true) {
            this.skipIgnored();
            if (this.eof()) {
                throw this.error("Unterminated array");
            }
            if (this.peek() == ']') {
                final int close = this.pos;
                this.pos++;
                // An array is a list when all elements are scalars of one kind,
                // otherwise it is a complex value.
                final ValueKind elementKind = raws.isEmpty() ? null : raws.get(0).kind;
                boolean simple = true;
                for (final Raw raw : raws) {
                    if (!raw.kind.isScalar() || raw.kind != elementKind) {
                        simple = false;
                        break;
                    }
                }
                final Object elementStyle = simple && !raws.isEmpty() ? raws.get(0).style : null;
                // A simple list is edited from its elements' recorded style.
                final var style = ListStyle.detect(this.s, open, close, firstElement, trailingComma, elementStyle);
                // A mixed or nested array records its elements in the nested sink.
                if (!simple && sink != Sink.NONE) {
                    final int after = this.pos;
                    this.recordElements(path, open);
                    this.pos = after;
                }
                return new Raw(simple ? ValueKind.LIST : ValueKind.COMPLEX, Collections.unmodifiableList(items),
                        open, this.pos, style, simple ? elementKind : null);
            }
            if (firstElement < 0) {
                firstElement = this.pos;
            }
            final Raw item = this.parseValue(List.of(), Sink.NONE);
            raws.add(item);
            items.add(item.value);
            trailingComma = false;
            this.skipIgnored();
            if (this.eof()) {
                throw this.error("Unterminated array");
            }
            if (this.peek() == ',') {
                this.pos++;
                trailingComma = true;
            } else if (this.peek() != ']') {
                throw this.error("Expected ',' or ']'");
            }
        }
    }

    /** Re-reads a non-simple array, recording it and its elements (with comments) in the nested sink. */
    private void recordElements(final List<String> path, final int open) throws FormatException {
        this.pos = open + 1;
        final List<ParsedList.Item> items = new ArrayList<>();
        int index = 0;
        String lead = null;
        while (true) {
            final int before = this.pos;
            final String comment = this.skipIgnored();
            if (lead == null) {
                lead = this.s.substring(before, this.pos);
            }
            if (this.peek() == ']') {
                // Without a blank lead, inserted elements are separated by a single space.
                final String indent = lead != null && !lead.isEmpty() && lead.isBlank() ? lead : " ";
                this.nested.lists().add(new ParsedList(path, open, this.pos + 1, items, "," + indent, "[]"));
                return;
            }
            final List<String> itemPath = concat(path, ParsedList.segment(index));
            final int start = this.pos;
            final int itemStart = this.leadingStart(before, this.pos, !items.isEmpty());
            if (this.peek() == '{') {
                final int tableIndex = this.nested.tables().size();
                this.nested.tables().add(new ParsedTable(itemPath, comment, false, false));
                this.parseObject(itemPath, Sink.NESTED);
                // A same-line comment after the closing brace annotates the nested object.
                final String inline = this.sameLineComment();
                if (inline != null) {
                    this.nested.tables().set(tableIndex, new ParsedTable(itemPath, join(comment, inline), false, false));
                }
            } else {
                final Raw item = this.parseValue(itemPath, Sink.NESTED);
                // Nested arrays already recorded as lists get no value entry.
                if (!this.nested.hasList(itemPath)) {
                    final String inline = this.sameLineComment();
                    final boolean editable = item.kind.isScalar() || item.kind == ValueKind.LIST;
                    this.nested.values().add(new ParsedValue(itemPath, item.kind, item.value,
                            item.start, item.end, join(comment, inline), editable, item.style, item.elementKind, -1, path));
                }
            }
            items.add(new ParsedList.Item(itemStart, start, this.pos));
            index++;
            this.skipIgnored();
            if (this.peek() == ',') {
                this.pos++;
            }
        }
    }

    /**
     * The start of an element's leading part: after an element, a comment on
     * the previous element's line is skipped, then any whitespace.
     */
    private int leadingStart(final int from, final int element, final boolean afterElement) {
        int k = from;
        if (afterElement) {
            int c = from;
            while (c < element && (this.s.charAt(c) == ' ' || this.s.charAt(c) == '\t')) {
                c++;
            }
            if (this.s.startsWith("//", c)) {
                k = this.lineEnd(c);
            } else if (this.s.startsWith("/*", c)) {
                final int close = this.s.indexOf("*/", c + 2);
                if (close >= 0 && close < element && this.s.substring(c, close).indexOf('\n') < 0) {
                    k = close + 2;
                }
            }
        }
        while (k < element && Character.isWhitespace(this.s.charAt(k))) {
            k++;
        }
        return k;
    }

    private Raw parseNumber() throws FormatException {
        final int start = this.pos;
        while (!this.eof() && "+-0123456789.eExXabcdefABCDEFInfinityNaN".indexOf(this.peek()) >= 0) {
            this.pos++;
        }
        final String token = this.s.substring(start, this.pos);
        if (token.isEmpty()) {
            throw this.error("Unexpected character '" + this.peek() + "'");
        }
        final String unsigned = token.startsWith("-") || token.startsWith("+") ? token.substring(1) : token;
        final boolean negative = token.startsWith("-");
        if (token.startsWith("+") && !this.json5) {
            throw this.errorAt("Invalid number '" + token + "'", start);
        }
        if (this.json5 && unsigned.equals("Infinity")) {
            return new Raw(ValueKind.FLOAT, negative ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY, start, this.pos, null, null);
        }
        if (this.json5 && unsigned.equals("NaN")) {
            return new Raw(ValueKind.FLOAT, Double.NaN, start, this.pos, null, null);
        }
        if (this.json5 && (unsigned.startsWith("0x") || unsigned.startsWith("0X")) && unsigned.length() > 2) {
            final String hex = unsigned.substring(2);
            try {
                final long v = Long.parseLong(hex, 16);
                return new Raw(ValueKind.INTEGER, negative ? -v : v, start, this.pos,
                        new TomlStyle.IntegerStyle(16, !hex.equals(hex.toLowerCase(Locale.ROOT)), false), null);
            } catch (final NumberFormatException e) {
                throw this.errorAt("Invalid number '" + token + "'", start);
            }
        }
        final String pattern = this.json5 ? "(0|[1-9][0-9]*)?(\\.[0-9]*)?([eE][+-]?[0-9]+)?" : "(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?";
        if (unsigned.matches(pattern) && !unsigned.equals(".") && !unsigned.isEmpty()
                && (!this.json5 || unsigned.matches(".*[0-9].*"))) {
            final boolean isFloat = unsigned.contains(".") || unsigned.contains("e") || unsigned.contains("E");
            if (isFloat) {
                return new Raw(ValueKind.FLOAT, Double.parseDouble(token), start, this.pos, null, null);
            }
            try {
                final long v = Long.parseLong(token.startsWith("+") ? token.substring(1) : token);
                return new Raw(ValueKind.INTEGER, v, start, this.pos,
                        new TomlStyle.IntegerStyle(10, false, token.startsWith("+")), null);
            } catch (final NumberFormatException e) {
                return new Raw(ValueKind.COMPLEX, token, start, this.pos, null, null);
            }
        }
        throw this.errorAt("Invalid value '" + token + "'", start);
    }

    private String parseString() throws FormatException {
        final char quote = this.peek();
        this.pos++;
        final StringBuilder out = new StringBuilder();
        while (true) {
            if (this.eof()) {
                throw this.error("Unterminated string");
            }
            final char c = this.s.charAt(this.pos++);
            if (c == quote) {
                return out.toString();
            }
            if (c == '\n' || c == '\r') {
                throw this.errorAt("Unterminated string", this.pos - 1);
            }
            if (c != '\\') {
                out.append(c);
                continue;
            }
            if (this.eof()) {
                throw this.error("Unterminated escape");
            }
            final char e = this.s.charAt(this.pos++);
            // \v, \0, \' and an escaped line break are JSON5 escapes, as \x below.
            if (!this.json5 && "v0'\n\r".indexOf(e) >= 0) {
                throw this.errorAt("Invalid escape '\\" + e + "'", this.pos - 2);
            }
            switch (e) {
                case 'n' -> out.append('\n');
                case 't' -> out.append('\t');
                case 'r' -> out.append('\r');
                case 'b' -> out.append('\b');
                case 'f' -> out.append('\f');
                case 'v' -> out.append('\u000B');
                case '0' -> out.append('\0');
                case '\\', '"', '\'', '/' -> out.append(e);
                case 'u' -> {
                    if (this.pos + 4 > this.s.length()) {
                        throw this.error("Invalid unicode escape");
                    }
                    try {
                        out.append((char) Integer.parseInt(this.s.substring(this.pos, this.pos + 4), 16));
                    } catch (final NumberFormatException ex) {
                        throw this.error("Invalid unicode escape");
                    }
                    this.pos += 4;
                }
                case 'x' -> {
                    if (!this.json5 || this.pos + 2 > this.s.length()) {
                        throw this.error("Invalid escape");
                    }
                    try {
                        out.append((char) Integer.parseInt(this.s.substring(this.pos, this.pos + 2), 16));
                    } catch (final NumberFormatException ex) {
                        throw this.error("Invalid escape");
                    }
                    this.pos += 2;
                }
                case '\n' -> { /* line continuation */ }
                case '\r' -> {
                    if (!this.eof() && this.peek() == '\n') {
                        this.pos++;
                    }
                }
                default -> {
                    if (this.json5) {
                        out.append(e);
                    } else {
                        throw this.errorAt("Invalid escape '\\" + e + "'", this.pos - 2);
                    }
                }
            }
        }
    }

    // --- trivia -------------------------------------------------------------

    private @Nullable String skipIgnored() throws FormatException {
        final List<String> comments = new ArrayList<>();
        int newlines = 0;
        while (!this.eof()) {
            final char c = this.peek();
            if (c == '\n') {
                if (++newlines >= 2) {
                    comments.clear();
                }
                this.pos++;
            } else if (Character.isWhitespace(c) || c == 65279) {
                this.pos++;
            } else if (this.s.startsWith("//", this.pos)) {
                final int end = this.lineEnd(this.pos);
                if (this.pos != this.consumedComment) {
                    comments.add(clean(this.s.substring(this.pos + 2, end)));
                    newlines = 0;
                }
                this.pos = end;
            } else if (this.s.startsWith("/*", this.pos)) {
                final int end = this.s.indexOf("*/", this.pos + 2);
                if (end < 0) {
                    throw this.error("Unterminated comment");
                }
                for (final String line : this.s.substring(this.pos + 2, end).split("\r?\n")) {
                    final String trimmed = line.trim();
                    final String text = clean(trimmed.startsWith("*") ? trimmed.substring(1) : line);
                    if (!text.isEmpty()) {
                        comments.add(text);
                    }
                }
                this.pos = end + 2;
                newlines = 0;
            } else {
                break;
            }
        }
        return comments.isEmpty() ? null : String.join("\n", comments);
    }

    private @Nullable String sameLineComment() {
        // Blanks and separating commas may precede a same-line comment.
        int i = this.pos;
        while (i < this.s.length() && (this.s.charAt(i) == ' ' || this.s.charAt(i) == '\t' || this.s.charAt(i) == ',')) {
            i++;
        }
        if (this.s.startsWith("//", i)) {
            final int end = this.lineEnd(i);
            this.consumedComment = i;
            return clean(this.s.substring(i + 2, end));
        }
        return null;
    }

    private int lineEnd(final int from) {
        int end = from;
        while (end < this.s.length() && this.s.charAt(end) != '\n' && this.s.charAt(end) != '\r') {
            end++;
        }
        return end;
    }

    private static String clean(final String text) {
        final String t = text.startsWith(" ") ? text.substring(1) : text;
        return t.stripTrailing();
    }

    // --- helpers ------------------------------------------------------------

    private boolean eof() {
        return this.pos >= this.s.length();
    }

    private char peek() {
        return this.s.charAt(this.pos);
    }

    private void expect(final char c) throws FormatException {
        if (this.eof() || this.peek() != c) {
            throw this.error("Expected '" + c + "'");
        }
        this.pos++;
    }

    private FormatException error(final String message) {
        return this.errorAt(message, this.pos);
    }

    private FormatException errorAt(final String message, final int offset) {
        int line = 1;
        int col = 1;
        for (int i = 0; i < Math.min(offset, this.s.length()); i++) {
            if (this.s.charAt(i) == '\n') {
                line++;
                col = 1;
            } else {
                col++;
            }
        }
        return new FormatException(message, line, col);
    }

    private static List<String> concat(final List<String> path, final String key) {
        final List<String> out = new ArrayList<>(path);
        out.add(key);
        return List.copyOf(out);
    }

    private static @Nullable String join(final @Nullable String above, final @Nullable String inline) {
        if (above == null) {
            return inline;
        }
        return inline == null ? above : above + "\n" + inline;
    }
}
