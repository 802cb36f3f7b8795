/* Stand-in of Minecraft's Blocks for Confee's build and tests: a handful of vanilla blocks (ids in BuiltInRegistries). */
package net.minecraft.world.level.block;

public final class Blocks {

    public static final Block AIR = new Block();
    public static final Block STONE = new Block();
    public static final Block WHITE_WOOL = new Block();
    public static final Block GRASS_BLOCK = new Block();
    public static final Block CRAFTING_TABLE = new Block();
    public static final Block REDSTONE_BLOCK = new Block();
    public static final Block WATER = new Block();
    public static final Block LAVA = new Block();

    private Blocks() {}
}
