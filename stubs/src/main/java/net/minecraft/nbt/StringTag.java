/* Stand-in of Minecraft's StringTag for Confee's build and tests: only the members Confee calls. */
package net.minecraft.nbt;

public final class StringTag {

    private StringTag() {}

    /** Quotes {@code text} for SNBT: double quotes, or single ones when it holds a " and no '. */
    public static String quoteAndEscape(String text) {
        char quote = text.indexOf('"') >= 0 && text.indexOf('\'') < 0 ? '\'' : '"';
        StringBuilder out = new StringBuilder().append(quote);
        for (char c : text.toCharArray()) {
            if (c == '\\' || c == quote) out.append('\\');
            out.append(c);
        }
        return out.append(quote).toString();
    }
}
