/* Stand-in of Minecraft's AbstractTexture for Confee's build and tests: no GPU texture behind it. */
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.textures.GpuSampler;

public abstract class AbstractTexture {

    /** How the texture is sampled; subclasses may replace it. */
    protected GpuSampler sampler;
}
