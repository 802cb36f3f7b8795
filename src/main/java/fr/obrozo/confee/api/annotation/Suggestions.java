package fr.obrozo.confee.api.annotation;

import fr.obrozo.confee.api.SuggestionProvider;
import fr.obrozo.confee.api.SuggestionSource;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Adds autocompletion to a string option's client field.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Suggestions {

    /** Fixed suggestion list. */
    String[] value() default {};

    /** Suggestion provider class. */
    Class<? extends SuggestionProvider> provider() default SuggestionProvider.class;

    /** Live suggestion sources. */
    SuggestionSource[] sources() default {};
}
