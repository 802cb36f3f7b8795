package fr.obrozo.confee.api;

/** Écouteur appelé au changement d'une valeur. */
@FunctionalInterface
public interface ChangeListener<T> {

    /**
     * Gets both the previous and the new value, so a listener can react to the change itself.
     */
    void onChange(T oldValue, T newValue);
}
