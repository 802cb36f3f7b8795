/*
 * Keeps every registered ConfigHandle in one static map keyed by its schema id, in registration
 * order. Every method synchronizes on the class, so registration, lookup and clearing never
 * overlap. Readers receive copies or unmodifiable lists rather than the live map.
 */
package fr.obrozo.confee.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

/** Global registry of all registered configs. */
public final class ConfeeRegistry {

    private static final Map<String, ConfigHandle<?>> CONFIGS = new LinkedHashMap<>();

    private ConfeeRegistry() {
    }

    /** @throws IllegalStateException if the config is already registered. */
    public static synchronized void register(ConfigHandle<?> handle) {
        String id = handle.schema().id();
        // A duplicate id is rejected rather than replaced, so the first registration stays.
        if (CONFIGS.containsKey(id)) {
            throw new IllegalStateException("[Confee] A config '" + id
                    + "' is already registered. Give each config of a mod a different name.");
        }
        CONFIGS.put(id, handle);
    }

    public static synchronized Optional<ConfigHandle<?>> get(String modId, @Nullable String name) {
        // With a null or empty name the key is the bare mod id; otherwise it is "modId:name", so
        // get("dash", "hud") looks up "dash:hud".
        String id = (name == null || name.isEmpty()) ? modId : modId + ":" + name;
        return Optional.ofNullable(CONFIGS.get(id));
    }

    public static synchronized List<ConfigHandle<?>> forMod(String modId) {
        List<ConfigHandle<?>> out = new java.util.ArrayList<>();
        for (ConfigHandle<?> handle : CONFIGS.values()) {
            // Matching uses the schema's modId rather than a prefix of the id. The scan is linear,
            // in registration order.
            if (handle.schema().modId().equals(modId)) {
                out.add(handle);
            }
        }
        return Collections.unmodifiableList(out);
    }

    public static synchronized Collection<ConfigHandle<?>> all() {
        // This is a snapshot, so handles registered later do not appear in it.
        return List.copyOf(CONFIGS.values());
    }

    /** Removes all registered configs. */
    public static synchronized void clear() {
        // After clearing, the same ids can be registered again.
        CONFIGS.clear();
    }
}
