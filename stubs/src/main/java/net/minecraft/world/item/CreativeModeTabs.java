/* Stand-in of Minecraft's CreativeModeTabs for Confee's build and tests: the vanilla tabs, each with a few items. */
package net.minecraft.world.item;

import java.util.List;

public final class CreativeModeTabs {

    /**
     * These are the tabs themselves, each with a few items, unlike Minecraft, where
     * CreativeModeTabs fields are ResourceKey<CreativeModeTab> entries of the tab registry.
     */
    public static final CreativeModeTab BUILDING_BLOCKS = new CreativeModeTab(List.of(Items.STONE));
    public static final CreativeModeTab COLORED_BLOCKS = new CreativeModeTab(List.of(Items.WHITE_WOOL));
    public static final CreativeModeTab NATURAL_BLOCKS = new CreativeModeTab(List.of(Items.GRASS_BLOCK));
    public static final CreativeModeTab FUNCTIONAL_BLOCKS = new CreativeModeTab(List.of(Items.CRAFTING_TABLE));
    public static final CreativeModeTab REDSTONE_BLOCKS = new CreativeModeTab(List.of(Items.REDSTONE, Items.REDSTONE_BLOCK));
    public static final CreativeModeTab TOOLS_AND_UTILITIES = new CreativeModeTab(List.of(Items.DIAMOND_PICKAXE, Items.BUCKET, Items.WATER_BUCKET, Items.LAVA_BUCKET));
    public static final CreativeModeTab COMBAT = new CreativeModeTab(List.of(Items.DIAMOND_SWORD));
    public static final CreativeModeTab FOOD_AND_DRINKS = new CreativeModeTab(List.of(Items.APPLE));
    public static final CreativeModeTab INGREDIENTS = new CreativeModeTab(List.of(Items.REDSTONE, Items.DIAMOND, Items.ENCHANTED_BOOK));
    public static final CreativeModeTab SPAWN_EGGS = new CreativeModeTab(List.of(Items.AXOLOTL_SPAWN_EGG, Items.PIG_SPAWN_EGG, Items.ZOMBIE_SPAWN_EGG));

    private CreativeModeTabs() {}
}
