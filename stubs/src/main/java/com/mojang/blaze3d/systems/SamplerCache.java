/* Stand-in of Blaze3D's SamplerCache for Confee's build and tests: hands out tokens. */
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.FilterMode;

public final class SamplerCache {

    SamplerCache() {}

    /**
     * A new token is returned on every call and the filter is ignored, whereas the game's cache
     * hands back a GPU sampler configured for the filter.
     */
    public GpuSampler getClampToEdge(FilterMode filter) {
        return new GpuSampler();
    }
}
