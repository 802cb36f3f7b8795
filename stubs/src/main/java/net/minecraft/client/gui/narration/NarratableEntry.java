/* Stand-in of Minecraft's NarratableEntry for Confee's build and tests: only the members Confee calls. */
package net.minecraft.client.gui.narration;

/** Something the narrator can read. */
public interface NarratableEntry {

    NarrationPriority narrationPriority();

    void updateNarration(NarrationElementOutput output);

    enum NarrationPriority {
        /**
         * The game's NarrationPriority also has HOVERED.
         */
        NONE, FOCUSED
    }
}
