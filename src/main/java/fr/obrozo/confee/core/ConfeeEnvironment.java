package fr.obrozo.confee.core;

import fr.obrozo.confee.platform.Services;

import java.nio.file.Path;
import java.util.function.Supplier;

/** Where configs are stored and on which side we're running. */
public record ConfeeEnvironment(Path configDir, boolean development, boolean client) {

    /**
     * Evaluated on every current() call, so platform values are read again each time until
     * override replaces the supplier.
     */
    private static java.util.function.Supplier<ConfeeEnvironment> source = () -> new ConfeeEnvironment(
            Services.PLATFORM.getConfigDir(), Services.PLATFORM.isDevelopmentEnvironment(), Services.PLATFORM.isClient());

    public static ConfeeEnvironment current() {
        return source.get();
    }

    /** Replaces the environment returned by {@link #current()}. */
    public static void override(ConfeeEnvironment environment) {
        // From now on current() returns this same instance.
        source = () -> environment;
    }
}
