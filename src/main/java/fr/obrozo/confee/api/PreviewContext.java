package fr.obrozo.confee.api;

import org.jetbrains.annotations.Nullable;

/** Accès aux valeurs des autres options et au thème pendant le rendu d'un aperçu. */
public interface PreviewContext {

    /**
     * Valeur courante au chemin donné, ou {@code null}.
     */
    @Nullable
    Object value(String path);

    /**
     * Variante typée : la valeur du chemin, ou {@code fallback} si absente ou de mauvais type.
     */
    default <T> T value(final String path, final Class<T> type, final T fallback) {
        final Object value = value(path);
        // isInstance is false for null, so a missing path and a value of the wrong type both give
        // the fallback.
        return type.isInstance(value) ? type.cast(value) : fallback;
    }

    /**
     * Le thème actif.
     */
    Theme theme();

    /**
     * Chemin du champ ; vide par défaut.
     */
    default String path() {
        // Contexts that are not tied to a field keep this empty default.
        return "";
    }
}
