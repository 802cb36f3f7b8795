/* Stand-in of Minecraft's Holder for Confee's build and tests: only the members Confee calls. */
package net.minecraft.core;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.resources.ResourceKey;

public interface Holder<T> {

    T value();

    Optional<ResourceKey<T>> unwrapKey();

    /** A registered entry: its key, its value and, once bound, its data components. */
    final class Reference<T> implements Holder<T> {

        private final ResourceKey<T> key;
        private final T value;
        private DataComponentMap components;

        public Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> key() {
            return key;
        }

        @Override
        public T value() {
            return value;
        }

        @Override
        public Optional<ResourceKey<T>> unwrapKey() {
            return Optional.of(key);
        }

        /** The bound components; a NullPointerException before they are bound, as in the game. */
        public DataComponentMap components() {
            return Objects.requireNonNull(components, () -> "Components not bound yet: " + key);
        }

        public void bindComponents(DataComponentMap components) {
            this.components = components;
        }
    }
}
