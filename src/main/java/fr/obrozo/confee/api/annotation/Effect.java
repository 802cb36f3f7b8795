package fr.obrozo.confee.api.annotation;

import fr.obrozo.confee.api.EffectFilter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field as holding effect ids, optionally restricted to specific effects.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Effect {
    /**
     * The effects a value must match. Empty (default) allows every effect.
     */
    EffectFilter[] only() default {};

    /**
     * When {@code true}, entries can be {@code #tagId} values in addition to concrete effects.
     */
    boolean tags() default false;
}
