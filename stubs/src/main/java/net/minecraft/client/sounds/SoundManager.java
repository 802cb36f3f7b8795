/* Stand-in of Minecraft's SoundManager for Confee's build and tests: plays nothing. */
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

public final class SoundManager {

    public void play(SoundInstance sound) {}
}
