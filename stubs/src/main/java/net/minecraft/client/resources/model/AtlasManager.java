/* Stand-in of Minecraft's AtlasManager for Confee's build and tests: every atlas id gives the block atlas. */
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

public final class AtlasManager {

    private final TextureAtlas blocks;

    public AtlasManager(ResourceManager resources) {
        this.blocks = new TextureAtlas("block", resources);
    }

    /** The stand-in has only the block atlas; Confee asks for no other. */
    public TextureAtlas getAtlasOrThrow(Identifier id) {
        return blocks;
    }
}
