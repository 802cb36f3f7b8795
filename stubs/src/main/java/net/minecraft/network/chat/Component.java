/* Stand-in of Minecraft's Component for Confee's build and tests: literal and translatable text, resolved through Language. */
package net.minecraft.network.chat;

public interface Component {

    /** The text as shown: literal text, or the translation with its arguments filled in. */
    String getString();

    MutableComponent copy();

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(null, key, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    static MutableComponent empty() {
        return literal("");
    }
}
