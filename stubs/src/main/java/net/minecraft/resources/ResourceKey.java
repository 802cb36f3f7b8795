/* Stand-in of Minecraft's ResourceKey for Confee's build and tests: the id of an entry in a named registry, compared by value. */
package net.minecraft.resources;

import net.minecraft.core.Registry;

public final class ResourceKey<T> {

    /** The registry that lists every registry. */
    private static final Identifier ROOT = Identifier.fromNamespaceAndPath("minecraft", "root");

    private final Identifier registry;
    private final Identifier identifier;

    private ResourceKey(Identifier registry, Identifier identifier) {
        this.registry = registry;
        this.identifier = identifier;
    }

    /** The key of the entry {@code identifier} in {@code registry}. */
    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier identifier) {
        return new ResourceKey<>(registry.identifier, identifier);
    }

    /** The key of the registry {@code identifier}, e.g. "minecraft:item". */
    public static <T> ResourceKey<Registry<T>> createRegistryKey(Identifier identifier) {
        return new ResourceKey<>(ROOT, identifier);
    }

    public Identifier identifier() {
        return identifier;
    }

    /**
     * Compares by value, where the game interns keys and so compares by identity; here two keys
     * made from the same ids are equal but not ==.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof ResourceKey<?> k && k.registry.equals(registry) && k.identifier.equals(identifier);
    }

    @Override
    public int hashCode() {
        return 31 * registry.hashCode() + identifier.hashCode();
    }

    @Override
    public String toString() {
        return "ResourceKey[" + registry + " / " + identifier + "]";
    }
}
