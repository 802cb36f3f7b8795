package fr.obrozo.confee.api.annotation;

import fr.obrozo.confee.api.EntityFilter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field as holding entity type ids, optionally restricted to specific entity types.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Entity {
    /**
     * The entity types a value must match. Empty (default) allows every entity.
     */
    EntityFilter[] only() default {};

    /**
     * When {@code true}, entries can be {@code #tagId} values in addition to concrete entity types.
     */
    boolean tags() default false;
}
