package fr.obrozo.confee.format;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A value of a parsed document: where it sits in the document tree ({@link #path()}), its
 * resolved value and its position in the source text ({@link #start()},{@link #end()}), which
 * lets a {@link ValueWriter} rewrite only this value and keep the rest of the line.
 */
public record ParsedValue(
        List<String> path,
        ValueKind kind,
        Object value,
        int start,
        int end,
        @Nullable String comment,
        boolean editable,
        @Nullable Object style,
        @Nullable ValueKind elementKind,
        int entryStart,
        List<String> tablePath,
        @Nullable Number min,
        @Nullable Number max
) {

    /** A parsed value with no inline range. */
    public ParsedValue(List<String> path, ValueKind kind, Object value, int start, int end,
                        @Nullable String comment, boolean editable, @Nullable Object style,
                        @Nullable ValueKind elementKind, int entryStart, List<String> tablePath) {
        // Both bounds are null when no inline range was found. entryStart, when not negative,
        // marks where the whole entry begins, and ConfigTree copies from it to end as the verbatim
        // entry.
        this(path, kind, value, start, end, comment, editable, style, elementKind, entryStart, tablePath, null, null);
    }

    /**
     * The name of the value – its last path segment.
     *
     * @return the value's name.
     */
    public String key() {
        // An empty path throws. A list element's key is its bracketed segment, such as "[0]".
        return path.get(path.size() - 1);
    }

    /**
     * The dotted path of the value.
     *
     * @return the dotted path.
     */
    public String joinedPath() {
        // Joining loses segment boundaries: ["a.b"] and ["a", "b"] both give "a.b".
        return String.join(".", path);
    }

    /**
     * The preserved comment attached to the value, if any.
     *
     * @return the preserved comment.
     */
    @Nullable
    public String comment() {
        return comment;
    }

    /**
     * The format's model of its preserved style, where it has one.
     *
     * @return the preserved style.
     */
    @Nullable
    public Object style() {
        return style;
    }

    /**
     * The kind an element of an array had, where it has one.
     *
     * @return the element kind.
     */
    @Nullable
    public ValueKind elementKind() {
        return elementKind;
    }

    /**
     * The inline lower bound of this value, when one was found.
     *
     * @return the inline lower bound.
     */
    @Nullable
    public Number min() {
        return min;
    }

    /**
     * The inline upper bound of this value, when one was found.
     *
     * @return the inline upper bound.
     */
    @Nullable
    public Number max() {
        return max;
    }

}
