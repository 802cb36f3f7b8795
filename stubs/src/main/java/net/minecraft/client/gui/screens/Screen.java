/* Stand-in of Minecraft's Screen for Confee's build and tests: only the members Confee calls. */
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;

public abstract class Screen implements GuiEventListener {

    protected final Component title;
    public int width;
    public int height;
    protected Minecraft minecraft;
    protected Font font;

    protected Screen(Component title) {
        this.title = title;
    }

    /** What {@code gui.setScreen} does when the screen opens: gives it the game, font and size, then builds it. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        this.init();
    }

    /** Builds the screen for its current size. */
    protected void init() {}

    /** Takes the new size and builds the screen again. */
    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        this.init();
    }

    /** Adds a listener while the screen is built; the stand-in keeps none, as it narrates nothing. */
    protected <T extends GuiEventListener & NarratableEntry> T addWidget(T widget) {
        return widget;
    }

    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {}

    public void tick() {}

    public boolean shouldCloseOnEsc() {
        return true;
    }

    /** Leaves the screen for no screen. */
    public void onClose() {
        minecraft.gui.setScreen(null);
    }

    /** The narrator would speak now; the stand-in speaks nothing. */
    public void triggerImmediateNarration(boolean onlyChanged) {}
}
