package fr.obrozo.confee.format.hocon;

import fr.obrozo.confee.format.FormatException;
import fr.obrozo.confee.format.ListStyle;
import fr.obrozo.confee.format.Nested;
import fr.obrozo.confee.format.ParsedDocument;
import fr.obrozo.confee.format.ParsedList;
import fr.obrozo.confee.format.ParsedTable;
import fr.obrozo.confee.format.ParsedValue;
import fr.obrozo.confee.format.SourceText;
import fr.obrozo.confee.format.ValueKind;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

/**
 * A document-oriented HOCON parser. It tokenizes the text directly and records every value,
 * object and list with its source offsets and comments: nested braces, unquoted, dotted and
 * space-joined keys, whitespace-joined values, substitutions ({@code ${path}}, shown read-only
 * together with their resolution) and {@code include} directives (each included file is parsed
 * as its own member). A comment above a field or on its line is attached to it.
 */
public final class HoconParser {

    /**
     * Resolves the name of an {@code include} directive to a source, or {@code null} when no
     * file matches. {@code included} is the including source's file, or {@code null} from an
     * in-memory {@link #parse(SourceText) parse}.
     */
    @FunctionalInterface
    public interface IncludeResolver
    {
        @Nullable Source resolve(@Nullable Path included, String name) throws FormatException;
    }

    /** A resolved included file: its path and contents. */
    public record Source(Path file, SourceText text) {}

    /** A parsed file: its document, and the path of the object it parsed at (empty for the root). */
    public record Member(@Nullable Path file, ParsedDocument document, List<String> prefix) {}

    /** Resolves nothing: non-required {@code include} directives are then ignored. */
    public static final IncludeResolver NO_INCLUDES = (file, name) -> null;

    /** One recorded item (value, table or list) and the file it came from; {@code dead} once a later definition replaces it. */
    private static final class Entry
    {
        final int file;
        final Object item;
        /**
         * The full path including the file's prefix. Replacement and substitution lookup compare
         * these paths.
         */
        final List<String> path;
        /**
         * True for entries recorded inside an array element, which are grouped apart from
         * top-level values.
         */
        final boolean nested;
        final boolean object;
        boolean dead;

        Entry(int file, Object item, List<String> path, boolean nested, boolean object)
        {
            this.file = file;
            this.item = item;
            this.path = path;
            this.nested = nested;
            this.object = object;
        }
    }

    /** Matches a number: an optional '-', an integer part without leading zeros, an optional fraction and exponent. */
    private static final Pattern NUMBER =
            Pattern.compile("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?");

    /**
     * These characters can neither start nor continue a bare key or an unquoted value.
     */
    private static final String FORBIDDEN = "$\"{}[]:=,+#`^?!@*&\\";

    private static final int MAX_INCLUDE_DEPTH = 16;
    /**
     * base is the prefix of the file the value was written in, and raw is its source text between
     * its start and end offsets.
     */
    private record Pending(Entry entry, String raw, List<Subst> substs, List<String> base) {}

    private record Subst(List<String> path, boolean optional, int start, int end) {}

    //@formatter:off
    /** State shared across included files: substitution resolution needs the whole document. */
    private static final class Shared
    {
        final IncludeResolver resolver;
        final List<Entry> entries = new ArrayList<>();
        /**
         * These lists are indexed by file number, with the root at 0, and stay parallel.
         */
        final List<SourceText> sources = new ArrayList<>();
        final List<Path> files = new ArrayList<>();
        final List<List<String>> prefixes = new ArrayList<>();
        final Set<Path> active = new HashSet<>();
        final List<Pending> pending = new ArrayList<>();
        Shared(IncludeResolver resolver) { this.resolver = resolver; }
    }
    //@formatter:on

    private final Shared shared;
    private final int file;
    private final String s;
    private final List<String> prefix; // path segments to prepend below the root
    private final int depth;
    private int pos;
    private boolean inElement; // inside an array element: entries are recorded as nested

    private HoconParser(Shared shared, int file, String text, List<String> prefix, int depth)
    {
        this.shared = shared;
        this.file = file;
        this.s = text;
        this.prefix = prefix;
        this.depth = depth;
    }

    public static ParsedDocument parse(SourceText source) throws FormatException
    {
        return parse(source, List.of());
    }

    /**
     * Parses a document whose fields live below {@code prefix}.
     *
     * @param source the source text to parse
     * @param prefix the path segments prepended to every field
     * @return the parsed document, every field path starting with {@code prefix}
     * @throws FormatException if the text is malformed
     */
    public static ParsedDocument parse(SourceText source, List<String> prefix) throws FormatException
    {
        // With NO_INCLUDES no file is ever added, so the root is the only member.
        return parse(null, source, NO_INCLUDES, prefix).get(0).document();
    }

    /**
     * Parses a document that may contain {@code include} directives, resolving them
     * through {@code resolver}. The result lists the root file first, then the
     * included files in the order they were reached.
     *
     * @param file the root file's location (the lookup origin), or {@code null} in-memory
     * @param source the root file's source text
     * @param resolver the resolver locating the files named by {@code include}s
     * @return the parsed files, root first
     * @throws FormatException if any file is malformed or a required included file is missing
     */
    public static List<Member> parse(@Nullable Path file, SourceText source, IncludeResolver resolver) throws FormatException
    {
        return parse(file, source, resolver, List.of());
    }

