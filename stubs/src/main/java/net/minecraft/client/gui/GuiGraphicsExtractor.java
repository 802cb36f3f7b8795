/*
 * Stand-in of Minecraft's GuiGraphicsExtractor for Confee's build, tests and example host. It renders
 * nothing: it keeps the text a frame draws, with positions, so a frame can be read back.
 */
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;

public class GuiGraphicsExtractor {

    /** One text drawn in a frame. */
    public record DrawnText(String text, int x, int y, int color) {}

    private final int width;
    private final int height;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final List<DrawnText> texts = new ArrayList<>();

    public GuiGraphicsExtractor(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** The texts drawn so far, in drawing order. */
    public List<DrawnText> drawnTexts() {
        return texts;
    }

    public int guiWidth() { return width; }

    public int guiHeight() { return height; }

    /**
     * Translations and scales pushed here never reach the recorded texts: their positions are the
     * arguments as given.
     */
    public Matrix3x2fStack pose() { return pose; }

    public void nextStratum() {}

    /**
     * Clipping is ignored, so text drawn outside a scissor area is still kept, where the game
     * would cut it off.
     */
    public void enableScissor(int x0, int y0, int x1, int y1) {}

    public void disableScissor() {}

    public void fill(int x0, int y0, int x1, int y1, int color) {}

    public void fillGradient(int x0, int y0, int x1, int y1, int colorTop, int colorBottom) {}

    public void drawString(Font font, String text, int x, int y, int color) {
        // The font is ignored and no shadow is drawn, though the game's drawString draws one by
        // default.
        texts.add(new DrawnText(text, x, y, color));
    }

    public void drawString(Font font, Component text, int x, int y, int color) {
        drawString(font, text.getString(), x, y, color);
    }

    public void drawString(Font font, FormattedCharSequence text, int x, int y, int color) {
        drawString(font, text.text(), x, y, color);
    }

    // Textures, sprites and items draw nothing.

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int textureWidth, int textureHeight) {}

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int regionWidth, int regionHeight, int textureWidth, int textureHeight) {}

    public void blitSprite(RenderPipeline pipeline, TextureAtlasSprite sprite, int x, int y, int width, int height) {}

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height) {}

    public void item(ItemStack stack, int x, int y) {}

    public void itemDecorations(Font font, ItemStack stack, int x, int y) {}
}
