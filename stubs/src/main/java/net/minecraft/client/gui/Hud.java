/* Stand-in of Minecraft's Hud for Confee's build and tests: only the members Confee calls. */
package net.minecraft.client.gui;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffect;

public final class Hud {

    private Hud() {}

    /** The effect's sprite, "mob_effect/<path>" in the effect's namespace. */
    public static Identifier getMobEffectSprite(Holder<MobEffect> effect) {
        return effect.unwrapKey()
                .map(key -> Identifier.fromNamespaceAndPath(key.identifier().getNamespace(), "mob_effect/" + key.identifier().getPath()))
                .orElse(Identifier.fromNamespaceAndPath("minecraft", "missingno"));
    }
}
