package fr.obrozo.confee.format.hocon;

import fr.obrozo.confee.format.ListStyle;

/**
 * The HOCON style vocabulary: which choices the {@link HoconParser} recorded and the
 * {@link HoconValues} writer can read back.
 */
public final class HoconStyle {

    /**
     * Only a namespace for the nested style types. It is never instantiated, and both the parser
     * and the writer refer to its records directly.
     */
    private HoconStyle() {
    }

    /**
     * How a HOCON string is quoted.
     */
    public enum Quote {
        /**
         * A JSON-style quoted string, {@code "…"} (the default, always safe).
         */
        QUOTED,
        /**
         * A {@code """…"""} multi-line string, which is taken literally (no escapes).
         */
        TRIPLE,
        /**
         * An unquoted bare word.
         */
        UNQUOTED,
        /**
         * Several pieces joined by HOCON value concatenation ({@code "a" "b"}). A changed value
         * with this style is re-emitted as a quoted string.
         */
        CONCATENATED
    }

    /**
     * Recorded style for a string value.
     *
     * @param quote the recorded quoting style
     */
    public record StringStyle(Quote quote) {
    }

    /**
     * Recorded style for an array value.
     *
     * @param layout how the array body is laid out, carried as the shared {@link ListStyle}
     * @param commas whether the array uses {@code ,} separators or no separators
     * @param concatenated whether the original array was built with HOCON value
     * concatenation ({@code [1 2 3]} / {@code ["a" "b"]}) rather than commas or line breaks
     */
    public record ArrayStyle(ListStyle layout, boolean commas, boolean concatenated) {
    }
}
