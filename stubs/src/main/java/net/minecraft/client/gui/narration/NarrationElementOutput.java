/* Stand-in of Minecraft's NarrationElementOutput for Confee's build and tests: only the members Confee calls. */
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

/** Receives what an entry narrates. */
public interface NarrationElementOutput {

    void add(NarratedElementType type, Component text);
}
