/*
 * Runtime field annotation that names a ValueValidator class for an option, plus an OnFileError
 * policy that is USE_DEFAULT unless set.
 */
package fr.obrozo.confee.api.annotation;

import fr.obrozo.confee.api.OnFileError;
import fr.obrozo.confee.api.ValueValidator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Registers a custom validator for the option.
 *
 * @see ValueValidator
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Validator {

    Class<? extends ValueValidator<?>> value();

    OnFileError onFileError() default OnFileError.USE_DEFAULT;
}
