package fr.obrozo.confee.core;

/**
 * Where a {@link ConfigSchema} comes from.
 */
public enum ConfigSource {

    /** Built by Confee. */
    CONFEE,

    /** Converted from a Forge {@code .spec}. */
    FORGE_SPEC,

    /** Read from a raw file. */
    RAW_FILE
}
