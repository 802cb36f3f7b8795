/* Stand-in of Minecraft's ChatFormatting for Confee's build: the stand-in draws no styles. */
package net.minecraft;

public enum ChatFormatting {
    /**
     * Only GRAY exists here, unlike Minecraft's full set of colors and styles.
     */
    GRAY
}
