/* Stand-in of Minecraft's VanillaRegistries for Confee's build and tests: the built-in registries (no data-driven entries). */
package net.minecraft.data.registries;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;

public final class VanillaRegistries {

    private VanillaRegistries() {}

    public static HolderLookup.Provider createWorldLookup() {
        // Holds only built-in registries; the game's lookup also builds the data-driven ones, such
        // as enchantments.
        return RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
    }
}
