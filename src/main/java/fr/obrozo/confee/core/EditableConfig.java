package fr.obrozo.confee.core;

/**
 * A config that can persist itself and react to edits.
 */
public interface EditableConfig {

    /** The schema describing this config's tree. */
    ConfigSchema schema();

    /** Persists the current values to disk. */
    void save();

    /** Notifies registered callbacks that a value changed. */
    void fireOnChange();

    /**
     * True when the file was edited outside of Confee after this editor read it.
     */
    default boolean changedOnDisk() {
        // By default no outside edit is ever reported.
        return false;
    }

    /**
     * True when a structural change of this config is waiting to be saved.
     */
    default boolean hasUnsavedStructure() {
        // By default no structural change is ever pending, so discard() has nothing to revert.
        return false;
    }

    /**
     * Reverts pending structural changes. Optional, does nothing by default.
     */
    default void discard() {}
}
