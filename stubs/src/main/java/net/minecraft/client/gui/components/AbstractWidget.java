/* Stand-in of Minecraft's AbstractWidget for Confee's build and tests: the position and state EditBox and MultiLineEditBox share. */
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements GuiEventListener {

    protected int x;
    protected int y;
    protected int width;
    protected int height;
    /**
     * Final here, with no setMessage, unlike the game's AbstractWidget, whose message can be
     * changed.
     */
    protected final Component message;
    /** An inactive widget takes no clicks. */
    public boolean active = true;
    public boolean visible = true;
    private boolean focused;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean isFocused() {
        return focused;
    }

    /** Draws the widget; the stand-in's extractor keeps only the texts. */
    public abstract void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta);
}
