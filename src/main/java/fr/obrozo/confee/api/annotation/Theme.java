package fr.obrozo.confee.api.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Builds a config color scheme: unset colors keep the default value, for instance
 * {@code @Theme(accent = 0xFF36A36A, accentDark = 0xFF2E9762)}.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Theme {

    /** Sentinel value meaning the color is not overridden. */
    int UNSET = 0;

    /**
     * Colors are ARGB ints, as in the example above. 0 (UNSET) means "keep the default", so fully
     * transparent black cannot be chosen as an override.
     */
    int accent() default UNSET;

    int accentDark() default UNSET;

    int accentLight() default UNSET;

    int onAccentText() default UNSET;

    int panelBg() default UNSET;

    int panelBgDeep() default UNSET;

    int buttonFace() default UNSET;

    int buttonFaceHover() default UNSET;

    int buttonShadow() default UNSET;

    int outline() default UNSET;

    int textOnDark() default UNSET;

    int textOnLight() default UNSET;

    int textDisabled() default UNSET;

    int warning() default UNSET;

    int error() default UNSET;

    int toggleOffTrack() default UNSET;

    /** Title bar background color. */
    int titleBarBg() default UNSET;

    /**
     * Follows the same rule: left at UNSET, the default title text color is kept.
     */
    int titleBarText() default UNSET;
}
