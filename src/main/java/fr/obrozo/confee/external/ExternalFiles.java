package fr.obrozo.confee.external;

import fr.obrozo.confee.ConfeeSettings;
import fr.obrozo.confee.core.ConfeeRegistry;
import fr.obrozo.confee.core.ConfigHandle;
import fr.obrozo.confee.platform.Services;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Facade over the file discovery : which config files of which mods Confee can
 * offer for raw editing. Handles and settings overrides are read at scan time.
 */
public final class ExternalFiles {

    private ExternalFiles() {
    }

    /** File mappings registered through the API, merged into every scan. */
    private static final Map<String, List<String>> API_FILES = new LinkedHashMap<>();

    /** Registers an extra config file for a mod, scanned like a discovered file. */
    public static synchronized void register(String modId, Path path) {
        // Stored as text and appended, so the same path may be listed twice.
        API_FILES.computeIfAbsent(modId, k -> new ArrayList<>()).add(path.toString());
    }

    /**
     * Every discovered config file, grouped by owning mod. Scans the loader
     * config folder, resolves owners, drops handled and ignored files.
     */
    public static Map<String, List<Path>> discoverAll() {
        Path configDir = Services.PLATFORM.getConfigDir();
        var mods = new ArrayList<ConfigDiscovery.ModInfo>();
        for (String id : Services.PLATFORM.getModIds()) {
            mods.add(new ConfigDiscovery.ModInfo(id,
                    Services.PLATFORM.getModDisplayName(id).orElse(id)));
        }
        // Files the mods' own loaders manage are left to them.
        Set<Path> excluded = new HashSet<>(Services.PLATFORM.getLoaderManagedConfigFiles());
        // Files already backing a registered handle are owned by its schema.
        for (ConfigHandle<?> handle : ConfeeRegistry.all()) {
            // Normalized here; the loader-managed paths are used as given.
            excluded.add(handle.schema().filePath().toAbsolutePath().normalize());
        }
        // API and settings mappings merge into one map.
        Map<String, List<String>> manual = new LinkedHashMap<>();
        // Copied under the lock so discovery itself runs without holding it; API mappings come
        // before settings mappings.
        synchronized (ExternalFiles.class) {
            API_FILES.forEach((mod, paths) -> manual.computeIfAbsent(mod, k -> new ArrayList<>()).addAll(paths));
        }
        ConfeeSettings.fileMappings().forEach((mod, paths) ->
                manual.computeIfAbsent(mod, k -> new ArrayList<>()).addAll(paths));
        // Every call does a full rescan, including forMod.
        return ConfigDiscovery.discover(configDir, mods, excluded, manual, ConfeeSettings.ignoredMods());
    }

    /** Discovered, non-ignored config files of one mod. */
    public static List<Path> forMod(String modId) {
        return discoverAll().getOrDefault(modId, List.of());
    }

    /** Opens a discovered file for raw editing, with backups per the setting. */
    public static ExternalConfig open(String modId, Path file) {
        // The backup setting is read when the file is opened.
        return ExternalConfig.open(modId, file, Services.PLATFORM.getConfigDir(),
                ConfeeSettings.backupExternalFiles());
    }
}
