/* Stand-in of Minecraft's SoundEvent for Confee's build and tests: a sound by id. */
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

/**
 * Has no fixed range, unlike the game's record.
 */
public record SoundEvent(Identifier location) {}
