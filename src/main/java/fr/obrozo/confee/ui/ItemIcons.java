package fr.obrozo.confee.ui;

import fr.obrozo.confee.ui.screen.Textures;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

/**
 * Resout l'icone d'un identifiant de registre (block/item) en {@link ItemStack} rendu en
 * tant qu'item, pour orner les boutons des listes de ressources. Mise en cache, car resolue
 * a chaque image. Reserve au client.
 */
public final class ItemIcons {

    /**
     * Entries are never removed, and unresolved ids are cached as EMPTY so they are not looked up
     * again each frame.
     */
    private static final Map<String, ItemStack> CACHE = new HashMap<>();

    private ItemIcons() {}

    /**
     * L'icone d'un identifiant selon le type de son registre, ou une pile vide si non resoluble.
     */
    public static ItemStack stack(@Nullable String registry, String id) {
        if (registry == null) return ItemStack.EMPTY;
        // The key keeps the raw id, so "a:b" and " a:b" are separate entries that resolve the same
        // way.
        return CACHE.computeIfAbsent(registry + '|' + id, k -> {
            // Espaces autour de l'identifiant ignores.
            Identifier rl = Identifier.tryParse(id.trim());
            if (rl == null) return ItemStack.EMPTY;
            if ("minecraft:block".equals(registry)) {
                if (!BuiltInRegistries.BLOCK.containsKey(rl)) return ItemStack.EMPTY;
                Block block = BuiltInRegistries.BLOCK.getValue(rl);
                // A block with no item form (asItem is AIR) gives no icon.
                return block.asItem() == Items.AIR ? ItemStack.EMPTY
                        : ItemComponents.stack(block.asItem());
            }
            if ("minecraft:item".equals(registry) && BuiltInRegistries.ITEM.containsKey(rl)) {
                return ItemComponents.stack(BuiltInRegistries.ITEM.getValue(rl));
            }
            // Registries other than block and item have no icon.
            return ItemStack.EMPTY;
        });
    }

    /**
     * Dessine l'item, mis a l'echelle vers {@code size}.
     */
    public static void drawItem(GuiGraphicsExtractor g, ItemStack stack, int x, int y, int size) {
        if (stack.isEmpty()) return;
        if (size == 16) {
            g.item(stack, x, y); // taille native 16 : aucune matrice
            return;
        }
        // Example: size 24 gives scale 1.5, size 8 gives 0.5.
        float s = size / 16f;
        g.pose().pushMatrix();
        // Translating before scaling keeps x and y in screen units; the item is then drawn at the
        // scaled origin.
        g.pose().translate(x, y);
        g.pose().scale(s, s);
        g.item(stack, 0, 0);
        g.pose().popMatrix();
    }

    /**
     * Dessine une icone explicite : un <b>item</b> comme {@code minecraft:diamond}, ou
     * un fichier {@code *.png} dessine dans le carre {@code size}.
     */
    public static void drawIcon(GuiGraphicsExtractor g, @Nullable String spec, int x, int y, int size) {
        if (spec == null) return;
        if (spec.endsWith(".png")) {
            Identifier id = Identifier.tryParse(spec);
            int[] texSize = id == null
                    ? new int[]{0, 0} // spec invalide
                    : fr.obrozo.confee.ui.screen.Textures.size(spec);
            // A zero width, from an invalid spec or an unknown size, draws nothing.
            if (texSize[0] > 0) {
                // The whole texture is stretched into the size by size square; its proportions are
                // not kept.
                g.blit(RenderPipelines.GUI_TEXTURED, id, x, y,
                        0, 0, size, size, texSize[0], texSize[1], texSize[0], texSize[1]);
            }
            return;
        }
        // Any spec not ending in .png is read as an item id.
        drawItem(g, stack("minecraft:item", spec), x, y, size);
    }
}
