/* Stand-in of Fabric Loader's ModContainer for Confee's build and tests: only the members Confee calls. */
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import net.fabricmc.loader.api.metadata.ModMetadata;

public interface ModContainer {

    ModMetadata getMetadata();

    List<Path> getRootPaths();

    Optional<ModContainer> getContainingMod();

    Optional<Path> findPath(String file);
}
