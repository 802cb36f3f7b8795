/* Stand-in of Blaze3D's RenderSystem for Confee's build and tests: only the members Confee calls. */
package com.mojang.blaze3d.systems;

public final class RenderSystem {

    private static final SamplerCache SAMPLERS = new SamplerCache();

    private RenderSystem() {}

    public static SamplerCache getSamplerCache() {
        return SAMPLERS;
    }
}
