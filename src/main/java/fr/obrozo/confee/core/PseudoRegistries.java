package fr.obrozo.confee.core;

import fr.obrozo.confee.platform.Services;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Confee's own registry-like sources of choices.
 *
 * <p>Sources are added through {@link #register} and resolved through {@link #ids}.
 */
public final class PseudoRegistries {

    /** The installed top-level mod ids, taken from the platform. */
    public static final String MOD = "confee:mod";

    /** The replaceable mods, resolved through a registered source. */
    public static final String REPLACEABLE_MOD = "confee:replaceable_mod";

    /** The editable mods, resolved through a registered source. */
    public static final String EDITABLE_MOD = "confee:editable_mod";

    /**
     * A concurrent map, so register and ids can run on different threads.
     */
    private static final Map<String, Supplier<Collection<String>>> SOURCES =
            new ConcurrentHashMap<>();

    private PseudoRegistries() {}

    /** Registers the source of a registry-like list of ids. */
    public static void register(String registry, Supplier<Collection<String>> source) {
        // Registering again replaces the earlier source. A source registered under MOD is never
        // used, since ids resolves MOD first.
        SOURCES.put(registry, source);
    }

    /** Whether {@code registry} belongs to Confee rather than the game's registries. */
    public static boolean isPseudo(String registry) {
        // Only these three ids count; a source registered under any other name is not pseudo.
        return MOD.equals(registry)
                || REPLACEABLE_MOD.equals(registry)
                || EDITABLE_MOD.equals(registry);
    }

    /**
     * Whether this source picks from installed mods rather than registry entries.
     */
    public static boolean isModList(String registry) {
        return isPseudo(registry);
    }

    /** The ids of {@code registry}, empty when it has no registered source. */
    public static Collection<String> ids(String registry) {
        if (MOD.equals(registry)) {
            return Services.PLATFORM.getTopLevelModIds();
        }
        Supplier<Collection<String>> source = SOURCES.get(registry);
        // The supplier is called on every lookup with no caching. An unknown registry gives an
        // empty list.
        return source == null ? List.of() : source.get();
    }
}
