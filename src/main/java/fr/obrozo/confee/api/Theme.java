/*
 * Builds an immutable set of ARGB colours for the UI through a fluent Builder, whose defaults are
 * all opaque. build() copies every base value and fills in the three accent-derived colours unless
 * they were set. The nested helpers do the colour maths: shiftLightness converts to HSL, moves the
 * lightness and converts back, while contrast compares relative luminances to pick the text drawn
 * on the accent. mix and dimmed blend two colours channel by channel.
 */
package fr.obrozo.confee.api;

import org.jetbrains.annotations.Nullable;

/**
 * Immutable colour palette used by the Confee UI.
 *
 * <p>Derived colours (darker/lighter accent tints and the text colour drawn on
 * the accent) are computed from the base colours unless set explicitly, so a
 * single {@code accent} is enough to re-skin the screen.</p>
 */
public final class Theme {

    /** The default theme. */
    public static final Theme DEFAULT = builder().build();

    /**
     * Every colour field is a packed ARGB int: alpha in the top byte, then the red, green and blue
     * bytes.
     */
    private final int accent;
    private final int accentDark;
    private final int accentLight;
    private final int onAccentText;
    private final int panelBg;
    private final int panelBgDeep;
    private final int buttonFace;
    private final int buttonFaceHover;
    private final int buttonShadow;
    private final int outline;
    private final int textOnDark;
    private final int textOnLight;
    private final int textDisabled;
    private final int warning;
    private final int error;
    private final int toggleOffTrack;
    private final int titleBarBg;
    private final int titleBarText;

