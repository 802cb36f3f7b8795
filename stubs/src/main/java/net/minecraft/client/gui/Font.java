/* Stand-in of Minecraft's Font for Confee's build and tests: one fixed metric (6 px a character, 9 px a line). */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {

    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        return text.length() * CHAR_WIDTH;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(text.text());
    }

    /** Wraps on spaces to {@code maxWidth} and breaks at each line break; a word longer than a line is cut. */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        // Wraps by character count, not by glyph widths as the game's Font does, so line breaks
        // can fall elsewhere.
        int max = Math.max(1, maxWidth / CHAR_WIDTH);
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                if (line.length() > 0 && line.length() + 1 + word.length() > max) {
                    lines.add(FormattedCharSequence.forward(line.toString()));
                    line.setLength(0);
                }
                if (line.length() > 0) line.append(' ');
                line.append(word);
                while (line.length() > max) {
                    lines.add(FormattedCharSequence.forward(line.substring(0, max)));
                    line.delete(0, max);
                }
            }
            lines.add(FormattedCharSequence.forward(line.toString()));
        }
        return lines;
    }
}
