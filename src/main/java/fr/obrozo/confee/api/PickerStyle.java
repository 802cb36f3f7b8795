package fr.obrozo.confee.api;

/** Style de présentation des pickers de ressources. */
public enum PickerStyle {
    /** Style choisi automatiquement. */
    AUTO,
    /** Grille. */
    GRID,
    /** Liste. */
    LIST,
    /** Vue détaillée. */
    DETAILED
}
