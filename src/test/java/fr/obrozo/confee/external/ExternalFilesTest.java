/*
 * Checks how other mods' config files are found under the config folder and assigned to a mod id,
 * and how an opened file is edited in place, backed up and restored. The start helper writes
 * Confee's own confee.toml before TestGame.start and registers cool_mod. The mod helper adds a
 * fake mod to the Fabric loader, and the file helper creates a small file. Both path and file
 * resolve from the config field, so it must be set first. ConfigDiscovery.discover is called
 * directly with the mods, exclusions, mappings and ignored mods, while ExternalFiles works through
 * the running game.
 */
package fr.obrozo.confee.external;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.obrozo.confee.TestGame;
import fr.obrozo.confee.api.Confee;
import fr.obrozo.confee.core.ConfigHandle;
import fr.obrozo.confee.core.Option;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.fabricmc.loader.impl.FabricLoaderImpl;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The universal editor's side: other mods' files found, edited in place, backed up and restored. */
class ExternalFilesTest {

    @TempDir Path dir;
    /**
     * Config folder of the current test; path and file resolve against it, so it is set before
     * they are used.
     */
    private Path config;

    @Test
    void discoversModFilesWithApiFilesMappingsAndIgnoredMods() throws Exception {
        // The mapping for the ignored mod shows that ignoredMods wins over fileMappings.
        start("""
            [external]
            fileMappings = ["cool_mod=manual/m.properties", "ignored=manual/m.properties"]
            ignoredMods = ["ignored"]
            """);
        mod("ignored", "Ignored");
        Stream.of("cool-mod.toml", "Cool_Mod-client.json5", "coolmod/sub/deep.yml", "manual/m.properties",
            "api/x.ini", "ignored.toml", "unknown.toml").forEach(this::file);

        // A path registered through the API is assigned to cool_mod even though its name matches
        // no mod.
        Confee.registerExternalFile("cool_mod", Path.of("api/x.ini"));

        // confee.toml names Confee, but it backs a registered config.
        assertEquals(Map.of("cool_mod", Stream.of("Cool_Mod-client.json5", "api/x.ini", "cool-mod.toml",
                "coolmod/sub/deep.yml", "manual/m.properties").map(this::path).toList()),
            ExternalFiles.discoverAll());
        assertEquals(List.of(), ExternalFiles.forMod("ignored"));
    }

    @Test
    void attributesFilesByIdDisplayNameAndModFolder() {
        // Files sit straight in the temp folder here, and discover is given that folder as the
        // config root.
        config = dir;
        Stream.of("cool-mod-extra.toml", "Fancy_Stuff.json", "COOL.yml", "CoolMod/a/b.toml", "cool-mod-data/c.toml",
            "confee/backups/cool.toml", "nobody.toml").forEach(this::file);
        var mods = List.of(new ConfigDiscovery.ModInfo("cool", "Cool"), new ConfigDiscovery.ModInfo("cool-mod", "Cool Mod"),
            new ConfigDiscovery.ModInfo("xyz", "Fancy Stuff"), new ConfigDiscovery.ModInfo("confee", "Confee"));

        // Case and separators are ignored: Fancy_Stuff.json matches the display name Fancy Stuff,
        // CoolMod/a/b.toml and cool-mod-extra.toml go to cool-mod rather than cool, and
        // confee/backups, cool-mod-data and nobody.toml are left out.
        assertEquals(Map.of(
                "cool-mod", List.of(path("CoolMod/a/b.toml"), path("cool-mod-extra.toml")),
                "xyz", List.of(path("Fancy_Stuff.json")),
                "cool", List.of(path("COOL.yml"))),
            ConfigDiscovery.discover(dir, mods, Set.of(), Map.of(), Set.of()));
    }

