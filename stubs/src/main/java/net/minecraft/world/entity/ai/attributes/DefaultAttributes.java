/* Stand-in of Minecraft's DefaultAttributes for Confee's build and tests: which entity types are living. */
package net.minecraft.world.entity.ai.attributes;

import java.util.Set;

import net.minecraft.world.entity.EntityType;

public final class DefaultAttributes {

    /**
     * A fixed list of the living types here; Minecraft looks the type up in its map of attribute
     * suppliers.
     */
    private static final Set<EntityType<?>> SUPPLIERS = Set.of(EntityType.ZOMBIE, EntityType.SKELETON, EntityType.PIG,
            EntityType.BAT, EntityType.AXOLOTL, EntityType.GLOW_SQUID, EntityType.SQUID, EntityType.COD, EntityType.PLAYER);

    private DefaultAttributes() {}

    /** Whether {@code type} has default attributes, i.e. is a living entity. */
    public static boolean hasSupplier(EntityType<?> type) {
        return SUPPLIERS.contains(type);
    }
}
