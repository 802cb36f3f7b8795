/* Stand-in of Minecraft's Identifier for Confee's build and tests: "namespace:path" with the vanilla character rules. */
package net.minecraft.resources;

import org.jetbrains.annotations.Nullable;

public final class Identifier {

    private final String namespace;
    private final String path;

    private Identifier(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    /** The id for {@code text}, or null when it breaks the rules. A text with no ':' is in "minecraft". */
    public static @Nullable Identifier tryParse(String text) {
        int colon = text.indexOf(':');
        String ns = colon < 0 ? "minecraft" : text.substring(0, colon);
        String path = colon < 0 ? text : text.substring(colon + 1);
        if (ns.isEmpty()) ns = "minecraft";
        return valid(ns, false) && valid(path, true) ? new Identifier(ns, path) : null;
    }

    public static Identifier parse(String text) {
        Identifier id = tryParse(text);
        // Throws IllegalArgumentException, where the game throws its own identifier exception
        // type, so a catch aimed at that type won't match this one.
        if (id == null) throw new IllegalArgumentException("Non [a-z0-9_.-/:] character in identifier: " + text);
        return id;
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        if (!valid(namespace, false) || namespace.isEmpty() || !valid(path, true)) {
            throw new IllegalArgumentException("Invalid identifier: " + namespace + ":" + path);
        }
        return new Identifier(namespace, path);
    }

    private static boolean valid(String s, boolean slash) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            boolean ok = c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '.' || c == '-' || slash && c == '/';
            if (!ok) return false;
        }
        return true;
    }

    public String getNamespace() { return namespace; }

    public String getPath() { return path; }

    @Override public String toString() { return namespace + ":" + path; }

    @Override
    public boolean equals(Object o) {
        return o instanceof Identifier id && id.namespace.equals(namespace) && id.path.equals(path);
    }

    @Override public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }

}
