/*
 * Stand-in of Minecraft's MultiLineEditBox for Confee's build and tests: real multi-line editing (typing,
 * Enter 40/88 for a new line, Backspace 42, Delete 76, Left 80, Right 79, Up 82, Down 81, Home 74 and End 77
 * within the line, as SDL scancodes; Shift selects), the value listener called on each change. It draws its
 * wrapped text (or its placeholder) and, with a character limit, the "count/limit" counter below itself.
 */
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.Nullable;

public class MultiLineEditBox extends AbstractWidget {

    private static final int PADDING = 4;
    private static final int LINE_HEIGHT = 9;
    private static final int TEXT_COLOR = 0xFFE0E0E0;
    private static final int PLACEHOLDER_COLOR = 0xFF707070;

    private final Font font;
    private final Component placeholder;
    private final TextEditing text = new TextEditing(Integer.MAX_VALUE);
    private int characterLimit = Integer.MAX_VALUE;

    private MultiLineEditBox(Font font, int width, int height, Component message, Component placeholder) {
        super(0, 0, width, height, message);
        this.font = font;
        this.placeholder = placeholder;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private Component placeholder = Component.empty();
        private boolean showBackground = true;

        private Builder() {}

        public Builder setPlaceholder(Component placeholder) {
            this.placeholder = placeholder;
            return this;
        }

        /** The stand-in draws no background either way. */
        public Builder setShowBackground(boolean showBackground) {
            this.showBackground = showBackground;
            return this;
        }

        public MultiLineEditBox build(Font font, int width, int height, Component message) {
            return new MultiLineEditBox(font, width, height, message, placeholder);
        }
    }

    /** The most characters the text may hold; a longer text is cut. */
    public void setCharacterLimit(int limit) {
        this.characterLimit = limit;
        text.setLimit(limit);
    }

    /** Replaces the text (cut to the limit), puts the caret at the end and calls the listener. */
    public void setValue(String value) {
        text.setValue(value);
    }

    public String getValue() {
        return text.value();
    }

    /** Called with the new text on each change. */
    public void setValueListener(@Nullable Consumer<String> listener) {
        text.setListener(listener);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!visible || !isFocused() || !TextEditing.allowed(event.codepoint())) return false;
        text.insert(Character.toString(event.codepoint()));
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!visible || !isFocused()) return false;
        boolean select = (event.modifiers() & 3) != 0;
        String value = text.value();
        int cursor = text.cursor();
        int lineStart = value.lastIndexOf('\n', cursor - 1) + 1;
        int lineEnd = value.indexOf('\n', cursor) < 0 ? value.length() : value.indexOf('\n', cursor);
        switch (event.key()) {
            case 40, 88 -> text.insert("\n");
            case 42 -> text.delete(-1);
            case 76 -> text.delete(1);
            case 80 -> text.moveTo(cursor - 1, select);
            case 79 -> text.moveTo(cursor + 1, select);
            // Home and End go by lines split at line breaks; the game's box goes by its wrapped
            // lines.
            case 74 -> text.moveTo(lineStart, select);
            case 77 -> text.moveTo(lineEnd, select);
            // Column counted in characters on lines split at line breaks; the game moves by
            // wrapped lines and pixel position.
            case 82 -> {
                // Same column on the line above, or the start of the text on the first line.
                if (lineStart == 0) {
                    text.moveTo(0, select);
                } else {
                    int above = value.lastIndexOf('\n', lineStart - 2) + 1;
                    text.moveTo(Math.min(above + cursor - lineStart, lineStart - 1), select);
                }
            }
            case 81 -> {
                // Same column on the line below, or the end of the text on the last line.
                if (lineEnd == value.length()) {
                    text.moveTo(value.length(), select);
                } else {
                    int belowEnd = value.indexOf('\n', lineEnd + 1) < 0 ? value.length() : value.indexOf('\n', lineEnd + 1);
                    text.moveTo(Math.min(lineEnd + 1 + cursor - lineStart, belowEnd), select);
                }
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // The caret does not move to the click, unlike the game's box, which seeks it there.
        return visible && active;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        // No drag selection here, unlike the game's box.
        return false;
    }

    /** The stand-in never scrolls: its text is drawn from the top. */
    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        return false;
    }

    public double scrollAmount() {
        return 0;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        if (!visible) return;
        String value = text.value();
        if (value.isEmpty() && !isFocused()) {
            if (!placeholder.getString().isEmpty()) g.drawString(font, placeholder, x + PADDING, y + PADDING, PLACEHOLDER_COLOR);
        } else {
            int lineY = y + PADDING;
            for (FormattedCharSequence line : font.split(Component.literal(value), width - 2 * PADDING)) {
                if (lineY + LINE_HEIGHT > y + height - PADDING + 1) break;
                if (!line.text().isEmpty()) g.drawString(font, line, x + PADDING, lineY, TEXT_COLOR);
                lineY += LINE_HEIGHT;
            }
        }
        if (characterLimit < Integer.MAX_VALUE) {
            String counter = value.length() + "/" + characterLimit;
            g.drawString(font, counter, x + width - font.width(counter), y + height + 2, PLACEHOLDER_COLOR);
        }
    }
}
