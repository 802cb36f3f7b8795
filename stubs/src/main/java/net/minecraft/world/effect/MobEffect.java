/* Stand-in of Minecraft's MobEffect for Confee's build and tests: only the members Confee calls. */
package net.minecraft.world.effect;

public class MobEffect {

    private final MobEffectCategory category;

    /**
     * Takes only a category, unlike Minecraft's protected MobEffect(category, colour) constructor.
     */
    public MobEffect(MobEffectCategory category) {
        this.category = category;
    }

    public MobEffectCategory getCategory() {
        return category;
    }
}
