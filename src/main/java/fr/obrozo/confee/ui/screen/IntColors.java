package fr.obrozo.confee.ui.screen;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * Recognising integers that are colours, by key name and value, and converting a picked
 * colour back to the stored value.
 */
final class IntColors {

    /**
     * Substring match, so "textColor" or "tintAlpha" count too.
     */
    private static final String[] WORDS = {"color", "colour", "couleur", "tint"};

    private IntColors() {}

    /** Whether the (untranslated) key name reads as a colour. */
    static boolean isColorKey(String key) {
        String lower = key.toLowerCase(Locale.ROOT);
        for (String word : WORDS) if (lower.contains(word)) return true;
        return false;
    }

    /**
     * The signed 32-bit ARGB of a colour integer, or null when the value is not a colour.
     * A bare RGB value gains opaque alpha.
     */
    static @Nullable Integer argb(@Nullable Object value) {
        if (!(value instanceof Integer) && !(value instanceof Long)) return null;
        long v = ((Number) value).longValue();
        // Accepts the signed int range and the unsigned 32-bit range. 0xFF00FF00L as a long passes
        // and becomes a negative int.
        if (v < Integer.MIN_VALUE || v > 0xFFFFFFFFL) return null; // not a colour of this width
        // Values from 0 to 0xFFFFFF gain alpha 0xFF, so 0x00FF00 becomes 0xFF00FF00. A real zero
        // alpha byte in this range reads as plain RGB.
        return (int) (v >= 0 && v <= 0xFFFFFFL ? 0xFF000000L | v : v);
    }

    /** Whether the value carries its own alpha byte, so the editor shows one. */
    static boolean hasAlpha(Object value) {
        // Casts without checking, so the value must be one argb() accepted.
        long v = ((Number) value).longValue();
        return v < 0 || v > 0xFFFFFFL;
    }

    /**
     * The stored value for a swatch pick. Without alpha only the 24-bit RGB is kept; with
     * alpha an int keeps the ARGB, and a long stores it signed or as unsigned 32 bits.
     */
    static Object toValue(int argb, boolean alpha, boolean signed, boolean isLong) {
        // Alpha is dropped, but the stored type still follows isLong.
        if (!alpha) return isLong ? (Object) (long) (argb & 0xFFFFFF) : (argb & 0xFFFFFF);
        if (!isLong) return argb;
        // A signed long keeps the int's sign; otherwise the same bits are stored positive, so
        // 0x80FF0000 is stored as 2164195328.
        return signed ? (long) argb : argb & 0xFFFFFFFFL;
    }
}
