/* Stand-in of Minecraft's TagParser for Confee's build and tests: SNBT reading handed on to adventure-nbt. */
package net.minecraft.nbt;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;

import net.kyori.adventure.nbt.TagStringIO;

public final class TagParser {

    private TagParser() {}

    /** One whole SNBT compound; anything after it is an error. */
    public static CompoundTag parseCompoundFully(String text) throws CommandSyntaxException {
        try {
            return new CompoundTag(TagStringIO.get().asCompound(text));
        } catch (IOException | RuntimeException e) {
            throw new CommandSyntaxException(e.getMessage() == null ? "Invalid SNBT" : e.getMessage());
        }
    }
}
