/*
 * Stand-in of Minecraft's DataComponentInitializers for Confee's build and tests. The stand-in binds every item's
 * components when it registers the item, so nothing is ever pending.
 */
package net.minecraft.core.component;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;

public final class DataComponentInitializers {

    public List<PendingComponents<?>> build(HolderLookup.Provider lookup) {
        return List.of();
    }

    /** Components waiting to be bound to the entries of one registry. */
    public interface PendingComponents<T> {

        ResourceKey<? extends Registry<T>> key();

        void apply();
    }
}
