package fr.obrozo.confee.core;

import fr.obrozo.confee.ConfeeLog;
import fr.obrozo.confee.api.ConfeeConfig;
import fr.obrozo.confee.api.ConfigFormat;
import fr.obrozo.confee.api.ConfigScope;
import fr.obrozo.confee.format.AtomicFiles;
import fr.obrozo.confee.format.ConfeeFileMerger;
import fr.obrozo.confee.format.FormatAdapter;
import fr.obrozo.confee.format.FormatException;
import fr.obrozo.confee.format.Formats;
import fr.obrozo.confee.format.ParsedDocument;
import fr.obrozo.confee.format.SchemaBinder;
import fr.obrozo.confee.format.SourceText;

import java.io.IOException;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.gui.screens.Screen;

import org.jetbrains.annotations.Nullable;

/**
 * The runtime instance of a config: loads, saves, watches the file,
 * adapts to the environment (a CLIENT config stays inert on a server).
 */
public final class ConfigHandle<T> implements ConfeeConfig<T>, EditableConfig {

    private static final java.time.format.DateTimeFormatter BACKUP_DATE =
            java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    private final ConfigSchema schema;
    private final FormatAdapter adapter;
    @Nullable
    private final T instance;
    private final boolean active;
    private final List<Runnable> onChange = new CopyOnWriteArrayList<>();
    private FileStamp stamp = FileStamp.MISSING;

    public ConfigHandle(ConfigSchema schema, @Nullable T instance, boolean active) {
        // Refused before any field is set, so no handle exists for a SERVER schema.
        if (schema.scope() == ConfigScope.SERVER) {
            throw new UnsupportedOperationException("[Confee] Config '" + schema.id()
                    + "': SERVER scope is planned for a future version (server to client synchronization). Use CLIENT or COMMON.");
        }
        this.schema = schema;
        this.adapter = Formats.forConfee(schema.format());
        this.instance = instance;
        this.active = active;
    }

    @Override
    public ConfigSchema schema() {
        return schema;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Loads the file into the values. An unreadable file is backed up and recreated with the
     * default values. If the file is missing, it is created with the default values.
     */
    public void load() {
        if (!active) {
            return;
        }
        Path file = schema.filePath();
        // The legacy migration runs first. When it has settled the values, the file must not be
        // read again.
        if (migrateLegacyFile(file)) {
            return;
        }
        // The values have not been read yet, so save() writes them as they are and records the
        // stamp.
        if (!Files.exists(file)) {
            ConfeeLog.info("Creating {} with default values", fileName());
            save();
            return;
        }
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(file);
        } catch (IOException e) {
            // The values and the stamp stay unchanged, and the file is not touched.
            ConfeeLog.error("Cannot read " + fileName() + ", using default values", e);
            return;
        }
        try {
            ParsedDocument document = adapter.parseForSchema(SourceText.decode(bytes));
            // Stamped once parsing succeeds. A broken file is stamped instead by the rewrite in
            // recoverBrokenFile.
            stamp = FileStamp.of(file);
            SchemaBinder.Report report = SchemaBinder.load(schema.root(), document, fileName());
            if (!report.missing().isEmpty()) {
                ConfeeLog.info("{}: missing keys {} will be added on the next save", fileName(), report.missing());
            }
        } catch (FormatException | java.nio.charset.CharacterCodingException e) {
            recoverBrokenFile(file, e.getMessage());
        }
    }

