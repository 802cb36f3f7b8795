package fr.obrozo.confee.api.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Displays a unit suffix (e.g. "px", "ms") next to the value.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Unit {
    /**
     * Suffix text shown next to the value, such as "px" or "ms".
     */
    String value();
}