    private static List<Member> parse(@Nullable Path file, SourceText source, IncludeResolver resolver, List<String> prefix) throws FormatException
    {
        Shared shared = new Shared(resolver);
        shared.sources.add(source);
        shared.files.add(file);
        shared.prefixes.add(List.copyOf(prefix));
        // The root file is marked active so that including it from within is rejected as
        // self-inclusion.
        if (file != null)
            shared.active.add(file.toAbsolutePath().normalize());
        new HoconParser(shared, 0, source.text(), List.copyOf(prefix), 0).parseDocument();
        resolveSubstitutions(shared);

        List<Member> members = new ArrayList<>();
        for (int f = 0; f < shared.sources.size(); f++)
        {
            List<ParsedValue> values = new ArrayList<>();
            List<ParsedTable> tables = new ArrayList<>();
            Nested nested = new Nested();
            // Entries keep their recording order, and dead entries and those from other files are
            // left out. Lists always go to the nested group.
            for (Entry entry : shared.entries)
            {
                if (entry.dead || entry.file != f)
                    continue;
                if (entry.item instanceof ParsedValue value)
                    (entry.nested ? nested.values() : values).add(value);
                else if (entry.item instanceof ParsedTable table)
                    (entry.nested ? nested.tables() : tables).add(table);
                else if (entry.item instanceof ParsedList list)
                    nested.lists().add(list);
            }
            members.add(new Member(shared.files.get(f), new ParsedDocument(shared.sources.get(f), values, tables, false, nested), shared.prefixes.get(f)));
        }
        return members;
    }

    private void parseDocument() throws FormatException
    {
        // In the whole-file-braces form the comment above '{' is not attached. The first field
        // takes the comment that follows the brace.
        String comment = skipIgnored(true);
        if (!eof() && peek() == '{') { // whole-file-braces form
            pos++;
            parseFields(prefix, true, skipIgnored(true));
        } else {
            parseFields(prefix, false, comment);
        }
        skipIgnored(true);
        if (!eof())
        {
            throw error("Unexpected text after the end of the document");
        }
    }

    /**
     * @param firstComment the comment gathered before the first field (the one following an opening brace)
     */
    private void parseFields(List<String> path, boolean braced, @Nullable String firstComment) throws FormatException
    {
        String comment = firstComment;
        boolean first = true;
        while (true)
        {
            if (!first) // the first field's comment was gathered by the caller
                comment = skipIgnored(true);
            first = false;
            if (eof())
            {
                if (braced)
                {
                    throw error("Unterminated object");
                }
                return;
            }
            char c = peek();
            if (c == '}')
            {
                if (!braced)
                {
                    throw error("Unexpected '}'");
                }
                pos++;
                return;
            }
            if (c == ',')
            {
                // A stray comma before a field is skipped, and after a field one comma is
                // consumed.
                pos++; // relaxed HOCON may leave stray separators
                continue;
            }
            if (isInclude())
            {
                parseInclude(path);
            } else
            {
                parseField(path, comment);
            }
            skipInlineSpaces();
            if (!eof() && peek() == ',')
            {
                pos++;
            }
        }
    }

    private void parseField(List<String> path, @Nullable String comment) throws FormatException
    {
        int keyStart = pos;
        List<String> key = parseKey();
        skipInlineSpaces();
        List<String> fullPath = concat(path, key);

        // a dotted key's parents are implicit objects
        for (int i = 1; i < key.size(); i++)
        {
            List<String> objectPath = concat(path, key.subList(0, i));
            // Every entry already recorded counts here, so `a = 1` followed by `a.b = 2` kills the
            // scalar `a`, while earlier fields of an object `a` survive.
            replaced(objectPath, shared.entries.size(), true);
        }
        // Entries from this index on belong to this field's own value, and replaced() and
        // dropSince() use the index to spare or discard them.
        int mark = shared.entries.size(); // this field's own entries start here

        if (eof()) // bare key, no value
            throw error("Expected a value after the key");

        if (peek() == '{') // key { ... } shorthand for key = { ... }
        {
            parseObjectValue(fullPath, comment, mark);
            return;
        }

        boolean append = false;
        if (s.startsWith("+=", pos)) // key += value: append
        {
            append = true;
            pos += 2;
        }
        else if (peek() == '=' || peek() == ':') // ':' and '=' alike
            pos++;
        else
            throw error("Expected '=', ':' or '{' after the key");
        // Crossing no newline means `a =` followed by a line break reaches parseConcatenation at
        // '\n' and fails with "Expected a value".
        skipIgnored(false); // no newline (a newline ends a value)
        if (eof())
            throw error("Expected a value");
        if (peek() == '{' && !append) // value is an object: fields of this value
        {
            parseObjectValue(fullPath, comment, mark);
            return;
        }

        // scalar-or-array value (whitespace-joined elements concatenate):
        Value value = parseConcatenation(fullPath, path);
        String inline = sameLineComment();
        String description = join(comment, inline); // above and same line, above first
        // An append is kept as one read-only COMPLEX entry showing "+= " and the source text.
        // Entries the value recorded itself are discarded, and earlier entries under the key are
        // marked dead.
        if (append) // key += X: drop this append run's own entries, emit as complex
        {
            dropSince(mark);
            replaced(fullPath, mark, false); // earlier entries under the key are replaced
            add(new ParsedValue(fullPath, ValueKind.COMPLEX, "+= " + text(value.start, value.end), value.start, value.end, description, false, null, null, keyStart, path), fullPath, false);
            return;
        }
        recordValue(fullPath, path, value, description, keyStart, mark);
    }

    private void parseObjectValue(List<String> fullPath, @Nullable String comment, int mark) throws FormatException
    {
        // a comment above the key and one after the last closing brace both go to the table
        replaced(fullPath, mark, true); // an earlier scalar under this key is replaced
        add(new ParsedTable(fullPath, comment, false, false), fullPath, true);
        // The index stays valid while the fields are parsed, because nested parsing only appends
        // entries or drops ones recorded after this slot.
        int tableEntry = shared.entries.size() - 1; // the table's slot, for folding a same-line comment in below
        pos++; // '{'
        parseFields(fullPath, true, skipIgnored(true));
        // further blocks on the same line (`a { ... } { ... }`) extend the same table
        int save;
        while (true)
        {
            save = pos;
            skipInlineSpaces();
            if (eof() || peek() != '{')
                break;
            pos++; // '{'
            parseFields(fullPath, true, skipIgnored(true));
        }
        // Rewinds to just after the last closing brace, so when no further block follows, the
        // spaces skipped by the lookahead are not consumed.
        pos = save;
        String inline = sameLineComment(); // a comment on the last brace's line
        if (inline != null)
        {
            Entry previous = shared.entries.get(tableEntry);
            shared.entries.set(tableEntry,
                new Entry(previous.file,
                    new ParsedTable(fullPath, join(comment, inline), false, false),
                    fullPath, previous.nested, true));
        }
    }

