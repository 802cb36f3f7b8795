package fr.obrozo.confee.format;

import fr.obrozo.confee.core.ConfigSchema;
import fr.obrozo.confee.core.Node;
import fr.obrozo.confee.core.Option;
import fr.obrozo.confee.core.Section;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Merges a freshly generated config text into an existing file. Changed values are spliced over the old
 * {@link ParsedValue#start()}/{@link ParsedValue#end()} spans and generated comment lines (see {@link CommentMarker})
 * are refreshed, so the previous layout and hand-written comments survive. When that is not possible, the
 * hand-written comments are carried onto the fresh text instead, and as a last resort the fresh text is returned.
 */
public final class ConfeeFileMerger {

    private ConfeeFileMerger() {}

    /**
     * @param previous the parsed previous file; its source text is the base of the in-place merge
     * @return the in-place merge when it yields the fresh values, otherwise the fresh text with the previous
     *         hand-written comments carried over, or {@code fresh} itself when neither works
     */
    public static String merge(FormatAdapter adapter, ConfigSchema schema, ParsedDocument previous, String fresh) {
        // The previous file's line separator is reused for the fresh parse and for every inserted
        // line, so the output never mixes separators.
        String nl = previous.source().lineSeparator();
        ParsedDocument generated;
        try {
            // If the fresh text itself does not parse, nothing can be located in it, so it is
            // returned unmerged.
            generated = adapter.parseForSchema(new SourceText(fresh, false, nl));
        } catch (FormatException e) {
            return fresh;
        }
        List<List<String>> paths = new ArrayList<>();
        // Only these paths drive both passes, so an option with a null value has no comment block
        // moved or refreshed.
        collectPaths(schema.root(), new ArrayList<>(), paths);

        Merge merge = new Merge(adapter, previous, generated, paths, nl);
        String inPlace = merge.inPlace();
        // Splicing in the previous entry's style could alter a value, so the result is re-parsed
        // and checked before it is accepted.
        if (inPlace != null && sameValues(adapter, inPlace, generated, paths, nl)) return inPlace;
        // The in-place merge failed or changed the values; carrying comments needs a comment prefix.
        if (adapter.commentPrefix() == null) return fresh;
        // A new Merge is required because the in-place pass already recorded edits and marked
        // lines as used.
        String carried = new Merge(adapter, previous, generated, paths, nl).carry();
        return carried != null ? carried : fresh;
    }

    /** Leaf paths of every {@link Option} with a non-null value in the tree, in schema order. */
    private static void collectPaths(Section section, List<String> prefix, List<List<String>> out) {
        for (Node child : section.children()) {
            // Each child gets its own copy, so siblings never share or extend one another's path.
            List<String> path = new ArrayList<>(prefix);
            if (child instanceof Option<?> option) {
                // Options with a null value are left out entirely, neither located nor compared.
                if (option.get() == null) continue;
                path.add(option.key());
                out.add(List.copyOf(path));
            } else if (child instanceof Section sub) {
                path.add(sub.key());
                collectPaths(sub, path, out);
            }
        }
    }

    /**
     * True when re-parsing {@code text} yields, for every path, the same values as the fresh parse — values
     * only, never comments or layout.
     */
    private static boolean sameValues(FormatAdapter adapter, String text, ParsedDocument generated,
                                      List<List<String>> paths, String nl) {
        ParsedDocument check;
        try {
            check = adapter.parseForSchema(new SourceText(text, false, nl));
        } catch (FormatException e) {
            return false;
        }
        Lines checkLines = new Lines(check.source().text());
        Lines genLines = new Lines(generated.source().text());
        for (List<String> path : paths) {
            Located expected = locate(generated, genLines, path);
            Located actual = locate(check, checkLines, path);
            // A path that cannot be found on either side fails the whole check.
            if (expected == null || actual == null || !sameParts(actual, expected, path)) return false;
        }
        return true;
    }

    /**
     * A located option: the line its key sits on, the entry found by its path (if any), and the entries making
     * up its value (that entry alone, or the nested and flat entries under the path).
     */
    private record Located(int keyLine, @Nullable ParsedValue single, List<ParsedValue> parts) {}

    @Nullable
    private static Located locate(ParsedDocument document, Lines lines, List<String> path) {
        ParsedValue single = find(document, path);
        // Only an entry with a non-negative entryStart is used on its own. Otherwise the value is
        // gathered from entries under the path.
        if (single != null && single.entryStart() >= 0) return new Located(lines.lineOf(single.entryStart()), single, List.of(single));
        String flat = String.join(".", path);
        // Both nested entries and top-level dotted keys count. For path [a, b], the flat prefix is
        // "a.b." and matches key "a.b.c".
        List<ParsedValue> parts = new ArrayList<>(document.valuesUnder(path));
        for (ParsedValue value : document.values()) {
            if (value.path().size() == 1 && value.key().startsWith(flat + ".")) parts.add(value);
        }
        if (parts.isEmpty()) return null;
        // The earliest part decides the line. Parts is non-empty here, so the default of 0 is
        // never used.
        int first = parts.stream().mapToInt(ParsedValue::start).min().orElse(0);
        int line = lines.lineOf(first);
        // The scan looks back at most 64 lines above the first part and falls back to that part's
        // own line.
        String key = path.get(path.size() - 1);
        // Look upward (at most 64 lines) for the line holding the key itself.
        for (int k = line; k >= 0 && k >= line - 64; k--) {
            String stripped = lines.stripped(k);
            if (stripped.startsWith(key) || stripped.startsWith("\"" + key) || stripped.startsWith("'" + key)
                    || stripped.startsWith(flat)) {
                return new Located(k, null, parts);
            }
        }
        return new Located(line, null, parts);
    }

    /** Whether two locations hold the same parts, compared positionally by relative key and value. */
    private static boolean sameParts(Located a, Located b, List<String> path) {
        if (a.parts().size() != b.parts().size()) return false;
        for (int i = 0; i < a.parts().size(); i++) {
            ParsedValue x = a.parts().get(i);
            ParsedValue y = b.parts().get(i);
            // Parts are compared by position, so the same entries in a different order do not
            // match.
            if (!relative(x, path).equals(relative(y, path)) || !ParsedDocument.sameValue(x.value(), y.value())) return false;
        }
        return true;
    }

    private static String relative(ParsedValue value, List<String> path) {
        // For path [a, b], nested path [a, b, c] gives "c", while flat key "a.b.c" gives ".c".
        if (value.path().size() > path.size()) return String.join(".", value.path().subList(path.size(), value.path().size()));
        String flat = String.join(".", path);
        return value.key().length() > flat.length() ? value.key().substring(flat.length()) : "";
    }

    /**
     * The entry answering {@code path}: by exact path first; failing that, the flat entry whose key is the
     * dotted path.
     */
    @Nullable
    static ParsedValue find(ParsedDocument document, List<String> path) {
        // The exact nested path wins. Otherwise a single-segment entry whose key is the joined
        // path, e.g. "a.b", is used.
        return document.find(path)
                .or(() -> document.find(List.of(String.join(".", path))))
                .orElse(null);
    }

    /**
     * Line-addressed text with character offsets, so merge edits can be recorded as offset ranges and applied to
     * {@code text} in a single pass.
     */
    static final class Lines {

        final String text;
        private final int[] starts;

        Lines(String text) {
            this.text = text;
            List<Integer> list = new ArrayList<>();
            list.add(0);
            for (int i = 0; i < text.length(); i++) {
                // A line start is recorded only when a character follows the '\n'. Thus "a\nb\n"
                // gives starts [0, 2], and empty text gives one line at 0.
                if (text.charAt(i) == '\n' && i + 1 < text.length()) list.add(i + 1);
            }
            this.starts = list.stream().mapToInt(Integer::intValue).toArray();
        }

        int count() {
            return starts.length;
        }

        int start(int line) {
            return starts[line];
        }

        /** Offset just past the line's terminator (the next line's start, or the text end). */
        int next(int line) {
            return line + 1 < starts.length ? starts[line + 1] : text.length();
        }

        /** The line body without its terminator. */
        String raw(int line) {
            int end = next(line);
            // Both "\n" and "\r\n" are removed. A lone '\r' stays part of the line body.
            if (end > starts[line] && text.charAt(end - 1) == '\n') {
                end--;
                if (end > starts[line] && text.charAt(end - 1) == '\r') end--;
            }
            return text.substring(starts[line], end);
        }

        String stripped(int line) {
            return raw(line).strip();
        }

        /** The line containing {@code offset} (a line start maps to itself). */
        int lineOf(int offset) {
            int index = Arrays.binarySearch(starts, offset);
            return index >= 0 ? index : -index - 2;
        }
    }

    /** A splice: replace {@code [start, end)} of the base text with {@code text}. Zero-length = pure insert. */
    private record Edit(int start, int end, String text) {}

    /**
     * One in-place or carry pass: walks the paths, records edits and applies them to the base text at the end.
     */
    private static final class Merge {

        private final FormatAdapter adapter;
        private final ParsedDocument previous, generated;
        private final List<List<String>> paths;
        private final String nl;
        @Nullable
        private final String prefix;
        private final Lines prev, gen;
        /**
         * Each comment line joins at most one block. The first option or anchor that reaches a
         * comment run claims it.
         */
        private final boolean[] prevUsed, genUsed;
        private final List<Edit> edits = new ArrayList<>();

        Merge(FormatAdapter adapter, ParsedDocument previous, ParsedDocument generated,
              List<List<String>> paths, String nl) {
            this.adapter = adapter;
            this.previous = previous;
            this.generated = generated;
            this.paths = paths;
            this.nl = nl;
            this.prefix = adapter.commentPrefix();
            this.prev = new Lines(previous.source().text());
            this.gen = new Lines(generated.source().text());
            this.prevUsed = new boolean[prev.count()];
            this.genUsed = new boolean[gen.count()];
        }

        /**
         * The in-place merge (values spliced in place, generated comment lines replaced likewise); null when a
         * path is missing on either side, a value differs in a form that can't be spliced, or edits overlap.
         */
        @Nullable
        String inPlace() {
            for (List<String> path : paths) {
                Located p = locate(previous, prev, path);
                Located f = locate(generated, gen, path);
                if (p == null || f == null) return null;
                ParsedValue ps = p.single(), fs = f.single();
                // A value is spliced only when both sides are single entries and the previous one
                // is editable. Otherwise the values must already match, or the in-place merge is
                // abandoned.
                if (ps != null && fs != null && ps.editable()) {
                    // Replace the value only when its kind or value changed, keeping the previous text otherwise.
                    if (ps.kind() != fs.kind() || !ParsedDocument.sameValue(ps.value(), fs.value())) {
                        // An unchanged value keeps its previous text byte for byte.
                        edits.add(new Edit(ps.start(), ps.end(), valueText(ps, fs)));
                    }
                } else if (!sameParts(p, f, path)) {
                    return null;
                }
                // The comment blocks are claimed even when the value is unchanged. This keeps them
                // out of header and anchor matching, and new generated lines go right above the
                // key line.
                if (prefix != null) replaceGenerated(block(prev, p.keyLine(), prevUsed), block(gen, f.keyLine(), genUsed), prev.start(p.keyLine()));
            }
            // This runs after every option has claimed its block, so only unclaimed comment lines
            // are left for headers and anchors.
            if (prefix != null) sectionComments(true);
            return apply();
        }

        /**
         * The replacement value text: the fresh value written in the previous entry's style when both have the
         * same kind, otherwise (or when writing fails) the fresh raw text.
         */
        private String valueText(ParsedValue p, ParsedValue f) {
            String raw = generated.rawText(f);
            if (p.kind() != f.kind()) return raw;
            try {
                // Any RuntimeException from the writer falls back to the fresh raw text rather
                // than failing the merge.
                return adapter.values().write(p, f.value(), nl);
            } catch (RuntimeException ex) {
                return raw;
            }
        }

        /**
         * Replaces the generated comment lines of the previous block with those of the fresh block. When the
         * previous block holds no generated lines, the fresh ones are inserted at {@code insertAt}.
         */
        private void replaceGenerated(List<Integer> oldBlock, List<Integer> newBlock, int insertAt) {
            List<Integer> oldMarks = generatedLines(prev, oldBlock);
            List<Integer> newMarks = generatedLines(gen, newBlock);
            // Lines are compared after stripping, so indentation-only differences produce no edit.
            if (strippedTexts(prev, oldMarks).equals(strippedTexts(gen, newMarks))) return; // unchanged
            StringBuilder text = new StringBuilder();
            // New lines keep the fresh text's own indentation.
            for (int line : newMarks) text.append(gen.raw(line)).append(nl);
            if (oldMarks.isEmpty()) {
                edits.add(new Edit(insertAt, insertAt, text.toString()));
                return;
            }
            for (int i = 0; i < oldMarks.size(); i++) {
                // All new generated lines land at the first old generated line, and the other old
                // generated lines are deleted. Hand-written lines between them stay where they
                // were.
                int line = oldMarks.get(i);
                // Each old line is replaced whole including its terminator; the new text ends with one.
                edits.add(new Edit(prev.start(line), prev.next(line), i == 0 ? text.toString() : ""));
            }
        }

        /**
         * Carries the hand-written comment lines of the previous file onto the fresh text. Null when edits
         * overlap; the caller then writes {@code fresh} whole.
         */
        @Nullable
        String carry() {
            for (List<String> path : paths) {
                Located p = locate(previous, prev, path);
                Located f = locate(generated, gen, path);
                // Unlike inPlace, a path missing on either side is skipped instead of aborting the
                // pass.
                if (p == null || f == null) continue;
                List<Integer> oldBlock = block(prev, p.keyLine(), prevUsed);
                List<Integer> newBlock = block(gen, f.keyLine(), genUsed);
                insertHand(oldBlock, newBlock, f.keyLine());
            }
            sectionComments(false);
            // Edit offsets here refer to the fresh text, not the previous one.
            return applyTo(gen.text);
        }

        /**
         * Inserts the lines of {@code oldBlock} that are neither generated nor already present in
         * {@code newBlock}, above the block's first line, or above {@code genAnchor} when the block is empty.
         */
        private void insertHand(List<Integer> oldBlock, List<Integer> newBlock, int genAnchor) {
            List<String> present = strippedTexts(gen, newBlock);
            StringBuilder text = new StringBuilder();
            for (int line : oldBlock) {
                String stripped = prev.stripped(line);
                // Generated lines are dropped, since the fresh text already has its own. Lines
                // already present are dropped so repeated merges do not duplicate them.
                if (CommentMarker.isGenerated(stripped, prefix) || present.contains(stripped)) continue;
                text.append(prev.raw(line)).append(nl);
            }
            if (text.length() > 0) {
                // Hand-written lines go above the whole fresh block, so they come before its
                // generated lines.
                int at = gen.start(newBlock.isEmpty() ? genAnchor : newBlock.get(0));
                edits.add(new Edit(at, at, text.toString()));
            }
        }

        /**
         * Handles comments not attached to an option: the file header block, and comment blocks above other
         * lines, matched between both texts by their stripped content.
         */
        private void sectionComments(boolean inPlace) {
            // The header must be taken before anchors are computed, because taking it marks its
            // lines as used.
            List<Integer> prevTop = topBlock(prev, prevUsed);
            List<Integer> genTop = topBlock(gen, genUsed);
            if (inPlace) {
                if (!prevTop.isEmpty() || !genTop.isEmpty()) {
                    // When the previous file has no generated header lines but the fresh header is followed by a
                    // blank line, insert the fresh header and a blank line at the very top.
                    List<Integer> newMarks = generatedLines(gen, genTop);
                    // The blank-line check looks only at the line right after the fresh header.
                    boolean blankAfter = !genTop.isEmpty()
                            && genTop.get(genTop.size() - 1) + 1 < gen.count()
                            && gen.stripped(genTop.get(genTop.size() - 1) + 1).isEmpty();
                    if (generatedLines(prev, prevTop).isEmpty() && !newMarks.isEmpty() && blankAfter) {
                        StringBuilder text = new StringBuilder();
                        newMarks.forEach(line -> text.append(gen.raw(line)).append(nl));
                        // The extra separator recreates the blank line that sets the header apart
                        // from the first entry.
                        edits.add(new Edit(0, 0, text.append(nl).toString()));
                    } else {
                        // With no previous header at all, the new generated header lines are
                        // inserted at offset 0.
                        replaceGenerated(prevTop, genTop, 0);
                    }
                }
            } else {
                insertHand(prevTop, genTop, 0);
            }
            // Anchors are non-blank, non-comment lines, matched between both texts by stripped
            // content.
            Map<String, List<Integer>> genAnchors = anchors(gen, genUsed);
            Map<String, List<Integer>> prevAnchors = anchors(prev, prevUsed);
            for (Map.Entry<String, List<Integer>> entry : genAnchors.entrySet()) {
                List<Integer> prevLines = prevAnchors.get(entry.getKey());
                if (prevLines == null) continue;
                // Repeated anchors pair by occurrence order, i-th with i-th, and extra occurrences
                // on either side are ignored.
                for (int i = 0; i < Math.min(prevLines.size(), entry.getValue().size()); i++) {
                    int prevAnchor = prevLines.get(i);
                    int genAnchor = entry.getValue().get(i);
                    List<Integer> oldBlock = block(prev, prevAnchor, prevUsed);
                    List<Integer> newBlock = block(gen, genAnchor, genUsed);
                    if (inPlace) {
                        replaceGenerated(oldBlock, newBlock, prev.start(prevAnchor));
                    } else {
                        insertHand(oldBlock, newBlock, genAnchor);
                    }
                }
            }
        }

        private Map<String, List<Integer>> anchors(Lines lines, boolean[] used) {
            Map<String, List<Integer>> out = new HashMap<>();
            for (int line = 1; line < lines.count(); line++) {
                String stripped = lines.stripped(line);
                if (stripped.isEmpty() || isComment(stripped)) continue;
                out.computeIfAbsent(stripped, k -> new ArrayList<>()).add(line);
            }
            // Keep only anchors with an unused comment line directly above at least one occurrence.
            out.values().removeIf(list -> list.stream()
                    .noneMatch(l -> isComment(lines.stripped(l - 1)) && !used[l - 1]));
            // Once an anchor is kept, all its occurrences take part, and some may have an empty
            // block.
            return out;
        }

        private List<Integer> topBlock(Lines lines, boolean[] used) {
            List<Integer> out = new ArrayList<>();
            for (int line = 0; line < lines.count() && isComment(lines.stripped(line)) && !used[line]; line++) {
                out.add(line);
            }
            // The leading comment run is the file header only when a blank line (or the end) follows it;
            // otherwise it belongs to the first entry.
            if (!out.isEmpty()) {
                int after = out.get(out.size() - 1) + 1;
                // A run followed by a non-blank line is returned without being marked used.
                if (after < lines.count() && !lines.stripped(after).isEmpty()) return List.of();
            }
            for (int line : out) used[line] = true;
            return out;
        }

        /** The unused comment run directly above {@code line}, marked as used. */
        private List<Integer> block(Lines lines, int line, boolean[] used) {
            List<Integer> out = new ArrayList<>();
            // Inserting at index 0 keeps the lines in file order. The run stops at a blank,
            // non-comment or already used line.
            for (int k = line - 1; k >= 0 && !used[k] && isComment(lines.stripped(k)); k--) out.add(0, k);
            for (int k : out) used[k] = true;
            return out;
        }

        private boolean isComment(String stripped) {
            // Without a comment prefix, no line counts as a comment, so no blocks or anchors are
            // found.
            return prefix != null && stripped.startsWith(prefix);
        }

        /** The generated (marker-bearing) lines of a block — the only lines that may be replaced. */
        private List<Integer> generatedLines(Lines lines, List<Integer> block) {
            List<Integer> out = new ArrayList<>();
            for (int line : block) {
                if (CommentMarker.isGenerated(lines.stripped(line), prefix)) out.add(line);
            }
            return out;
        }

        private static List<String> strippedTexts(Lines lines, List<Integer> block) {
            List<String> out = new ArrayList<>();
            for (int line : block) out.add(lines.stripped(line));
            return out;
        }

        @Nullable
        private String apply() {
            return applyTo(prev.text);
        }

        @Nullable
        private String applyTo(String text) {
            // Sorting by start, then end, puts a pure insert before a replacement at the same
            // offset. List.sort is stable, so inserts at one offset keep their recording order.
            edits.sort(Comparator.comparingInt(Edit::start).thenComparingInt(Edit::end));
            StringBuilder out = new StringBuilder(text.length() + 64);
            int cursor = 0;
            for (Edit edit : edits) {
                // An overlap voids the whole pass. For inPlace the caller then tries carry, and
                // for carry it writes the fresh text.
                if (edit.start() < cursor) return null; // overlapping edits
                out.append(text, cursor, edit.start()).append(edit.text());
                cursor = edit.end();
            }
            return out.append(text, cursor, text.length()).toString();
        }
    }
}
