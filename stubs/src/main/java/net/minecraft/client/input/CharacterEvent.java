/* Stand-in of Minecraft's CharacterEvent for Confee's build and tests: one typed character. */
package net.minecraft.client.input;

public record CharacterEvent(int codepoint) {}