    /**
     * @param mark the entry count before this field's own entries were recorded
     */
    private void recordValue(List<String> fullPath, List<String> parentPath, Value value, @Nullable String comment, int keyStart, int mark)
    {
        replaced(fullPath, mark, false); // earlier entries under this key are replaced by this value
        if (value.structure) // the value was recorded as its own entries
            return;
        ParsedValue parsed = new ParsedValue(fullPath, value.kind, value.value, value.start, value.end, comment, value.editable, value.style, value.elementKind, keyStart, parentPath);
        Entry entry = add(parsed, fullPath, false);
        if (!value.substs.isEmpty()) // resolved as a second pass once the whole document has contributed
            shared.pending.add(new Pending(entry, text(value.start, value.end), value.substs, prefix));
    }

    /**
     * Marks earlier entries at or below {@code path} dead once a later definition replaces them. An object only
     * replaces a non-object at the path itself and nested entries that sit under a list index at it.
     */
    private void replaced(List<String> path, int mark, boolean object)
    {
        // Only entries recorded before mark are considered, so a field never kills its own
        // entries. A value kills everything at or below the path. An object kills a scalar at the
        // path itself and nested entries under a list index below it, but keeps fields under an
        // earlier object, so `a { x = 1 }` followed by `a { y = 2 }` leaves both x and y live.
        for (int i = 0; i < mark; i++)
        {
            Entry old = shared.entries.get(i);
            if (old.dead || !startsWith(old.path, path))
                continue;
            if (!object)
                old.dead = true;
            else if (old.path.equals(path) ? !old.object : old.nested && !isUnderObjectAt(old, path))
                old.dead = true;
        }
    }

    private static boolean isUnderObjectAt(Entry entry, List<String> path)
    {
        return entry.path.size() > path.size() && ParsedList.indexOf(entry.path.get(path.size())) < 0;
    }

    private Entry add(Object item, List<String> path, boolean object)
    {
        Entry entry = new Entry(file, item, path, inElement, object);
        shared.entries.add(entry);
        return entry;
    }

    private boolean isInclude()
    {
        if (!s.startsWith("include", pos))
            return false;
        int k = pos + 7;
        // "include" must be followed by a space or tab and then a quote or a function form. That
        // keeps `include = 1` and `includes = 1` as ordinary fields.
        if (k >= s.length() || s.charAt(k) != ' ' && s.charAt(k) != '\t')
            return false;
        while (k < s.length() && (s.charAt(k) == ' ' || s.charAt(k) == '\t'))
            k++;
        return k < s.length()
                && (s.charAt(k) == '"' || s.startsWith("file(", k) || s.startsWith("url(", k) || s.startsWith("classpath(", k) || s.startsWith("required(", k));
    }

    /**
     * Parses an {@code include} directive. Only file includes are resolved; the included file is parsed
     * as its own member, its fields below {@code path}.
     */
    private void parseInclude(List<String> path) throws FormatException
    {
        int start = pos;
        pos += 7; // "include"
        skipInlineSpaces();
        boolean required = false;
        int closing = 0;
        if (s.startsWith("required(", pos))
        {
            required = true;
            closing++;
            pos += 9;
            skipInlineSpaces();
        }
        String kind = "file"; // bare includes default to files
        for (String k : List.of("file(", "url(", "classpath("))
        {
            if (s.startsWith(k, pos))
            {
                kind = k.substring(0, k.length() - 1);
                closing++;
                pos += k.length();
                skipInlineSpaces();
                break;
            }
        }
        if (eof() || peek() != '"')
            throw error("Expected a quoted file name after 'include'");
        String name = quoted();
        // One ')' is expected for each wrapper read, so `required(file("x"))` needs two.
        while (closing-- > 0)
        {
            skipInlineSpaces();
            if (eof() || peek() != ')')
                throw error("Expected ')'");
            pos++;
        }
        // url and classpath includes are checked for syntax but contribute nothing.
        if (!kind.equals("file"))
            return; // only file includes are resolved
        // The root parser has depth 0, so at most sixteen nested levels of includes are read.
        if (depth >= MAX_INCLUDE_DEPTH)
            throw errorAt("Too many nested includes", start);
        Source included = shared.resolver.resolve(shared.files.get(file), name);
        if (included == null)
        {
            if (required)
                throw errorAt("Included file not found: " + name, start);
            return; // non-required includes tolerate missing files
        }
        Path id = included.file().toAbsolutePath().normalize();
        // Files currently being parsed are tracked, and an entry is removed once its parse ends.
        // The same file may therefore be included twice in sibling places, but never within its
        // own chain.
        if (!shared.active.add(id))
            throw errorAt("File included in itself: " + name, start);
        try
        {
            int added = shared.sources.size();
            shared.sources.add(included.text());
            shared.files.add(included.file());
            shared.prefixes.add(List.copyOf(path));
            HoconParser child = new HoconParser(shared, added, included.text().text(), path, depth + 1);
            // Without this, fields of a file included inside an array element would be recorded as
            // top-level values.
            child.inElement = inElement; // entries of an include inside an array element stay nested
            child.parseDocument();
        }
        catch (FormatException e)
        {
            // prefix the error with the included file's name
            throw new FormatException(name + ": " + e.getMessage(), e.line(), e.column());
        }
        finally
        {
            shared.active.remove(id);
        }
    }

