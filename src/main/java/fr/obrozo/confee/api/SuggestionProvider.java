package fr.obrozo.confee.api;

import java.util.Collection;

/** Fournit les suggestions d'un picker. */
@FunctionalInterface
public interface SuggestionProvider {

    Collection<String> suggestions();

    /**
     * Vrai si les suggestions dépendent d'un monde chargé ; faux par défaut.
     */
    default boolean needsWorld() {
        // Providers that read world data must override this to return true.
        return false;
    }
}
