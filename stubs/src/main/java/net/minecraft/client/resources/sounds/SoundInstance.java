/* Stand-in of Minecraft's SoundInstance for Confee's build and tests: a sound to play. */
package net.minecraft.client.resources.sounds;

public interface SoundInstance {}
