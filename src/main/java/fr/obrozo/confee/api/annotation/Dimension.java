package fr.obrozo.confee.api.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field as holding dimension ids.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Dimension {
    /**
     * When {@code true}, entries can be {@code #tagId} values in addition to concrete dimensions.
     */
    boolean tags() default false;
}
