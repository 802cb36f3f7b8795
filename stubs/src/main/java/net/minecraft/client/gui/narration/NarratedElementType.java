/* Stand-in of Minecraft's NarratedElementType for Confee's build and tests: only the constants Confee uses. */
package net.minecraft.client.gui.narration;

public enum NarratedElementType {
    TITLE
}
