/* Stand-in of Blaze3D's RenderPipeline for Confee's build and tests: a token, nothing is rendered. */
package com.mojang.blaze3d.pipeline;

public final class RenderPipeline {
}
