/* Stand-in of Minecraft's SimpleSoundInstance for Confee's build and tests: only the members Confee calls. */
package net.minecraft.client.resources.sounds;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;

public final class SimpleSoundInstance implements SoundInstance {

    private final Holder<SoundEvent> sound;
    private final float pitch;

    private SimpleSoundInstance(Holder<SoundEvent> sound, float pitch) {
        this.sound = sound;
        this.pitch = pitch;
    }

    /** An interface sound (no position, no attenuation). */
    public static SimpleSoundInstance forUI(Holder<SoundEvent> sound, float pitch) {
        return new SimpleSoundInstance(sound, pitch);
    }
}
