/*
 * Stand-in helper of Minecraft's edit boxes for Confee's build and tests: the text, caret and selection that
 * EditBox and MultiLineEditBox edit, with the change listener called on each change.
 */
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

final class TextEditing {

    private String value = "";
    private int limit;
    private int cursor;
    /** The other end of the selection; equal to {@link #cursor} when nothing is selected. */
    private int anchor;
    private Consumer<String> listener;

    TextEditing(int limit) {
        this.limit = limit;
    }

    String value() {
        return value;
    }

    int cursor() {
        return cursor;
    }

    void setListener(Consumer<String> listener) {
        this.listener = listener;
    }

    /** Sets the limit; a longer text is cut to it (a change). */
    void setLimit(int limit) {
        this.limit = limit;
        if (value.length() > limit) {
            value = value.substring(0, limit);
            cursor = Math.min(cursor, limit);
            anchor = Math.min(anchor, limit);
            changed();
        }
    }

    /** Replaces the text, cut to the limit, puts the caret at its end and notifies, changed or not. */
    void setValue(String text) {
        value = text.length() > limit ? text.substring(0, limit) : text;
        cursor = anchor = value.length();
        changed();
    }

    /** Moves the caret; {@code select} keeps the other end of the selection where it is. */
    void moveTo(int position, boolean select) {
        cursor = Math.max(0, Math.min(value.length(), position));
        if (!select) anchor = cursor;
    }

    /** Replaces the selection (or inserts at the caret) with as much of {@code text} as the limit lets in. */
    void insert(String text) {
        int start = Math.min(cursor, anchor);
        int end = Math.max(cursor, anchor);
        int room = limit - (value.length() - (end - start));
        String added = text.length() > room ? text.substring(0, Math.max(0, room)) : text;
        if (start == end && added.isEmpty()) return;
        value = value.substring(0, start) + added + value.substring(end);
        cursor = anchor = start + added.length();
        changed();
    }

    /** Deletes the selection, or else one character before ({@code -1}) or after ({@code 1}) the caret. */
    void delete(int direction) {
        int start = Math.min(cursor, anchor);
        int end = Math.max(cursor, anchor);
        if (start == end) {
            // Steps one char, not one code point, so a surrogate pair takes two presses, where the
            // game's edit boxes step whole code points.
            start = direction < 0 ? Math.max(0, cursor - 1) : cursor;
            end = direction < 0 ? cursor : Math.min(value.length(), cursor + 1);
        }
        if (start == end) return;
        value = value.substring(0, start) + value.substring(end);
        cursor = anchor = start;
        changed();
    }

    private void changed() {
        if (listener != null) listener.accept(value);
    }

    /** Whether the game lets {@code codepoint} be typed: no control characters and no section sign. */
    static boolean allowed(int codepoint) {
        return codepoint >= ' ' && codepoint != 127 && codepoint != 167 && Character.isValidCodePoint(codepoint);
    }
}
