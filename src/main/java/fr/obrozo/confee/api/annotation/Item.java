package fr.obrozo.confee.api.annotation;

import fr.obrozo.confee.api.ItemFilter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field as holding item ids, optionally restricted to specific items.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Item {
    /**
     * The items a value must match. Empty (default) allows every item.
     */
    ItemFilter[] only() default {};

    /**
     * When {@code true}, entries can be {@code #tagId} values in addition to concrete items.
     */
    boolean tags() default false;
}
