/* Stand-in of Minecraft's TextureAtlas for Confee's build and tests: holds a sprite for each texture the resources have. */
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

/** An atlas of the textures under {@code textures/<folder>/}; other ids give the "missingno" sprite, as in the game. */
public final class TextureAtlas {

    private static final TextureAtlasSprite MISSING =
            new TextureAtlasSprite(new SpriteContents(Identifier.fromNamespaceAndPath("minecraft", "missingno")));

    private final String folder;
    private final ResourceManager resources;

    public TextureAtlas(String folder, ResourceManager resources) {
        this.folder = folder;
        this.resources = resources;
    }

    public TextureAtlasSprite getSprite(Identifier id) {
        Identifier texture = Identifier.fromNamespaceAndPath(id.getNamespace(), "textures/" + folder + "/" + id.getPath() + ".png");
        // Checks the resources on each call (stone → textures/block/stone.png); the game looks up
        // sprites it stitched at reload.
        return resources.getResource(texture).isPresent() ? new TextureAtlasSprite(new SpriteContents(id)) : MISSING;
    }
}
