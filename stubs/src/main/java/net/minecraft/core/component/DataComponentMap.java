/* Stand-in of Minecraft's DataComponentMap for Confee's build and tests: component values by kind. */
package net.minecraft.core.component;

import java.util.LinkedHashMap;
import java.util.Map;

public final class DataComponentMap {

    private final Map<DataComponentType<?>, Object> values;

    private DataComponentMap(Map<DataComponentType<?>, Object> values) {
        this.values = Map.copyOf(values);
    }

    /** The value of {@code type}, or null when the map has none. */
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) {
        return (T) values.get(type);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private final Map<DataComponentType<?>, Object> values = new LinkedHashMap<>();

        private Builder() {}

        public <T> Builder set(DataComponentType<T> type, T value) {
            // A null value makes build() throw here (Map.copyOf); the game's builder removes that
            // component.
            values.put(type, value);
            return this;
        }

        public DataComponentMap build() {
            return new DataComponentMap(values);
        }
    }
}