    private List<String> parseKey() throws FormatException
    {
        List<String> parts = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean any = false;
        while (!eof())
        {
            char c = peek();
            if (c == '"')
            {
                // Quoted segments keep dots and spaces, so `"a.b".c` gives the segments ["a.b",
                // "c"].
                current.append(quoted()); // quoted segment: dots/spaces inside are literal
                any = true;
            }
            else if (c == '.')
            {
                // A segment with nothing before its dot, as in `a..b` or `.a`, is rejected.
                if (!any)
                {
                    throw error("Empty key segment");
                }
                parts.add(current.toString());
                current.setLength(0);
                any = false;
                pos++;
            }
            else if ((c == ' ' || c == '\t'))
            {
                // keep the space only if a key char follows it on this line (keys may contain spaces); otherwise the key ends here.
                int k = pos;
                while (k < s.length() && (s.charAt(k) == ' ' || s.charAt(k) == '\t'))
                    k++; // lookahead past the spaces
                // A space stays inside a key only after some key text and before another key
                // character on the same line, so `a b = 1` has the key "a b". In `a = 1` the key
                // ends at the space.
                if (k < s.length() && isKeyChar(s.charAt(k)) && any)
                {
                    current.append(s, pos, k); // keep the intra-key spaces
                    pos = k; // then continue at the key char (no newline in the skipped run)
                }
                else
                {
                    break;
                }
            }
            else if (isKeyChar(c) && !s.startsWith("//", pos)) // a comment ends a bare key
            {
                current.append(c);
                any = true;
                pos++;
            }
            else
            {
                break;
            }
        }
        if (!any)
        {
            throw error("Expected a key");
        }
        parts.add(current.toString());
        return List.copyOf(parts);
    }

    /**
     * A quote counts as a key character so that `a "b"` joins into one segment when a space
     * precedes it.
     */
    private static boolean isKeyChar(char c)
    {
        // '.' separates segments; whitespace and the forbidden characters end a bare key
        return c == '"' || !Character.isWhitespace(c) && FORBIDDEN.indexOf(c) < 0 && c != '.';
    }

    // value parsing

    private static final class Value
    {
        ValueKind kind;
        Object value;
        int start, end;
        boolean editable;
        @Nullable Object style;
        @Nullable ValueKind elementKind; // the kind shared by a list's elements
        boolean structure; // the value was recorded as its own entries (objects, nested arrays)
        List<Subst> substs = new ArrayList<>();
    }

    private enum PartType {QUOTED, TRIPLE, UNQUOTED, SUBST, ARRAY, OBJECT, SPACE} // tokenized value parts

    private record Part(PartType type, int start, int end, Object value, @Nullable ArrayResult array) {}

    /** A parsed array: items, their elements' shared scalar kind (or null), layout, comma state, substitutions. */
    private record ArrayResult(boolean simple, List<Object> items, @Nullable ValueKind elementKind, ListStyle layout, boolean commas, List<Subst> substs) {}

    private Value parseConcatenation(List<String> path, List<String> parentPath) throws FormatException
    {
        int mark = shared.entries.size();
        List<Part> parts = new ArrayList<>();
        List<Subst> substs = new ArrayList<>();

        while (!eof())
        {
            char c = peek();
            // A line break, a separator, a closing bracket or a comment ends the value. Whitespace
            // inside the line (a form feed or an ideographic space too) becomes a SPACE part and
            // joins the pieces.
            if (c == '\n' || c == '\r' || c == ',' || c == '}' || c == ']' || c == '#' || s.startsWith("//", pos))
            {
                break;
            }
            int start = pos;
            if (Character.isWhitespace(c))
            {
                pos++;
                skipInlineSpaces();
                parts.add(new Part(PartType.SPACE, start, pos, s.substring(start, pos), null));
                continue;
            }
            if (s.startsWith("\"\"\"", pos)) // triple BEFORE single quote: longest match
            {
                String text = tripleQuoted();
                parts.add(new Part(PartType.TRIPLE, start, pos, text, null));
                continue;
            }
            if (c == '"')
            {
                String text = quoted();
                parts.add(new Part(PartType.QUOTED, start, pos, text, null));
                continue;
            }
            if (s.startsWith("${", pos))
            {
                Subst subst = substitution();
                substs.add(subst);
                parts.add(new Part(PartType.SUBST, start, pos, s.substring(start, pos), null)); // kept verbatim
                continue;
            }
            if (c == '[')
            {
                ArrayResult array = parseArray(path);
                substs.addAll(array.substs());
                parts.add(new Part(PartType.ARRAY, start, pos, array.items(), array));
                continue;
            }
            if (c == '{') // an object as a value element: a structure element, not a string
            {
                pos++;
                parseFields(path, true, skipIgnored(true));
                parts.add(new Part(PartType.OBJECT, start, pos, null, null));
                continue;
            }
            if (FORBIDDEN.indexOf(c) >= 0)
            {
                throw error("Unexpected character '" + c + "'");
            }
            // An unquoted run stops at whitespace, at any FORBIDDEN character or at "//", so
            // `a//b` yields the part "a" and the rest is read as a comment.
            while (!eof() && !Character.isWhitespace(peek()) && FORBIDDEN.indexOf(peek()) < 0 && !s.startsWith("//", pos))
            {
                pos++;
            }
            parts.add(new Part(PartType.UNQUOTED, start, pos, s.substring(start, pos), null));

        }

        // Spaces before a comment, comma or line end are trimmed, so the value's start and end
        // offsets cover only its own text.
        while (!parts.isEmpty() && parts.get(parts.size() - 1).type == PartType.SPACE)
            parts.remove(parts.size() - 1);
        while (!parts.isEmpty() && parts.get(0).type == PartType.SPACE) // drop leading spaces
        {
            parts.remove(0);
        }
        if (parts.isEmpty())
        {
            throw error("Expected a value");
        }

        Value v = new Value();
        v.start = parts.get(0).start;
        v.end = parts.get(parts.size() - 1).end;
        v.substs = substs;
        if (parts.size() == 1)
        {
            single(parts.get(0), v);
            return v;
        }

        boolean hasSubst = !substs.isEmpty();
        boolean arrays = parts.stream().allMatch(p -> p.type == PartType.ARRAY || p.type == PartType.SPACE);
        // Any array that reaches this point not simple was recorded as separate entries or holds
        // substitutions, so it counts as structure here. The arrays branch below therefore only
        // sees simple arrays.
        boolean hasStructure = parts.stream().anyMatch(p -> p.type == PartType.OBJECT || p.type == PartType.ARRAY && !p.array().simple());
        if (hasStructure || hasSubst)
        {
            // The entries recorded by nested objects or arrays are discarded, so the whole
            // concatenation is shown as one read-only value. Its substitutions still go to the
            // pending list.
            dropSince(mark);
            readOnly(v); // a concatenation with objects, nested arrays or substitutions is shown read-only
        }
        else if (arrays) // concatenation of arrays: editable when consistent, else read-only
        {
            List<Object> items = new ArrayList<>();
            ValueKind kind = null;
            boolean same = true;
            ArrayResult first = null;
            for (Part part : parts)
                if (part.type == PartType.ARRAY)
                {
                    ArrayResult a = part.array();
                    first = first == null ? a : first;
                    items.addAll(a.items());
                    if (a.elementKind() != null) // empty arrays are compatible with anything
                    {
                        same &= kind == null || kind == a.elementKind();
                        kind = kind == null ? a.elementKind() : kind;
                    }
                }
            if (!same)
            {
                readOnly(v); // elements of different kinds
            }
            else
            {
                v.kind = ValueKind.LIST;
                v.value = Collections.unmodifiableList(items);
                v.editable = true;
                v.elementKind = kind;
                v.style = new HoconStyle.ArrayStyle(first.layout(), first.commas(), true);
            }
        }
        else if (parts.stream().anyMatch(p -> p.type == PartType.ARRAY))
        {
            readOnly(v);
        }
        else
        {
            // SPACE parts add their exact source text, so `foo  bar` gives "foo  bar" and stays
            // UNQUOTED. `"a" b` gives "a b" and becomes CONCATENATED.
            StringBuilder text = new StringBuilder();
            boolean unquoted = true;
            for (Part part : parts)
            {
                text.append((String)part.value);
                unquoted &= part.type == PartType.UNQUOTED || part.type == PartType.SPACE;
            }
            v.kind = ValueKind.STRING;
            v.value = text.toString();
            v.editable = true;
            v.style = new HoconStyle.StringStyle(unquoted ? HoconStyle.Quote.UNQUOTED : HoconStyle.Quote.CONCATENATED);
        }
        return v;
    }

