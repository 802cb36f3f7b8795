package fr.obrozo.confee.core;

import org.jetbrains.annotations.Nullable;

/**
 * Sealed: every node is either a Section or an Option, so type checks on nodes only need these two
 * cases.
 */
public sealed interface Node permits Section, Option {

    /** Raw key, as written in the file. */
    String key();

    /** Explicit display name, or null when there is none. */
    @Nullable String displayName();

    /** Short description, or null when there is none. */
    @Nullable String comment();
}
