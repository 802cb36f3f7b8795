package fr.obrozo.confee.api.client;

import fr.obrozo.confee.ui.RegistryIcons;
import fr.obrozo.confee.ui.render.Tiles;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Draws registry entries for the integrator's own widgets. Everything here is lenient: a renderer that
 * cannot answer draws nothing and returns false, so a widget can always fall back to its own glyph.
 */
public final class ConfeeIcons {

    private ConfeeIcons() {
    }

    /** Draws the item an item id names. Returns false when it cannot be drawn. */
    public static boolean drawItem(GuiGraphicsExtractor g, String itemId, int x, int y, int size) {
        // Items are drawn through the generic registry path with the "minecraft:item" registry.
        return draw(g, "minecraft:item", itemId, x, y, size);
    }

    /**
     * Draws one registry entry as a square of {@code size} px. Returns false when it cannot be drawn.
     */
    public static boolean draw(GuiGraphicsExtractor g, String registry, String id, int x, int y, int size) {
        // Failures become false, matching the lenient contract of this class.
        try {
            return RegistryIcons.draw(g, registry, id, x, y, size);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Draws a stack given as SNBT or a bare item id. False when it names nothing.
     */
    public static boolean drawStack(GuiGraphicsExtractor g, String snbtOrId, int count, int x, int y) {
        try {
            ItemStack stack = Tiles.stack(snbtOrId, count);
            // An empty stack means the input named nothing, so nothing is drawn.
            if (stack.isEmpty()) return false;
            Tiles.drawStack(g, stack, x, y);
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /** The name of a registry entry, or null when the renderer has none. */
    @Nullable
    public static Component name(String registry, String id) {
        // A null result covers both a renderer with no name and a renderer that throws.
        try {
            return RegistryIcons.name(registry, id);
        } catch (RuntimeException ignored) {
            return null;
        }
    }
}
