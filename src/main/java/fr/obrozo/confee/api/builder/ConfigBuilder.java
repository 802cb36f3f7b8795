/*
 * Collects a config's settings through chained setters, then build() turns them into a registered,
 * loaded handle. Every setter here calls checkNotBuilt first, so once build() has run any further
 * call throws IllegalStateException. build() validates the conditions of the section tree and
 * assembles a ConfigSchema whose file lies in the environment's config directory. It then wraps
 * the schema in a ConfigHandle, registers it with ConfeeRegistry, loads the file and, in
 * development, logs a report.
 */
package fr.obrozo.confee.api.builder;

import fr.obrozo.confee.api.ConfeeConfig;
import fr.obrozo.confee.api.ConfigFormat;
import fr.obrozo.confee.api.ConfigScope;
import fr.obrozo.confee.api.Layout;
import fr.obrozo.confee.api.Theme;
import fr.obrozo.confee.core.AnnotationConfigs;
import fr.obrozo.confee.core.ConfeeEnvironment;
import fr.obrozo.confee.core.ConfeeRegistry;
import fr.obrozo.confee.core.ConfigHandle;
import fr.obrozo.confee.core.ConfigSchema;
import fr.obrozo.confee.core.ConfigSource;
import fr.obrozo.confee.core.DevReport;
import fr.obrozo.confee.core.Section;

import java.util.List;
import java.util.Objects;

/**
 * Configuration builder, entry point of the fluent approach.
 */
public final class ConfigBuilder extends SectionBuilder {

    private final String modId;
    private final ConfeeEnvironment environment;
    private String name;
    private ConfigScope scope = ConfigScope.COMMON;
    private ConfigFormat format = ConfigFormat.TOML;
    private Theme theme = Theme.DEFAULT;
    private Layout layout = Layout.DEFAULT;
    private boolean built;
    private boolean writeDefaults;
    private List<String> legacyFiles = List.of();

    private ConfigBuilder(String modId, ConfeeEnvironment environment) {
        super(null, Section.root(null));
        // Checked after super() because Java needs the super call first; a null, empty or
        // whitespace-only id is rejected.
        if (modId == null || modId.isBlank()) {
            throw new IllegalArgumentException("[Confee] modId must not be empty");
        }
        this.modId = modId;
        this.environment = environment;
    }

    public static ConfigBuilder create(String modId) {
        return new ConfigBuilder(modId, ConfeeEnvironment.current());
    }

    /** Variant with an explicit environment. */
    public static ConfigBuilder create(String modId, ConfeeEnvironment environment) {
        return new ConfigBuilder(modId, environment);
    }

    /**
     * Display name; null or empty leaves it unset.
     */
    public ConfigBuilder name(String name) {
        checkNotBuilt();
        // Empty is folded into null so the schema and file name only ever see a real name or none.
        this.name = name == null || name.isEmpty() ? null : name;
        return this;
    }

    public ConfigBuilder scope(ConfigScope scope) {
        checkNotBuilt();
        this.scope = Objects.requireNonNull(scope);
        return this;
    }

    public ConfigBuilder format(ConfigFormat format) {
        checkNotBuilt();
        this.format = Objects.requireNonNull(format);
        return this;
    }

    /** Shortcut: adjust only the accent color of the current theme. */
    public ConfigBuilder accentColor(int argb) {
        checkNotBuilt();
        // Rebuilds from the current theme, so calling theme() afterwards replaces this accent,
        // while calling theme() before keeps the chosen theme with the new accent.
        this.theme = theme.toBuilder().accent(argb).build();
        return this;
    }

    public ConfigBuilder theme(Theme theme) {
        checkNotBuilt();
        this.theme = Objects.requireNonNull(theme);
        return this;
    }

    public ConfigBuilder layout(Layout layout) {
        checkNotBuilt();
        this.layout = Objects.requireNonNull(layout);
        return this;
    }

    /** Writes default values to the file. */
    public ConfigBuilder writeDefaults() {
        checkNotBuilt();
        this.writeDefaults = true;
        return this;
    }

    /** Old file paths of this config. */
    public ConfigBuilder legacyFiles(String... paths) {
        checkNotBuilt();
        // List.of copies the array into an immutable list, so later changes to the caller's array
        // have no effect; a null entry throws NullPointerException.
        this.legacyFiles = List.of(paths);
        return this;
    }

    /** Comment of the root section. */
    public ConfigBuilder comment(String comment) {
        checkNotBuilt();
        section.setComment(comment);
        return this;
    }

    /**
     * Finalizes the configuration: registers it, loads the file and returns the handle.
     */
    public ConfeeConfig<Void> build() {
        checkNotBuilt();
        // Set before validation and registration, so a build that throws partway still leaves the
        // builder locked and a second build() fails at checkNotBuilt.
        built = true;
        AnnotationConfigs.validateConditions(section, environment.development(), "config " + modId);
        ConfigSchema schema = new ConfigSchema(modId, name, scope, format,
                environment.configDir().resolve(ConfigSchema.fileName(modId, name, format)),
                theme, ConfigSource.CONFEE, section, layout)
                .withFileOptions(writeDefaults, legacyFiles);
        // The last flag is false only for a CLIENT-scoped config outside a client environment;
        // every other scope passes true.
        ConfigHandle<Void> handle = new ConfigHandle<>(schema, null,
                scope != ConfigScope.CLIENT || environment.client());
        ConfeeRegistry.register(handle);
        // Loading runs after registration, so the handle is already in the registry when its file
        // is read.
        handle.load();
        if (environment.development()) {
            DevReport.log(schema, null);
        }
        return handle;
    }

    // --- internals ---

    String modId() {
        return modId;
    }

    ConfeeEnvironment environment() {
        return environment;
    }

    void checkNotBuilt() {
        if (this.built) {
            throw new IllegalStateException("[Confee] Config builder of '" + modId + "' was already built");
        }
    }
}
