/*
 * Stand-in of Blaze3D's InputConstants for Confee's build and tests: keys named as the game saves them
 * ("key.keyboard.a", "key.mouse.left"), keyboard keys numbered by SDL scancode, mouse buttons from 1 (left).
 */
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;

public final class InputConstants {

    private static final String UNKNOWN = "key.keyboard.unknown";
    private static final Map<Integer, String> SCANCODE_NAMES = new HashMap<>();
    private static final Map<String, Key> BY_NAME = new HashMap<>();

    static {
        for (int i = 0; i < 26; i++) SCANCODE_NAMES.put(4 + i, String.valueOf((char) ('a' + i)));
        for (int i = 1; i <= 9; i++) SCANCODE_NAMES.put(29 + i, String.valueOf(i));
        SCANCODE_NAMES.put(39, "0");
        String[] named = {
            "40", "enter", "41", "escape", "42", "backspace", "43", "tab", "44", "space", "45", "minus",
            "46", "equal", "47", "left.bracket", "48", "right.bracket", "49", "backslash", "51", "semicolon",
            "52", "apostrophe", "53", "grave.accent", "54", "comma", "55", "period", "56", "slash",
            "57", "caps.lock", "70", "print.screen", "71", "scroll.lock", "72", "pause", "73", "insert",
            "74", "home", "75", "page.up", "76", "delete", "77", "end", "78", "page.down", "79", "right",
            "80", "left", "81", "down", "82", "up", "83", "num.lock", "84", "keypad.divide",
            "85", "keypad.multiply", "86", "keypad.subtract", "87", "keypad.add", "88", "keypad.enter",
            "98", "keypad.0", "99", "keypad.decimal", "101", "menu", "103", "keypad.equal",
            "224", "left.control", "225", "left.shift", "226", "left.alt", "227", "left.win",
            "228", "right.control", "229", "right.shift", "230", "right.alt", "231", "right.win",
        };
        for (int i = 0; i < named.length; i += 2) SCANCODE_NAMES.put(Integer.parseInt(named[i]), named[i + 1]);
        for (int i = 1; i <= 9; i++) SCANCODE_NAMES.put(88 + i, "keypad." + i);
        for (int i = 1; i <= 12; i++) SCANCODE_NAMES.put(57 + i, "f" + i);
        for (int i = 13; i <= 24; i++) SCANCODE_NAMES.put(91 + i, "f" + i);
        BY_NAME.put(UNKNOWN, new Key(UNKNOWN));
        for (String name : SCANCODE_NAMES.values()) BY_NAME.put("key.keyboard." + name, new Key("key.keyboard." + name));
    }

    private InputConstants() {}

    /** The key saved under {@code name}; a name no key has is an IllegalArgumentException. */
    public static Key getKey(String name) {
        Key key = BY_NAME.get(name);
        if (key != null) return key;
        if (name.startsWith("key.mouse.")) {
            String button = name.substring("key.mouse.".length());
            switch (button) {
                case "left": return Type.MOUSE.getOrCreate(1);
                case "middle": return Type.MOUSE.getOrCreate(2);
                case "right": return Type.MOUSE.getOrCreate(3);
                default:
                    try {
                        int n = Integer.parseInt(button);
                        if (n > 3) return Type.MOUSE.getOrCreate(n);
                    } catch (NumberFormatException ignored) {
                        // falls through to the error below
                    }
            }
        }
        throw new IllegalArgumentException("Unknown key name: " + name);
    }

    /** The key of a key press, by its scancode; an unknown scancode gives "key.keyboard.unknown". */
    public static Key getKey(KeyEvent event) {
        String name = SCANCODE_NAMES.get(event.key());
        return BY_NAME.get(name == null ? UNKNOWN : "key.keyboard." + name);
    }

    public enum Type {
        MOUSE;

        /** The mouse button {@code button} (1 left, 2 middle, 3 right, then "key.mouse.4"…). */
        public Key getOrCreate(int button) {
            // Buttons count from 1 here, whereas the game's MOUSE type numbers the left button 0.
            String name = switch (button) {
                case 1 -> "key.mouse.left";
                case 2 -> "key.mouse.middle";
                case 3 -> "key.mouse.right";
                default -> "key.mouse." + button;
            };
            return BY_NAME.computeIfAbsent(name, Key::new);
        }
    }

    public static final class Key {

        private final String name;

        private Key(String name) {
            this.name = name;
        }

        /** The name the binding is saved under. */
        public String getName() {
            return name;
        }

        /** The translation of the name when one is loaded, else a readable form of it ("Left Bracket", "A"). */
        public Component getDisplayName() {
            if (Language.getInstance().has(name)) return Component.translatable(name);
            // With no translation loaded, the name is spelt out from the part after its second
            // dot: "key.keyboard.left.bracket" gives "Left Bracket" and "key.mouse.4" gives "Mouse
            // 4". The game instead builds the name through its own key-name and translation
            // lookup.
            String rest = name.substring(name.indexOf('.', 4) + 1);
            StringBuilder out = new StringBuilder(name.startsWith("key.mouse.") ? "Mouse " : "");
            for (String word : rest.split("\\.")) {
                if (out.length() > 0 && out.charAt(out.length() - 1) != ' ') out.append(' ');
                out.append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
            }
            return Component.literal(out.toString());
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
