package fr.obrozo.confee.api;

import org.jetbrains.annotations.Nullable;

/**
 * Custom validator for a setting value. Receives the typed value and returns
 * an error message or {@code null} when valid.
 *
 * @param <T> the field's value type
 */
@FunctionalInterface
public interface ValueValidator<T> {

    /**
     * @param value the value to check
     * @return an error message, or {@code null} if valid
     */
    @Nullable
    String validate(T value);
}
