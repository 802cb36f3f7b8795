/* Stand-in of Minecraft's Language for Confee's build and tests: en_us.json of the game and of every loaded mod, as the game reads them. */
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.server.packs.VanillaPackResources;

public abstract class Language {

    private static Language instance;
    private static Collection<ModContainer> loadedFrom = List.of();

    /** The translations of the mods loaded now; read again when the loaded mods change. */
    public static Language getInstance() {
        Collection<ModContainer> mods = FabricLoader.getInstance().getAllMods();
        // Unlike the game, whose getInstance returns the one instance last injected, this reloads
        // the table whenever the list of loaded mods differs from the one read before.
        if (instance == null || !mods.equals(loadedFrom)) {
            loadedFrom = mods;
            instance = load(mods);
        }
        return instance;
    }

    private static Language load(Collection<ModContainer> mods) {
        Map<String, String> table = new HashMap<>();
        read(VanillaPackResources.ROOT, "minecraft", table);
        for (ModContainer mod : mods) {
            for (Path root : mod.getRootPaths()) {
                read(root, mod.getMetadata().getId(), table);
            }
        }
        return new Language() {
            @Override public boolean has(String key) { return table.containsKey(key); }
            @Override public String getOrDefault(String key) { return table.getOrDefault(key, key); }
        };
    }

    private static void read(Path root, String namespace, Map<String, String> table) {
        Path file = root.resolve("assets/" + namespace + "/lang/en_us.json");
        if (!Files.isRegularFile(file)) return;
        try {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(Files.readString(file)).getAsJsonObject().entrySet()) {
                table.put(e.getKey(), e.getValue().getAsString());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public abstract boolean has(String key);

    /** The translation of {@code key}, or the key itself when there is none. */
    public abstract String getOrDefault(String key);
}
