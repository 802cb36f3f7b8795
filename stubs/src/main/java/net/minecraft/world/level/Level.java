/* Stand-in of Minecraft's Level for Confee's build: the type a client level is. */
package net.minecraft.world.level;

public abstract class Level {}
