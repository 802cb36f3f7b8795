package fr.obrozo.confee.api.client;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

/**
 * Registry of widget overrides, called from the client entrypoint.
 *
 * <p>Lookup order: by {@code configId/path}, then by value type within the mod; null means the stock
 * widget is used.
 */
public final class ConfeeWidgets {

    /**
     * Concurrent maps allow registration and lookup to happen on different threads.
     */
    private static final Map<String, Supplier<? extends OptionWidget<?>>> BY_OPTION = new ConcurrentHashMap<>();
    private static final Map<String, Supplier<? extends OptionWidget<?>>> BY_TYPE = new ConcurrentHashMap<>();

    private ConfeeWidgets() {
    }

    /** Replaces the widget of one option, identified by config id and path. */
    public static void forOption(String configId, String path, Supplier<? extends OptionWidget<?>> factory) {
        // A later registration under the same key replaces the earlier one. Null arguments are
        // rejected.
        BY_OPTION.put(Objects.requireNonNull(configId) + "/" + Objects.requireNonNull(path),
                Objects.requireNonNull(factory));
    }

    /**
     * The {@code configId} of a file share, for {@link #forOption}.
     *
     * @param modId        the registering mod
     * @param pathInConfig the shared path; backslashes are turned into slashes
     */
    public static String fileId(String modId, String pathInConfig) {
        // For example, fileId("mymod", "sub\\a.json") gives "file:mymod/sub/a.json".
        return "file:" + Objects.requireNonNull(modId) + "/"
                + Objects.requireNonNull(pathInConfig).replace('\\', '/');
    }

    /**
     * Replaces the widget of every option of a given value type within one mod.
     */
    public static void forType(String modId, Class<?> valueType, Supplier<? extends OptionWidget<?>> factory) {
        // Keyed by the exact class name, so a subclass, or a primitive instead of its boxed type,
        // does not match.
        BY_TYPE.put(Objects.requireNonNull(modId) + "/" + Objects.requireNonNull(valueType).getName(),
                Objects.requireNonNull(factory));
    }

    /** The override for an option, or null to use the stock widget. */
    @Nullable
    public static Supplier<? extends OptionWidget<?>> lookup(String configId, String modId, String path,
                                                             @Nullable Class<?> valueType) {
        // A per-option override always wins over a per-type one.
        Supplier<? extends OptionWidget<?>> found = BY_OPTION.get(configId + "/" + path);
        // The type fallback applies only when a value type is given.
        if (found == null && valueType != null) {
            found = BY_TYPE.get(modId + "/" + valueType.getName());
        }
        return found;
    }
}
