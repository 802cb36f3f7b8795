package fr.obrozo.confee.external;

import fr.obrozo.confee.ConfeeLog;
import fr.obrozo.confee.api.ConfigFormat;
import fr.obrozo.confee.api.ConfigScope;
import fr.obrozo.confee.api.Theme;
import fr.obrozo.confee.core.ConfigSchema;
import fr.obrozo.confee.core.ConfigSource;
import fr.obrozo.confee.core.EditableConfig;
import fr.obrozo.confee.core.FileStamp;
import fr.obrozo.confee.core.ListActions;
import fr.obrozo.confee.core.Option;
import fr.obrozo.confee.core.Section;
import fr.obrozo.confee.format.AtomicFiles;
import fr.obrozo.confee.format.FormatAdapter;
import fr.obrozo.confee.format.FormatException;
import fr.obrozo.confee.format.Formats;
import fr.obrozo.confee.format.ListEdits;
import fr.obrozo.confee.format.ParsedDocument;
import fr.obrozo.confee.format.ParsedList;
import fr.obrozo.confee.format.ParsedValue;
import fr.obrozo.confee.format.SourceText;
import fr.obrozo.confee.format.ValueKind;
import fr.obrozo.confee.format.hocon.HoconParser;

import java.io.IOException;
import java.nio.charset.CharacterCodingException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

/**
 * A config file of a mod that doesn't use Confee's API, edited raw in its own
 * format : each save rewrites only the values of the files whose text changed.
 */
public final class ExternalConfig implements EditableConfig {

    /** Load state of an external file. */
    public enum Status {
        /** Parsed, the options are live. */
        OK,
        /** Format not supported : listed only. */
        UNSUPPORTED_FORMAT,
        /** Supported format but unreadable or invalid : listed with its problem. */
        UNREADABLE
    }

    /**
     * Parse of one file plus what save and reload compare against: diskText is always the decoded
     * bytes on disk, while document may come from in-memory text, so the two differ exactly when
     * an edit is pending. The stamp feeds changedOnDisk, and prefix is the path this file's values
     * are nested under.
     */
    private record Member(Path file, ParsedDocument document, String diskText, FileStamp stamp, @Nullable ParsedDocument original, List<String> prefix) {}

    private final String modId;
    private final Path file;
    private final Path configDir;
    private final boolean backups;

    private Status status = Status.OK;
    @Nullable
    private String problem;
    @Nullable
    private ConfigSchema schema;
    private List<Member> members = List.of();
    private Map<Option<?>, RawSchemaBuilder.Binding> bindings = Map.of();
    /** In-memory text per file where an unsaved list change is pending. */
    private final Map<Path, String> working = new LinkedHashMap<>();
    /** Empty list -> one element, in the sample's style (when the right sample exists). */
    private Map<List<String>, String> templates = Map.of();

    private ExternalConfig(String modId, Path file, Path configDir, boolean backups) {
        this.modId = modId;
        this.file = file.toAbsolutePath().normalize();
        this.configDir = configDir.toAbsolutePath().normalize();
        this.backups = backups;
    }

    /** Reads the file and prepares the schema ; the file may be unsupported or broken. */
    public static ExternalConfig open(String modId, Path file, Path configDir, boolean backups) {
        var config = new ExternalConfig(modId, file, configDir, backups);
        config.read();
        return config;
    }

    /** Whether the file's format is supported for edition (otherwise listed only). */
    public static boolean isSupported(Path file) {
        return Formats.forFile(file).isPresent();
    }

