/* Stand-in of Minecraft's DynamicTexture for Confee's build and tests: keeps its image, uploads nothing. */
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.function.Supplier;

public class DynamicTexture extends AbstractTexture {

    private final Supplier<String> label;
    private final NativeImage pixels;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.label = label;
        this.pixels = pixels;
    }

    @Override
    public String toString() {
        return label.get() + " (" + pixels.getWidth() + "x" + pixels.getHeight() + ")";
    }
}
