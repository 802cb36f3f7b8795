/* Stand-in of Minecraft's EntitySpawnReason for Confee's build: only the constant Confee uses. */
package net.minecraft.world.entity;

public enum EntitySpawnReason {
    LOAD
}
