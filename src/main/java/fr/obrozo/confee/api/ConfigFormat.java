package fr.obrozo.confee.api;

/** The file format of a config; each has its own file extension. */
public enum ConfigFormat {
    TOML("toml"),
    JSON("json"),
    JSON5("json5"),
    YAML("yml"),
    PROPERTIES("properties");

    private final String extension;

    ConfigFormat(String extension) {
        this.extension = extension;
    }

    /** The file extension, lower case and without the dot. */
    public String extension() {
        return extension;
    }
}
