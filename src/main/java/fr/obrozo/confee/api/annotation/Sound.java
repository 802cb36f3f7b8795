package fr.obrozo.confee.api.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Picks a sound event from the registry. {@link #tags()} also allows {@code #namespace:group} tags.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Sound {

    boolean tags() default false;
}
