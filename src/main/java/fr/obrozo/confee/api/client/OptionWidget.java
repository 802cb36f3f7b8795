package fr.obrozo.confee.api.client;

import fr.obrozo.confee.api.Theme;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * A custom widget for one option.
 *
 * <p>The type parameter is the option's value type, available as {@link #value()}. The widget does not
 * own the value: it reads it, shows it, and sends changes with {@link #setValue}.
 */
public abstract class OptionWidget<T> {

    /**
     * Null until bind. value(), theme() and the other context accessors, including the default
     * narration(), fail before then.
     */
    private Context<T> context;
    /**
     * Set by place. All four stay 0 until it is first called.
     */
    private int x, y, width, height;

    /** The height reserved for a row whose content width is {@code contentWidth}. */
    public int height(int contentWidth) {
        // The default is a fixed 20 regardless of width.
        return 20;
    }

    public abstract void render(GuiGraphicsExtractor g, int mouseX, int mouseY, int x, int y, int width, int height,
                                float delta);

    /**
     * The input methods return false by default, meaning the event was not handled.
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return false;
    }

    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return false;
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return false;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        return false;
    }

    public boolean keyPressed(int key, int scanCode, int modifiers) {
        return false;
    }

    public boolean charTyped(char c, int modifiers) {
        return false;
    }

    /** Whether the widget can take focus. */
    public boolean focusable() {
        return true;
    }

    /** Text for narration; the current value by default. */
    public Component narration() {
        // String.valueOf renders a null value as "null".
        return Component.literal(String.valueOf(value()));
    }

    @Nullable
    public Component error() {
        return null;
    }

    /** Whether the widget currently takes typed text. */
    public boolean capturesText() {
        return false;
    }

    /**
     * The rect that the focus ring outlines, or null for the default.
     */
    @Nullable
    public int[] focusBounds() {
        return null;
    }

    // ------------------------------------------------------------------ overlays

    public void renderOverlay(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
    }

    /** Rect of the open overlay, or null when nothing is open. */
    @Nullable
    public int[] overlayBounds() {
        return null;
    }

    /** Gives the widget first refusal over a click that landed in its overlay. */
    public boolean overlayClicked(double mouseX, double mouseY, int button) {
        return false;
    }

    public boolean overlayScrolled(double mouseX, double mouseY, double delta) {
        return false;
    }

    // ------------------------------------------------------------------ value

    protected final T value() {
        // Read from the context on every call rather than cached, so changes made elsewhere show
        // up.
        return context.get();
    }

    /** Sends a change to the screen; returns whether it was accepted. */
    protected final boolean setValue(T value) {
        // The change may be refused, so a widget should read value() again instead of assuming its
        // own value stuck.
        return context.set(value);
    }

    /** The value the option reverts to. */
    protected final T defaultValue() {
        return context.defaultValue();
    }

    /** The declared bounds; null when none was declared. */
    @Nullable
    protected final Number minimum() {
        return context.minimum();
    }

    @Nullable
    protected final Number maximum() {
        return context.maximum();
    }

    // ------------------------------------------------------------------ layout

    protected final Theme theme() {
        return context.theme();
    }

    protected final Font font() {
        return context.font();
    }

    /** The option's title. */
    protected final Component label() {
        return context.label();
    }

    protected final boolean focused() {
        return context.focused();
    }

    protected final boolean enabled() {
        return context.enabled();
    }

    /** The shared click feedback, so a custom widget sounds like the rest of the framework. */
    protected final void playClick() {
        context.click();
    }

    /** The height of the list the widget is scrolled inside. */
    protected final int viewportHeight() {
        return context.viewportHeight();
    }

    /** Asks the screen to scroll the option into view. */
    protected final void revealFocus() {
        context.reveal();
    }

    protected final int x() {
        return x;
    }

    protected final int y() {
        return y;
    }

    protected final int width() {
        return width;
    }

    protected final int height() {
        return height;
    }

    /**
     * Must run before any value, layout or feedback accessor is used.
     */
    public final void bind(Context<T> context) {
        this.context = context;
    }

    /**
     * Stores the row's rect for x(), y(), width() and height(). render also receives the rect
     * directly.
     */
    public final void place(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /** The narrow surface a widget may use; the screen implements it. */
    public interface Context<T> {
        T get();

        boolean set(T value);

        T defaultValue();

        @Nullable
        Number minimum();

        @Nullable
        Number maximum();

        Theme theme();

        Font font();

        Component label();

        boolean focused();

        boolean enabled();

        void click();

        /** The height of the list the widget is scrolled inside; 200 by default. */
        default int viewportHeight() {
            // 200 is used when the screen does not override this.
            return 200;
        }

        /** Scrolls the widget's option into view; a no-op by default. */
        default void reveal() {
        }
    }
}
