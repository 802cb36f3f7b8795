/*
 * Immutable descriptions of how a TOML value was spelled: string quoting, integer radix and sign,
 * and array layout. TomlValues reads them from a parsed value's style to write a new value the
 * same way.
 */
package fr.obrozo.confee.format.toml;

import org.jetbrains.annotations.Nullable;

/** Formatting styles of TOML values, used when rewriting them. */
public final class TomlStyle {

    private TomlStyle() {
    }

    /**
     * Basic and literal quotes plus their triple-quoted multiline forms.
     */
    public enum Quote {BASIC, LITERAL, ML_BASIC, ML_LITERAL}

    /**
     * openNewline records a line break right after a multiline opening delimiter.
     */
    public record StringStyle(Quote quote, boolean openNewline) {
        public static final StringStyle DEFAULT = new StringStyle(Quote.BASIC, false);
    }

    /**
     * Radix 10 writes plain decimal. Other radixes are written with a 0x, 0o or 0b prefix, and
     * upperCase affects only hex letters.
     */
    public record IntegerStyle(int radix, boolean upperCase, boolean plusSign) {
        public static final IntegerStyle DEFAULT = new IntegerStyle(10, false, false);
    }

    /** Array style; in-array trivia is not preserved (arrays are regenerated). */
    public record ArrayStyle(boolean multiline, boolean spaceInside, boolean trailingComma,
                             String elementIndent, String closingIndent,
                             @Nullable StringStyle elementStringStyle,
                             @Nullable IntegerStyle elementIntegerStyle) {
        public @Nullable StringStyle elementStringStyle() {
            return elementStringStyle;
        }

        public @Nullable IntegerStyle elementIntegerStyle() {
            return elementIntegerStyle;
        }
    }
}
