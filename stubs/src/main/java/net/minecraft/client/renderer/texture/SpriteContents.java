/* Stand-in of Minecraft's SpriteContents for Confee's build and tests: only the sprite's name. */
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public final class SpriteContents {

    private final Identifier name;

    SpriteContents(Identifier name) {
        this.name = name;
    }

    public Identifier name() {
        return name;
    }
}
