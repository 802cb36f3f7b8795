package fr.obrozo.confee.ui;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.textures.FilterMode;

import fr.obrozo.confee.ConfeeLog;
import fr.obrozo.confee.platform.Services;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * Logo d'un mod pour les listes de l'UI, lu via les metadonnees du loader. Charge
 * paresseusement et mis en cache. Absent -> rien n'est dessine. Reserve au client.
 */
public final class ModIcons {

    private record Icon(Identifier texture, int width, int height) {}

    /**
     * Misses are cached as empty too, so a missing or unreadable logo is not retried each frame.
     * Entries are never evicted.
     */
    private static final Map<String, Optional<Icon>> ICONS = new HashMap<>();

    private ModIcons() {}

    /**
     * Dessine le logo du mod dans le carre {@code [x, x+size]} (proportions conservees).
     * Renvoie {@code false} s'il n'y en a pas.
     */
    public static boolean draw(GuiGraphicsExtractor g, String modId, int x, int y, int size) {
        // Example: size 32 and a 64x32 logo give scale 0.5, a 32x16 draw, offset 8 down.
        Icon icon = icon(modId);
        if (icon == null) return false;
        // Échelle uniforme pour l'ajustement à la boîte, conservation des proportions et marges
        // centrées.
        float scale = Math.min((float) size / icon.width(), (float) size / icon.height());
        // At least 1 pixel per side, so a very thin image still rounds to something drawable.
        int w = Math.max(1, Math.round(icon.width() * scale));
        int h = Math.max(1, Math.round(icon.height() * scale));
        g.blit(RenderPipelines.GUI_TEXTURED, icon.texture(),
                x + (size - w) / 2, y + (size - h) / 2,
                0, 0, w, h, icon.width(), icon.height(), icon.width(), icon.height());
        return true;
    }

    @Nullable
    private static Icon icon(String modId) {
        return ICONS.computeIfAbsent(modId, ModIcons::load).orElse(null);
    }

    private static Optional<Icon> load(String modId) {
        // Metadonnees du loader inaccessibles : pas de logo.
        Optional<Path> path;
        try {
            path = Services.PLATFORM.getModIcon(modId);
        } catch (RuntimeException | LinkageError e) {
            return Optional.empty();
        }
        if (path.isEmpty() || !Files.isRegularFile(path.get())) return Optional.empty();

        try (InputStream in = Files.newInputStream(path.get())) {
            NativeImage image = NativeImage.read(in);
            // Au-dela de 64 px, filtrage lineaire ; les petites images restent nettes.
            boolean smooth = image.getWidth() > 64 || image.getHeight() > 64;
            DynamicTexture texture = new DynamicTexture(() -> "Confee mod icon " + modId, image) {
                {
                    // Set in the instance initializer, so it runs right after the DynamicTexture
                    // constructor.
                    if (smooth) sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
                }
            };
            // Example: "My Mod!" becomes "my_mod_", valid in an identifier path.
            String safe = modId.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_");
            Identifier location = Identifier.fromNamespaceAndPath("confee", "mod_icon/" + safe);
            Minecraft.getInstance().getTextureManager().register(location, texture);
            // The source size is kept because draw needs it for scaling and UV size.
            return Optional.of(new Icon(location, image.getWidth(), image.getHeight()));
        } catch (Exception e) {
            // Illisible = juste pas de logo.
            ConfeeLog.warn("Cannot read the logo of mod {}: {}", modId, e.toString());
            return Optional.empty();
        }
    }
}
