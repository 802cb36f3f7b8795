/* Stand-in of Minecraft's NbtOps for Confee's build and tests: reads NBT tags (adventure-nbt) for codecs. */
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.LinkedHashMap;
import java.util.Map;

import net.kyori.adventure.nbt.BinaryTag;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.NumberBinaryTag;
import net.kyori.adventure.nbt.StringBinaryTag;

/**
 * Only reads tags; the game's NbtOps also builds them, with createString, createMap and the like.
 */
public final class NbtOps implements DynamicOps<Tag> {

    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {}

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input.binary() instanceof StringBinaryTag s ? DataResult.success(s.value()) : DataResult.error(() -> "Not a string: " + input.binary());
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input.binary() instanceof NumberBinaryTag n ? DataResult.success(n.numberValue()) : DataResult.error(() -> "Not a number: " + input.binary());
    }

    @Override
    public DataResult<Map<String, Tag>> getMap(Tag input) {
        if (!(input.binary() instanceof CompoundBinaryTag compound)) {
            return DataResult.error(() -> "Not a compound: " + input.binary());
        }
        Map<String, Tag> out = new LinkedHashMap<>();
        for (String key : compound.keySet()) {
            BinaryTag value = compound.get(key);
            out.put(key, value instanceof CompoundBinaryTag c ? new CompoundTag(c) : new Value(value));
        }
        return DataResult.success(out);
    }

    /** A tag inside a compound that is not itself a compound. */
    private record Value(BinaryTag binary) implements Tag {
        @Override
        public String toString() {
            return binary.toString();
        }
    }
}
