package fr.obrozo.confee.core;

import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * A column of an {@link OptionType#OBJECT_LIST}. Only scalar types and enums are
 * allowed, so nested objects are not supported.
 *
 * <p>A field may carry an explicit {@code displayName}, or {@code null} when it has none.
 */
public record ObjectField(String key, OptionType type,
                          @Nullable Class<? extends Enum<?>> enumClass, Object defaultValue,
                          @Nullable String displayName) {

    /**
     * LIST, MAP, COLOR, IDENTIFIER and OBJECT_LIST are left out, so a column can never hold
     * another collection.
     */
    static final Set<OptionType> ALLOWED = Set.of(
            OptionType.BOOLEAN, OptionType.INT, OptionType.LONG,
            OptionType.FLOAT, OptionType.DOUBLE, OptionType.STRING, OptionType.ENUM);

    public ObjectField {
        // Keys must be non-null, non-blank and contain no dot. For example, "a.b" throws.
        if (key == null || key.isBlank() || key.contains(".")) {
            throw new IllegalArgumentException("Invalid field key '" + key + "'");
        }
        if (!ALLOWED.contains(type)) {
            throw new IllegalArgumentException("Field '" + key + "': type " + type
                    + " is not allowed in a list of objects");
        }
        // An enum class is required only for ENUM. defaultValue is not checked here.
        if (type == OptionType.ENUM && enumClass == null) {
            throw new IllegalArgumentException("Field '" + key + "': ENUM needs an enum class");
        }
    }
}
