/* Stand-in of Minecraft's TextureAtlasSprite for Confee's build and tests: a named sprite, no pixels. */
package net.minecraft.client.renderer.texture;

public final class TextureAtlasSprite {

    private final SpriteContents contents;

    TextureAtlasSprite(SpriteContents contents) {
        this.contents = contents;
    }

    public SpriteContents contents() {
        return contents;
    }
}
