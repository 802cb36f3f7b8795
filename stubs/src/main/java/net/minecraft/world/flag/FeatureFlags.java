/* Stand-in of Minecraft's FeatureFlags for Confee's build: only the members Confee calls. */
package net.minecraft.world.flag;

public final class FeatureFlags {

    public static final FeatureFlagSet DEFAULT_FLAGS = new FeatureFlagSet();

    private FeatureFlags() {}
}
