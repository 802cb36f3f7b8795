/* Stand-in of Minecraft's SoundEvents for Confee's build and tests: a handful of vanilla sounds (registered in BuiltInRegistries). */
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Holds only four of the game's sounds.
 */
public final class SoundEvents {

    public static final Holder.Reference<SoundEvent> UI_BUTTON_CLICK = register("ui.button.click");
    public static final Holder.Reference<SoundEvent> STONE_BREAK = register("block.stone.break");
    public static final Holder.Reference<SoundEvent> ZOMBIE_AMBIENT = register("entity.zombie.ambient");
    public static final Holder.Reference<SoundEvent> PIG_AMBIENT = register("entity.pig.ambient");

    private SoundEvents() {}

    private static Holder.Reference<SoundEvent> register(String name) {
        Identifier id = Identifier.fromNamespaceAndPath("minecraft", name);
        return new Holder.Reference<>(ResourceKey.create(Registries.SOUND_EVENT, id), new SoundEvent(id));
    }
}
