package fr.obrozo.confee.api.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field as holding ids from the given registry.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Registry {
    /** The registry id, e.g. {@code "minecraft:item"}. */
    String value();

    /**
     * When {@code true}, entries can be {@code #tagId} values in addition to concrete keys.
     */
    boolean tags() default false;
}