    /**
     * Moves a file named in {@link ConfigSchema#legacyFiles} to the config file, keeping its values.
     * Returns true when the values are settled and the normal load must be skipped.
     */
    private boolean migrateLegacyFile(Path file) {
        for (String legacy : schema.legacyFiles()) {
            Path old;
            try {
                old = file.resolveSibling(legacy).normalize();
            } catch (java.nio.file.InvalidPathException e) {
                ConfeeLog.warn("{}: legacy file name '{}' is not valid: {}", schema.id(), legacy, e.getMessage());
                continue;
            }
            if (!Files.isRegularFile(old)) {
                continue;
            }
            boolean sameFile = sameFile(old, file);
            // The legacy name can resolve to the config file itself, for example when the names
            // differ only in case on a case-insensitive file system. If the real name already
            // matches exactly, there is nothing to migrate.
            if (sameFile && exactName(file)) {
                return false;
            }
            // An existing config file wins, and the legacy file is left untouched.
            if (!sameFile && Files.exists(file)) {
                ConfeeLog.info("{}: {} is not used, {} already exists", schema.id(), legacy, fileName());
                return false;
            }
            // Move the legacy file aside first so it can be restored if the migration fails.
            Path moving = old.resolveSibling(old.getFileName() + ".confee-migrating");
            try {
                Files.move(old, moving, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                ConfeeLog.error("Cannot move legacy file " + legacy + " to " + fileName(), e);
                return false;
            }
            try {
                SourceText source = SourceText.decode(Files.readAllBytes(moving));
                ParsedDocument document = adapter.parseForSchema(source);
                SchemaBinder.Report report = SchemaBinder.load(schema.root(), document, legacy);
                if (!report.missing().isEmpty()) {
                    ConfeeLog.info("{}: missing keys {} get their default value", legacy, report.missing());
                }
                Files.createDirectories(file.getParent());
                // Keeps the line separator and encoding of the legacy text. Merge is off, so the
                // output comes from the schema writer alone.
                writeFile(source, document, false);
                // writeFile logs write errors instead of throwing, so success is checked through
                // the file's presence.
                if (!Files.exists(file)) {
                    throw new IOException(fileName() + " was not written");
                }
                Files.delete(moving);
                ConfeeLog.info("Moved legacy config file {} to {}", legacy, fileName());
                return true;
            } catch (IOException | FormatException | RuntimeException e) {
                // Some values may already be bound: restore the legacy file and start from the defaults.
                ConfeeLog.warn("Cannot move legacy file {} to {} ({}); it is left as it was", legacy, fileName(), e.getMessage());
                // Decoding errors from SourceText.decode arrive as CharacterCodingException.
                boolean unreadable = e instanceof FormatException || e instanceof CharacterCodingException;
                try {
                    // Nothing is moved back if something already exists under the old name, for
                    // example when it is the config file that was just written.
                    if (!Files.exists(old)) {
                        Files.move(moving, old);
                    }
                } catch (IOException restore) {
                    ConfeeLog.error("Cannot restore legacy file " + legacy + " (it is in " + moving.getFileName()
                            + ")", restore);
                }
                resetValues();
                // After an I/O failure the defaults stand and the normal load is skipped. After an
                // unreadable legacy file, load() goes on with the config file.
                return !unreadable;
            }
        }
        return false;
    }

    /** True when both names point at the same file. */
    private static boolean sameFile(Path a, Path b) {
        try {
            // Any I/O error counts as different files.
            return Files.exists(b) && Files.isSameFile(a, b);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Whether the file on disk carries exactly the given name; on a case-insensitive file system
     * the real name may differ in case.
     */
    private static boolean exactName(Path file) {
        try {
            return file.toRealPath().getFileName().toString().equals(file.getFileName().toString());
        } catch (IOException e) {
            // When the real name cannot be read, it is assumed exact, so the migration is skipped.
            return true;
        }
    }

    /**
     * The file could not be read. Copy it to a timestamped backup and recreate it with the
     * default values.
     */
    private void recoverBrokenFile(Path file, String reason) {
        Path backup = file.resolveSibling(file.getFileName() + ".broken-"
                + LocalDateTime.now().format(BACKUP_DATE));
        ConfeeLog.warn("{} cannot be read ({}). It was copied to {} and recreated with default values.",
                fileName(), reason, backup.getFileName());
        try {
            Files.copy(file, backup);
        } catch (IOException e) {
            // With no backup, the broken file is not overwritten, so its contents are kept. Only
            // the in-memory values are reset.
            ConfeeLog.error("Cannot back up " + fileName() + "; the file is left untouched", e);
            resetValues();
            return;
        }
        resetValues();
        // There is no previous document, so the file is written from the defaults with "\n" and
        // UTF-8.
        writeFile(null, null, true);
    }

    /** Writes the current values, preserving the previously read structure. */
    @Override
    public void save() {
        if (!active) {
            return;
        }
        SourceText previousSource = null;
        ParsedDocument previous = null;
        Path file = schema.filePath();
        if (Files.exists(file)) {
            try {
                previousSource = SourceText.decode(Files.readAllBytes(file));
                // IOException also covers decoding errors. A file that cannot be parsed is
                // overwritten without merging.
                previous = adapter.parseForSchema(previousSource);
            } catch (IOException | FormatException e) {
                // Unreadable file: written again without merging.
                previous = null;
            }
        }
        writeFile(previousSource, previous, true);
    }

    private void writeFile(@Nullable SourceText previousSource, @Nullable ParsedDocument previous, boolean merge) {
        // The line separator of the existing file is kept. A new file uses "\n".
        String lineSeparator = previousSource != null ? previousSource.lineSeparator() : "\n";
        String text = Objects.requireNonNull(adapter.configWriter(), "no config writer")
                .write(schema, lineSeparator, previous);
        if (previous != null && merge) {
            text = ConfeeFileMerger.merge(adapter, schema, previous, text);
            // Nothing changed: leave the file as it is.
            if (text.equals(previous.source().text())) {
                stamp = FileStamp.of(schema.filePath());
                return;
            }
        }
        // The encoding of the previous text is kept. A new file is UTF-8.
        byte[] bytes = previousSource != null ? previousSource.encode(text) : text.getBytes(StandardCharsets.UTF_8);
        try {
            AtomicFiles.write(schema.filePath(), bytes);
            stamp = FileStamp.of(schema.filePath());
        } catch (IOException e) {
            // The failure is logged, not thrown, and the stamp keeps its previous value.
            ConfeeLog.error("Cannot write " + fileName(), e);
        }
    }

    /**
     * True if the file was modified outside the game since the last load/save.
     * Always false for an inactive config.
     */
    @Override
    public boolean changedOnDisk() {
        return active && !FileStamp.of(schema.filePath()).equals(stamp);
    }

    /** Loads the file again. */
    @Override
    public void reload() {
        load();
    }

    /** Resets all values to their defaults (without writing to the file). */
    @Override
    public void resetAll() {
        resetValues();
    }

    private void resetValues() {
        // Only in memory. The file changes only on the next save.
        schema.root().forEachOption(option -> option.reset());
    }

    /** Registers a callback run by {@link #fireOnChange()}. */
    @Override
    public void onChange(Runnable callback) {
        onChange.add(callback);
    }

    @Override
    public void fireOnChange() {
        // The copy-on-write list lets a callback register others while the loop runs; they are not
        // run in this pass. One failing callback does not stop the rest.
        for (Runnable callback : onChange) {
            try {
                callback.run();
            } catch (RuntimeException e) {
                ConfeeLog.error("onChange callback of " + schema.id() + " threw an exception", e);
            }
        }
    }

    @Nullable
    @Override
    public T get() {
        return instance;
    }

    @Override
    public Screen createScreen(Screen parent) {
        // Throws IllegalStateException where no client factory was installed.
        return (Screen) ClientBridge.createScreen(this, parent);
    }

    @Override
    public String modId() {
        return schema.modId();
    }

    @Nullable
    @Override
    public String name() {
        return schema.name();
    }

    @Override
    public ConfigScope scope() {
        return schema.scope();
    }

    private String fileName() {
        return schema.filePath().getFileName().toString();
    }

    /** Computes the file path of a config without needing a schema. */
    static Path filePath(ConfeeEnvironment environment, String modId, @Nullable String name, ConfigFormat format) {
        return environment.configDir().resolve(ConfigSchema.fileName(modId, name, format));
    }

    /** True if the config is active in this environment. */
    static boolean isActive(ConfeeEnvironment environment, ConfigScope scope) {
        // Only CLIENT configs depend on the side. COMMON configs are always active.
        return scope != ConfigScope.CLIENT || environment.client();
    }
}
