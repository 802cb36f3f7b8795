/*
 * Stand-in of Minecraft's VanillaPackResources for Confee's build and tests: the game's own files, the vanilla/ folder
 * of the stand-in's resources (a few tags, enchantments and biomes in data/minecraft/, names in assets/minecraft/lang/).
 */
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.IoSupplier;

import org.jetbrains.annotations.Nullable;

public final class VanillaPackResources implements PackResources {

    /** The folder of the game's files: vanilla/ in the folder or jar the stand-in is loaded from. */
    public static final Path ROOT = root();

    private static Path root() {
        try {
            Path classes = Path.of(VanillaPackResources.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return Files.isDirectory(classes) ? classes.resolve("vanilla") : FileSystems.newFileSystem(classes).getPath("/vanilla");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    public PackResources fullResources() {
        return this;
    }

    @Override
    @Nullable
    public IoSupplier<InputStream> getResource(PackType type, Identifier id) {
        // The type is ignored and every lookup reads data/, where the game's vanilla pack reads
        // assets/ for client resources.
        Path file = ROOT.resolve("data").resolve(id.getNamespace()).resolve(id.getPath());
        return Files.isRegularFile(file) ? () -> Files.newInputStream(file) : null;
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        try (Stream<Path> folders = Files.list(ROOT.resolve("data"))) {
            return folders.filter(Files::isDirectory).map(p -> p.getFileName().toString().replace("/", "")).collect(Collectors.toSet());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void listResources(PackType type, String namespace, String path, ResourceOutput output) {
        Path folder = ROOT.resolve("data").resolve(namespace).resolve(path);
        if (!Files.isDirectory(folder)) return;
        try (Stream<Path> files = Files.walk(folder)) {
            files.filter(Files::isRegularFile).forEach(file -> output.accept(
                    Identifier.fromNamespaceAndPath(namespace, path + "/" + folder.relativize(file).toString().replace('\\', '/')),
                    () -> Files.newInputStream(file)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
