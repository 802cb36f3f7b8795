package fr.obrozo.confee.api;

/** Côté hébergeant la donnée. */
public enum ConfigScope {
    /**
     * ConfeeSettings registers its own settings with CLIENT.
     */
    CLIENT,
    COMMON,
    SERVER
}
