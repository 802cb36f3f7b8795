/* Stand-in of Minecraft's LocalPlayer for Confee's build and tests: only the members Confee calls (no world, no player). */
package net.minecraft.client.player;

import net.minecraft.world.phys.Vec3;

public abstract class LocalPlayer {

    public abstract Vec3 position();
}
