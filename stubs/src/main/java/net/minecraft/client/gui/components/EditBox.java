/*
 * Stand-in of Minecraft's EditBox for Confee's build and tests: real one-line editing (typing, Backspace 42,
 * Delete 76, Left 80, Right 79, Home 74, End 77 as SDL scancodes, Shift to select), the responder called on
 * each change. It draws its visible text (or its hint) into the extractor.
 */
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public class EditBox extends AbstractWidget {

    private static final int HINT_COLOR = 0xFF707070;

    private final Font font;
    private final TextEditing text = new TextEditing(32);
    /** The first character shown; moves so that the caret stays inside the box. */
    private int displayPos;
    private boolean editable = true;
    private boolean bordered = true;
    private int textColor = 0xFFE0E0E0;
    private int textColorUneditable = 0xFF707070;
    @Nullable private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    /** Replaces the text (cut to the maximum length), puts the caret at the end and calls the responder. */
    public void setValue(String value) {
        text.setValue(value);
        displayPos = 0;
    }

    public String getValue() {
        return text.value();
    }

    /** Called with the new text on each change. */
    public void setResponder(@Nullable Consumer<String> responder) {
        text.setListener(responder);
    }

    public void setMaxLength(int maxLength) {
        text.setLimit(maxLength);
    }

    public void moveCursorToStart(boolean select) {
        text.moveTo(0, select);
    }

    public void moveCursorToEnd(boolean select) {
        text.moveTo(text.value().length(), select);
    }

    public int getCursorPosition() {
        return text.cursor();
    }

    /** Moves the caret there and drops the selection. */
    public void setCursorPosition(int position) {
        text.moveTo(position, false);
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public void setTextColorUneditable(int color) {
        this.textColorUneditable = color;
    }

    /** Shown while the box is empty and not focused. */
    public void setHint(Component hint) {
        this.hint = hint;
    }

    private boolean canConsumeInput() {
        return visible && isFocused() && editable;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!canConsumeInput() || !TextEditing.allowed(event.codepoint())) return false;
        text.insert(Character.toString(event.codepoint()));
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!canConsumeInput()) return false;
        boolean select = (event.modifiers() & 3) != 0;
        // Select-all, copy, cut and paste shortcuts are not handled here, unlike the game's
        // EditBox.
        switch (event.key()) {
            case 42 -> text.delete(-1);
            case 76 -> text.delete(1);
            case 80 -> text.moveTo(text.cursor() - 1, select);
            case 79 -> text.moveTo(text.cursor() + 1, select);
            case 74 -> moveCursorToStart(select);
            case 77 -> moveCursorToEnd(select);
            default -> {
                return false;
            }
        }
        return true;
    }

    /** Puts the caret at the character nearest the click (Shift extends the selection). */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Takes any click on a visible box, with no check of bounds, button or active, unlike the
        // game's widgets.
        if (!visible) return false;
        String shown = text.value().substring(Math.min(displayPos, text.value().length()));
        double offset = event.x() - textX();
        int position = 0;
        // Past the middle of a character, the caret goes after it.
        while (position < shown.length()
                && offset > (font.width(shown.substring(0, position)) + font.width(shown.substring(0, position + 1))) / 2.0) {
            position++;
        }
        text.moveTo(displayPos + position, (event.buttonInfo().modifiers() & 3) != 0);
        return true;
    }

    private int textX() {
        return bordered ? x + 4 : x;
    }

    private int innerWidth() {
        return bordered ? width - 8 : width;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        if (!visible) return;
        String value = text.value();
        int textY = bordered ? y + (height - 8) / 2 : y;
        if (value.isEmpty()) {
            displayPos = 0;
            if (hint != null && !isFocused()) g.drawString(font, hint, textX(), textY, HINT_COLOR);
            return;
        }
        // Keeps the caret inside the box, then shows what fits from the first shown character.
        displayPos = Math.min(displayPos, Math.min(text.cursor(), value.length()));
        while (displayPos < text.cursor() && font.width(value.substring(displayPos, text.cursor())) > innerWidth()) {
            displayPos++;
        }
        int end = displayPos;
        while (end < value.length() && font.width(value.substring(displayPos, end + 1)) <= innerWidth()) {
            end++;
        }
        // No caret or selection highlight is drawn, unlike the game's EditBox.
        g.drawString(font, value.substring(displayPos, end), textX(), textY, editable ? textColor : textColorUneditable);
    }
}
