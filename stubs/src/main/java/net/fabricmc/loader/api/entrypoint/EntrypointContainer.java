/* Stand-in of Fabric Loader's EntrypointContainer for Confee's build and tests. */
package net.fabricmc.loader.api.entrypoint;

import net.fabricmc.loader.api.ModContainer;

public interface EntrypointContainer<T> {

    T getEntrypoint();

    ModContainer getProvider();
}