    private static String extension(Path file) {
        String name = file.getFileName().toString();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private void read() {
        // Re-reading from disk drops any pending list edit.
        working.clear();
        if (!isSupported(file)) {
            status = Status.UNSUPPORTED_FORMAT;
            // A file without a dot is reported as "unknown format"; otherwise the problem is the
            // extension, e.g. ".cfg".
            problem = extension(file).isEmpty() ? "unknown format" : "." + extension(file);
            return;
        }
        try {
            members = load(Map.of());
        } catch (CharacterCodingException e) {
            fail("not UTF-8 text");
            return;
        } catch (FormatException e) {
            fail(e.getMessage());
            return;
        } catch (IOException e) {
            fail(e.getMessage());
            return;
        }
        status = Status.OK;
        problem = null;
        buildSchema();
    }

    /** Parses the file and its includes ; {@code texts} overrides members' text. */
    private List<Member> load(Map<Path, String> texts) throws IOException, FormatException {
        var adapter = Formats.forFile(file).orElseThrow();
        SourceText main = source(file, texts);
        if (adapter != Formats.HOCON) {
            ParsedDocument document = adapter.parse(main);
            return List.of(member(file, document, List.of()));
        }
        var resolver = (HoconParser.IncludeResolver) (from, name) -> {
            Path found = includedFile(from == null ? file : from, name);
            if (found == null) return null;
            try {
                return new HoconParser.Source(found, source(found, texts));
            } catch (IOException e) {
                throw new FormatException("Cannot read the included file " + name + ": " + e.getMessage(), 1, 1);
            }
        };
        List<Member> out = new ArrayList<>();
        for (HoconParser.Member m : HoconParser.parse(file, main, resolver)) {
            // Normalized so the path matches the keys of texts and the paths from backupPath.
            out.add(member(Objects.requireNonNull(m.file()).toAbsolutePath().normalize(), m.document(), m.prefix()));
        }
        return out;
    }

    /** HOCON include resolution : the written name, with its usual extensions, next to the file. */
    @Nullable
    private Path includedFile(Path from, String name) {
        Path base = from.toAbsolutePath().normalize().getParent();
        // The first existing candidate wins: for "extra" the order is extra, then extra.conf, then
        // extra.json.
        for (String candidate : List.of(name, name + ".conf", name + ".json")) {
            Path found = base.resolve(candidate).toAbsolutePath().normalize();
            // Includes that resolve outside the config folder are skipped. Path.startsWith
            // compares whole name elements, so "config2" doesn't match "config".
            if (found.startsWith(configDir) && Files.isRegularFile(found)) return found;
        }
        return null;
    }

    private SourceText source(Path path, Map<Path, String> texts) throws IOException {
        // The disk copy is read even when text overrides it, to keep the file's BOM and line
        // separator.
        SourceText disk = SourceText.decode(Files.readAllBytes(path));
        String text = texts.get(path);
        return text == null ? disk : new SourceText(text, disk.bom(), disk.lineSeparator());
    }

    private Member member(Path path, ParsedDocument document, List<String> prefix) throws IOException {
        // diskText is re-read from disk rather than taken from the document, whose text may be an
        // override.
        var disk = SourceText.decode(Files.readAllBytes(path));
        return new Member(path, document, disk.text(), FileStamp.of(path), readOriginal(path, prefix), List.copyOf(prefix));
    }

    private void buildSchema() {
        var documents = new ArrayList<ParsedDocument>();
        var originals = new ArrayList<ParsedDocument>();
        for (Member m : members) {
            documents.add(m.document());
            // May hold nulls; it stays index-aligned with documents, which is the member index
            // used by binding.file().
            originals.add(m.original());
        }
        // Empty lists get a template only when a sample can be turned into
        // one element in the sample's style.
        templates = new LinkedHashMap<>();
        for (Member m : members) {
            var values = new ArrayList<>(m.document().values());
            values.addAll(m.document().nestedValues());
            for (ParsedValue value : values) {
                // Only lists that are currently empty get a template.
                if (value.kind() != ValueKind.LIST || !((List<?>) value.value()).isEmpty()) continue;
                String text = emptyListText(m, value);
                if (text != null) templates.put(value.path(), text);
            }
        }
        var result = RawSchemaBuilder.build(documents, originals, templates.keySet(), this::listActions);
        this.bindings = result.bindings();
        this.schema = new ConfigSchema(modId, readableName(), ConfigScope.CLIENT, confeeFormat(), file, Theme.DEFAULT, ConfigSource.RAW_FILE, result.root());
    }

    private ListActions listActions(List<String> path) {
        return new ListActions() {
            @Override
            public boolean add(Map<Option<?>, Object> pending) {
                if (templates.containsKey(path)) {
                    String filled = templates.get(path);
                    // Used only while the list is still empty in that file; otherwise null lets
                    // the next file be tried.
                    return changeText(path, pending, owner -> owner.document().find(path)
                            .filter(v -> v.kind() == ValueKind.LIST && ((List<?>) v.value()).isEmpty())
                            .map(v -> {
                                String text = owner.document().source().text();
                                // Splices the template over the empty list's span, e.g. "a = []"
                                // with start 4, end 6 and "[1]" gives "a = [1]".
                                return text.substring(0, v.start()) + filled + text.substring(v.end());
                            }).orElse(null));
                }
                // A list with no template, or one that already has items, grows by copying its
                // last element.
                return changeList(path, pending, ListEdits::duplicateLast);
            }

            @Override
            public boolean remove(int index, Map<Option<?>, Object> pending) {
                return changeList(path, pending, (text, list) -> ListEdits.remove(text, list, index));
            }

            @Override
            public boolean move(int index, int delta, Map<Option<?>, Object> pending) {
                return changeList(path, pending, (text, list) -> ListEdits.move(text, list, index, delta));
            }
        };
    }

    /** Rewrites one list, editing the file where it is declared, then reloads. */
    private boolean changeList(List<String> path, Map<Option<?>, Object> pending, BiFunction<String, ParsedList, String> change) {
        return changeText(path, pending, owner -> owner.document().list(path)
                .map(list -> change.apply(owner.document().source().text(), list)).orElse(null));
    }

    /** Rewrites one list of the file owning it (changed text, or null to try the next file), then reloads. */
    private boolean changeText(List<String> path, Map<Option<?>, Object> pending, Function<Member, String> change) {
        // Unreadable, unsupported or empty states refuse list edits.
        if (status != Status.OK || members.isEmpty()) return false;
        try {
            // Pending screen values are first written into every file's text, so the list edit
            // starts from them and they aren't lost. The reparse gives offsets that match the text
            // the change receives.
            Map<Path, String> texts = editedTexts(pending);
            List<Member> withValues = load(texts);
            boolean done = false;
            // The first file whose change returns text wins, in the parser's member order; null
            // means the list isn't declared in that file.
            for (Member owner : withValues) {
                String changedText = change.apply(owner);
                if (changedText != null) {
                    texts.put(owner.file(), changedText);
                    done = true;
                    break;
                }
            }
            // Thrown only to reach the catch below: it is logged and the call returns false, with
            // members and schema unchanged.
            if (!done) throw new IllegalStateException("no list " + String.join(".", path));
            // Re-read so the schema follows the rewrite, then record what
            // changed: the next ordinary save flushes the list with the rest.
            List<Member> changed = load(texts);
            // working only flags pending structure; the edited text itself lives in the new parse
            // trees. It covers every file differing from disk, including value-only differences.
            working.clear();
            for (Member m : changed) {
                if (!m.document().source().text().equals(m.diskText())) {
                    working.put(m.file(), m.document().source().text());
                }
            }
            // Replaced only after both parses succeed, so a failed edit leaves the previous state
            // intact.
            members = changed;
        } catch (IOException | FormatException | RuntimeException e) {
            ConfeeLog.warn("Cannot change the list {} of {}: {}", String.join(".", path), relativePath(), e.getMessage());
            return false;
        }
        // Bindings point at value nodes of a given parse, so they are rebuilt against the new
        // members.
        buildSchema();
        return true;
    }

    /** Text of the empty list's first element in the sample's style, from the backed-up original or the file on disk. */
    @Nullable
    private String emptyListText(Member member, ParsedValue empty) {
        var sources = new ArrayList<ParsedDocument>();
        // The backup is tried before the disk text, so a sample that has since been emptied on
        // disk is still found.
        if (member.original() != null) sources.add(member.original());
        var adapter = Formats.forFile(file).orElseThrow();
        try {
            var disk = new SourceText(member.diskText(), false, SourceText.detectLineSeparator(member.diskText()));
            // HOCON is parsed with the member's prefix so paths line up with the empty list's
            // path.
            sources.add(adapter == Formats.HOCON ? HoconParser.parse(disk, member.prefix()) : adapter.parse(disk));
        } catch (FormatException ignored) {
        }
        String text = member.document().source().text();
        for (ParsedDocument source : sources) {
            ParsedList list = source.list(empty.path()).orElse(null);
            // A source without the list, or with the list empty, gives no sample.
            if (list == null || list.items().isEmpty()) continue;
            ParsedList.Item first = list.items().get(0);
            String sourceText = source.source().text();
            String element = sourceText.substring(first.valueStart(), first.end());
            // Outside YAML the element starts a flow list ; in YAML it is reused
            // as is only when it sits at the same indentation as the empty list.
            if (adapter != Formats.YAML) return "[" + element + "]";
            // lastIndexOf returns -1 on the first line, so lineStart becomes 0.
            int lineStart = text.lastIndexOf('\n', empty.start() - 1) + 1;
            int sourceLineStart = sourceText.lastIndexOf('\n', first.valueStart() - 1) + 1;
            // The YAML element is reused only if the empty list starts its line after whitespace
            // only and sits at the same column as the sample item, e.g. both at column 4.
            if (text.substring(lineStart, empty.start()).isBlank()
                    && empty.start() - lineStart == first.valueStart() - sourceLineStart) {
                return element;
            }
        }
        return null;
    }

    /** Edited text per file, one pass per parse tree (binding value nodes are per-parse). */
    private Map<Path, String> editedTexts(Map<Option<?>, Object> values) {
        var changes = new ArrayList<Map<ParsedValue, Object>>();
        // One change map per member, indexed like the documents given to RawSchemaBuilder.
        for (int i = 0; i < members.size(); i++) changes.add(new LinkedHashMap<>());
        values.forEach((option, value) -> {
            var binding = bindings.get(option);
            // Options without a binding are ignored.
            if (binding != null) changes.get(binding.file()).put(binding.value(), toFileValue(value));
        });
        var texts = new LinkedHashMap<Path, String>();
        var adapter = Formats.forFile(file).orElseThrow();
        for (int i = 0; i < members.size(); i++) {
            Member m = members.get(i);
            // Every member gets a text, even with no changes; save skips those equal to the disk
            // text.
            texts.put(m.file(), m.document().edit(changes.get(i), adapter.values()));
        }
        return texts;
    }

    /** Whether an unsaved list change is waiting. */
    @Override
    public boolean hasUnsavedStructure() {
        return !working.isEmpty();
    }

    /** Drops pending structural edits by re-reading the files. */
    @Override
    public void discard() {
        // Only list edits live here; plain value edits are not touched.
        if (!working.isEmpty()) read();
    }

    private ConfigFormat confeeFormat() {
        return switch (extension(file)) {
            case "json", "jsonc" -> ConfigFormat.JSON;
            case "json5" -> ConfigFormat.JSON5;
            case "yml", "yaml" -> ConfigFormat.YAML;
            case "properties", "ini", "cfg" -> ConfigFormat.PROPERTIES;
            // Any other extension maps to TOML.
            default -> ConfigFormat.TOML;
        };
    }

    private void fail(String reason) {
        status = Status.UNREADABLE;
        problem = reason;
        // Emptying members disables save and list edits. If the first read fails, schema stays
        // null: schema() throws and root() returns an empty root.
        members = List.of();
        ConfeeLog.warn("Cannot read {} of mod {}: {}", relativePath(), modId, reason);
    }

    /** Backed-up original of a file, parsed in the file's own format, or null. */
    @Nullable
    private ParsedDocument readOriginal(Path path, List<String> prefix) {
        Path backup = backupPath(path);
        // No backup means no original sample.
        if (!Files.isRegularFile(backup)) return null;
        try {
            var text = SourceText.decode(Files.readAllBytes(backup));
            var adapter = Formats.forFile(file).orElseThrow();
            // Parsed with the main file's adapter, and for HOCON with the include prefix.
            return adapter == Formats.HOCON ? HoconParser.parse(text, prefix) : adapter.parse(text);
        } catch (IOException | FormatException e) {
            ConfeeLog.warn("Ignoring unreadable backup {}: {}", backup, e.getMessage());
            return null;
        }
    }

    @Override
    public ConfigSchema schema() {
        return Objects.requireNonNull(schema, "file not readable");
    }

    @Override
    public void save() {
        if (status != Status.OK || members.isEmpty()) return;
        var values = new LinkedHashMap<Option<?>, Object>();
        // Every bound option's current value is written, not only the changed ones.
        bindings.keySet().forEach(option -> values.put(option, option.get()));
        Map<Path, String> texts;
        try {
            texts = editedTexts(values);
        } catch (IllegalArgumentException e) {
            ConfeeLog.error("Cannot save " + relativePath(), e);
            return;
        }
        for (Member m : members) {
            String text = texts.get(m.file());
            // Files whose text didn't change are left untouched.
            if (text == null || text.equals(m.diskText())) continue;
            String name = relativePath(m.file(), configDir);
            try {
                // The backup is taken before the first write, and never refreshed later.
                if (backups) backupOriginal(m.file());
                // Encoded with that file's own BOM and line separator.
                AtomicFiles.write(m.file(), m.document().source().encode(text));
                ConfeeLog.info("Saved {} (mod {})", name, modId);
            } catch (IOException e) {
                // A failed write doesn't stop the other files; the reread below still follows.
                ConfeeLog.error("Cannot write " + name, e);
            }
        }
        // Re-parse : values and caches must match the bytes on disk.
        read();
    }

    private static Object toFileValue(Object value) {
        // Integers are written as longs.
        return value instanceof Integer i ? (long) i : value;
    }

    /** First-edit backup of an original file, under confee/backups. */
    private void backupOriginal(Path path) throws IOException {
        Path backup = backupPath(path);
        // An existing backup is kept, so it always holds the content from before the first edit.
        if (Files.exists(backup)) return;
        Files.createDirectories(backup.getParent());
        Files.copy(path, backup);
        ConfeeLog.info("Backed up the original {} to {}", relativePath(path, configDir),
                configDir.relativize(backup));
    }

    @Override
    public void fireOnChange() {
        // External files have no change listeners.
    }

    @Override
    public boolean changedOnDisk() {
        // Compares against the stamps taken at the last load; a failed read never reports a
        // change.
        return status == Status.OK && members.stream().anyMatch(m -> !FileStamp.of(m.file()).equals(m.stamp()));
    }

    /** Whether any external backup exists for this file. */
    public boolean hasBackup() {
        // The main file's backup is also checked, since members is empty when the file couldn't be
        // read.
        return members.stream().anyMatch(m -> Files.isRegularFile(backupPath(m.file()))) || Files.isRegularFile(backupPath());
    }

    /** Restores every backed-up file (main and includes) and reloads ; true if something was restored. */
    public boolean restoreOriginal() {
        var files = new ArrayList<Path>();
        // The main file comes first and is included even when unreadable, so a broken file can
        // still be restored.
        files.add(file);
        members.forEach(m -> {
            if (!files.contains(m.file())) files.add(m.file());
        });
        boolean any = false;
        for (Path path : files) {
            Path backup = backupPath(path);
            if (!Files.isRegularFile(backup)) continue;
            try {
                AtomicFiles.write(path, Files.readAllBytes(backup));
                ConfeeLog.info("Restored the original {}", relativePath(path, configDir));
                any = true;
            } catch (IOException e) {
                ConfeeLog.error("Cannot restore " + relativePath(path, configDir), e);
                // Stops at the first failure without reloading; files restored before it stay
                // written.
                return false;
            }
        }
        if (any) read();
        return any;
    }

    /** Path of this file's backup. */
    public Path backupPath() {
        return backupPath(file);
    }

    private Path backupPath(Path path) {
        // E.g. config/mymod/a.toml maps to config/confee/backups/mymod/a.toml; a file outside the
        // folder keeps only its name.
        Path relative = path.startsWith(configDir) ? configDir.relativize(path) : path.getFileName();
        return configDir.resolve("confee").resolve("backups").resolve(relative);
    }

    public String modId() {
        return modId;
    }

    public Path file() {
        return file;
    }

    public Status status() {
        return status;
    }

    @Nullable
    public String problem() {
        return problem;
    }

    /** Path relative to the config folder, '/'-separated. */
    public String relativePath() {
        return relativePath(file, configDir);
    }

    /** Path relative to the config folder, '/'-separated. */
    public static String relativePath(Path file, Path configDir) {
        Path f = file.toAbsolutePath().normalize();
        Path dir = configDir.toAbsolutePath().normalize();
        // A file outside the folder keeps its absolute path.
        Path relative = f.startsWith(dir) ? dir.relativize(f) : f;
        return relative.toString().replace('\\', '/');
    }

    /** Readable screen name : the file name when nested, otherwise the file name without the mod id duplicate. */
    @Nullable
    public String readableName() {
        return readableName(modId, file, configDir);
    }

    /** Readable screen name for a file of a mod. */
    @Nullable
    public static String readableName(String modId, Path file, Path configDir) {
        Path f = file.toAbsolutePath().normalize();
        Path dir = configDir.toAbsolutePath().normalize();
        Path relative = f.startsWith(dir) ? dir.relativize(f) : f.getFileName();
        String base = ConfigDiscovery.baseName(relative.getFileName().toString());
        // For a nested file, the base name is returned unchanged.
        if (relative.getNameCount() > 1) return base; // in a subfolder : keep the base name as is
        String compactBase = ConfigDiscovery.compact(base);
        String compactId = ConfigDiscovery.compact(modId);
        if (compactBase.equals(compactId)) return null; // <modid>.* : the title already says it
        String lower = base.toLowerCase(Locale.ROOT);
        for (String variant : new String[]{modId, modId.replace('_', '-'), modId.replace('-', '_')}) {
            String v = variant.toLowerCase(Locale.ROOT);
            // Strips the id plus one separator character, and needs at least one character after
            // it: "coolmod-client" for mod "coolmod" gives "client", "coolmodextra" stays whole.
            if (lower.startsWith(v) && lower.length() > v.length() + 1
                    && !Character.isLetterOrDigit(lower.charAt(v.length()))) return base.substring(v.length() + 1);
        }
        return base;
    }

    public Section root() {
        // An unreadable file shows an empty root.
        return schema == null ? Section.root(null) : schema.root();
    }
}
