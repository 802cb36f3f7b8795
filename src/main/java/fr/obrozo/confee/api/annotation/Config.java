package fr.obrozo.confee.api.annotation;

import fr.obrozo.confee.api.ConfigFormat;
import fr.obrozo.confee.api.ConfigScope;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class as a config of the given mod.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Config {
    String modId();

    /** The config name; empty by default. */
    String name() default "";

    /**
     * Defaults to COMMON scope and TOML format when left unset.
     */
    ConfigScope scope() default ConfigScope.COMMON;

    ConfigFormat format() default ConfigFormat.TOML;

    /**
     * Whether default values are written to the file as well. {@code false} by default.
     */
    boolean writeDefaults() default false;

    /**
     * Older config files this mod used under a different name.
     */
    String[] legacyFiles() default {};
}
