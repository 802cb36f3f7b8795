package fr.obrozo.confee.format;

/** What kind of value a {@link ParsedValue} holds. */
public enum ValueKind {
    BOOLEAN,
    INTEGER,
    FLOAT,
    STRING,
    /** A local date, time or date-time. */
    DATETIME,
    LIST,
    /** Any other value: read only. */
    COMPLEX;

    /** True for booleans, numbers and strings. */
    public boolean isScalar() {
        // DATETIME, LIST and COMPLEX are excluded, so the binder never gives them back their raw
        // text.
        return this == BOOLEAN || this == INTEGER || this == FLOAT || this == STRING;
    }
}
