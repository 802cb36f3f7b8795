/* Stand-in of Minecraft's IoSupplier for Confee's build and tests: a value read on demand. */
package net.minecraft.server.packs.resources;

import java.io.IOException;

/**
 * Lacks the game's static create factories.
 */
@FunctionalInterface
public interface IoSupplier<T> {

    T get() throws IOException;
}
