package fr.obrozo.confee.api.annotation;

import fr.obrozo.confee.api.BiomeFilter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field as holding biome ids, optionally restricted to specific biomes.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Biome {
    /**
     * The biomes a value must match. Empty (default) allows every biome.
     */
    BiomeFilter[] only() default {};

    /**
     * When {@code true}, entries can be {@code #tagId} values in addition to concrete biome ids.
     */
    boolean tags() default false;
}
