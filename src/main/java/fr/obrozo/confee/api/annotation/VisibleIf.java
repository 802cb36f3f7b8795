package fr.obrozo.confee.api.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Renders this option only when the given condition holds.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface VisibleIf {

    /**
     * Condition expression. The option is not rendered while it does not hold.
     */
    String value();
}
