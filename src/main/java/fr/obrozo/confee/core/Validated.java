package fr.obrozo.confee.core;

import org.jetbrains.annotations.Nullable;

/**
 * The outcome of validating one value: the value to actually run with, plus what happened to it.
 *
 * <p>A non-{@link Status#OK} status means the value differs from, or was refused in favor of, what was read.
 */
public record Validated<T>(T value, Status status, @Nullable String message, @Nullable String reason) {
    /**
     * Used by the statuses that carry no reason.
     */
    public Validated(T value, Status status, @Nullable String message) {
        this(value, status, message, null);
    }

    public static <T> Validated<T> ok(T value) {
        return new Validated<>(value, Status.OK, null);
    }

    /** The value was repaired. */
    public static <T> Validated<T> corrected(T value, String message) {
        return new Validated<>(value, Status.CORRECTED, message);
    }

    /** The value was replaced by the default. */
    public static <T> Validated<T> replaced(T value, String message) {
        return new Validated<>(value, Status.REPLACED_BY_DEFAULT, message);
    }

    /** The value was refused and replaced by the default, with a reason. */
    public static <T> Validated<T> refused(T value, String message, String reason) {
        // Same status as replaced; only the non-null reason tells a refusal apart.
        return new Validated<>(value, Status.REPLACED_BY_DEFAULT, message, reason);
    }

    /** The value is kept but flagged, with a reason. */
    public static <T> Validated<T> kept(T value, String message, String reason) {
        return new Validated<>(value, Status.KEPT, message, reason);
    }

    /**
     * KEPT is not OK even though the read value stays in use.
     */
    public boolean isOk() {
        return this.status == Status.OK;
    }

    @Nullable
    public String message() {
        return this.message;
    }

    @Nullable
    public String reason() {
        return this.reason;
    }

    public enum Status {
        OK,
        CORRECTED,
        REPLACED_BY_DEFAULT,
        KEPT
    }
}
