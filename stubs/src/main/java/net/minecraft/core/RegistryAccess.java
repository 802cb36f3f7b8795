/* Stand-in of Minecraft's RegistryAccess for Confee's build and tests: the registries of a world, by registry key. */
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {

    /** The registry {@code key}, or empty when this world has none. */
    <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key);

    /** The registries listed by {@code registries}, looked up by their id. */
    static RegistryAccess fromRegistryOfRegistries(Registry<? extends Registry<?>> registries) {
        return new RegistryAccess() {
            @Override
            @SuppressWarnings("unchecked")
            public <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key) {
                return Optional.ofNullable((Registry<E>) registries.getValue(key.identifier()));
            }
        };
    }
}
