/* Stand-in of Minecraft's AtlasIds for Confee's build: only the members Confee calls. */
package net.minecraft.data;

import net.minecraft.resources.Identifier;

/**
 * Holds only the blocks atlas id, unlike the game's class.
 */
public final class AtlasIds {

    public static final Identifier BLOCKS = Identifier.fromNamespaceAndPath("minecraft", "blocks");

    private AtlasIds() {}
}
