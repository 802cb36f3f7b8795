package fr.obrozo.confee.api.annotation;

import fr.obrozo.confee.api.EnchantmentFilter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field as holding enchantment ids, optionally restricted to specific enchantments.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Enchantment {
    /**
     * The enchantments a value must match. Empty (default) allows every enchantment.
     */
    EnchantmentFilter[] only() default {};

    /**
     * When {@code true}, entries can be {@code #tagId} values in addition to concrete enchantments.
     */
    boolean tags() default false;
}
