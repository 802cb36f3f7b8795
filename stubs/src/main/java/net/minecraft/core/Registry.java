/* Stand-in of Minecraft's Registry for Confee's build and tests: only the members Confee calls. */
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;

import org.jetbrains.annotations.Nullable;

public interface Registry<T> extends Iterable<T> {

    boolean containsKey(Identifier id);

    /** The entry {@code id}, or null when there is none. */
    @Nullable
    T getValue(Identifier id);

    Optional<T> getOptional(Identifier id);

    Set<Identifier> keySet();

    /** The id of {@code value}, or null when it is not in this registry. */
    @Nullable
    Identifier getKey(T value);

    Holder<T> wrapAsHolder(T value);

    Optional<HolderSet.Named<T>> get(TagKey<T> tag);

    Stream<HolderSet.Named<T>> getTags();
}
