/* Stand-in of Minecraft's MouseButtonInfo for Confee's build and tests: a mouse button (1 = left) and the held modifiers. */
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) {}
