/* Stand-in of Minecraft's LivingEntity for Confee's build and tests: only the members Confee calls. */
package net.minecraft.world.entity;

/**
 * Concrete and constructible with no arguments, unlike Minecraft's abstract LivingEntity.
 */
public class LivingEntity extends Entity {

    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;

    public LivingEntity() {}
}
