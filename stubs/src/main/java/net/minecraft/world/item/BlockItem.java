/* Stand-in of Minecraft's BlockItem for Confee's build and tests: the item form of a block. */
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {

    private final Block block;

    /**
     * Takes a stack size, unlike Minecraft, where it comes from Item.Properties.
     */
    public BlockItem(Block block, int maxStackSize) {
        super(maxStackSize);
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    /** A block item is named after its block: "block.namespace.path". */
    @Override
    public String getDescriptionId() {
        return descriptionId("block", BuiltInRegistries.BLOCK.getKey(block));
    }
}
