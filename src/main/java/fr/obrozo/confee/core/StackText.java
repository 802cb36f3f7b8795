package fr.obrozo.confee.core;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * Read/write of an editable item stack: {@code {id:"minecraft:stone",count:1,components:{..}}}.
 *
 * <p>The {@code id} is always written as a quoted string.
 *
 * <p>Tolerant on input: the count accepts both {@code Count:} and {@code count:}, and the NBT key
 * accepts {@code tag:} and {@code components:}, so a hand-written value still loads.
 */
public record StackText(String id, int count, @Nullable String extra) {
    /**
     * The key every written stack uses for its NBT.
     *
     * <p>{@link #parse} still accepts the legacy {@code tag:} key; such values are rewritten under
     * this key when written back.
     */
    public static final String EXTRA_KEY = "components";

    /** Parses a stack value, also accepting a bare item id. */
    public static StackText parse(String text) {
        String t = text == null ? "" : text.trim();
        if (t.isEmpty()) {
            throw new IllegalArgumentException("empty item stack");
        }
        // A bare id loads as count 1 with no component data.
        if (!t.startsWith("{")) { // a bare id is shorthand for count 1
            return new StackText(checkId(t), 1, null);
        }
        CompoundTag tag;
        try {
            // The whole text must be one compound; trailing text is a parse error.
            tag = TagParser.parseCompoundFully(t);
        } catch (CommandSyntaxException e) {
            throw new IllegalArgumentException("invalid SNBT: " + e.getMessage());
        }
        String id = checkId(tag.getString("id").orElseThrow(() -> new IllegalArgumentException("no item id")));
        // "Count" is read first, so when both keys are present "Count" wins.
        int count = tag.getInt("Count").or(() -> tag.getInt("count")).orElse(1);
        if (count < 1) {
            throw new IllegalArgumentException("count below 1");
        }
        // "tag" takes precedence over "components". An empty compound becomes null, so write()
        // omits it.
        CompoundTag extra = tag.getCompound("tag").or(() -> tag.getCompound("components")).orElse(null);
        return new StackText(id, count, extra == null || extra.isEmpty() ? null : extra.toString());
    }

    /**
     * Why {@code extra} is no longer valid SNBT, or {@code null} when it is (or is blank).
     */
    @Nullable
    public static String extraProblem(String extra) {
        String t = extra == null ? "" : extra.trim();
        if (t.isEmpty()) {
            return null;
        }
        try {
            TagParser.parseCompoundFully(t);
            return null;
        } catch (CommandSyntaxException e) {
            return e.getMessage();
        }
    }

    private static String checkId(String id) {
        // The parsed identifier's own string is returned, so the stored id is its normalized form
        // rather than the raw input.
        Identifier rl = Identifier.tryParse(id.trim());
        if (rl == null) {
            throw new IllegalArgumentException("'" + id + "' is not an item ID");
        }
        return rl.toString();
    }

    /** The quoted, single-entry SNBT written back to the file. */
    public String write() {
        StringBuilder out = new StringBuilder("{id:").append(StringTag.quoteAndEscape(this.id))
                .append(",count:").append(this.count);
        // Always written under EXTRA_KEY, whatever key it was read from.
        if (this.extra != null && !this.extra.isBlank()) {
            out.append(',').append(StackText.EXTRA_KEY).append(':').append(this.extra.trim());
        }
        return out.append('}').toString();
    }

    public StackText withId(String newId) {
        return new StackText(newId, this.count, this.extra);
    }

    public StackText withCount(int newCount) {
        return new StackText(this.id, newCount, this.extra);
    }

    public StackText withExtra(@Nullable String newExtra) {
        // Blank input clears the data; otherwise it is stored trimmed.
        return new StackText(this.id, this.count, newExtra == null || newExtra.isBlank() ? null : newExtra.trim());
    }

    /** The component compound as raw SNBT, or {@code null} when unset. */
    @Nullable
    public String extra() {
        return this.extra;
    }
}
