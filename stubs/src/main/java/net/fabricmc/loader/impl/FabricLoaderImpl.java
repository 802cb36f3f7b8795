/*
 * Stand-in of Fabric Loader for Confee's build, tests and example host: a configurable loader that
 * reads each mod's fabric.mod.json (id, name, description, icon, entrypoints, custom values).
 */
package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.fabricmc.loader.api.metadata.CustomValue;
import net.fabricmc.loader.api.metadata.ModMetadata;

public final class FabricLoaderImpl implements FabricLoader {

    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();

    final Map<String, Mod> mods = new LinkedHashMap<>();
    private Path configDir = Path.of("config").toAbsolutePath();
    private EnvType envType = EnvType.CLIENT;
    private boolean development = Boolean.getBoolean("fabric.development");

    private FabricLoaderImpl() {}

    /** Forgets every mod and points the loader at a new config folder. */
    public void reset(Path configDir, EnvType envType, boolean development) {
        mods.clear();
        this.configDir = configDir.toAbsolutePath();
        this.envType = envType;
        this.development = development;
    }

    /** Loads as a mod every {@code fabric.mod.json} that {@code loader} sees. */
    public void loadClasspathMods(ClassLoader loader) {
        try {
            for (URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
                addMod(rootOf(url), loader);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Loads the mod whose {@code fabric.mod.json} stands at the top of {@code root}. */
    public ModContainer addMod(Path root, ClassLoader loader) {
        JsonObject json;
        try {
            json = JsonParser.parseString(Files.readString(root.resolve("fabric.mod.json"))).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Mod mod = new Mod(root, loader, json);
        // When two roots declare the same id, the first one loaded is kept and the second is
        // silently dropped, whereas Fabric Loader refuses to start on duplicate mod ids.
        return mods.computeIfAbsent(mod.getId(), id -> mod);
    }

    private static Path rootOf(URL url) throws IOException {
        try {
            if (url.getProtocol().equals("jar")) {
                String file = url.getPath().substring(0, url.getPath().indexOf("!/"));
                FileSystem fs = FileSystems.newFileSystem(Path.of(new URL(file).toURI()));
                return fs.getPath("/");
            }
            return Path.of(url.toURI()).getParent();
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }

    @Override public boolean isModLoaded(String id) { return mods.containsKey(id); }
    @Override public Path getConfigDir() { return configDir; }
    @Override public EnvType getEnvironmentType() { return envType; }
    @Override public boolean isDevelopmentEnvironment() { return development; }
    @Override public Collection<ModContainer> getAllMods() { return List.copyOf(mods.values()); }
    @Override public Optional<ModContainer> getModContainer(String id) { return Optional.ofNullable(mods.get(id)); }

    @Override
    public <T> List<EntrypointContainer<T>> getEntrypointContainers(String key, Class<T> type) {
        List<EntrypointContainer<T>> out = new ArrayList<>();
        for (Mod mod : mods.values()) {
            JsonElement list = mod.json.has("entrypoints") ? mod.json.getAsJsonObject("entrypoints").get(key) : null;
            if (list == null) continue;
            for (JsonElement entry : list.getAsJsonArray()) {
                // Only the class name is read from an object entry, so any "adapter" field is
                // ignored. Every entry is built with a public no-argument constructor, whereas
                // Fabric Loader also supports language adapters and method or field references.
                String className = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
                // Instances are kept per class name within each mod, so the same class listed
                // under two keys yields one shared object.
                Object instance = mod.entrypoints.computeIfAbsent(className, mod::create);
                out.add(new Entrypoint<>(type.cast(instance), mod));
            }
        }
        return out;
    }

    private record Entrypoint<T>(T getEntrypoint, ModContainer getProvider) implements EntrypointContainer<T> {}

    static final class Mod implements ModContainer, ModMetadata {
        final Path root;
        final ClassLoader loader;
        final JsonObject json;
        final Map<String, Object> entrypoints = new LinkedHashMap<>();

        Mod(Path root, ClassLoader loader, JsonObject json) {
            this.root = root;
            this.loader = loader;
            this.json = json;
        }

        Object create(String className) {
            try {
                return Class.forName(className, true, loader).getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create entrypoint " + className + " of " + getId(), e);
            }
        }

        private String string(String key, String fallback) {
            return json.has(key) ? json.get(key).getAsString() : fallback;
        }

        @Override public ModMetadata getMetadata() { return this; }
        @Override public List<Path> getRootPaths() { return List.of(root); }
        /**
         * Always empty here, because no nested jars are loaded, whereas Fabric Loader gives the
         * enclosing mod of a jar-in-jar.
         */
        @Override public Optional<ModContainer> getContainingMod() { return Optional.empty(); }

        @Override
        public Optional<Path> findPath(String file) {
            Path path = root.resolve(file.startsWith("/") ? file.substring(1) : file);
            return Files.exists(path) ? Optional.of(path) : Optional.empty();
        }

        @Override public String getId() { return json.get("id").getAsString(); }
        @Override public String getName() { return string("name", getId()); }
        @Override public String getDescription() { return string("description", ""); }

        @Override
        public Optional<String> getIconPath(int size) {
            JsonElement icon = json.get("icon");
            if (icon == null) return Optional.empty();
            if (icon.isJsonPrimitive()) return Optional.of(icon.getAsString());
            // Sized icons: the smallest one at least as large as asked, else the largest.
            String best = null;
            int bestSize = 0;
            for (Map.Entry<String, JsonElement> e : icon.getAsJsonObject().entrySet()) {
                int s = Integer.parseInt(e.getKey());
                boolean better = best == null || (bestSize < size ? s > bestSize : s >= size && s < bestSize);
                if (better) {
                    best = e.getValue().getAsString();
                    bestSize = s;
                }
            }
            return Optional.ofNullable(best);
        }

        @Override
        public boolean containsCustomValue(String key) {
            return json.has("custom") && json.getAsJsonObject("custom").has(key);
        }

        @Override
        public CustomValue getCustomValue(String key) {
            return containsCustomValue(key) ? new Value(json.getAsJsonObject("custom").get(key)) : null;
        }
    }

    private record Value(JsonElement json) implements CustomValue.CvObject {
        @Override
        public CvType getType() {
            if (json.isJsonObject()) return CvType.OBJECT;
            if (json.isJsonArray()) return CvType.ARRAY;
            if (json.isJsonNull()) return CvType.NULL;
            var p = json.getAsJsonPrimitive();
            return p.isBoolean() ? CvType.BOOLEAN : p.isNumber() ? CvType.NUMBER : CvType.STRING;
        }

        @Override
        public CvObject getAsObject() {
            if (!json.isJsonObject()) throw new ClassCastException("Not an object: " + json);
            return this;
        }

        @Override
        public boolean containsKey(String key) {
            return json.getAsJsonObject().has(key);
        }
    }
}
