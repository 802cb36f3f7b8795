package fr.obrozo.confee.format;

import fr.obrozo.confee.api.ConfigFormat;
import fr.obrozo.confee.format.cfg.CfgAdapter;
import fr.obrozo.confee.format.hocon.HoconAdapter;
import fr.obrozo.confee.format.ini.IniAdapter;
import fr.obrozo.confee.format.json.JsonAdapter;
import fr.obrozo.confee.format.properties.PropertiesAdapter;
import fr.obrozo.confee.format.toml.TomlAdapter;
import fr.obrozo.confee.format.yaml.YamlAdapter;

import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * Resolves the format adapter from a file extension. All built-in formats are registered by
 * default; {@link #forConfee} bridges the public {@link ConfigFormat}.
 */
public final class Formats {

    /**
     * Each constant is one shared instance, returned for every file of that format.
     */
    public static final FormatAdapter TOML = new TomlAdapter();
    /**
     * The JSON flavours share one adapter class and differ only by name and two flags.
     */
    public static final FormatAdapter JSON = new JsonAdapter("JSON", false, true);
    public static final FormatAdapter JSONC = new JsonAdapter("JSONC", false, false);
    public static final FormatAdapter JSON5 = new JsonAdapter("JSON5", true, true);
    public static final FormatAdapter YAML = new YamlAdapter();
    public static final FormatAdapter PROPERTIES = new PropertiesAdapter();
    public static final FormatAdapter INI = new IniAdapter();
    public static final FormatAdapter CFG = new CfgAdapter();
    public static final FormatAdapter HOCON = new HoconAdapter();

    /**
     * Keys are lower-case and dot-free to match extension(). Map.ofEntries throws at class
     * initialisation on a duplicate key, and the map is immutable. Several extensions may share an
     * adapter, as yml and yaml do.
     */
    private static final Map<String, FormatAdapter> BY_EXTENSION = Map.ofEntries(
            Map.entry("toml", TOML),
            Map.entry("json", JSON),
            Map.entry("jsonc", JSONC),
            Map.entry("json5", JSON5),
            Map.entry("yml", YAML),
            Map.entry("yaml", YAML),
            Map.entry("properties", PROPERTIES),
            Map.entry("ini", INI),
            Map.entry("cfg", CFG),
            Map.entry("conf", HOCON),
            Map.entry("hocon", HOCON)
    );

    private Formats() {
    }

    /**
     * The format registered for the file's extension, if any.
     *
     * @param file the configuration file, by its extension.
     * @return the format, or empty when the extension is unknown.
     */
    public static Optional<FormatAdapter> forFile(Path file) {
        // A file with no extension looks up "" and, like any unknown extension, yields empty.
        return Optional.ofNullable(BY_EXTENSION.get(extension(file)));
    }

    /**
     * The built-in format for a public {@link ConfigFormat}.
     *
     * @param format the public format.
     * @return the built-in format adapter.
     */
    public static FormatAdapter forConfee(ConfigFormat format) {
        // Only five formats are reachable from ConfigFormat; JSONC, INI, CFG and HOCON resolve by
        // extension alone. With no default, every ConfigFormat constant needs a case.
        return switch (format) {
            case TOML -> TOML;
            case JSON -> JSON;
            case JSON5 -> JSON5;
            case YAML -> YAML;
            case PROPERTIES -> PROPERTIES;
        };
    }

    /**
     * The lower-cased extension of a path (empty when none).
     *
     * @param file the path to inspect.
     * @return the lower-cased extension, or empty when none.
     */
    public static String extension(Path file) {
        // getFileName() is null for a root path, so the path must name a file.
        String name = file.getFileName().toString();
        int dot = name.lastIndexOf('.');
        // The last dot wins: "app.conf.toml" gives "toml", ".toml" gives "toml", "name." gives "".
        // Locale.ROOT lower-cases "INI" to "ini" whatever the default locale.
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }
}
