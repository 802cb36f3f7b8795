/* Stand-in of Minecraft's Gui for Confee's build and tests: the screen now shown. */
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.jetbrains.annotations.Nullable;

public final class Gui {

    private final Minecraft minecraft;
    @Nullable private Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Shows {@code screen} (null: none), giving it the game, the font and the window's GUI size, then building it. */
    public void setScreen(@Nullable Screen screen) {
        // The screen replaced gets no removed call here, unlike the game's screen switch, which
        // calls it first.
        this.screen = screen;
        if (screen != null) {
            screen.init(minecraft, minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
        }
    }

    /** The screen now shown, or null. */
    public @Nullable Screen getScreen() {
        return screen;
    }
}
