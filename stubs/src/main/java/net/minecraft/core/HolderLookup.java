/* Stand-in of Minecraft's HolderLookup for Confee's build and tests: only the nested Provider Confee names. */
package net.minecraft.core;

import com.mojang.serialization.DynamicOps;

import net.minecraft.resources.RegistryOps;

public interface HolderLookup {

    /** The registries a codec may look entries up in. */
    interface Provider {

        default <T> RegistryOps<T> createSerializationContext(DynamicOps<T> ops) {
            return RegistryOps.create(ops, this);
        }
    }
}
