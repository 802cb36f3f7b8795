/* Stand-in of Minecraft's MappedRegistry for Confee's build and tests: entries by id, in registration order. */
package net.minecraft.core;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

import org.jetbrains.annotations.Nullable;

public final class MappedRegistry<T> implements Registry<T> {

    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /** Adds {@code value} under {@code id}. */
    public Holder.Reference<T> register(Identifier id, T value) {
        return register(new Holder.Reference<>(ResourceKey.create(key, id), value));
    }

    /** Adds an entry whose holder already exists (e.g. a sound event constant). */
    public Holder.Reference<T> register(Holder.Reference<T> holder) {
        // A repeated id or value silently replaces the earlier entry here; Minecraft's
        // MappedRegistry throws an IllegalStateException on a duplicate.
        byId.put(holder.key().identifier(), holder);
        byValue.put(holder.value(), holder);
        return holder;
    }

    @Override
    public boolean containsKey(Identifier id) {
        return byId.containsKey(id);
    }

    @Override
    @Nullable
    public T getValue(Identifier id) {
        Holder.Reference<T> holder = byId.get(id);
        return holder == null ? null : holder.value();
    }

    @Override
    public Optional<T> getOptional(Identifier id) {
        return Optional.ofNullable(getValue(id));
    }

    @Override
    public Set<Identifier> keySet() {
        return Collections.unmodifiableSet(byId.keySet());
    }

    @Override
    @Nullable
    public Identifier getKey(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? null : holder.key().identifier();
    }

    @Override
    public Holder<T> wrapAsHolder(T value) {
        // An unregistered value gives null here; Minecraft's MappedRegistry wraps it in a direct
        // holder instead.
        return byValue.get(value);
    }

    /** The stand-in binds no tags to its registries: tags are read from the data files. */
    @Override
    public Optional<HolderSet.Named<T>> get(TagKey<T> tag) {
        return Optional.empty();
    }

    @Override
    public Stream<HolderSet.Named<T>> getTags() {
        return Stream.empty();
    }

    @Override
    public Iterator<T> iterator() {
        return byId.values().stream().map(Holder.Reference::value).iterator();
    }
}
