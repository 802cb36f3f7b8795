/*
 * Stand-in of Minecraft's ResourceManager for Confee's build and tests: assets/<namespace>/<path> from the
 * class path, else from the loaded mods' folders or jars.
 */
package net.minecraft.server.packs.resources;

import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.resources.Identifier;

/** The client's resources: the assets the game and the loaded mods ship. */
public final class ResourceManager {

    private final ClassLoader loader;

    public ResourceManager(ClassLoader loader) {
        this.loader = loader;
    }

    /** The resource {@code assets/<namespace>/<path>}, or empty when there is none. */
    public Optional<Resource> getResource(Identifier id) {
        String file = "assets/" + id.getNamespace() + "/" + id.getPath();
        URL url = loader.getResource(file);
        if (url != null) return Optional.of(new Resource(url));
        for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
            for (Path root : mod.getRootPaths()) {
                Path path = root.resolve(file);
                if (!Files.isRegularFile(path)) continue;
                try {
                    return Optional.of(new Resource(path.toUri().toURL()));
                } catch (MalformedURLException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        return Optional.empty();
    }
}
