/*
 * Holds a control's rectangle, its enabled, focused and visible flags and an optional clip, and
 * gives every input hook a default that does nothing, so subclasses override only what they
 * handle. Hit testing goes through contains, which requires visibility, the half-open bounds and
 * the clip all at once; hovered reuses it unchanged. The constructor sets only width and height
 * and leaves x and y at zero, so setBounds must place the widget (and setClip must be called when
 * it sits in a scrolled viewport) before its hits mean anything. Floating content is tested
 * separately through floatingBounds, without the clip or the visible flag, so a list may reach
 * past the viewport.
 */
package fr.obrozo.confee.ui.widget;

import fr.obrozo.confee.ui.Ui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Base of every Confee control. The screen places it with {@link #setBounds}, may clip it to a
 * viewport, and routes input to it; every input method answers whether it handled the event,
 * false by default. Mouse buttons are numbered from 1 (left) and keys are scancodes.
 *
 * <p>A widget may own floating content (a dropdown list, a popup) drawn above the page while it
 * has the focus: {@link #renderFloating}, {@link #floatingBounds} and the floating input methods.
 */
public abstract class ConfeeWidget {

    /**
     * Public so layout code can read or write them directly; setBounds writes all four at once.
     */
    public int x;
    public int y;
    public int width;
    public int height;

    /**
     * Shared UI context: the theme, font and screen height used by subclasses all come from here.
     */
    protected final Ui ui;
    protected boolean enabled = true;
    protected boolean focused;
    protected boolean visible = true;
    /** The visible region as {left, top, right, bottom}; null when unclipped. */
    protected int @Nullable [] clip;

    protected ConfeeWidget(Ui ui, int width, int height) {
        this.ui = ui;
        this.width = width;
        this.height = height;
    }

    public abstract void render(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick);

    /** The screen reader's text for this control. */
    public abstract Component narration();

    public void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /** Limits hits to a region ({left, top, right, bottom}), e.g. a scrolled viewport. */
    public void setClip(int @Nullable [] ltrb) {
        // Stores the array reference, not a copy, so setClipFrom makes two widgets share one array
        // and a later change to it moves both clips.
        this.clip = ltrb;
    }

    /** Takes the same clip as another widget, for a control drawn inside it. */
    public void setClipFrom(ConfeeWidget other) {
        this.clip = other.clip;
    }

    /** Whether the point hits the widget: visible, inside its bounds and inside its clip. */
    public boolean contains(double mouseX, double mouseY) {
        // Right and bottom edges are exclusive: a widget at x=10 with width 20 covers 10 to 29, so
        // 30 misses; the clip uses the same half-open test, e.g. clip {0, 50, 200, 150} takes y=50
        // but not y=150.
        return visible
                && mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height
                && (clip == null
                        || (mouseX >= clip[0] && mouseX < clip[2] && mouseY >= clip[1] && mouseY < clip[3]));
    }

    /** Whether the pointer is over the widget; callers check {@link #enabled} themselves. */
    protected boolean hovered(int mouseX, int mouseY) {
        return contains(mouseX, mouseY);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    public boolean isFocused() {
        return focused;
    }

    /** Whether Tab and clicks may give this widget the focus. */
    public boolean isFocusable() {
        // Hidden or disabled widgets are skipped; this does not clear a focus already given.
        return visible && enabled;
    }

    /** The height the widget wants at the given width. */
    public int heightFor(int width) {
        // The default ignores the width and returns the current height, which suits fixed-height
        // controls.
        return height;
    }

    /** The height of the region the widget is seen through: its clip, else the screen. */
    public int visibleHeight() {
        // With clip {0, 40, 300, 240} this gives 240 - 40 = 200; when unclipped it falls back to
        // the full screen height from ui.
        return clip != null ? clip[3] - clip[1] : ui.screenHeight();
    }

    /** The rect ({x, y, w, h}) to scroll into view when the widget is revealed. */
    public int[] revealBounds() {
        // A new array on every call, in {x, y, w, h} form rather than the clip's {left, top,
        // right, bottom}.
        return new int[]{x, y, width, height};
    }

    /** An error the control itself reports, shown under it and blocking Save. */
    public @Nullable Component widgetError() {
        return null;
    }

    public @Nullable Component tooltip(double mouseX, double mouseY) {
        return null;
    }

    /** Whether the widget takes typed characters, so single-key shortcuts must stay off. */
    public boolean capturesText() {
        return false;
    }

    public void tick() {
    }

    /**
     * These defaults all return false, meaning unhandled; a subclass returns true only for events
     * it consumed.
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return false;
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return false;
    }

    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return false;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        return false;
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    public boolean charTyped(char chr, int modifiers) {
        return false;
    }

    // ---- floating content ----

    public void renderFloating(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
    }

    /** The floating content's rect ({x, y, w, h}), or null when there is none. */
    public int @Nullable [] floatingBounds() {
        return null;
    }

    public boolean floatingContains(double mouseX, double mouseY) {
        // Unlike contains, this ignores visibility and clip; a null rect misses every point, and a
        // rect {10, 20, 100, 60} takes x 10 to 109 and y 20 to 79.
        int[] r = floatingBounds();
        return r != null && mouseX >= r[0] && mouseX < r[0] + r[2] && mouseY >= r[1] && mouseY < r[1] + r[3];
    }

    public boolean floatingClicked(double mouseX, double mouseY, int button) {
        return false;
    }

    public boolean floatingScrolled(double mouseX, double mouseY, double delta) {
        return false;
    }
}