    /**
     * The derived colours read the builder's accent and textOnLight, not this object's fields, so
     * the order of these assignments does not matter.
     */
    private Theme(Builder b) {
        this.accent = b.accent;
        // Example: a mid grey 0xFF808080 darkened by 15 points comes out as 0xFF5A5A5A; lightening
        // by 8 takes the same path upward.
        this.accentDark = b.accentDark != null ? b.accentDark : ColorMath.shiftLightness(b.accent, -15.0);
        this.accentLight = b.accentLight != null ? b.accentLight : ColorMath.shiftLightness(b.accent, 8.0);
        // Text on a filled accent: whichever of white or the dark text colour
        // has the higher contrast against the accent (white wins ties).
        this.onAccentText = b.onAccentText != null ? b.onAccentText
                : (ColorMath.contrast(b.accent, 0xFFFFFFFF) >= ColorMath.contrast(b.accent, b.textOnLight)
                        ? 0xFFFFFFFF : b.textOnLight);
        this.panelBg = b.panelBg;
        this.panelBgDeep = b.panelBgDeep;
        this.buttonFace = b.buttonFace;
        this.buttonFaceHover = b.buttonFaceHover;
        this.buttonShadow = b.buttonShadow;
        this.outline = b.outline;
        this.textOnDark = b.textOnDark;
        this.textOnLight = b.textOnLight;
        this.textDisabled = b.textDisabled;
        this.warning = b.warning;
        this.error = b.error;
        this.toggleOffTrack = b.toggleOffTrack;
        this.titleBarBg = b.titleBarBg;
        this.titleBarText = b.titleBarText;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * A mutable copy seeded from this theme's base colours. The derived accent
     * colours are not copied and are recomputed on {@code build()}.
     */
    public Builder toBuilder() {
        return new Builder()
                .accent(accent).panelBg(panelBg).panelBgDeep(panelBgDeep)
                .buttonFace(buttonFace).buttonFaceHover(buttonFaceHover).buttonShadow(buttonShadow)
                .outline(outline)
                .textOnDark(textOnDark).textOnLight(textOnLight).textDisabled(textDisabled)
                .warning(warning).error(error).toggleOffTrack(toggleOffTrack)
                .titleBarBg(titleBarBg).titleBarText(titleBarText);
    }

    // --- accessors ---

    public int accent() { return accent; }
    public int accentDark() { return accentDark; }
    public int accentLight() { return accentLight; }
    public int onAccentText() { return onAccentText; }
    public int panelBg() { return panelBg; }
    public int panelBgDeep() { return panelBgDeep; }
    public int buttonFace() { return buttonFace; }
    public int buttonFaceHover() { return buttonFaceHover; }
    public int buttonShadow() { return buttonShadow; }
    public int outline() { return outline; }
    public int textOnDark() { return textOnDark; }
    public int textOnLight() { return textOnLight; }
    public int textDisabled() { return textDisabled; }
    public int warning() { return warning; }
    public int error() { return error; }
    public int toggleOffTrack() { return toggleOffTrack; }
    public int titleBarBg() { return titleBarBg; }
    public int titleBarText() { return titleBarText; }

    // --- builder ---

    public static final class Builder {
        private int accent = 0xFF3C8527;
        /**
         * A null in these boxed values means not set, so the colour is derived at build time; a
         * primitive int could not express that.
         */
        @Nullable private Integer accentDark;
        @Nullable private Integer accentLight;
        @Nullable private Integer onAccentText;
        private int panelBg = 0xFF313233;
        private int panelBgDeep = 0xFF1E1E1F;
        private int buttonFace = 0xFFD0D1D4;
        private int buttonFaceHover = 0xFFE6E8EB;
        private int buttonShadow = 0xFF58585A;
        private int outline = 0xFF1E1E1F;
        private int textOnDark = 0xFFFFFFFF;
        private int textOnLight = 0xFF1E1E1F;
        private int textDisabled = 0xFF6E6E70;
        private int warning = 0xFFF7D23B;
        private int error = 0xFFE4433A;
        private int toggleOffTrack = 0xFF8C8D90;
        private int titleBarBg = 0xFFE7E8EC;
        private int titleBarText = 0xFF1E1E1F;

        /**
         * Private, so builder() is the only way to obtain a Builder.
         */
        private Builder() { }

        public Builder accent(int argb) { this.accent = argb; return this; }
        public Builder accentDark(int argb) { this.accentDark = argb; return this; }
        public Builder accentLight(int argb) { this.accentLight = argb; return this; }
        public Builder onAccentText(int argb) { this.onAccentText = argb; return this; }
        public Builder panelBg(int argb) { this.panelBg = argb; return this; }
        public Builder panelBgDeep(int argb) { this.panelBgDeep = argb; return this; }
        public Builder buttonFace(int argb) { this.buttonFace = argb; return this; }
        public Builder buttonFaceHover(int argb) { this.buttonFaceHover = argb; return this; }
        public Builder buttonShadow(int argb) { this.buttonShadow = argb; return this; }
        public Builder outline(int argb) { this.outline = argb; return this; }
        public Builder textOnDark(int argb) { this.textOnDark = argb; return this; }
        public Builder textOnLight(int argb) { this.textOnLight = argb; return this; }
        public Builder textDisabled(int argb) { this.textDisabled = argb; return this; }
        public Builder warning(int argb) { this.warning = argb; return this; }
        public Builder error(int argb) { this.error = argb; return this; }
        public Builder toggleOffTrack(int argb) { this.toggleOffTrack = argb; return this; }
        public Builder titleBarBg(int argb) { this.titleBarBg = argb; return this; }
        public Builder titleBarText(int argb) { this.titleBarText = argb; return this; }

        /**
         * Each call makes a new Theme from the current values. Later setter calls on the same
         * builder do not change themes already built, because the values are copied as ints.
         */
        public Theme build() { return new Theme(this); }
    }

    /** Tiny ARGB colour helpers; kept here so the theme has no UI dependencies. */
    static final class ColorMath {
        private ColorMath() { }

        /** Lighten (positive points, out of 100) or darken (negative) in HSL space, preserving alpha. */
        static int shiftLightness(int argb, double points) {
            // The unsigned shift gives alpha as 0..255 even when the top bit makes the int
            // negative; the masked signed shifts below do the same for the colour bytes.
            int a = argb >>> 24;
            double r = ((argb >> 16) & 0xFF) / 255.0;
            double g = ((argb >> 8) & 0xFF) / 255.0;
            double b = (argb & 0xFF) / 255.0;

            double max = Math.max(r, Math.max(g, b));
            double min = Math.min(r, Math.min(g, b));
            double l = (max + min) / 2.0;
            double h = 0.0;
            double s = 0.0;
            double d = max - min;
            // A zero spread means a grey. Hue and saturation stay 0, so p and q both equal the new
            // lightness and all three channels come out equal.
            if (d > 0.0) {
                // The branch picks the divisor that matches the lightness half, which keeps s
                // within 0..1.
                s = l > 0.5 ? d / (2.0 - max - min) : d / (max + min);
                if (max == r) {
                    // When red is the maximum and green is below blue, the raw ratio is negative;
                    // adding 6 keeps h within 0..1.
                    h = ((g - b) / d + (g < b ? 6 : 0)) / 6.0;
                } else if (max == g) {
                    h = ((b - r) / d + 2) / 6.0;
                } else {
                    h = ((r - g) / d + 4) / 6.0;
                }
            }

            // The clamp makes large shifts saturate at black or white; for example, lightness 0.95
            // plus 8 points stays at 1.0.
            l = Math.max(0.0, Math.min(1.0, l + points / 100.0));

            // These are the usual HSL-to-RGB bounds: q is the highest and p the lowest channel
            // value.
            double q = l < 0.5 ? l * (1 + s) : l + s - l * s;
            double p = 2 * l - q;
            // Red and blue sample the hue a third of a turn on either side of green.
            int nr = channel(p, q, h + 1.0 / 3.0);
            int ng = channel(p, q, h);
            int nb = channel(p, q, h - 1.0 / 3.0);
            return (a << 24) | (nr << 16) | (ng << 8) | nb;
        }

        private static int channel(double p, double q, double t) {
            // h lies within 0..1, so an offset of a third needs at most one wrap in either
            // direction.
            if (t < 0) t += 1;
            if (t > 1) t -= 1;
            double v;
            if (t < 1.0 / 6.0) v = p + (q - p) * 6 * t;
            else if (t < 1.0 / 2.0) v = q;
            else if (t < 2.0 / 3.0) v = p + (q - p) * (2.0 / 3.0 - t) * 6;
            else v = p;
            // The clamp comes before scaling, so rounding error cannot yield a byte outside
            // 0..255.
            return (int) Math.round(Math.max(0.0, Math.min(1.0, v)) * 255);
        }

        /** WCAG relative luminance of an ARGB colour (alpha ignored), 0..1. */
        static double relativeLuminance(int argb) {
            // The weights sum to 1, so white gives 1.0 and black 0.0; alpha is dropped by the
            // channel masks.
            return 0.2126 * linear((argb >> 16) & 0xFF)
                    + 0.7152 * linear((argb >> 8) & 0xFF)
                    + 0.0722 * linear(argb & 0xFF);
        }

        /** WCAG contrast ratio between two colours, 1..21. */
        static double contrast(int a, int b) {
            double la = relativeLuminance(a);
            double lb = relativeLuminance(b);
            // Adding 0.05 keeps the denominator positive for black. White against black gives 1.05
            // / 0.05 = 21, and equal colours give 1.
            return (Math.max(la, lb) + 0.05) / (Math.min(la, lb) + 0.05);
        }

        private static double linear(int channel8) {
            double c = channel8 / 255.0;
            // This converts an sRGB byte to linear light: dark values scale linearly, while
            // brighter ones follow the 2.4 power curve.
            return c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
        }
    }

    /** Per-channel linear interpolation between two ARGB colours ({@code amount} clamped to 0..1). */
    public static int mix(int a, int b, float amount) {
        // Out-of-range amounts are clamped, so 2f acts as 1f and returns b unchanged.
        float t = Math.max(0f, Math.min(1f, amount));
        int aa = a >>> 24;
        int ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF;
        int ba = b >>> 24;
        int br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF;
        // Alpha is blended like the colour channels. For example, 0xFF000000 to 0xFFFFFFFF at 0.5
        // gives round(127.5) = 128 per channel, which is 0xFF808080.
        int na = Math.round(aa + (ba - aa) * t);
        int nr = Math.round(ar + (br - ar) * t);
        int ng = Math.round(ag + (bg - ag) * t);
        int nb = Math.round(ab + (bb - ab) * t);
        return (na << 24) | (nr << 16) | (ng << 8) | nb;
    }

    /** A colour faded toward the panel background. */
    public int dimmed(int color) {
        // The result keeps 45% of the colour and takes 55% from panelBg, on every channel
        // including alpha.
        return mix(color, panelBg, 0.55f);
    }
}
