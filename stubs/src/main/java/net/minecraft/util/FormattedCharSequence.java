/* Stand-in of Minecraft's FormattedCharSequence for Confee's build and tests: one line of text as Font.split gives it. */
package net.minecraft.util;

public interface FormattedCharSequence {

    /** The plain text of the line. */
    String text();

    /**
     * Takes no style, unlike Minecraft's forward(String, Style), so the line here keeps no
     * formatting.
     */
    static FormattedCharSequence forward(String text) {
        return () -> text;
    }
}
