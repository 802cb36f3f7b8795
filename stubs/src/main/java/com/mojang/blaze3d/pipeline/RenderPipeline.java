/* Stand-in of Blaze3D's RenderPipeline for Confee's build and tests: a named token, nothing is rendered. */
package com.mojang.blaze3d.pipeline;

public final class RenderPipeline {

    private final String name;

    public RenderPipeline(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
