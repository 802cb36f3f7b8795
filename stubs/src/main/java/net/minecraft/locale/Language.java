/* Stand-in of Minecraft's Language for Confee's build and tests: en_us.json of every loaded mod, as the game reads them. */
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

public abstract class Language {

    private static Language instance;
    private static Collection<ModContainer> loadedFrom = List.of();

    /** The translations of the mods loaded now; read again when the loaded mods change. */
    public static Language getInstance() {
        Collection<ModContainer> mods = FabricLoader.getInstance().getAllMods();
        if (instance == null || !mods.equals(loadedFrom)) {
            loadedFrom = mods;
            instance = load(mods);
        }
        return instance;
    }

    private static Language load(Collection<ModContainer> mods) {
        Map<String, String> table = new HashMap<>();
        for (ModContainer mod : mods) {
            for (Path root : mod.getRootPaths()) {
                Path file = root.resolve("assets/" + mod.getMetadata().getId() + "/lang/en_us.json");
                if (!Files.isRegularFile(file)) continue;
                try {
                    for (Map.Entry<String, JsonElement> e : JsonParser.parseString(Files.readString(file)).getAsJsonObject().entrySet()) {
                        table.put(e.getKey(), e.getValue().getAsString());
                    }
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        return new Language() {
            @Override public boolean has(String key) { return table.containsKey(key); }
            @Override public String getOrDefault(String key) { return table.getOrDefault(key, key); }
        };
    }

    public abstract boolean has(String key);

    /** The translation of {@code key}, or the key itself when there is none. */
    public abstract String getOrDefault(String key);
}
