package fr.obrozo.confee.api;

/** Conduite à tenir en cas d'erreur dans le fichier de config. */
public enum OnFileError {
    USE_DEFAULT,

    KEEP
}
