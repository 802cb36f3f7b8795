package fr.obrozo.confee.api;

/** Famille de biomes. */
public enum BiomeFilter {
    /**
     * Values form a closed set; adding one extends every switch over this enum.
     */
    OVERWORLD,
    NETHER,
    END
}
