/* Stand-in of Minecraft's LanguageManager for Confee's build and tests: English only. */
package net.minecraft.client.resources.language;

public final class LanguageManager {

    public String getSelected() {
        return "en_us";
    }
}
