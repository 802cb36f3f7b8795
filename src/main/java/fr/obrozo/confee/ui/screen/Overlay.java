package fr.obrozo.confee.ui.screen;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * An overlay renders above the regular widgets; its default input handlers consume every event.
 */
public interface Overlay {
    void render(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta);

    boolean mouseClicked(double mouseX, double mouseY, int button);

    /**
     * These defaults return true so events stop at the overlay and never reach the widgets beneath
     * it; clicks and key presses must be decided by each overlay.
     */
    default boolean mouseReleased(double mouseX, double mouseY, int button) {
        return true;
    }

    default boolean mouseScrolled(double mouseX, double mouseY, double amount) {
        return true;
    }

    default boolean mouseDragged(double mouseX, double mouseY, int button, double dx, double dy) {
        return true;
    }

    boolean keyPressed(int keyCode, int scanCode, int modifiers);

    default boolean charTyped(char codePoint, int modifiers) {
        return true;
    }

    /** Narrated title. */
    Component narration();

    /**
     * Tooltip shown when hovering {@code (mouseX, mouseY)}, or {@code null} for none.
     */
    @Nullable
    default Component tooltip(double mouseX, double mouseY) {
        return null;
    }

    /** Called when this overlay is closed. */
    default void closed() {
    }
}
