/* Stand-in of Minecraft's TextureManager for Confee's build and tests: uploads nothing. */
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public final class TextureManager {

    /**
     * Registers nothing, unlike the game.
     */
    public void register(Identifier id, AbstractTexture texture) {}
}
