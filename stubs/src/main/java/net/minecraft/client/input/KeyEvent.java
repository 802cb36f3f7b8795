/* Stand-in of Minecraft's KeyEvent for Confee's build and tests: a key press, keys as SDL scancodes. */
package net.minecraft.client.input;

/**
 * A key press: {@code key} is the SDL scancode (40 Enter, 41 Escape, 42 Backspace…), {@code modifiers}
 * the held modifiers ({@code & 3} Shift, {@code & 0xC0} Ctrl).
 */
public record KeyEvent(int key, int keycode, int modifiers) {}
