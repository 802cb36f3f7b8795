package fr.obrozo.confee.api.annotation;

import fr.obrozo.confee.api.PickerStyle;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Per-field control over which picker styles are offered.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Picker {
    /** Styles offered on this field; empty by default. */
    PickerStyle[] styles() default {};

    /** The default style; {@link PickerStyle#AUTO} by default. */
    PickerStyle defaultStyle() default PickerStyle.AUTO;
}
