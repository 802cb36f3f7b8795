/* Stand-in of Minecraft's Block for Confee's build and tests: only the members Confee calls. */
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public class Block {

    public Block() {}

    /** The item form of this block, or {@link Items#AIR} when it has none. */
    public Item asItem() {
        // Scans the whole item registry on each call, unlike Minecraft, which looks the block up
        // in a block-to-item map.
        for (Item item : BuiltInRegistries.ITEM) {
            if (item instanceof BlockItem blockItem && blockItem.getBlock() == this) {
                return item;
            }
        }
        return Items.AIR;
    }
}
