/*
 * Resets the Fabric loader onto a folder's config directory and loads the mods found on the test
 * class path. Tests that register configs themselves use load alone; start also runs every main
 * entrypoint, as a game launch would. ConfeeRegistry is cleared after loading, so each test can
 * register the same config classes again.
 */
package fr.obrozo.confee;

import fr.obrozo.confee.core.ConfeeRegistry;

import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.impl.FabricLoaderImpl;

/** Starts the stand-in game on a fresh folder, as the example host does. */
public final class TestGame {

    private TestGame() {}

    /** Points the loader at {@code dir/config}, loads the class path's mods; returns the config folder. */
    public static Path load(Path dir, boolean development) {
        FabricLoaderImpl.INSTANCE.reset(dir.resolve("config"), EnvType.CLIENT, development);
        FabricLoaderImpl.INSTANCE.loadClasspathMods(TestGame.class.getClassLoader());
        ConfeeRegistry.clear();
        return dir.resolve("config");
    }

    /** {@link #load}, then the mods' main entrypoints. */
    public static Path start(Path dir) {
        Path config = load(dir, false);
        FabricLoaderImpl.INSTANCE.getEntrypointContainers("main", ModInitializer.class)
            .forEach(e -> e.getEntrypoint().onInitialize());
        return config;
    }
}
