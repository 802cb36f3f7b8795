/* Stand-in of Blaze3D's Window for Confee's build and tests: the GUI-scaled size, settable. */
package com.mojang.blaze3d.platform;

/** The game window, measured in GUI pixels; 854x480 at GUI scale 2 by default. */
public final class Window {

    private int guiScaledWidth = 427;
    private int guiScaledHeight = 240;

    public int getGuiScaledWidth() {
        return guiScaledWidth;
    }

    public int getGuiScaledHeight() {
        return guiScaledHeight;
    }

    /** Sets the GUI size; the next screen opened gets it (a screen already open: {@code Screen.resize}). */
    public void setGuiScaledSize(int width, int height) {
        this.guiScaledWidth = width;
        this.guiScaledHeight = height;
    }
}
