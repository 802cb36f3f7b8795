/*
 * Stand-in of Minecraft's Minecraft for Confee's build and tests: the client in its main menu (no level, no
 * player, no server), with the stand-in font, window, screen slot and class-path resources.
 */
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.resources.model.AtlasManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;

import org.jetbrains.annotations.Nullable;

public final class Minecraft {

    private static final Minecraft INSTANCE = new Minecraft();

    public final Font font = new Font();
    public final Gui gui = new Gui(this);
    /** The world shown; null in the main menu. */
    @Nullable public ClientLevel level;
    @Nullable public LocalPlayer player;

    private final Window window = new Window();
    private final SoundManager soundManager = new SoundManager();
    private final ResourceManager resourceManager = new ResourceManager(Minecraft.class.getClassLoader());
    private final AtlasManager atlasManager = new AtlasManager(resourceManager);
    private final TextureManager textureManager = new TextureManager();
    private final LanguageManager languageManager = new LanguageManager();
    private boolean shiftDown;

    private Minecraft() {}

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public Window getWindow() {
        return window;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public AtlasManager getAtlasManager() {
        return atlasManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    /** The server of a singleplayer world; none without a world. */
    public @Nullable IntegratedServer getSingleplayerServer() {
        // Null even when a level is set, whereas the game returns its server while a singleplayer
        // world runs.
        return null;
    }

    /** The connection to a server; none without a world. */
    public @Nullable ClientPacketListener getConnection() {
        // Null even when a level is set, whereas the game returns the live connection while in a
        // world.
        return null;
    }

    public boolean hasShiftDown() {
        return shiftDown;
    }

    /** Sets whether Shift is held (the stand-in has no keyboard). */
    public void setShiftDown(boolean shiftDown) {
        this.shiftDown = shiftDown;
    }
}
