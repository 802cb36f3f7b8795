package fr.obrozo.confee.format;

/**
 * The in-comment marker Confée puts right after the comment prefix of a line it generated from a schema
 * {@code description} (e.g. {@code #: free text}). The marker lets a merge tell a comment Confée wrote (refreshed
 * from the schema) apart from one written by hand (carried over untouched).
 */
public final class CommentMarker {

    /** The marker placed directly after the comment prefix. */
    public static final String MARK = ":";

    private CommentMarker() {}

    /**
     * A generated line for a schema {@code description}: {@code "prefix: text"}, or a bare {@code "prefix:"}
     * when {@code line} is empty.
     */
    public static String generated(String prefix, String line) {
        // Example: generated("#", "free text") gives "#: free text", and generated("#", "") gives
        // "#:".
        return line.isEmpty() ? prefix + MARK : prefix + MARK + " " + line;
    }

    /**
     * A comment carried from hand-written text: an empty line emits the bare {@code prefix}; a line already
     * starting with the marker is appended directly; any other line gets a space after the prefix.
     */
    public static String carried(String prefix, String line) {
        if (line.isEmpty()) return prefix;
        // A line that already begins with the marker is joined without a space, so "#" and ":x"
        // give "#:x".
        return line.startsWith(MARK) ? prefix + line : prefix + " " + line;
    }

    /**
     * Whether a comment line reads as Confée-generated rather than hand-written. {@code strippedLine} is the
     * whole line, stripped, including its {@code prefix}.
     */
    public static boolean isGenerated(String strippedLine, String prefix) {
        // The marker must follow the prefix directly, so "#: x" counts as generated and "# : x" as
        // hand-written.
        return strippedLine.startsWith(prefix + MARK);
    }
}