    private void single(Part part, Value v)
    {
        switch (part.type)
        {
            case QUOTED, TRIPLE:
                v.kind = ValueKind.STRING;
                v.value = part.value;
                v.editable = true;
                v.style = new HoconStyle.StringStyle(part.type == PartType.QUOTED ? HoconStyle.Quote.QUOTED : HoconStyle.Quote.TRIPLE);
                break;
            case UNQUOTED:
                String t = (String)part.value;
                v.editable = true;
                if (t.equals("true") || t.equals("false"))
                {
                    v.kind = ValueKind.BOOLEAN;
                    v.value = Boolean.valueOf(t);
                }
                else if (t.equals("null")) // no null kind: shown read-only
                {
                    v.kind = ValueKind.COMPLEX;
                    v.value = "null";
                    v.editable = false;
                }
                else if (NUMBER.matcher(t).matches())
                {
                    // only the canonical number grammar is a number (leading zeros,
                    // bare dots, +7 stay strings)
                    boolean fractional = t.contains(".") || t.contains("e") || t.contains("E");
                    try
                    {
                        v.kind = fractional ? ValueKind.FLOAT : ValueKind.INTEGER;
                        v.value = fractional ? (Object) Double.valueOf(Double.parseDouble(t)) : Long.valueOf(Long.parseLong(t));
                    }
                    catch (NumberFormatException e) // out-of-range integer: readable, read-only
                    {
                        v.kind = ValueKind.COMPLEX;
                        v.value = t;
                        v.editable = false;
                    }
                }
                else
                {
                    v.kind = ValueKind.STRING; // unquoted words normalized to strings
                    v.value = t;
                    v.style = new HoconStyle.StringStyle(HoconStyle.Quote.UNQUOTED);
                }
                break;
            case SUBST:
                readOnly(v); // shown verbatim, read-only
                break;
            case ARRAY:
                ArrayResult array = part.array();
                if (array.simple())
                {
                    v.kind = ValueKind.LIST;
                    v.value = Collections.unmodifiableList(array.items());
                    v.editable = true;
                    v.elementKind = array.elementKind();
                    v.style = new HoconStyle.ArrayStyle(array.layout(), array.commas(), false);
                }
                else if (!array.substs().isEmpty())
                {
                    readOnly(v); // substitutions inside: readable, read-only
                }
                else // heterogeneous / nested array: its elements were recorded as their own entries
                {
                    v.structure = true;
                }
                break;
            default:
                readOnly(v);
                break;
        }
    }

    /** Marks a value read-only, showing its source text on one line. */
    private void readOnly(Value v)
    {
        v.kind = ValueKind.COMPLEX;
        v.value = text(v.start, v.end).replaceAll("\\s+", " ").trim(); // single-line display form (triple-quoted strings span lines)
        v.editable = false;
        v.style = null;
        v.elementKind = null;
    }

    /** Drops the entries recorded since {@code mark}; they are dead, so their substitutions are not resolved. */
    private void dropSince(int mark)
    {
        List<Entry> dropped = shared.entries.subList(mark, shared.entries.size());
        dropped.forEach(entry -> entry.dead = true);
        dropped.clear();
    }

