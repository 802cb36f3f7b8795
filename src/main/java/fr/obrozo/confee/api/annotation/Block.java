package fr.obrozo.confee.api.annotation;

import fr.obrozo.confee.api.ItemFilter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field as holding block ids, optionally restricted to specific blocks.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Block {
    /**
     * The blocks a value must match. Empty (default) allows every block.
     */
    ItemFilter[] only() default {};

    /**
     * When {@code true}, entries can be {@code #tagId} values in addition to concrete block ids.
     */
    boolean tags() default false;
}
