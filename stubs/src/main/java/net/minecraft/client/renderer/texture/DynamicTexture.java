/* Stand-in of Minecraft's DynamicTexture for Confee's build and tests: uploads nothing. */
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.function.Supplier;

public class DynamicTexture extends AbstractTexture {

    /**
     * Ignores both arguments, unlike the game's.
     */
    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
    }
}
