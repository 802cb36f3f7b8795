package fr.obrozo.confee.ui.render;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import fr.obrozo.confee.core.StackText;
import fr.obrozo.confee.ui.screen.Textures;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.data.AtlasIds;
import net.minecraft.data.registries.VanillaRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Tiled textures and block sprites, and item stacks from a stack string. */
public final class Tiles {
    private Tiles() {
    }

    /**
     * Tiles a {@code .png} texture at its own size, or a block atlas sprite at 16px, across the rect.
     * Returns {@code false} when the texture can't be resolved.
     */
    public static boolean tiled(GuiGraphicsExtractor g, String texture, int x, int y, int width, int height) {
        Identifier id = Identifier.tryParse(texture);
        // The id is checked for .png paths too, and an empty rect draws nothing.
        if (id == null || width <= 0 || height <= 0) return false;
        // Clips the last partial tile on each edge. The finally block disables it on every return,
        // including the false ones.
        g.enableScissor(x, y, x + width, y + height);
        try {
            if (texture.endsWith(".png")) {
                // A flat texture, tiled at its own size.
                int[] size = Textures.size(texture);
                // A width of 0 means the texture size is unknown.
                if (size[0] <= 0) return false;
                for (int ty = y; ty < y + height; ty += size[1]) {
                    for (int tx = x; tx < x + width; tx += size[0]) {
                        g.blit(RenderPipelines.GUI_TEXTURED, id, tx, ty, 0.0F, 0.0F, size[0], size[1], size[0], size[1], size[0], size[1]);
                    }
                }
                return true;
            }
            // Any other text is taken as a block atlas sprite id; a missing atlas throws here and
            // is not caught.
            TextureAtlasSprite sprite = Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.BLOCKS).getSprite(id);
            // Unknown sprites can resolve to the missing-texture sprite, so its name is checked as
            // well as null.
            if (sprite == null || sprite.contents().name().getPath().equals("missingno")) return false;
            for (int ty = y; ty < y + height; ty += 16) {
                for (int tx = x; tx < x + width; tx += 16) {
                    g.blitSprite(RenderPipelines.GUI_TEXTURED, sprite, tx, ty, 16, 16);
                }
            }
            return true;
        } finally {
            g.disableScissor();
        }
    }

    /**
     * Builds an {@link ItemStack} from a stack string parsed by {@link StackText}. A positive
     * {@code count} replaces the parsed count. Extra text is applied as the stack's components;
     * when they can't be decoded the plain stack is returned. Returns empty when the text can't
     * be parsed or the item is unknown or air.
     */
    public static ItemStack stack(String snbtOrId, int count) {
        StackText text;
        try {
            text = StackText.parse(snbtOrId);
        } catch (IllegalArgumentException e) {
            return ItemStack.EMPTY;
        }
        Identifier id = Identifier.tryParse(text.id());
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return ItemStack.EMPTY;
        Item item = BuiltInRegistries.ITEM.getValue(id);
        // Air would only make an empty stack, so it is reported as empty directly.
        if (item == Items.AIR) return ItemStack.EMPTY;
        // A count of 0 or below keeps the parsed count.
        int n = count > 0 ? count : text.count();
        ItemStack plain = new ItemStack(item, n);
        if (text.extra() == null) return plain;
        try {
            // Uses the world's registries when a level is loaded, else vanilla ones, so components
            // that name registry entries still decode.
            HolderLookup.Provider lookup = Minecraft.getInstance().level != null
                    ? Minecraft.getInstance().level.registryAccess()
                    : VanillaRegistries.createWorldLookup();
            // Decoded as a full stack tag with the extra text as its components.
            CompoundTag tag = new CompoundTag();
            // The same id, count and components shape the stack codec reads.
            tag.putString("id", id.toString());
            tag.putInt("count", n);
            tag.put("components", TagParser.parseCompoundFully(text.extra()));
            ItemStack stack = ItemStack.CODEC
                    .parse(lookup.createSerializationContext(NbtOps.INSTANCE), tag)
                    .result()
                    .orElse(ItemStack.EMPTY);
            // A stack that fails to decode becomes empty and is replaced by the plain stack.
            if (stack.isEmpty()) return plain;
            return stack;
        } catch (CommandSyntaxException | RuntimeException e) {
            return plain;
        }
    }

    /** Draws the stack and its decorations at (x, y). */
    public static void drawStack(GuiGraphicsExtractor g, ItemStack stack, int x, int y) {
        g.item(stack, x, y);
        g.itemDecorations(Minecraft.getInstance().font, stack, x, y);
    }

}
