package fr.obrozo.confee.api.annotation;

import fr.obrozo.confee.api.OnFileError;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Configures an item stack field.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ItemStack {

    /**
     * Whether the item count is exposed.
     */
    boolean count() default true;

    /**
     * Whether components are exposed.
     */
    boolean components() default true;

    /**
     * Maximum allowed count; {@code 0} by default.
     */
    int maxCount() default 0;

    /**
     * Behaviour when the stored value cannot be read.
     */
    OnFileError onFileError() default OnFileError.USE_DEFAULT;
}
