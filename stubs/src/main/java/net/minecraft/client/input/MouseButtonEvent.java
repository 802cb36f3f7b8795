/* Stand-in of Minecraft's MouseButtonEvent for Confee's build and tests: a mouse button at a GUI position. */
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) {

    public int button() {
        return buttonInfo.button();
    }
}
