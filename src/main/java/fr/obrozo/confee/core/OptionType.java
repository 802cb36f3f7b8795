package fr.obrozo.confee.core;

/**
 * Type of an option's value.
 */
public enum OptionType {
    BOOLEAN, INT, LONG, FLOAT, DOUBLE, STRING, ENUM, LIST, COLOR, IDENTIFIER, MAP, OBJECT_LIST;

    /** Whether this option is numeric. */
    public boolean isNumeric() {
        return this == INT || this == LONG || this == FLOAT || this == DOUBLE;
    }

    /** Whether this option holds a whole number. */
    public boolean isIntegral() {
        // COLOR counts as integral but not numeric, so these two checks disagree on it.
        return this == INT || this == LONG || this == COLOR;
    }
}
