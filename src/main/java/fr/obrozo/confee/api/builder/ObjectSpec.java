/*
 * Immutable template for the fields of one element of an object list, produced by the nested
 * Builder. Each typed Builder method appends an ObjectField with its key, type, default and, for
 * enums, the enum class; build() refuses an empty list and snapshots it. element() then creates a
 * map from the template: defaults first, then the caller's key/value pairs replacing them.
 */
package fr.obrozo.confee.api.builder;

import fr.obrozo.confee.core.ObjectField;
import fr.obrozo.confee.core.OptionType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Template for the fields of an object list element, created with {@link #builder()}. */
public final class ObjectSpec {

    private final List<ObjectField> fields;

    private ObjectSpec(List<ObjectField> fields) {
        // List.copyOf takes an immutable snapshot, so fields added to the Builder after build() do
        // not reach this spec.
        this.fields = List.copyOf(fields);
    }

    public static Builder builder() {
        return new Builder();
    }

    public List<ObjectField> fields() {
        return fields;
    }

    /** Element pre-filled with the defaults, overridden by the given values: {@code element("volume", 64, "entity", "...")}. */
    public Map<String, Object> element(Object... keyValues) {
        // An odd count means a key with no value, so the call is rejected before anything is
        // built.
        if (keyValues.length % 2 != 0) {
            throw new IllegalArgumentException("[Confee] element() takes key, value pairs");
        }
        Map<String, Object> map = new LinkedHashMap<>();
        // The LinkedHashMap keeps field order; with fields volume=64 and entity="minecraft:pig",
        // element("volume", 10) yields {volume=10, entity=minecraft:pig}.
        for (ObjectField f : fields) {
            map.put(f.key(), f.defaultValue());
        }
        for (int i = 0; i < keyValues.length; i += 2) {
            String k = String.valueOf(keyValues[i]);
            // Only declared keys may be overridden; keys are compared after String.valueOf, so a
            // non-string key is matched by its text.
            if (!map.containsKey(k)) {
                throw new IllegalArgumentException("[Confee] Unknown field '" + k + "'");
            }
            map.put(k, keyValues[i + 1]);
        }
        return Collections.unmodifiableMap(map);
    }

    public static final class Builder {

        private final List<ObjectField> fields = new ArrayList<>();

        private Builder() {
        }

        public Builder bool(String key, boolean defaultValue) {
            return add(key, OptionType.BOOLEAN, null, defaultValue);
        }

        public Builder intValue(String key, int defaultValue) {
            return add(key, OptionType.INT, null, defaultValue);
        }

        public Builder longValue(String key, long defaultValue) {
            return add(key, OptionType.LONG, null, defaultValue);
        }

        public Builder floatValue(String key, float defaultValue) {
            return add(key, OptionType.FLOAT, null, defaultValue);
        }

        public Builder doubleValue(String key, double defaultValue) {
            return add(key, OptionType.DOUBLE, null, defaultValue);
        }

        public Builder string(String key, String defaultValue) {
            return add(key, OptionType.STRING, null, defaultValue);
        }

        public <E extends Enum<E>> Builder enumValue(String key, E defaultValue) {
            // getDeclaringClass gives the enum type even for constants with their own body; a null
            // default throws NullPointerException here.
            return add(key, OptionType.ENUM, defaultValue.getDeclaringClass(), defaultValue);
        }

        private Builder add(String key, OptionType type, Class<? extends Enum<?>> enumClass, Object defaultValue) {
            fields.add(new ObjectField(key, type, enumClass, defaultValue, null));
            return this;
        }

        public ObjectSpec build() {
            // A spec with no fields would produce empty elements, so build() refuses it.
            if (fields.isEmpty()) {
                throw new IllegalStateException("[Confee] An object needs at least one field");
            }
            return new ObjectSpec(fields);
        }
    }
}
