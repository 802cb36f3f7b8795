/*
 * Looks up a texture's pixel size through the client resource manager and caches it per resource
 * string. Failures are logged and cached as {0, 0}, so a bad id is read and warned about once.
 * Every caller for the same key receives the same cached array instance.
 */
package fr.obrozo.confee.ui.screen;

import com.mojang.blaze3d.platform.NativeImage;

import fr.obrozo.confee.ConfeeLog;

import java.io.InputStream;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

/** Reading image dimensions of textures. */
public final class Textures {
    private static final Map<String, int[]> SIZES = new ConcurrentHashMap<>();

    private Textures() {}

    /**
     * Pixel size of a texture, read once through the resource manager and cached; {0,0} when the
     * texture is missing or unreadable.
     */
    public static int[] size(String resource) {
        // computeIfAbsent on the concurrent map stores the result of read, so the resource is read
        // once per key.
        return SIZES.computeIfAbsent(resource, Textures::read);
    }

    private static int[] read(String resource) {
        Identifier id = Identifier.tryParse(resource);
        if (id == null) {
            ConfeeLog.warn("Invalid texture id '{}'", resource);
            return new int[]{0, 0};
        }
        Optional<Resource> found = Minecraft.getInstance().getResourceManager().getResource(id);
        if (found.isEmpty()) {
            ConfeeLog.warn("Texture not found: {}", resource);
            return new int[]{0, 0};
        }
        // Try-with-resources closes both the stream and the image; any exception while reading
        // yields {0, 0}.
        try (InputStream in = found.get().open(); NativeImage image = NativeImage.read(in)) {
            return new int[]{image.getWidth(), image.getHeight()};
        } catch (Exception e) {
            ConfeeLog.warn("Cannot read texture {}: {}", resource, e.getMessage());
            return new int[]{0, 0};
        }
    }
}
