/* Stand-in of Blaze3D's Window for Confee's build and tests: the GUI-scaled size. */
package com.mojang.blaze3d.platform;

/** The game window, measured in GUI pixels; 854x480 at GUI scale 2 by default. */
public final class Window {

    /**
     * The size is fixed here, whereas the game's value follows the window and the GUI scale.
     */
    private final int guiScaledWidth = 427;
    private final int guiScaledHeight = 240;

    public int getGuiScaledWidth() {
        return guiScaledWidth;
    }

    public int getGuiScaledHeight() {
        return guiScaledHeight;
    }
}