    @Test
    void skipsBackupTempHiddenBinaryLargeAndExcludedFilesButNotMappedOnes() throws Exception {
        config = dir;
        // Backup, old, broken, temporary, lock and hidden names are all expected to be skipped
        // unless mapped.
        Stream.of("x/keep.toml", "x/a.toml.bak", "x/a.OLD", "x/a.toml.broken-20240101-1200", "x/a.toml.confee-tmp",
            "x/a.tmp", "x/a.lock", "x/.hidden.toml", "x/excluded.toml").forEach(this::file);
        // Contains a zero byte; it is expected not to be found.
        Files.write(path("x/bin.dat"), new byte[] {'a', 0, 'b'});
        // One byte over MAX_SIZE, so the size check leaves it out.
        Files.write(path("x/big.txt"), new byte[(int) ConfigDiscovery.MAX_SIZE + 1]);
        var mods = List.of(new ConfigDiscovery.ModInfo("x", "X"), new ConfigDiscovery.ModInfo("y", "Y"));

        // x maps a .bak file, which is then found, and a missing file, which is dropped; y maps
        // keep.toml but y is ignored, so keep.toml goes to x by its folder.
        var found = ConfigDiscovery.discover(dir, mods, Set.of(path("x/excluded.toml")),
            Map.of("x", List.of("x/a.toml.bak", "x/missing.toml"), "y", List.of("x/keep.toml")), Set.of("y"));

        assertEquals(Map.of("x", List.of(path("x/a.toml.bak"), path("x/keep.toml"))), found);
    }

    @Test
    void backsUpTheOriginalBeforeTheFirstSaveAndRestoresIt() throws Exception {
        start(null);
        String original = "count = 1 # one\n";
        Path file = file("cool_mod.toml");
        Files.writeString(file, original);
        ExternalConfig opened = ExternalFiles.open("cool_mod", file);
        // No backup exists before the first save.
        assertFalse(opened.hasBackup());

        set(opened, "count", 2L);
        // The backup is taken before the first save only, so after the second it still holds count
        // = 1.
        opened.save();
        set(opened, "count", 3L);
        opened.save();

        // The comment after the value survives the in-place edit.
        assertEquals("count = 3 # one\n", Files.readString(file));
        assertEquals(config.resolve("confee/backups/cool_mod.toml"), opened.backupPath());
        assertEquals(original, Files.readString(opened.backupPath()));
        // Restoring rewrites the file and reloads the options in memory, so count reads 1 again.
        assertTrue(opened.restoreOriginal());
        assertEquals(original, Files.readString(file));
        assertEquals(1L, opened.root().findOption("count").orElseThrow().get());

        // With backups off, saving makes no backup and restoreOriginal has nothing to return to,
        // answering false.
        setting("general.backupExternalFiles", false);
        Path other = file("cool_mod-other.toml");
        Files.writeString(other, original);
        ExternalConfig unsaved = ExternalFiles.open("cool_mod", other);
        set(unsaved, "count", 2L);
        unsaved.save();
        assertFalse(unsaved.hasBackup());
        assertFalse(unsaved.restoreOriginal());
        // The settings are static: later tests expect the default.
        setting("general.backupExternalFiles", true);
    }

    /** Starts the game with {@code confeeToml} as Confee's settings, plus the mod {@code cool_mod}. */
    private void start(String confeeToml) throws IOException {
        config = dir.resolve("config");
        // null leaves confee.toml unwritten, so the settings keep their defaults.
        if (confeeToml != null) {
            Files.createDirectories(config);
            Files.writeString(config.resolve("confee.toml"), confeeToml);
        }
        TestGame.start(dir);
        mod("cool_mod", "Cool Mod");
    }

    private void mod(String id, String name) throws IOException {
        // Each fake mod gets its own folder under mods holding a minimal fabric.mod.json before it
        // is added to the loader.
        Path root = Files.createDirectories(dir.resolve("mods").resolve(id));
        Files.writeString(root.resolve("fabric.mod.json"),
            "{\"schemaVersion\": 1, \"id\": \"" + id + "\", \"name\": \"" + name + "\"}");
        FabricLoaderImpl.INSTANCE.addMod(root, getClass().getClassLoader());
    }

    private Path path(String relative) {
        // Absolute and normalized so the paths compare equal with those discovery returns.
        return config.resolve(relative).toAbsolutePath().normalize();
    }

    private Path file(String relative) {
        Path file = path(relative);
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, "a = 1\n");
        } catch (IOException e) {
            // Rethrown unchecked so file can be passed to Stream.forEach.
            throw new java.io.UncheckedIOException(e);
        }
        return file;
    }

    @SuppressWarnings("unchecked")
    private static void set(ExternalConfig config, String key, Object value) {
        ((Option<Object>) config.root().findOption(key).orElseThrow()).set(value);
    }

    @SuppressWarnings("unchecked")
    private static void setting(String path, Object value) {
        // Confee's own settings are a registered config under the id confee, and options are
        // reached by dotted path.
        var handle = (ConfigHandle<?>) Confee.get("confee", null).orElseThrow();
        ((Option<Object>) handle.schema().root().findOption(path).orElseThrow()).set(value);
    }
}
