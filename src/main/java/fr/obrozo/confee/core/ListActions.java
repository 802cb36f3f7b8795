package fr.obrozo.confee.core;

import java.util.Map;

/**
 * Add, remove and reorder entries of a list option. Every operation returns
 * whether it changed anything.
 */
public interface ListActions {

    /**
     * Adds an entry to the list.
     *
     * @return whether the list changed
     */
    boolean add(Map<Option<?>, Object> values);

    /**
     * Removes the entry at the given position.
     *
     * @return whether the list changed
     */
    boolean remove(int index, Map<Option<?>, Object> values);

    /**
     * Moves the entry at {@code from} to {@code to}.
     *
     * @return whether the list changed
     */
    boolean move(int from, int to, Map<Option<?>, Object> values);
}
