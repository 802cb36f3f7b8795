package fr.obrozo.confee.core;

import fr.obrozo.confee.api.ConfigFormat;
import fr.obrozo.confee.api.ConfigScope;
import fr.obrozo.confee.api.Layout;
import fr.obrozo.confee.api.Theme;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * Description of a configuration: what it edits, where it lives and how it is
 * displayed.
 */
public final class ConfigSchema {

    private final String modId;
    private final @Nullable String name;
    private final ConfigScope scope;
    private final ConfigFormat format;
    private final Path filePath;
    private final Theme theme;
    private final ConfigSource source;
    private final Section root;
    private final Layout layout;

    // File options, set through #withFileOptions.
    private boolean writeDefaults;
    /**
     * Starts as an empty immutable list, so legacyFiles() never returns null even when
     * withFileOptions is never called.
     */
    private List<String> legacyFiles = List.of();

    public ConfigSchema(String modId, @Nullable String name, ConfigScope scope,
                        ConfigFormat format, Path filePath, Theme theme, ConfigSource source,
                        Section root) {
        // Delegates with Layout.DEFAULT so both constructors run the same null checks.
        this(modId, name, scope, format, filePath, theme, source, root, Layout.DEFAULT);
    }

    public ConfigSchema(String modId, @Nullable String name, ConfigScope scope,
                        ConfigFormat format, Path filePath, Theme theme, ConfigSource source,
                        Section root, Layout layout) {
        this.layout = Objects.requireNonNull(layout);
        this.modId = Objects.requireNonNull(modId);
        // An empty name is stored as null, so id() and fileName agree on it: "" gives "modid",
        // never "modid:" or "modid-".
        this.name = (name == null || name.isEmpty()) ? null : name;
        this.scope = Objects.requireNonNull(scope);
        this.format = Objects.requireNonNull(format);
        this.filePath = Objects.requireNonNull(filePath);
        this.theme = Objects.requireNonNull(theme);
        this.source = Objects.requireNonNull(source);
        this.root = Objects.requireNonNull(root);
    }

    /**
     * File name for a mod id + optional custom config name. The name is prefixed
     * with the mod id ({@code modid-name.<extension>}).
     */
    public static String fileName(String modId, @Nullable String name, ConfigFormat format) {
        // For example, ("foo", "bar") gives "foo-bar.<extension>", and ("foo", null) or ("foo",
        // "") gives "foo.<extension>".
        String base = (name == null || name.isEmpty()) ? modId : modId + "-" + name;
        return base + "." + format.extension();
    }

    /** The mod that owns this config. */
    public String modId() { return modId; }

    /** The custom config name, or null for the default config. */
    public @Nullable String name() { return name; }

    /** Stable identifier: {@code modid} or {@code modid:name}. */
    public String id() { return name == null ? modId : modId + ":" + name; }

    /** Scope. */
    public ConfigScope scope() { return scope; }

    /** File format. */
    public ConfigFormat format() { return format; }

    /** File path. */
    public Path filePath() { return filePath; }

    /** Editor layout. */
    public Layout layout() { return layout; }

    /** Visual theme. */
    public Theme theme() { return theme; }

    /** Origin of this schema. */
    public ConfigSource source() { return source; }

    /** Root section. */
    public Section root() { return root; }

    /** Whether the file should be written fully filled with defaults. */
    public boolean writeDefaults() { return writeDefaults; }

    /** Legacy file names of this config. */
    public List<String> legacyFiles() { return legacyFiles; }

    /**
     * Sets the file options. Schemas that never call this keep writeDefaults off
     * and no legacy files.
     */
    public ConfigSchema withFileOptions(boolean writeDefaults, List<String> legacyFiles) {
        // This changes this instance in place and returns it for chaining. Every holder of the
        // schema sees the new options.
        this.writeDefaults = writeDefaults;
        // List.copyOf takes a snapshot, so later edits to the caller's list are not seen here. It
        // throws NullPointerException on a null list or a null element.
        this.legacyFiles = List.copyOf(legacyFiles);
        return this;
    }
}
