package fr.obrozo.confee.external;

import fr.obrozo.confee.ConfeeLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Finds, for an external mod, the files in the shared {@code config/} root that belong to it:
 * root files attributed to the mod's id and the contents of sub-folders attributed to it.
 * Files that name no mod are not found here; manual association covers them.
 */
public final class ConfigDiscovery {
    /** Files larger than this are not offered for editing. */
    static final long MAX_SIZE = 1L << 20;

    /** Folder name skipped when walking the config root. */
    static final String CONFEE_DIR = "confee";

    /** The mod metadata discovery needs. */
    public record ModInfo(String id, String displayName) {}

    private ConfigDiscovery() {}

    /**
     * Scans {@code configDir} (top level, plus the sub-folders attributed to a known mod) and
     * attributes each file to a mod. Returns a map {@code modId -> absolute paths} (sorted);
     * mods with no file are omitted.
     */
    public static Map<String, List<Path>> discover(
            Path configDir,
            Collection<ModInfo> mods,
            Set<Path> excluded,
            Map<String, List<String>> manual,
            Set<String> ignored) {
        // Keeps mods in the order their first file was found.
        Map<String, List<Path>> result = new LinkedHashMap<>();
        if (!Files.isDirectory(configDir)) {
            return result;
        }
        // Normalized and absolute, so that relativize and the excluded lookup compare paths in the
        // same form. Excluded entries must use that form too.
        Path root = configDir.toAbsolutePath().normalize();

        for (Path file : candidates(root, mods)) {
            if (excluded.contains(file) || !isEditableCandidate(file)) {
                continue;
            }
            Path relative = root.relativize(file);
            // Root files are attributed by their own name; sub-folder files by the folder they sit in.
            String key = relative.getNameCount() == 1
                    ? baseName(relative.getFileName().toString())
                    : relative.getName(0).toString();
            boolean rootFile = relative.getNameCount() == 1;
            String owner = owner(key, rootFile, mods);
            // An ignored mod is dropped even when a file clearly belongs to it.
            if (owner == null || ignored.contains(owner)) {
                continue;
            }
            result.computeIfAbsent(owner, o -> new ArrayList<>()).add(file);
        }

        // Manual associations add the files that attribution cannot find.
        manual.forEach((modId, paths) -> {
            if (ignored.contains(modId)) {
                return;
            }
            for (String path : paths) {
                // Manual entries resolve against the root, and an absolute string resolves to
                // itself. These files skip isEditableCandidate, so the size, name and binary rules
                // do not apply to them.
                Path resolved = root.resolve(path).toAbsolutePath().normalize();
                // May create an empty list when nothing resolves; it is removed below.
                List<Path> files = result.computeIfAbsent(modId, id -> new ArrayList<>());
                if (Files.isRegularFile(resolved)
                        && !files.contains(resolved)
                        && !excluded.contains(resolved)) {
                    files.add(resolved);
                }
            }
        });

        result.values().removeIf(List::isEmpty);
        // Sorting happens after the merge, so manual files land in path order alongside discovered
        // ones.
        result.values().forEach(java.util.Collections::sort);
        return result;
    }

    /** Lists the root files and the files inside sub-folders attributed to a mod. */
    private static List<Path> candidates(Path root, Collection<ModInfo> mods) {
        List<Path> out = new ArrayList<>();
        try (Stream<Path> top = Files.list(root)) {
            for (Path entry : (Iterable<Path>) top::iterator) {
                if (Files.isRegularFile(entry)) {
                    out.add(entry.toAbsolutePath().normalize());
                } else if (Files.isDirectory(entry)
                        && !entry.getFileName().toString().equalsIgnoreCase(CONFEE_DIR)
                        && owner(entry.getFileName().toString(), false, mods) != null) {
                    // A sub-folder is only worth walking when attributed to a mod.
                    try (Stream<Path> inner = Files.walk(entry)) {
                        inner.filter(Files::isRegularFile)
                                .map(p -> p.toAbsolutePath().normalize())
                                .forEach(out::add);
                    } catch (IOException | UncheckedIOException e) {
                        ConfeeLog.warn("Cannot list the config folder {}: {}", entry.getFileName(), e.getMessage());
                    }
                }
            }
        } catch (IOException e) {
            // Whatever was collected before the failure is still returned.
            ConfeeLog.warn("Cannot list the config folder: {}", e.getMessage());
        }
        return out;
    }

    /** Real text, not a backup, temp or lock file, and small enough. */
    static boolean isEditableCandidate(Path file) {
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        // The name is lowercased first, so ".BAK" is excluded too. A leading dot excludes hidden
        // files.
        if (name.endsWith(".bak")
                || name.endsWith(".old")
                || name.contains(".broken-")
                || name.endsWith(".confee-tmp")
                || name.endsWith(".tmp")
                || name.endsWith(".lock")
                || name.startsWith(".")) {
            return false;
        }
        try {
            if (Files.size(file) > MAX_SIZE) {
                return false;
            }
            return !isBinary(file);
        } catch (IOException e) {
            // A file whose size cannot be read is treated as not editable.
            return false;
        }
    }

    /** A NUL byte in the head marks the file as binary. */
    private static boolean isBinary(Path file) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            // Only the first 8192 bytes are checked; a NUL byte later in the file goes unnoticed.
            byte[] head = in.readNBytes(8192);
            for (byte b : head) {
                if (b == 0) {
                    return true;
                }
            }
            return false;
        }
    }

    /** {@code example-mod.toml} -> {@code example-mod}. */
    static String baseName(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // With dot > 0, ".hidden" stays whole, and "a.b.toml" becomes "a.b".
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    /**
     * The mod a name is for, or {@code null} when none matches. Matches compact forms (case,
     * dashes, underscores folded away) against the mod id or display name; for root files, a name
     * starting with the id followed by {@code -} or {@code _} also matches. The longest matching
     * id wins.
     */
    static String owner(String key, boolean prefixAllowed, Collection<ModInfo> mods) {
        String lower = key.toLowerCase(Locale.ROOT);
        String compact = compact(lower);
        String best = null;
        int bestLength = -1;
        for (ModInfo mod : mods) {
            String id = mod.id().toLowerCase(Locale.ROOT);
            // "Example_Mod" and "example-mod" both compact to "examplemod" and match.
            boolean match = compact.equals(compact(id))
                    || compact.equals(compact(mod.displayName().toLowerCase(Locale.ROOT)));
            if (!match && prefixAllowed) {
                // Root files only: the key starts with the id followed by a separator.
                for (String variant : List.of(id, id.replace('_', '-'), id.replace('-', '_'))) {
                    if (lower.startsWith(variant + "-") || lower.startsWith(variant + "_")) {
                        match = true;
                        break;
                    }
                }
            }
            // Strictly greater, so on equal id lengths the first mod in iteration order keeps the
            // file.
            if (match && id.length() > bestLength) {
                best = mod.id();
                bestLength = id.length();
            }
        }
        return best;
    }

    /** Lowercase alphanumerics only. */
    static String compact(String s) {
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // isLetterOrDigit also keeps non-ASCII letters and digits.
            if (Character.isLetterOrDigit(c)) {
                out.append(Character.toLowerCase(c));
            }
        }
        return out.toString();
    }
}
