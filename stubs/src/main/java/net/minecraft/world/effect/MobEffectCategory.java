/* Stand-in of Minecraft's MobEffectCategory for Confee's build and tests: the vanilla effect polarities. */
package net.minecraft.world.effect;

public enum MobEffectCategory {
    BENEFICIAL,
    HARMFUL,
    NEUTRAL
}
