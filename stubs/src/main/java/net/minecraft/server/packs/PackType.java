/* Stand-in of Minecraft's PackType for Confee's build and tests: only the constant Confee uses. */
package net.minecraft.server.packs;

/**
 * Lacks the game's CLIENT_RESOURCES constant.
 */
public enum PackType {
    SERVER_DATA
}
