/* Stand-in of Minecraft's CompoundTag for Confee's build and tests: a compound held by adventure-nbt, printed as SNBT. */
package net.minecraft.nbt;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Optional;

import net.kyori.adventure.nbt.BinaryTag;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.IntBinaryTag;
import net.kyori.adventure.nbt.NumberBinaryTag;
import net.kyori.adventure.nbt.StringBinaryTag;
import net.kyori.adventure.nbt.TagStringIO;

public final class CompoundTag implements Tag {

    private CompoundBinaryTag tag;

    public CompoundTag() {
        this(CompoundBinaryTag.empty());
    }

    CompoundTag(CompoundBinaryTag tag) {
        this.tag = tag;
    }

    @Override
    public BinaryTag binary() {
        return tag;
    }

    public void putString(String key, String value) {
        tag = tag.put(key, StringBinaryTag.stringBinaryTag(value));
    }

    public void putInt(String key, int value) {
        tag = tag.put(key, IntBinaryTag.intBinaryTag(value));
    }

    public Tag put(String key, Tag value) {
        tag = tag.put(key, value.binary());
        // Returns the tag just stored, where the game's put returns the tag it replaced, or null.
        return value;
    }

    public Optional<String> getString(String key) {
        return tag.get(key) instanceof StringBinaryTag s ? Optional.of(s.value()) : Optional.empty();
    }

    /** Any numeric tag reads as an int, as old stacks store {@code Count:1b}. */
    public Optional<Integer> getInt(String key) {
        return tag.get(key) instanceof NumberBinaryTag n ? Optional.of(n.intValue()) : Optional.empty();
    }

    public Optional<CompoundTag> getCompound(String key) {
        // Wraps a fresh copy of the immutable inner compound, so a put on the result never reaches
        // this compound, unlike the game, which returns the stored compound itself.
        return tag.get(key) instanceof CompoundBinaryTag c ? Optional.of(new CompoundTag(c)) : Optional.empty();
    }

    public boolean isEmpty() {
        return tag.size() == 0;
    }

    @Override
    public String toString() {
        try {
            return TagStringIO.get().asString(tag);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
