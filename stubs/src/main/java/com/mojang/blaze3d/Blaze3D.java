/* Stand-in of Blaze3D for Confee's build and tests: opens nothing. */
package com.mojang.blaze3d;

import java.nio.file.Path;

public final class Blaze3D {

    private Blaze3D() {}

    /** The game opens the path with the system's file browser; the stand-in does nothing. */
    public static void openPath(Path path) {}
}
