/* Stand-in of Minecraft's Fluid for Confee's build and tests: only the members Confee calls. */
package net.minecraft.world.level.material;

import net.minecraft.world.item.Item;

public class Fluid {

    private final Item bucket;

    /**
     * Concrete with the bucket fixed at construction; Minecraft's Fluid is abstract and each
     * subclass returns its own bucket.
     */
    public Fluid(Item bucket) {
        this.bucket = bucket;
    }

    /** The bucket of this fluid, {@code Items.AIR} for none. */
    public Item getBucket() {
        return bucket;
    }
}
