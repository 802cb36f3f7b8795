/* Stand-in of Minecraft's CreativeModeTab for Confee's build and tests: a fixed list of items. */
package net.minecraft.world.item;

import java.util.Collection;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.flag.FeatureFlagSet;

public final class CreativeModeTab {

    private final List<Item> items;
    private Collection<ItemStack> displayItems = List.of();

    public CreativeModeTab(List<Item> items) {
        this.items = List.copyOf(items);
    }

    /** Fills the display items, one stack per item of the tab. */
    public void buildContents(ItemDisplayParameters parameters) {
        // The parameters are ignored and every item is shown, whereas Minecraft's tabs filter by
        // enabled features and operator permission.
        displayItems = items.stream().map(ItemStack::new).toList();
    }

    /** The items of the last {@link #buildContents}, none before. */
    public Collection<ItemStack> getDisplayItems() {
        return displayItems;
    }

    public record ItemDisplayParameters(FeatureFlagSet enabledFeatures, boolean hasPermissions, HolderLookup.Provider holders) {}
}