    // arrays

    /**
     * Parses an array. An array of editable scalars of one kind without substitutions is simple and recorded as one value;
     * any other array without substitutions records each element as its own entry, plus a {@link ParsedList} for itself.
     */
    private ArrayResult parseArray(List<String> path) throws FormatException
    {
        int open = pos;
        pos++; // '['
        int mark = shared.entries.size(); // entries recorded by the elements start here
        boolean wasInElement = inElement;
        inElement = true; // entries inside the array are nested
        List<ParsedList.Item> ranges = new ArrayList<>();
        List<Value> elements = new ArrayList<>();
        List<String> comments = new ArrayList<>();
        List<Subst> substs = new ArrayList<>();
        boolean commas = false;
        boolean trailingComma = false; // whether the last element is followed by a comma
        int firstElement = -1;
        String lead = null; // the text between '[' and the first element (or ']')
        try
        {
            while (true)
            {
                int before = pos;
                String comment = skipIgnored(true); // the comment directly before this element
                // Only the text before the first element is kept, and the separator for later
                // elements is derived from it.
                if (lead == null)
                    lead = s.substring(before, pos);
                if (eof())
                    throw error("Unterminated array");
                if (peek() == ']')
                    break;
                // a comma without an element before it is an error
                if (peek() == ',')
                    throw error("Unexpected ','");
                List<String> itemPath = concat(path, List.of(ParsedList.segment(elements.size())));
                int start = pos;
                if (firstElement < 0)
                    firstElement = start;
                int itemStart = leadingStart(before, start, !elements.isEmpty()); // where the element's row starts
                Value element;
                if (peek() == '{') // an object element: an item with its own fields
                {
                    add(new ParsedTable(itemPath, comment, false, false), itemPath, true);
                    pos++; // '{'
                    parseFields(itemPath, true, skipIgnored(true));
                    element = new Value();
                    element.kind = ValueKind.COMPLEX; // placeholder: the object's fields carry the value
                    element.structure = true; // the object's fields are recorded as their own entries
                    element.start = start;
                    element.end = pos;
                }
                else
                {
                    element = parseConcatenation(itemPath, path); // elements may be whitespace-joined concatenations
                }
                substs.addAll(element.substs);
                elements.add(element);
                // The comma is seen before the comment is read, since sameLineComment skips it.
                skipInlineSpaces();
                boolean comma = !eof() && peek() == ',';
                // the element's comments: above it and on its line
                comments.add(join(comment, sameLineComment()));
                // A row runs from the start of the element's line content, as found by
                // leadingStart, to the end of its value.
                ranges.add(new ParsedList.Item(itemStart, start, element.end > 0 ? element.end : pos));
                trailingComma = false;
                if (comma)
                {
                    if (!eof() && peek() == ',')
                        pos++;
                    commas = true;
                    trailingComma = true;
                }
            }
        } finally
        {
            // Restored even when parsing fails, so an enclosing field is not left marked as
            // nested.
            inElement = wasInElement;
        }
        int close = pos;
        pos++; // ']'
        ValueKind kind = elements.isEmpty() ? null : elements.get(0).kind;
        boolean simple = substs.isEmpty(); // an array with substitutions is never simple
        for (Value e : elements)
        {
            // An array is simple only when every element is an editable scalar of the first
            // element's kind and is not a concatenated string. For example `[1, 2]` is simple, but
            // `[1, 2.5]` and `[1, "a"]` are not.
            if (e.structure || !e.kind.isScalar() || e.kind != kind || !e.editable || e.style instanceof HoconStyle.StringStyle ss && ss.quote() == HoconStyle.Quote.CONCATENATED)
            {
                simple = false;
                break;
            }
        }
        Object elementStyle = simple && !elements.isEmpty() ? elements.get(0).style : null;
        ListStyle layout = ListStyle.detect(s, open, close, firstElement, trailingComma, elementStyle);
        List<Object> items = new ArrayList<>();
        for (Value e : elements)
            items.add(e.value);

        // an array that is not simple records each element as its own entry, and itself as a ParsedList
        boolean heterogeneous = !simple && substs.isEmpty(); // an array with substitutions stays whole, read-only
        if (heterogeneous)
        {
            boolean saved = inElement;
            inElement = true; // the elements are nested entries
            for (int i = 0; i < elements.size(); i++)
            {
                Value e = elements.get(i);
                if (e.structure) // objects and nested arrays were recorded when parsed
                    continue;
                List<String> itemPath = concat(path, List.of(ParsedList.segment(i)));
                add(new ParsedValue(itemPath, e.kind, e.value, e.start, e.end, comments.get(i), e.editable, e.style, e.elementKind, -1, path), itemPath, false);
            }
            // The separator for new elements is the blank text after '[' (for example a newline
            // and four spaces), with a comma added when the array already uses commas or has fewer
            // than two elements.
            String indent = lead != null && !lead.isEmpty() && lead.isBlank() ? lead : " "; // the blank text after '[', or a single space
            // The list entry is added after its element entries and covers the array from '[' to
            // just past ']'.
            add(new ParsedList(path, open, pos, ranges, (commas || elements.size() < 2) ? "," + indent : indent, "[]"), path, false);
            inElement = saved;
            return new ArrayResult(false, items, null, layout, commas, substs);
        }
        // Entries recorded inside the elements are discarded because the array is kept as a single
        // value. An array with fewer than two elements is reported as using commas.
        dropSince(mark); // the array is recorded as one value
        return new ArrayResult(simple, items, simple ? kind : null, layout, commas || elements.size() < 2, substs);
    }

