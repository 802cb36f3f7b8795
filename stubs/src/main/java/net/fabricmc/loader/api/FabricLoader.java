/* Stand-in of Fabric Loader's FabricLoader for Confee's build and tests: only the members Confee calls. */
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.fabricmc.loader.impl.FabricLoaderImpl;

public interface FabricLoader {

    static FabricLoader getInstance() {
        return FabricLoaderImpl.INSTANCE;
    }

    boolean isModLoaded(String id);

    Path getConfigDir();

    EnvType getEnvironmentType();

    boolean isDevelopmentEnvironment();

    Collection<ModContainer> getAllMods();

    Optional<ModContainer> getModContainer(String id);

    <T> List<EntrypointContainer<T>> getEntrypointContainers(String key, Class<T> type);
}
