/* Stand-in of Minecraft's EntitySpawnRequest for Confee's build: how an entity is to be created. */
package net.minecraft.world.entity;

public record EntitySpawnRequest(EntitySpawnReason reason, boolean flag) {}
