/* Stand-in of Minecraft's MobEffects for Confee's build and tests: a handful of vanilla effects (ids in BuiltInRegistries). */
package net.minecraft.world.effect;

public final class MobEffects {

    /**
     * Plain MobEffect objects, unlike Minecraft, where each MobEffects field is a registered
     * Holder<MobEffect>.
     */
    public static final MobEffect SPEED = new MobEffect(MobEffectCategory.BENEFICIAL);
    public static final MobEffect SLOWNESS = new MobEffect(MobEffectCategory.HARMFUL);
    public static final MobEffect STRENGTH = new MobEffect(MobEffectCategory.BENEFICIAL);
    public static final MobEffect POISON = new MobEffect(MobEffectCategory.HARMFUL);
    public static final MobEffect GLOWING = new MobEffect(MobEffectCategory.NEUTRAL);
    public static final MobEffect BAD_OMEN = new MobEffect(MobEffectCategory.NEUTRAL);

    private MobEffects() {}
}
