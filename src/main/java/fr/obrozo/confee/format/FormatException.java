package fr.obrozo.confee.format;

/**
 * A text that cannot be read in its format, with the 1-based line and column where reading
 * stopped.
 *
 * <p>The message ends with that position, so whoever shows {@link #getMessage()} shows where the
 * text is wrong. A message that already ends with the same position, as when an error of an
 * included file is re-thrown with the file's name in front, is kept as it is.
 */
public final class FormatException extends Exception {

    private final int line;
    private final int column;

    public FormatException(String message, int line, int column) {
        super(message.endsWith(position(line, column)) ? message : message + position(line, column));
        this.line = line;
        this.column = column;
    }

    /** The error at {@code offset} of {@code text}, its line and column counted from there. */
    public static FormatException at(String text, int offset, String message) {
        int line = 1;
        int column = 1;
        for (int i = 0; i < Math.min(offset, text.length()); i++) {
            if (text.charAt(i) == '\n') {
                line++;
                column = 1;
            } else {
                column++;
            }
        }
        return new FormatException(message, line, column);
    }

    /** The 1-based line of the error. */
    public int line() {
        return line;
    }

    /** The 1-based column of the error. */
    public int column() {
        return column;
    }

    private static String position(int line, int column) {
        return " (line " + line + ", column " + column + ")";
    }
}
