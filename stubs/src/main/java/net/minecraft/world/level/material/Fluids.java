/* Stand-in of Minecraft's Fluids for Confee's build and tests: the vanilla fluids (ids in BuiltInRegistries). */
package net.minecraft.world.level.material;

import net.minecraft.world.item.Items;

public final class Fluids {

    /**
     * Plain Fluid objects here, not Minecraft's source and flowing fluid subclasses.
     */
    public static final Fluid EMPTY = new Fluid(Items.AIR);
    public static final Fluid FLOWING_WATER = new Fluid(Items.WATER_BUCKET);
    public static final Fluid WATER = new Fluid(Items.WATER_BUCKET);
    public static final Fluid FLOWING_LAVA = new Fluid(Items.LAVA_BUCKET);
    public static final Fluid LAVA = new Fluid(Items.LAVA_BUCKET);

    private Fluids() {}
}
