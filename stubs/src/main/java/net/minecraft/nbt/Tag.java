/* Stand-in of Minecraft's Tag for Confee's build and tests: an NBT value held by adventure-nbt. */
package net.minecraft.nbt;

import net.kyori.adventure.nbt.BinaryTag;

/**
 * binary() exists only in this stub, not in the game's Tag.
 */
public interface Tag {

    /** The adventure-nbt value behind this tag. */
    BinaryTag binary();
}
