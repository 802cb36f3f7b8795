/* Stand-in of Minecraft's FeatureFlagSet for Confee's build: the stand-in has no experimental features. */
package net.minecraft.world.flag;

public final class FeatureFlagSet {

    FeatureFlagSet() {}
}
