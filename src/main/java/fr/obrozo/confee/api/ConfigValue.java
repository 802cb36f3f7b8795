package fr.obrozo.confee.api;

/** Valeur liée d’un champ. */
public interface ConfigValue<T> {

    /** Valeur courante. */
    T get();

    /**
     * Pose une nouvelle valeur.
     */
    void set(T value);

    /** Valeur par défaut. */
    T getDefault();

    /** Retour à la valeur par défaut. */
    void reset();

    /**
     * Takes old and new values, unlike ConfeeConfig.onChange, which takes a plain Runnable.
     */
    void addListener(ChangeListener<T> listener);
}
