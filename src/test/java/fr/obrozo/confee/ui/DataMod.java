/*
 * Writes a mod's files to disk and registers the folder with FabricLoaderImpl.INSTANCE.addMod. The
 * add entry point first empties the registry caches, so the next listing of registry ids and tags
 * is built again and includes the new mod's data.
 */
package fr.obrozo.confee.ui;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import net.fabricmc.loader.impl.FabricLoaderImpl;

/** A mod holding only data files (tags, enchantments), added to the stand-in loader as a mods-folder entry. */
public final class DataMod {

    private DataMod() {}

    /** Writes {@code fabric.mod.json} and the {@code files} (path under the root → text) in {@code root}, then loads it. */
    public static void add(Path root, String id, Map<String, String> files) throws IOException {
        // The caches are emptied before loading so no list built without this mod is reused.
        forgetRegistryLists();
        // The descriptor carries only schemaVersion, id and version.
        load(root, "{\"schemaVersion\": 1, \"id\": \"" + id + "\", \"version\": \"1\"}", files);
    }

    /** Writes {@code modJson} as {@code fabric.mod.json} and the {@code files} (path under the root → text) in {@code root}, then loads it. */
    public static void load(Path root, String modJson, Map<String, String> files) throws IOException {
        Files.createDirectories(root);
        Files.writeString(root.resolve("fabric.mod.json"), modJson);
        for (Map.Entry<String, String> file : files.entrySet()) {
            Path path = root.resolve(file.getKey());
            // Creates the parent folders of nested paths such as data/tagmod/tags/item.
            Files.createDirectories(path.getParent());
            Files.writeString(path, file.getValue());
        }
        // Registration comes last, so every file already exists when the mod is added.
        FabricLoaderImpl.INSTANCE.addMod(root, DataMod.class.getClassLoader());
    }

    /**
     * The registry lists are kept until the world changes, which never happens without a world: a game started
     * afresh by a test must not see the lists of an earlier one.
     */
    public static void forgetRegistryLists() {
        try {
            for (Class<?> owner : new Class<?>[] {RegistryEntries.class, RegistryFilters.class}) {
                // Reads the private static CACHE field of each class by reflection; renaming that
                // field breaks this method.
                Field cache = owner.getDeclaredField("CACHE");
                cache.setAccessible(true);
                ((Map<?, ?>) cache.get(null)).clear();
            }
        } catch (ReflectiveOperationException e) {
            // The reflection failure is rethrown unchecked so callers need not declare it.
            throw new IllegalStateException(e);
        }
    }
}
