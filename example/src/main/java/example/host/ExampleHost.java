package example.host;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.fabricmc.loader.impl.FabricLoaderImpl;

/**
 * Example host: plays Fabric Loader on the stand-in host. Usage: {@code ExampleHost <game folder>}.
 * The config folder is {@code <game folder>/config}; the mods are every fabric.mod.json on the class
 * path and each folder or jar in {@code <game folder>/mods}. {@code -Dfabric.development=true} sets
 * the development flag.
 */
public final class ExampleHost {

    private ExampleHost() {}

    public static void main(String[] args) throws IOException {
        Path game = Path.of(args.length > 0 ? args[0] : "run").toAbsolutePath();
        FabricLoaderImpl loader = FabricLoaderImpl.INSTANCE;
        loader.reset(game.resolve("config"), EnvType.CLIENT, Boolean.getBoolean("fabric.development"));
        loader.loadClasspathMods(ExampleHost.class.getClassLoader());
        loadModsFolder(loader, game.resolve("mods"));
        System.out.println("Mods: " + loader.getAllMods().stream().map(m -> m.getMetadata().getId()).toList());

        for (EntrypointContainer<ModInitializer> main : loader.getEntrypointContainers("main", ModInitializer.class)) {
            main.getEntrypoint().onInitialize();
        }
        printConfigFiles(loader.getConfigDir());
    }

    /** The mods folder gets its own class loader, as Fabric gives it. */
    private static void loadModsFolder(FabricLoaderImpl loader, Path mods) throws IOException {
        if (!Files.isDirectory(mods)) return;
        List<Path> entries;
        try (Stream<Path> list = Files.list(mods)) {
            entries = list.filter(p -> Files.isDirectory(p) || p.toString().endsWith(".jar")).sorted().toList();
        }
        List<URL> urls = new ArrayList<>();
        for (Path entry : entries) urls.add(entry.toUri().toURL());
        ClassLoader classLoader = new URLClassLoader(urls.toArray(URL[]::new), ExampleHost.class.getClassLoader());
        for (Path entry : entries) {
            Path root = Files.isDirectory(entry) ? entry : FileSystems.newFileSystem(entry).getPath("/");
            if (Files.exists(root.resolve("fabric.mod.json"))) loader.addMod(root, classLoader);
        }
    }

    private static void printConfigFiles(Path configDir) throws IOException {
        System.out.println("Config files in " + configDir + ":");
        try (Stream<Path> files = Files.walk(configDir)) {
            files.filter(Files::isRegularFile).sorted().forEach(f -> System.out.println("  " + configDir.relativize(f)));
        }
    }
}