    /**
     * Where an element's own row begins: past the whitespace and separators before it. After a previous element, a comment
     * on that element's line belongs to it, so the row starts on the next line.
     */
    private int leadingStart(int from, int element, boolean afterElement)
    {
        int k = from;
        // For example, after `1, # one` the row of the next element starts on the following line,
        // so the comment stays with the element before it.
        if (afterElement) // skip the rest of the previous element's line when it carries a comment
        {
            int c = from;
            while (c < element && (s.charAt(c) == ' ' || s.charAt(c) == '\t' || s.charAt(c) == ','))
                c++;
            if (c < element && (s.charAt(c) == '#' || s.startsWith("//", c)))
                while (k < element && s.charAt(k) != '\n')
                    k++;
        }
        while (k < element && (Character.isWhitespace(s.charAt(k)) || s.charAt(k) == ','))
            k++; // separators are not part of the row
        return k;
    }

    // substitutions and includes

    private Subst substitution() throws FormatException
    {
        int start = pos;
        pos += 2; // ${
        boolean optional = false;
        if (!eof() && peek() == '?')
        {
            optional = true;
            pos++;
        }
        skipInlineSpaces();
        List<String> path = parseKey();
        skipInlineSpaces();
        if (eof() || peek() != '}')
            throw error("Expected '}' to close the substitution");
        pos++;
        return new Subst(path, optional, start, pos);
    }

    /**
     * Resolves each {@code ${...}} against the document's effective (live) values and replaces its entry with a read-only
     * value showing the raw text and its resolution.
     */
    private static void resolveSubstitutions(Shared shared)
    {
        Map<List<String>, Entry> effective = new LinkedHashMap<>();
        // Later live definitions overwrite earlier ones, so each path maps to its last value.
        for (Entry entry : shared.entries)
            if (!entry.dead && entry.item instanceof ParsedValue)
                effective.put(entry.path, entry);
        for (Pending pending : shared.pending)
        {
            if (pending.entry.dead)
                continue; // replaced by a later definition
            ParsedValue value = (ParsedValue)pending.entry.item;
            String resolved = resolve(shared, effective, pending, 0);
            // For example, raw `${a}-x` with a = 1 is shown as "${a}-x → 1-x".
            ParsedValue shown = new ParsedValue(value.path(), ValueKind.COMPLEX, pending.raw.replaceAll("\\s+", " ").trim() + " → " + resolved, value.start(), value.end(), value.comment(), false, null, null, value.entryStart(), value.tablePath());
            // the resolved value replaces the pending entry
            int index = shared.entries.indexOf(pending.entry);
            Entry replacement = new Entry(pending.entry.file, shown, pending.entry.path, pending.entry.nested, false);
            shared.entries.set(index, replacement);
            // Later substitutions that refer to this path see the resolved form, not the raw text.
            effective.put(replacement.path, replacement);
        }
    }

    private static String resolve(Shared shared, Map<List<String>, Entry> effective, Pending pending, int depth)
    {
        String raw = pending.raw;
        int rawStart = ((ParsedValue)pending.entry.item).start();
        StringBuilder out = new StringBuilder();
        int cursor = 0;
        for (Subst subst : pending.substs)
        {
            // Substitution offsets are absolute in the file, while raw starts at the value's
            // start. The differences index into raw, and spans outside it or overlapping an
            // earlier one are skipped.
            int from = subst.start - rawStart, to = subst.end - rawStart;
            if (from < cursor || to > raw.length())
                continue;
            // Literal text between substitutions loses its quotes, so `"a" ${x}` with x = 1
            // resolves to "a 1".
            out.append(unquote(raw.substring(cursor, from))).append(lookup(shared, effective, pending.base, subst, depth));
            cursor = to;
        }
        out.append(unquote(raw.substring(Math.min(cursor, raw.length()))));
        return out.toString().replaceAll("\\s+", " ").trim();
    }

