/* Stand-in of Blaze3D's GpuSampler for Confee's build and tests: a token, no GPU object. */
package com.mojang.blaze3d.textures;

public final class GpuSampler {}
