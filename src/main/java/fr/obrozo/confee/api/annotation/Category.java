package fr.obrozo.confee.api.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The category a field is filed under in the screen.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Category {
    /**
     * @return the category display name.
     */
    String value();

    /**
     * An optional icon for this category; empty by default.
     */
    String icon() default "";
}