    private static final Pattern QUOTED = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"");

    private static String unquote(String text)
    {
        return QUOTED.matcher(text).replaceAll(m -> Matcher.quoteReplacement(m.group(1).replace("\\\"", "\"").replace("\\\\", "\\")));
    }

    /** Resolves one path: first anchored under the enclosing value's path, then as written. */
    private static String lookup(Shared shared, Map<List<String>, Entry> effective, List<String> base, Subst subst, int depth)
    {
        // Chains of substitutions deeper than eight steps, including cycles, stop with "…" and are
        // not resolved further.
        if (depth > 8)
            return "…"; // cycle guard
        List<List<String>> candidates = new ArrayList<>();
        // base is the prefix of the file that wrote the value. For a file included under `inc`,
        // `${x}` tries inc.x first and then x.
        if (!base.isEmpty()) // anchored first, as written second
            candidates.add(concat(base, subst.path));
        candidates.add(subst.path);
        for (List<String> candidate : candidates)
        {
            Entry entry = effective.get(candidate);
            if (entry != null && entry.item instanceof ParsedValue value)
            {
                // A value that is still pending is resolved recursively. A value already replaced
                // keeps the text after its last arrow, which is its resolution.
                if (value.kind() == ValueKind.COMPLEX) // itself read-only (substitution, complex): chain to ITS resolution
                {
                    for (Pending other : shared.pending)
                        if (other.entry == entry)
                            return resolve(shared, effective, other, depth + 1);
                    String text = String.valueOf(value.value());
                    int arrow = text.lastIndexOf(" → ");
                    return arrow >= 0 ? text.substring(arrow + 3) : text; // the resolved part after the arrow
                }
                return String.valueOf(value.value());
            }
            // The path names an object when some live value lies below it, and an object cannot be
            // shown as text.
            for (Entry any : effective.values()) // object prefix: an object cannot resolve to text
                if (startsWith(any.path, candidate) && any.path.size() > candidate.size())
                    return "{…}";
        }
        // When nothing in the document matches, the dotted path is read as an environment variable
        // name. If that fails, an optional substitution becomes empty and a required one becomes
        // "?".
        String env = System.getenv(String.join(".", subst.path)); // fall back to an environment variable named by the path
        if (env != null)
            return env;
        return subst.optional ? "" : "?";
    }

    // escapes

    private String quoted() throws FormatException
    {
        pos++; // opening quote
        StringBuilder out = new StringBuilder();
        while (true)
        {
            if (eof())
                throw error("Unterminated string");
            char c = s.charAt(pos++);
            if (c == '"')
                return out.toString();
            if (c == '\n' || c == '\r') // a quoted string may not span lines
                throw errorAt("Unterminated string", pos - 1);
            if (c != '\\')
            {
                out.append(c);
                continue;
            }
            if (eof())
                throw error("Unterminated escape");
            char e = s.charAt(pos++);
            switch (e)
            {
                case '"':
                case '\\':
                case '/':
                    out.append(e);
                    break;
                case 'b': out.append('\b');
                    break;
                case 'f': out.append('\f');
                    break;
                case 'n': out.append('\n');
                    break;
                case 'r': out.append('\r');
                    break;
                case 't': out.append('\t');
                    break;
                case 'u':
                    if (pos + 4 > s.length())
                        throw error("Invalid unicode escape");
                    try
                    {
                        out.append((char)Integer.parseInt(s.substring(pos, pos + 4), 16));
                    }
                    catch (NumberFormatException ex)
                    {
                        throw error("Invalid unicode escape");
                    }
                    pos += 4;
                    break;
                default:
                    throw errorAt("Invalid escape '\\" + e + "'", pos - 2);
            }
        }
    }

    private String tripleQuoted() throws FormatException
    {
        int open = pos;
        pos += 3; // consume the opening triple so the search below does not find the opener itself
        int close = s.indexOf("\"\"\"", pos);
        if (close < 0)
            throw errorAt("Unterminated \"\"\" string", open);
        // With `"""a""""` the closing triple is taken as the last three quotes, so the content is
        // `a"`.
        while (close + 3 < s.length() && s.charAt(close + 3) == '"') // extra quotes before the closing triple belong to the content
            close++;
        String text = s.substring(pos, close);
        pos = close + 3;
        return text;
    }

    // trivia and comments

    /**
     * Skips whitespace and, when {@code crossLines}, newlines and comments. Returns the comment lines directly above the
     * next token joined; comments separated from it by a blank line are dropped.
     */
    private @Nullable String skipIgnored(boolean crossLines)
    {
        List<String> comments = new ArrayList<>();
        int breaks = 0;
        while (!eof())
        {
            char c = peek();
            if (c == '\n')
            {
                if (!crossLines)
                    break;
                // Two line breaks in a row form a blank line, which discards the comments gathered
                // so far. A comment resets the count, so a comment directly above a key is kept.
                if (++breaks >= 2)
                    comments.clear();
                pos++;
            }
            else if (c == ' ' || c == '\t' || c == '\r' || c == '\uFEFF')
            {
                pos++;
            }
            else if ((c == '#' || s.startsWith("//", pos)) && crossLines)
            {
                int start = pos + (c == '#' ? 1 : 2);
                int end = lineEnd(pos);
                comments.add(clean(s.substring(start, end)));
                breaks = 0;
                pos = end;
            }
            else
            {
                break;
            }
        }
        return comments.isEmpty() ? null : String.join("\n", comments);
    }

    /**
     * Reads a comment on the SAME line as the current position, skipping spaces and commas before it (`a = 1, # comment`).
     * Without a comment, nothing is consumed and {@code null} is returned.
     */
    private @Nullable String sameLineComment()
    {
        int k = pos;
        // Commas are skipped only when a comment follows, as in `a = 1, # note`. Otherwise pos is
        // left unchanged and the caller still sees the comma.
        while (k < s.length() && (s.charAt(k) == ' ' || s.charAt(k) == '\t' || s.charAt(k) == ','))
            k++;
        if (k < s.length() && (s.charAt(k) == '#' || s.startsWith("//", k)))
        {
            int start = k + (s.charAt(k) == '#' ? 1 : 2); // '#' or '//'
            String text = clean(s.substring(start, lineEnd(k)));
            pos = lineEnd(k);
            return text;
        }
        return null;
    }

    private void skipInlineSpaces()
    {
        while (!eof() && (peek() == ' ' || peek() == '\t'))
            pos++;
    }

    private int lineEnd(int from)
    {
        int end = from;
        while (end < s.length() && s.charAt(end) != '\n' && s.charAt(end) != '\r')
            end++;
        return end;
    }

    private static String clean(String text)
    {
        // Only one leading space is removed, so `#  two` gives " two" and deeper indentation is
        // kept.
        String t = text.startsWith(" ") ? text.substring(1) : text;
        return t.stripTrailing();
    }

    // helpers

    private String text(int start, int end)
    {
        return s.substring(start, end);
    }

    private boolean eof()
    {
        return pos >= s.length();
    }

    private char peek()
    {
        return s.charAt(pos);
    }

    private FormatException error(String message)
    {
        return errorAt(message, pos);
    }

    private FormatException errorAt(String message, int offset)
    {
        // Line and column start at 1 and only '\n' starts a new line, so a '\r' counts as a
        // column.
        int line = 1, col = 1;
        for (int i = 0; i < Math.min(offset, s.length()); i++)
        {
            if (s.charAt(i) == '\n')
            {
                line++;
                col = 1;
            }
            else
            {
                col++;
            }
        }
        return new FormatException(message, line, col);
    }


    private static List<String> concat(List<String> path, List<String> more)
    {
        List<String> out = new ArrayList<>(path);
        out.addAll(more);
        return List.copyOf(out);
    }

    private static boolean startsWith(List<String> path, List<String> prefix)
    {
        return path.size() >= prefix.size() && path.subList(0, prefix.size()).equals(prefix);
    }

    private static @Nullable String join(@Nullable String above, @Nullable String inline)
    {
        if (above == null)
            return inline;
        return inline == null ? above : above + "\n" + inline;
    }
}
