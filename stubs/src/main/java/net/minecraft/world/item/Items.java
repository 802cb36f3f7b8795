/* Stand-in of Minecraft's Items for Confee's build and tests: a handful of vanilla items (ids in BuiltInRegistries). */
package net.minecraft.world.item;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Blocks;

public final class Items {

    /**
     * Made by plain constructors; in Minecraft each item is created and registered through
     * Items.registerItem or registerBlock.
     */
    public static final Item AIR = new Item(64);
    public static final Item STONE = new BlockItem(Blocks.STONE, 64);
    public static final Item WHITE_WOOL = new BlockItem(Blocks.WHITE_WOOL, 64);
    public static final Item GRASS_BLOCK = new BlockItem(Blocks.GRASS_BLOCK, 64);
    public static final Item CRAFTING_TABLE = new BlockItem(Blocks.CRAFTING_TABLE, 64);
    public static final Item REDSTONE_BLOCK = new BlockItem(Blocks.REDSTONE_BLOCK, 64);
    public static final Item REDSTONE = new Item(64);
    public static final Item DIAMOND = new Item(64);
    public static final Item APPLE = new Item(64);
    public static final Item DIAMOND_SWORD = new Item(1);
    public static final Item DIAMOND_PICKAXE = new Item(1);
    public static final Item BUCKET = new Item(16);
    public static final Item WATER_BUCKET = new Item(1);
    public static final Item LAVA_BUCKET = new Item(1);
    public static final Item ENCHANTED_BOOK = new Item(1);
    public static final Item ZOMBIE_SPAWN_EGG = new SpawnEggItem(EntityType.ZOMBIE);
    public static final Item PIG_SPAWN_EGG = new SpawnEggItem(EntityType.PIG);
    public static final Item AXOLOTL_SPAWN_EGG = new SpawnEggItem(EntityType.AXOLOTL);

    private Items() {}
}
